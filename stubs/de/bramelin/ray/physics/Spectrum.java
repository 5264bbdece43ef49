// Stand-in for the host platform: a spectrum of light, here plain red, green and blue.
package de.bramelin.ray.physics;

import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;

/**
 * A spectrum of three channels: red, green and blue.
 */
public class Spectrum
{
	private double r, g, b;

	public void set (Spectrum s)
	{
		r = s.r;
		g = s.g;
		b = s.b;
	}

	public void set (Tuple3f rgb)
	{
		r = rgb.x;
		g = rgb.y;
		b = rgb.z;
	}

	public void get (Tuple3f out)
	{
		out.set ((float) r, (float) g, (float) b);
	}

	public void scale (double factor)
	{
		r *= factor;
		g *= factor;
		b *= factor;
	}

	/** Multiplies channel by channel. */
	public void mul (Tuple3f rgb)
	{
		r *= rgb.x;
		g *= rgb.y;
		b *= rgb.z;
	}

	public void setZero ()
	{
		r = g = b = 0;
	}

	/** The sum of the channels. */
	public double integrate ()
	{
		return r + g + b;
	}

	/** The channel-wise products of this spectrum and {@code s}, into {@code out}. */
	public void dot (Spectrum s, Tuple3d out)
	{
		out.set (r * s.r, g * s.g, b * s.b);
	}
}
