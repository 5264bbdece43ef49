// Stand-in for the host platform: a constant grey colour map.
package de.bramelin.math;

/**
 * A constant grey: the same value in red, green and blue, alpha 1.
 */
public class Graytone implements ColorMap
{
	private final float value;

	public Graytone (float value)
	{
		this.value = value;
	}

	public float getValue ()
	{
		return value;
	}

	@Override
	public float getFloatValue (ChannelData sink, int channel)
	{
		return RGBColor.channel (value, value, value, channel);
	}

	@Override
	public int getAverageColor ()
	{
		return RGBColor.argb (value, value, value);
	}
}
