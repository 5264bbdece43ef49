/*
 * Tests ThumbnailSaveHook.save with a registry whose current workbench holds a 3-D view of
 * coloured grid cells. Each test points the thumbnail cache at a temporary folder through the
 * system property and captures the registry logger's records, and both are restored afterwards.
 * The checks cover four things: a 400 x 300 PNG embedded as thumbnail.png in a memory file system,
 * an identical copy in the cache, both being rewritten on a second save, and nothing being written
 * without a current workbench or default view. A last check shows that each copy is skipped or
 * fails without stopping the other.
 */
package de.bramelin.imp3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bramelin.imp3d.objects.SensorAreaGrid;
import de.bramelin.pf.registry.Registry;
import de.bramelin.pf.ui.ThumbnailCache;
import de.bramelin.pf.ui.Workbench;
import de.bramelin.vfs.MemoryFileSystem;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThumbnailSaveHookTest
{
	@TempDir
	Path dir;

	private final Registry registry = new Registry ();
	private final List<LogRecord> log = new ArrayList<> ();
	/**
	 * Collects every record, so a test can assert that saving logged nothing, or exactly one
	 * warning.
	 */
	private final Handler handler = new Handler ()
	{
		@Override
		public void publish (LogRecord r)
		{
			log.add (r);
		}

		@Override
		public void flush ()
		{
		}

		@Override
		public void close ()
		{
		}
	};
	private String oldFolder;
	private File cache;

	@BeforeEach
	void setUp ()
	{
		// Saved so that tearDown can restore the property, or clear it when it was unset.
		oldFolder = System.getProperty (ThumbnailCache.FOLDER_PROPERTY);
		cache = dir.resolve ("cache").toFile ();
		// The folder itself is not created here, so tests use cache.exists() to show that nothing
		// was cached.
		System.setProperty (ThumbnailCache.FOLDER_PROPERTY, cache.getPath ());
		registry.getLogger ().addHandler (handler);
	}

	@AfterEach
	void tearDown ()
	{
		registry.getLogger ().removeHandler (handler);
		// Clears the static current workbench so that it does not carry over into other tests.
		Workbench.setCurrent (null);
		if (oldFolder == null)
		{
			System.clearProperty (ThumbnailCache.FOLDER_PROPERTY);
		}
		else
		{
			System.setProperty (ThumbnailCache.FOLDER_PROPERTY, oldFolder);
		}
	}

	/** A current workbench whose 800 x 400 default view shows a 2 x 2 grid of the given colours. */
	private View3D scene (File project, float[][][] rgb)
	{
		Workbench wb = new Workbench (registry, project);
		Workbench.setCurrent (wb);
		View3D view = new View3D (wb, 800, 400);
		SensorAreaGrid grid = new SensorAreaGrid (4f, 3f, 2, 2);
		view.add (grid);
		grid.setColorCell (rgb);
		return view;
	}

	/**
	 * Pure red, green, blue and yellow cells. The first test searches the thumbnail for each of
	 * these exact colours.
	 */
	private static final float[][][] RGBY = {{{1, 0, 0}, {0, 1, 0}}, {{0, 0, 1}, {1, 1, 0}}};

	private static byte[] thumbnail (MemoryFileSystem fs)
	{
		Object f = fs.getFile (fs.getRoot (), "thumbnail.png");
		// Null when the root holds no thumbnail.png entry.
		return (f == null) ? null : fs.getContents (f);
	}

	/** Decodes {@code png}, checks it is 400 x 300, and that it is {@code view}'s picture scaled. */
	private static BufferedImage assertShows (byte[] png, View3D view) throws Exception
	{
		assertNotNull (png);
		BufferedImage t = ImageIO.read (new ByteArrayInputStream (png));
		assertEquals (400, t.getWidth ());
		assertEquals (300, t.getHeight ());
		AtomicReference<RenderedImage> shot = new AtomicReference<> ();
		// The view's own snapshot is the reference that the thumbnail must resemble.
		view.getViewComponent ().makeSnapshot (shot::set);
		BufferedImage s = (BufferedImage) shot.get ();
		// Pixels away from the nearest source pixel; only anti-aliased edges may differ.
		int off = 0;
		for (int y = 0; y < 300; y++)
		{
			for (int x = 0; x < 400; x++)
			{
				int a = t.getRGB (x, y);
				// Samples the snapshot pixel whose centre maps to the centre of thumbnail pixel
				// (x, y): (x + 0.5)·width/400, and likewise for y over 300. Width and height scale
				// independently. For an 800-wide snapshot, x = 0 reads column 1.
				int b = s.getRGB ((2 * x + 1) * s.getWidth () / 800, (2 * y + 1) * s.getHeight () / 600);
				for (int sh = 0; sh < 24; sh += 8)
				{
					// A pixel counts as off when blue, green or red differs by more than 24
					// levels. Alpha, in bits 24..31, is not compared.
					if (Math.abs (((a >> sh) & 0xff) - ((b >> sh) & 0xff)) > 24)
					{
						off++;
						break;
					}
				}
			}
		}
		// 1200 is 1% of the 120,000 thumbnail pixels.
		assertTrue (off < 1200, off + " pixels differ");
		return t;
	}

	private static boolean contains (BufferedImage img, int rgb)
	{
		for (int y = 0; y < img.getHeight (); y++)
		{
			for (int x = 0; x < img.getWidth (); x++)
			{
				// Masks off alpha, so only the RGB value must match exactly.
				if ((img.getRGB (x, y) & 0xffffff) == rgb)
				{
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void savesSceneAsThumbnailInFileSystemAndCacheAndRewritesIt () throws Exception
	{
		File project = dir.resolve ("scene.gsz").toFile ();
		View3D view = scene (project, RGBY);
		MemoryFileSystem fs = new MemoryFileSystem ();
		ThumbnailSaveHook.save (registry, fs);
		byte[] png = thumbnail (fs);
		BufferedImage t = assertShows (png, view);
		for (int c : new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffff00})
		{
			assertTrue (contains (t, c), Integer.toHexString (c));
		}
		File cached = ThumbnailCache.getFile (project);
		assertEquals (cache, cached.getParentFile ());
		// The cache file must equal the embedded PNG byte for byte.
		assertArrayEquals (png, Files.readAllBytes (cached.toPath ()));

		// A second save rewrites the same entry with the newest picture.
		Object entry = fs.getFile (fs.getRoot (), "thumbnail.png");
		// A magenta cell is added, so the second picture must differ from the first.
		SensorAreaGrid grid = new SensorAreaGrid (4f, 3f, 1, 1);
		view.add (grid);
		grid.setColorCell (new float[][][] {{{1, 0, 1}}});
		ThumbnailSaveHook.save (registry, fs);
		// The same entry object shows that the second save overwrites the contents instead of
		// adding a second thumbnail.png.
		assertSame (entry, fs.getFile (fs.getRoot (), "thumbnail.png"));
		byte[] second = fs.getContents (entry);
		assertFalse (Arrays.equals (png, second));
		assertTrue (contains (assertShows (second, view), 0xff00ff));
		assertArrayEquals (second, Files.readAllBytes (ThumbnailCache.getFile (project).toPath ()));
		assertTrue (log.isEmpty ());
	}

	@Test
	void nothingWithoutWorkbenchOrDefaultView ()
	{
		File project = dir.resolve ("scene.gsz").toFile ();
		scene (project, RGBY);
		// The workbench and its view still exist but are no longer current, so save must find
		// nothing to draw.
		Workbench.setCurrent (null);
		MemoryFileSystem fs = new MemoryFileSystem ();
		ThumbnailSaveHook.save (registry, fs);
		assertNull (thumbnail (fs));
		// A workbench with a project file but no 3-D view.
		Workbench.setCurrent (new Workbench (registry, project));
		ThumbnailSaveHook.save (registry, fs);
		assertNull (thumbnail (fs));
		// The cache folder was never created, so neither save reached the cache.
		assertFalse (cache.exists ());
		assertTrue (log.isEmpty ());
	}

	@Test
	void eachCopyIsSkippedOrFailsAlone () throws Exception
	{
		// No project file: embedded, not cached.
		View3D view = scene (null, RGBY);
		MemoryFileSystem fs = new MemoryFileSystem ();
		ThumbnailSaveHook.save (registry, fs);
		assertShows (thumbnail (fs), view);
		assertFalse (cache.exists ());
		// Not a MemoryFileSystem: cached only.
		File project = dir.resolve ("scene.gsz").toFile ();
		view = scene (project, RGBY);
		// A plain directory in place of a MemoryFileSystem. The thumbnail goes only to the cache,
		// and nothing lands in that directory.
		ThumbnailSaveHook.save (registry, dir.toFile ());
		assertShows (Files.readAllBytes (ThumbnailCache.getFile (project).toPath ()), view);
		assertFalse (Files.exists (dir.resolve ("thumbnail.png")));
		assertTrue (log.isEmpty ());
		// The cache folder is a regular file: a warning, and still embedded.
		File blocker = dir.resolve ("blocker").toFile ();
		assertTrue (blocker.createNewFile ());
		// A regular file as the cache folder makes the cache write fail. The embedded copy must
		// still be written, and exactly one warning logged.
		System.setProperty (ThumbnailCache.FOLDER_PROPERTY, blocker.getPath ());
		fs = new MemoryFileSystem ();
		ThumbnailSaveHook.save (registry, fs);
		assertShows (thumbnail (fs), view);
		assertEquals (1, log.size ());
		assertEquals (Level.WARNING, log.get (0).getLevel ());
	}
}
