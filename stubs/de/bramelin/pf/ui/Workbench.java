// Stand-in for the host platform: the workbench of an open project.
package de.bramelin.pf.ui;

import de.bramelin.pf.registry.Registry;
import de.bramelin.pf.registry.RegistryContext;

import java.io.File;

/**
 * The workbench of an open project: its registry and its file.
 */
public class Workbench implements RegistryContext
{
	private static Workbench current;

	private final Registry registry;
	private final File file;

	/**
	 * @param file  the project file, or {@code null} for a project never saved
	 */
	public Workbench (Registry registry, File file)
	{
		this.registry = registry;
		this.file = file;
	}

	/** The workbench the user works in, or {@code null}. */
	public static Workbench current ()
	{
		return current;
	}

	public static void setCurrent (Workbench workbench)
	{
		current = workbench;
	}

	public File getFile ()
	{
		return file;
	}

	@Override
	public Registry getRegistry ()
	{
		return registry;
	}
}
