// Stand-in for the host platform: a map that gives channel values at a hit.
package de.bramelin.math;

/**
 * Gives the values of its channels at a hit. Channels 24 to 26 are red, green and blue, 27 is
 * alpha.
 */
public interface ChannelMap
{
	/** The value of {@code channel} at the hit whose data sink is {@code sink}. */
	float getFloatValue (ChannelData sink, int channel);
}
