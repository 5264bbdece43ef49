// Stand-in for the host platform: a constant colour map.
package de.bramelin.math;

import javax.vecmath.Color3f;

/**
 * A constant colour: red, green and blue in x, y and z, alpha 1.
 */
public class RGBColor extends Color3f implements ColorMap
{
	public static final RGBColor WHITE = new RGBColor (1, 1, 1);

	public RGBColor ()
	{
	}

	public RGBColor (float r, float g, float b)
	{
		super (r, g, b);
	}

	@Override
	public float getFloatValue (ChannelData sink, int channel)
	{
		return channel (x, y, z, channel);
	}

	@Override
	public int getAverageColor ()
	{
		return argb (x, y, z);
	}

	/** The channel of a constant colour: 24 to 26 red, green, blue, 27 alpha (1), else 0. */
	static float channel (float r, float g, float b, int channel)
	{
		switch (channel)
		{
			case 24:
				return r;
			case 25:
				return g;
			case 26:
				return b;
			case 27:
				return 1;
			default:
				return 0;
		}
	}

	/** Packs an opaque colour as ARGB. */
	static int argb (float r, float g, float b)
	{
		return 0xff000000 | (toByte (r) << 16) | (toByte (g) << 8) | toByte (b);
	}

	private static int toByte (float v)
	{
		return Math.round (Math.max (0, Math.min (1, v)) * 255);
	}
}
