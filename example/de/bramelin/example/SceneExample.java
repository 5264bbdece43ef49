/*
 * Runs the plug-in as a host would. It registers a raytracer and a photo-mode renderer under
 * /renderers/3d, opens a workbench with a project file and an 800 x 600 view, and fills the view
 * with a coloured, labelled grid and a light shaped as a circle. Photo mode is built from its
 * registry entry and renders once, and any image its observer receives is written as a PNG. Saving
 * into a memory file system embeds a thumbnail and caches a copy. Last, two materials shade one
 * hit and the light reports its exitance.
 */
package de.bramelin.example;

import de.bramelin.imp.Renderer;
import de.bramelin.imp3d.ImageToneMapper;
import de.bramelin.imp3d.PhotoModeRenderer;
import de.bramelin.imp3d.ThumbnailSaveHook;
import de.bramelin.imp3d.View3D;
import de.bramelin.imp3d.objects.CurveLight;
import de.bramelin.imp3d.objects.SensorAreaGrid;
import de.bramelin.imp3d.ray2.Raytracer;
import de.bramelin.imp3d.shading.GGX;
import de.bramelin.imp3d.shading.Material;
import de.bramelin.imp3d.shading.Ward;
import de.bramelin.math.Circle;
import de.bramelin.math.ColorGradient;
import de.bramelin.pf.registry.Item;
import de.bramelin.pf.registry.Registry;
import de.bramelin.pf.registry.expr.ObjectExpr;
import de.bramelin.pf.ui.ThumbnailCache;
import de.bramelin.pf.ui.Workbench;
import de.bramelin.ray.physics.Environment;
import de.bramelin.ray.physics.Spectrum;
import de.bramelin.ray.util.RayList;
import de.bramelin.util.StringMap;
import de.bramelin.vfs.MemoryFileSystem;

import java.awt.Color;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Does the host's part for the plug-in: a registry with the raytracer and photo mode, a workbench
 * and its 3-D view with a small scene, then photo mode, saving, and the shading of one hit.
 */
