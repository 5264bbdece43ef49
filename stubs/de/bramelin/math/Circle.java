// Stand-in for the host platform: a circle.
package de.bramelin.math;

/**
 * A full circle in the xy plane.
 */
public class Circle extends Circular
{
	public Circle (float radius)
	{
		super (0, (float) (2 * Math.PI), radius, radius, radius, radius, 0, false);
	}

	public float getRadius ()
	{
		return startRadiusX;
	}
}
