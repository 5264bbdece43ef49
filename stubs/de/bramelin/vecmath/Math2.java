// Stand-in for the host platform: mathematical helpers.
package de.bramelin.vecmath;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

/**
 * Mathematical helpers of the raytracer.
 */
public final class Math2
{
	/** 1 / pi. */
	public static final float M_1_PI = (float) (1 / Math.PI);

	private Math2 ()
	{
	}

	/**
	 * Reflection and refraction at a surface. {@code normal} is a unit vector on the side of
	 * {@code out}, the unit direction that leaves the surface; {@code ior} is the index of
	 * refraction of the other side relative to that side. Sets the mirror direction of
	 * {@code out} and the direction that Snell's law refracts {@code -out} into, and returns the
	 * unpolarised Fresnel reflectance; total internal reflection gives 1 and the mirror direction
	 * in both.
	 */
	public static float fresnel (Vector3f normal, Vector3f out, float ior, Vector3f reflectedOut,
		Vector3f transmittedOut)
	{
		float cosI = normal.dot (out);
		reflectedOut.scaleAdd (2 * cosI, normal, new Vector3f ());
		reflectedOut.sub (out);
		float eta = 1 / ior;
		float sin2T = eta * eta * (1 - cosI * cosI);
		if (sin2T >= 1)
		{
			transmittedOut.set (reflectedOut);
			return 1;
		}
		float cosT = (float) Math.sqrt (1 - sin2T);
		transmittedOut.scale (-eta, out);
		transmittedOut.scaleAdd (eta * cosI - cosT, normal, transmittedOut);
		float rs = (cosI - ior * cosT) / (cosI + ior * cosT);
		float rp = (ior * cosI - cosT) / (ior * cosI + cosT);
		return (rs * rs + rp * rp) / 2;
	}

	/**
	 * Sets {@code out} to a rotation whose columns are two unit tangents and {@code n}, so that
	 * local z goes to {@code n}. {@code n} is normalised first unless {@code normalized}.
	 */
	public static void getOrthogonalBasis (Vector3f n, Matrix3f out, boolean normalized)
	{
		Vector3f z = new Vector3f (n);
		if (!normalized)
		{
			z.normalize ();
		}
		Vector3f t1 = (Math.abs (z.x) < 0.6f) ? new Vector3f (1, 0, 0) : new Vector3f (0, 1, 0);
		t1.scaleAdd (-t1.dot (z), z, t1);
		t1.normalize ();
		Vector3f t2 = new Vector3f ();
		t2.cross (z, t1);
		out.setColumn (0, t1);
		out.setColumn (1, t2);
		out.setColumn (2, z);
	}

	/** The cosine of {@code c * 2 pi / 65536}. */
	public static float ccos (char c)
	{
		return (float) Math.cos (c * (2 * Math.PI / 65536));
	}

	/** The sine of {@code c * 2 pi / 65536}. */
	public static float csin (char c)
	{
		return (float) Math.sin (c * (2 * Math.PI / 65536));
	}
}
