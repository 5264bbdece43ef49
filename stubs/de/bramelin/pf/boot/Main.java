// Stand-in for the host platform: the platform's entry point, here only its logger.
package de.bramelin.pf.boot;

import java.util.logging.Logger;

/**
 * The platform's main class.
 */
public final class Main
{
	private static final Logger LOGGER = Logger.getLogger ("de.bramelin");

	private Main ()
	{
	}

	public static Logger getLogger ()
	{
		return LOGGER;
	}
}
