package de.bramelin.imp3d;

import de.bramelin.pf.registry.RegistryContext;
import de.bramelin.pf.ui.ThumbnailCache;
import de.bramelin.pf.ui.Workbench;
import de.bramelin.vfs.MemoryFileSystem;
import de.bramelin.xl.lang.ObjectConsumer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.imageio.ImageIO;

/**
 * Captures a small PNG of the default 3D viewport, embeds it as
 * {@code thumbnail.png} inside the {@link MemoryFileSystem} of the project,
 * and writes a cached copy via {@link ThumbnailCache}.
 */
public class ThumbnailSaveHook
{
	/**
	 * Captures the default viewport, embeds a PNG thumbnail into the
	 * project file system and writes the cache file.
	 *
	 * @param ctx    RegistryContext used for logging
	 * @param fs     the file system of the project; the thumbnail is only
	 *               embedded if this is a {@link MemoryFileSystem}
	 */
	public static void save (RegistryContext ctx, Object fs)
	{
		// Without a current workbench or a default view with a component, nothing is embedded or
		// cached.
		Workbench wb = Workbench.current ();
		if (wb == null)
		{
			return;
		}
		// Grab the default View3D.
		View3D view = View3D.getDefaultView (wb);
		if (view == null || view.getViewComponent () == null)
		{
			return;
		}
		// Capture a snapshot and wait for the callback (at most 3 seconds).
		final CountDownLatch latch = new CountDownLatch (1);
		// The snapshot callback may run on another thread; the latch and AtomicReference hand the
		// PNG back to this one.
		final AtomicReference<byte[]> pngRef = new AtomicReference<> ();

		view.getViewComponent ().makeSnapshot (new ObjectConsumer<RenderedImage> ()
		{
			@Override
			public void consume (RenderedImage image)
			{
				pngRef.set (scaleAndEncodePng (image, 400, 300));
				latch.countDown ();
			}
		});
		try
		{
			// On timeout a late callback still sets pngRef, but nothing reads it afterwards.
			if (!latch.await (3, TimeUnit.SECONDS))
			{
				return;
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so callers can still observe the interruption.
			Thread.currentThread ().interrupt ();
			return;
		}
		byte [] png = pngRef.get ();
		// Null means scaleAndEncodePng hit an IOException.
		if (png == null)
		{
			return;
		}
		// Embed thumbnail inside the project file system as thumbnail.png.
		if (fs instanceof MemoryFileSystem)
		{
			MemoryFileSystem mfs = (MemoryFileSystem) fs;
			try
			{
				// An existing thumbnail.png is rewritten in place; otherwise a new entry is
				// created.
				Object existing = mfs.getFile (mfs.getRoot (), "thumbnail.png");
				if (existing != null)
				{
					try (OutputStream out = mfs.getOutputStream (existing, false))
					{
						out.write (png);
					}
				}
				else
				{
					Object entry = mfs.create (mfs.getRoot (), "thumbnail.png", false);
					try (OutputStream out = mfs.getOutputStream (entry, false))
					{
						out.write (png);
					}
				}
			}
			catch (IOException e)
			{
				// A failed embed is only logged, and the cache write below is still attempted.
				ctx.getRegistry ().getLogger ().log (
					Level.WARNING,
					"ThumbnailSaveHook: failed to embed thumbnail in .gsz: " + e.getMessage ());
			}
		}
		// Also write the thumbnail to the cache.
		File projectFile = wb.getFile ();
		// Without a project file no cache entry is written, although embedding may already have
		// happened.
		if (projectFile != null)
		{
			try
			{
				ThumbnailCache.put (projectFile, png);
			}
			catch (IOException e)
			{
				ctx.getRegistry ().getLogger ().log (
					Level.WARNING,
					"ThumbnailSaveHook: failed to write thumbnail cache: " + e.getMessage ());
			}
		}
	}

	/**
	 * Scales {@code source} to {@code w x h} pixels and returns the result
	 * as a PNG byte array, or {@code null} on failure.
	 */
	private static byte[] scaleAndEncodePng (RenderedImage source, int w, int h)
	{
		try
		{
			// The output is always exactly w×h and the aspect ratio is not kept. An 800×400 source
			// is scaled by 0.5 horizontally and 0.75 vertically.
			BufferedImage scaled = new BufferedImage (w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics ();
			g.setRenderingHint (
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// Convert source to BufferedImage for drawing.
			BufferedImage srcAwt = toBufferedImage (source);
			g.drawRenderedImage (srcAwt,
				AffineTransform.getScaleInstance (
					(double) w / source.getWidth (),
					(double) h / source.getHeight ()));
			g.dispose ();
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			ImageIO.write (scaled, "PNG", baos);
			return baos.toByteArray ();
		}
		catch (IOException e)
		{
			// Only IOException maps to null; other exceptions propagate to the snapshot callback.
			return null;
		}
	}

	/** Converts a {@link RenderedImage} to a {@link BufferedImage} if needed. */
	private static BufferedImage toBufferedImage (RenderedImage ri)
	{
		if (ri instanceof BufferedImage)
		{
			return (BufferedImage) ri;
		}
		// A non-BufferedImage source is copied into opaque RGB, so alpha is lost.
		BufferedImage bi = new BufferedImage (
			ri.getWidth (), ri.getHeight (), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics ();
		g.drawRenderedImage (ri, new AffineTransform ());
		g.dispose ();
		return bi;
	}
}