public class SceneExample
{
	public static void main (String[] args) throws Exception
	{
		File dir = new File ("target/example");
		dir.mkdirs ();
		// A thumbnail folder already set from outside is kept. Only when the property is unset
		// does the cache go to target/example/thumbnails. It is set before any ThumbnailCache
		// lookup below.
		System.setProperty (ThumbnailCache.FOLDER_PROPERTY,
			System.getProperty (ThumbnailCache.FOLDER_PROPERTY, new File (dir, "thumbnails").getPath ()));

		// 1. The host: registry, workbench with a project file, default view.
		Registry registry = new Registry ();
		// The photo-mode tests show it offering the entries of /renderers/3d as its choice of
		// renderer, so both entries go into that folder.
		Item renderers = registry.getRoot ().add (new Item ("renderers")).add (new Item ("3d"));
		ObjectExpr raytracer = new ObjectExpr ("raytracer", Raytracer.class.getName ());
		raytracer.setDescription ("Name", "Raytracer");
		renderers.add (raytracer);
		ObjectExpr photoMode = new ObjectExpr ("photomode", PhotoModeRenderer.class.getName ());
		photoMode.setDescription ("Name", "Photo mode");
		// Photo mode reads these settings from its entry. The tests show that without them it uses
		// ACES and exposure 1.
		photoMode.set ("toneMode", ImageToneMapper.TONE_REINHARD);
		photoMode.set ("exposure", 1.5f);
		renderers.add (photoMode);
		Workbench wb = new Workbench (registry, new File (dir, "scene.gsz"));
		// Made current so that code that looks up the current workbench finds this one.
		Workbench.setCurrent (wb);
		View3D view = new View3D (wb, 800, 600);

		// 2. The scene: a labelled grid coloured through a gradient, and a light on a circle.
		SensorAreaGrid grid = new SensorAreaGrid (4f, 3f, 4, 3);
		float[][] values = new float[4][3];
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				// The values run evenly from 0 at cell (0,0) to 1 at cell (3,2). For example, cell
				// (1,2) gives 5/11 ≈ 0.4545, so the cells span the gradient's whole 0..1 range
				// from blue to red.
				values[i][j] = (i * 3 + j) / 11f;
			}
		}
		view.add (grid);
		grid.setColorCell (values, new ColorGradient (0, 1, Color.BLUE, Color.RED));
		grid.labelCell (values);
		CurveLight light = new CurveLight ();
		light.setCurve (new Circle (1));
		light.setVisualize (true);
		view.add (light);
		view.repaint ();

		// 3. Photo mode, made from the registry; it asks which renderer to use.
		Renderer photo = (Renderer) photoMode.evaluate (registry, new StringMap ());
		photo.initialize (view, 640, 480);
		AtomicReference<RenderedImage> image = new AtomicReference<> ();
		// Keeps the image last handed on. Returning false is the ImageObserver answer for wanting
		// no further updates.
		photo.addImageObserver ((img, flags, x, y, w, h) -> {
			image.set ((RenderedImage) img);
			return false;
		});
		photo.render ();
		// The tests show that end of console input at the choice of renderer yields no image,
		// which is the case this branch reports.
		if (image.get () != null)
		{
			File png = new File (dir, "photo.png");
			ImageIO.write (image.get (), "PNG", png);
			System.out.println ("Photo mode: " + png.getPath ());
		}
		else
		{
			System.out.println ("Photo mode: no renderer chosen, no image");
		}

		// 4. Saving the project embeds a thumbnail and caches it.
		MemoryFileSystem fs = new MemoryFileSystem ();
		// The tests show the same PNG also being written to the cache file that
		// ThumbnailCache.getFile gives for the workbench's project file.
		ThumbnailSaveHook.save (wb, fs);
		System.out.println ("Embedded thumbnail.png: "
			+ fs.getContents (fs.getFile (fs.getRoot (), "thumbnail.png")).length + " bytes");
		System.out.println ("Cached thumbnail: " + ThumbnailCache.getFile (wb.getFile ()).getPath ());

		// 5. The raytracer's part for one hit, lit by two white rays.
		Environment env = new Environment ();
		// A hit on a surface facing +z, with its u tangent along +x.
		env.normal.set (0, 0, 1);
		env.dpdu.set (1, 0, 0);
		RayList rays = new RayList (2);
		// Both directions are unit length. (0, 0.5, 0.866) lies 30° from the normal, and (-0.6, 0,
		// 0.8) lies about 36.9° from it.
		rays.rays[0].direction.set (0, 0.5f, 0.866f);
		rays.rays[1].direction.set (-0.6f, 0, 0.8f);
		Spectrum white = new Spectrum ();
		white.set (new Color3f (1, 1, 1));
		for (int i = 0; i < 2; i++)
		{
			rays.rays[i].spectrum.set (white);
		}
		// The outgoing direction (0.6, 0, 0.8) is the second ray mirrored about the normal, so
		// that pair is in exact specular alignment.
		Vector3f out = new Vector3f (0.6f, 0, 0.8f);
		Material[] materials = {GGX.leafAdaxial (), Ward.brushedMetal ()};
		for (Material m : materials)
		{
			// Each material gets a fresh colour because shade adds into outColor rather than
			// overwriting it.
			Point3d color = new Point3d ();
			m.shade (env, rays, out, white, color);
			System.out.printf ("%s shades the hit %.4f %.4f %.4f%n", m.getClass ().getSimpleName (),
				color.x, color.y, color.z);
		}
		Spectrum exitance = new Spectrum ();
		// Per the tests, the return value is the origin density, one over the curve's world
		// length. The exitance is the power spread over that length.
		double density = light.computeExitance (env, exitance);
		Color3f e = new Color3f ();
		exitance.get (e);
		System.out.printf ("CurveLight exitance %.4f %.4f %.4f, origin density %.4f%n", e.x, e.y, e.z,
			density);
	}
}
