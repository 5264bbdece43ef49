// Stand-in for the host platform: a colour gradient over a range of values.
package de.bramelin.math;

import java.awt.Color;

/**
 * Colours spread evenly over a range of values; a value between two stops gets the linear blend
 * of their colours, and a value outside the range the colour of the nearer end.
 */
public class ColorGradient
{
	private final float min;
	private final float max;
	private final Color[] stops;

	public ColorGradient (float min, float max, Color... stops)
	{
		this.min = min;
		this.max = max;
		this.stops = stops.clone ();
	}

	/** The colour of {@code value}, components 0 to 255. */
	public float[] getColorRGB (float value)
	{
		float s = (max > min) ? (value - min) / (max - min) : 0;
		s = Math.max (0, Math.min (1, s)) * (stops.length - 1);
		int i = Math.min ((int) s, stops.length - 2);
		if (i < 0)
		{
			Color c = stops[0];
			return new float[] {c.getRed (), c.getGreen (), c.getBlue ()};
		}
		float f = s - i;
		Color a = stops[i];
		Color b = stops[i + 1];
		return new float[] {a.getRed () + f * (b.getRed () - a.getRed ()),
			a.getGreen () + f * (b.getGreen () - a.getGreen ()),
			a.getBlue () + f * (b.getBlue () - a.getBlue ())};
	}
}
