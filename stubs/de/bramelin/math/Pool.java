// Stand-in for the host platform: scratch tuples of a render state.
package de.bramelin.math;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3f;

/**
 * Scratch tuples, overwritten by the next user.
 */
public class Pool
{
	public final Tuple3f q3f0 = new Point3f ();
	public final Tuple3f q3f1 = new Point3f ();
	public final Tuple3f q3f2 = new Point3f ();
	public final Tuple3f q3f3 = new Point3f ();
	public final Tuple2f q2f0 = new Point2f ();
}
