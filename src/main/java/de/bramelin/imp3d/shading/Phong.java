package de.bramelin.imp3d.shading;

import javax.vecmath.Tuple3f;

/**
 * Helpers of the Phong shading model.
 */
public final class Phong
{
	private Phong ()
	{
	}

	/**
	 * Sums the channel-wise products of {@code a} and {@code b}, weighted by the luminance of
	 * each channel when {@code lum} is set.
	 */
	public static float dot (Tuple3f a, Tuple3f b, boolean lum)
	{
		return lum ? 0.2126f * a.x * b.x + 0.7152f * a.y * b.y + 0.0722f * a.z * b.z
			: a.x * b.x + a.y * b.y + a.z * b.z;
	}
}
