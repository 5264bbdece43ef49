// Stand-in for the host platform: a window, whose dialogs here are asked on the console.
package de.bramelin.pf.ui;

import de.bramelin.util.I18NBundle;

import java.io.IOException;

/**
 * A window of the platform. Its dialogs are asked on the console.
 */
public class Window
{
	/**
	 * Lists {@code choices} on standard output, numbered from 1, and reads the user's pick from
	 * standard input. Returns the index of the pick, or -1 when nothing valid is picked or the
	 * input ends.
	 */
	public int showChoiceDialog (String title, I18NBundle bundle, String key, String[] choices)
	{
		System.out.println (title);
		for (int i = 0; i < choices.length; i++)
		{
			System.out.println ("  " + (i + 1) + ") " + choices[i]);
		}
		System.out.print ("Choice: ");
		System.out.flush ();
		StringBuilder line = new StringBuilder ();
		try
		{
			// Read byte by byte, so that nothing after this line is taken from the input.
			for (int c = System.in.read (); c != -1 && c != '\n'; c = System.in.read ())
			{
				line.append ((char) c);
			}
			int pick = Integer.parseInt (line.toString ().trim ()) - 1;
			return (pick >= 0 && pick < choices.length) ? pick : -1;
		}
		catch (IOException | NumberFormatException e)
		{
			return -1;
		}
	}
}
