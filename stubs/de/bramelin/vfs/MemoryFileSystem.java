// Stand-in for the host platform: a file system held in memory, as a project's contents.
package de.bramelin.vfs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file system in memory. Its files and directories are the objects that {@link #getRoot},
 * {@link #getFile} and {@link #create} return.
 */
public class MemoryFileSystem
{
	private static final class Entry
	{
		final Map<String, Entry> children;
		byte[] data = new byte[0];

		Entry (boolean directory)
		{
			children = directory ? new LinkedHashMap<> () : null;
		}
	}

	private final Entry root = new Entry (true);

	public Object getRoot ()
	{
		return root;
	}

	/** The entry {@code name} in the directory {@code dir}, or {@code null}. */
	public Object getFile (Object dir, String name)
	{
		Map<String, Entry> children = ((Entry) dir).children;
		return (children == null) ? null : children.get (name);
	}

	/** Creates the entry {@code name} in the directory {@code dir}. */
	public Object create (Object dir, String name, boolean directory) throws IOException
	{
		Map<String, Entry> children = ((Entry) dir).children;
		if (children == null || children.containsKey (name))
		{
			throw new IOException ("cannot create " + name);
		}
		Entry e = new Entry (directory);
		children.put (name, e);
		return e;
	}

	/** A stream whose bytes become the file's contents when it is closed. */
	public OutputStream getOutputStream (Object file, boolean append)
	{
		final Entry e = (Entry) file;
		return new ByteArrayOutputStream ()
		{
			@Override
			public void close ()
			{
				e.data = toByteArray ();
			}
		};
	}

	/** The contents of {@code file}. */
	public byte[] getContents (Object file)
	{
		return ((Entry) file).data.clone ();
	}
}
