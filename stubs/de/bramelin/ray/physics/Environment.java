// Stand-in for the host platform: what the raytracer knows of a hit or an emission.
package de.bramelin.ray.physics;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The raytracer's hit: its point and geometry, the object's transformations, the kind of
 * sampling and scratch space.
 */
public class Environment
{
	public final Point3f point = new Point3f ();
	public final Vector3f normal = new Vector3f ();
	public final Vector3f dpdu = new Vector3f ();

	/** Ratio of the index of refraction inside the surface to that outside. */
	public float iorRatio = 1;

	/** 0 for uniform emission; otherwise importance toward {@link #point}; 2 spectral. */
	public int type = 0;

	public final Matrix4f localToGlobal = identity ();
	public final Matrix4f globalToLocal = identity ();

	public final Vector3f userVector = new Vector3f ();
	public final Vector3f userVector2 = new Vector3f ();
	public final Vector3f userVector3 = new Vector3f ();
	public final Matrix3f userMatrix = new Matrix3f ();
	public final Matrix3f userMatrix2 = new Matrix3f ();
	public final Point3d tmpPoint0 = new Point3d ();

	private static Matrix4f identity ()
	{
		Matrix4f m = new Matrix4f ();
		m.setIdentity ();
		return m;
	}
}
