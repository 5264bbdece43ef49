// Stand-in for the host platform: the user interface's shared resources.
package de.bramelin.pf.ui;

import de.bramelin.util.I18NBundle;

/**
 * Shared resources of the user interface.
 */
public final class UI
{
	/** The texts of the user interface. */
	public static final I18NBundle I18N = new I18NBundle ();

	private UI ()
	{
	}
}
