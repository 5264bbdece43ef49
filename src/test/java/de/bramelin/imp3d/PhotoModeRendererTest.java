package de.bramelin.imp3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bramelin.imp.Renderer;
import de.bramelin.imp3d.objects.SensorAreaGrid;
import de.bramelin.pf.registry.Item;
import de.bramelin.pf.registry.Registry;
import de.bramelin.pf.registry.expr.ObjectExpr;
import de.bramelin.pf.ui.Workbench;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PhotoModeRendererTest
{
	private static final int W = 40;
	private static final int H = 30;

	/** Hands a fixed gradient of its size to its observers. */
	public static class Gradient extends Renderer
	{
		@Override
		public void render ()
		{
			imageUpdate (gradient (width, height), ALLBITS, 0, 0, width, height);
		}

		@Override
		public void dispose ()
		{
		}

		@Override
		public String getName ()
		{
			return "Gradient";
		}
	}

	private static BufferedImage gradient (int w, int h)
	{
		BufferedImage img = new BufferedImage (w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				img.setRGB (x, y, (x * 6 << 16) | (y * 8 << 8) | 0x80);
			}
		}
		return img;
	}

	private static <T extends Item> T named (T item, String name)
	{
		item.setDescription ("Name", name);
		return item;
	}

	/** The host's photo-mode entry, as the registry lists it. */
	private static ObjectExpr photoMode ()
	{
		return named (new ObjectExpr ("photomode", PhotoModeRenderer.class.getName ()), "Photo mode");
	}

	private static ObjectExpr gradientEntry ()
	{
		return named (new ObjectExpr ("gradient", Gradient.class.getName ()), "Gradient renderer");
	}

	/** A view, 80 x 60, of a coloured grid, on a workbench whose /renderers/3d holds entries. */
	private static View3D view (Item... entries)
	{
		Registry registry = new Registry ();
		Item dir = registry.getRoot ().add (new Item ("renderers")).add (new Item ("3d"));
		for (Item e : entries)
		{
			dir.add (e);
		}
		View3D view = new View3D (new Workbench (registry, null), 80, 60);
		SensorAreaGrid grid = new SensorAreaGrid (4f, 2f, 1, 2);
		grid.setColorCell (new float[][][] {{{0.9f, 0.3f, 0.1f}, {0.1f, 0.6f, 0.9f}}});
		view.add (grid);
		return view;
	}

	/** The images photo mode hands on when rendering at W x H with input typed at the console. */
	private static List<Image> render (View3D view, String input) throws IOException
	{
		InputStream in = System.in;
		System.setIn (new ByteArrayInputStream (input.getBytes ()));
		try
		{
			PhotoModeRenderer photo = new PhotoModeRenderer ();
			photo.initialize (view, W, H);
			List<Image> images = new ArrayList<> ();
			photo.addImageObserver ((img, flags, x, y, w, h) ->
			{
				images.add (img);
				return false;
			});
			photo.render ();
			return images;
		}
		finally
		{
			System.setIn (in);
		}
	}

	private static void assertImage (BufferedImage expected, List<Image> images)
	{
		assertEquals (1, images.size ());
		BufferedImage img = (BufferedImage) images.get (0);
		assertEquals (W, img.getWidth ());
		assertEquals (H, img.getHeight ());
		assertArrayEquals (expected.getRGB (0, 0, W, H, null, 0, W),
			img.getRGB (0, 0, W, H, null, 0, W));
	}

	@Test
	void chosenRendererIsToneMappedWithRegistrySettings () throws IOException
	{
		ObjectExpr photo = photoMode ();
		photo.set ("toneMode", ImageToneMapper.TONE_REINHARD);
		photo.set ("exposure", 2f);
		// An entry that is no ObjectExpr gives a Raytracer of the view.
		View3D view = view (named (new Item ("raytracer"), "Raytracer"), photo);
		assertImage (ImageToneMapper.apply (view.render (W, H), ImageToneMapper.TONE_REINHARD, 2f, 2.2f),
			render (view, "1\n"));
	}

	@Test
	void missingSettingsGiveAcesAndExposureOne () throws IOException
	{
		BufferedImage expected = ImageToneMapper.apply (gradient (W, H), ImageToneMapper.TONE_ACES,
			1f, 2.2f);
		// An ObjectExpr entry gives the class it names.
		assertImage (expected, render (view (gradientEntry ()), "1\n"));
		// The dialog would list "Photo mode" first, so offering itself would take the pick.
		assertImage (expected, render (view (gradientEntry (), photoMode ()), "1\n"));
		assertEquals (ImageToneMapper.TONE_ACES, PhotoModePreferences.getGlobalToneMode (null));
		assertEquals (1f, PhotoModePreferences.getGlobalExposure (null));
		// The host's editor stores the index of the choice as the tone mode.
		assertEquals ("photoToneMode", PhotoModePreferences.TONE_MODE_TYPE.getName ());
		String[] modes = PhotoModePreferences.TONE_MODE_TYPE.getValues ();
		assertEquals (3, modes.length);
		assertEquals ("None", modes[ImageToneMapper.TONE_NONE]);
		assertEquals ("Reinhard", modes[ImageToneMapper.TONE_REINHARD]);
		assertEquals ("ACES", modes[ImageToneMapper.TONE_ACES]);
	}

	@Test
	void endOfInputAtTheDialogRendersNothing () throws IOException
	{
		assertEquals (List.of (), render (view (named (new Item ("raytracer"), "Raytracer"),
			photoMode ()), ""));
	}
}
