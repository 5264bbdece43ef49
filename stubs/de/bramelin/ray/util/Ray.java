// Stand-in for the host platform: a ray of the raytracer.
package de.bramelin.ray.util;

import de.bramelin.ray.physics.Spectrum;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A ray: origin, direction, spectrum and the densities it was sampled with.
 */
public class Ray
{
	public final Point3f origin = new Point3f ();
	public final Vector3f direction = new Vector3f ();
	public final Spectrum spectrum = new Spectrum ();
	public float originDensity;
	public float directionDensity;
	public boolean valid;
	public boolean reflected;
	public boolean ambient;
}
