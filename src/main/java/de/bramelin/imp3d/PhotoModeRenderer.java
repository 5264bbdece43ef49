package de.bramelin.imp3d;

import de.bramelin.graph.impl.Node;
import de.bramelin.imp.Renderer;
import de.bramelin.imp3d.ray2.Raytracer;
import de.bramelin.pf.registry.Item;
import de.bramelin.pf.registry.expr.ObjectExpr;
import de.bramelin.pf.ui.UI;
import de.bramelin.util.StringMap;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Display-window Renderer that lets the user choose one of the other
 * registered 3D renderers (falling back to the {@link Raytracer}) and
 * applies tone mapping to the images it produces.
 *
 * <p>The tone-mapping mode and exposure are sampled from
 * {@link PhotoModePreferences#getGlobalToneMode} /
 * {@link PhotoModePreferences#getGlobalExposure} at initialization time and
 * applied as a final {@link java.awt.image.BufferedImage} post-processing step via
 * {@link ImageToneMapper#apply(java.awt.image.BufferedImage, int, float, float)}.
 */
public class PhotoModeRenderer extends Renderer implements ImageObserver
{
	/** Tone mapping operator (see {@link PhotoModePreferences}). */
	int photoToneMode;

	/** Exposure multiplier applied before tone mapping. */
	float photoExposure;

	/** Gamma value used for final display encoding. */
	static final float GAMMA = 2.2f;

	@Override
	public void dispose ()
	{
	}

	@Override
	public void initializeImpl ()
	{
		// Preferences are read once per initialization, so later changes apply only after the next
		// initialize.
		photoToneMode = PhotoModePreferences.getGlobalToneMode(
			view.getWorkbench());
		photoExposure = PhotoModePreferences.getGlobalExposure(
			view.getWorkbench());
	}

	@Override
	public String getName ()
	{
		return "PhotoModeRenderer";
	}

	@Override
	public void render () throws IOException
	{
		Item dir = Item.resolveItem (
			view.getWorkbench ().getRegistry (), "/renderers/3d");
		Map<String, Node> renderers = new HashMap<String, Node>();
		// Collect all renderers except this one
		for (Node i = dir.getBranch (); i != null; i = i.getSuccessor ())
		{
			// Skips any entry whose name ends in "photomode", so this renderer never offers
			// itself.
			if (!i.getName ().endsWith ("photomode"))
			{
				// Entries are keyed by display name, so duplicate names keep only the last one.
				// HashMap order makes the dialog order unspecified.
				renderers.put (((Item) i).getDescription ("Name").toString (), i);
			}
		}
		String[] p = renderers.keySet ().toArray (
			new String[renderers.size ()]);
		int i = view.getWindow ().showChoiceDialog (
			"Select renderer", UI.I18N, "", p);
		// -1 ends rendering without creating a delegate.
		if (i == -1)
		{
			return;
		}
		Node rend = renderers.get (p[i]);
		Renderer r = null;
		// Entries that are not an ObjectExpr fall back to a Raytracer of the current size.
		if (rend != null && rend instanceof ObjectExpr)
		{
			r = (Renderer) ((ObjectExpr) rend).evaluate (
				view.getWorkbench ().getRegistry (),
				new StringMap ());
		}
		else
		{
			r = new Raytracer (view.getWorkbench (), width, height);
		}
		r.initialize (view, width, height);
		// Every image update from the delegate passes through imageUpdate below, which is where
		// tone mapping happens.
		r.addImageObserver (this);
		r.render ();
	}

	@Override
	public boolean imageUpdate (
		Image img, int infoflags, int x, int y,
		int width, int height)
	{
		// Each callback maps the whole image, not only the x, y, width, height region it reports.
		Image cur = ImageToneMapper.apply (
			toBufferedImage (img),
			photoToneMode,
			photoExposure,
			GAMMA);
		return super.imageUpdate (cur, infoflags, x, y, width, height);
	}

	private static BufferedImage toBufferedImage (Image img)
	{
		if (img instanceof BufferedImage)
		{
			return (BufferedImage) img;
		}
		int w = img.getWidth (null);
		int h = img.getHeight (null);
		BufferedImage bi = new BufferedImage (
			w > 0 ? w : 1, h > 0 ? h : 1, BufferedImage.TYPE_INT_RGB);
		bi.getGraphics ().drawImage (img, 0, 0, null);
		return bi;
	}
}
