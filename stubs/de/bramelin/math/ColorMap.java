// Stand-in for the host platform: a channel map that gives colours.
package de.bramelin.math;

/**
 * A channel map of colours.
 */
public interface ColorMap extends ChannelMap
{
	/** The average colour, packed as ARGB. */
	int getAverageColor ();
}
