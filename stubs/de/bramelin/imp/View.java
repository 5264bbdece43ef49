// Stand-in for the host platform: a view of a workbench.
package de.bramelin.imp;

import de.bramelin.pf.ui.Window;
import de.bramelin.pf.ui.Workbench;

/**
 * A view of a workbench, shown in a window.
 */
public class View
{
	private final Workbench workbench;
	private final Window window = new Window ();

	public View (Workbench workbench)
	{
		this.workbench = workbench;
	}

	public Workbench getWorkbench ()
	{
		return workbench;
	}

	public Window getWindow ()
	{
		return window;
	}
}
