// Stand-in for the host platform: a circular arc.
package de.bramelin.math;

/**
 * An arc of a circle in the xy plane between two angles in radians.
 */
public class Arc extends Circular
{
	public Arc (float radius, float startAngle, float endAngle)
	{
		super (startAngle, endAngle, radius, radius, radius, radius, 0, false);
	}

	public float getRadius ()
	{
		return startRadiusX;
	}

	public float getStartAngle ()
	{
		return startAngle;
	}

	public float getEndAngle ()
	{
		return endAngle;
	}
}
