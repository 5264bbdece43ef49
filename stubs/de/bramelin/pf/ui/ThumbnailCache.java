// Stand-in for the host platform: the cache of project thumbnails.
package de.bramelin.pf.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps a PNG thumbnail of each project in a cache folder: the system property
 * {@value #FOLDER_PROPERTY}, else {@code thumbnails} in the temporary folder.
 */
public final class ThumbnailCache
{
	public static final String FOLDER_PROPERTY = "de.bramelin.thumbnailCache";

	private ThumbnailCache ()
	{
	}

	/** The cache file of {@code projectFile}. */
	public static File getFile (File projectFile)
	{
		File folder = new File (System.getProperty (FOLDER_PROPERTY,
			new File (System.getProperty ("java.io.tmpdir"), "thumbnails").getPath ()));
		String key = Integer.toHexString (projectFile.getAbsolutePath ().hashCode ());
		return new File (folder, projectFile.getName () + "-" + key + ".png");
	}

	/** Writes {@code png} as the thumbnail of {@code projectFile}. */
	public static void put (File projectFile, byte[] png) throws IOException
	{
		File f = getFile (projectFile);
		Files.createDirectories (f.getParentFile ().toPath ());
		Files.write (f.toPath (), png);
	}
}
