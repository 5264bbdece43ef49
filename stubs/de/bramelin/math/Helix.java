// Stand-in for the host platform: a helix.
package de.bramelin.math;

/**
 * A helix between two angles in radians, its radius changing linearly from start to end while
 * it rises by its height.
 */
public class Helix extends Circular
{
	public Helix (float startAngle, float endAngle, float startRadius, float endRadius, float height)
	{
		super (startAngle, endAngle, startRadius, startRadius, endRadius, endRadius, height, true);
	}

	public float getStartAngle ()
	{
		return startAngle;
	}

	public float getEndAngle ()
	{
		return endAngle;
	}

	public float getStartRadius ()
	{
		return startRadiusX;
	}

	public float getEndRadius ()
	{
		return endRadiusX;
	}

	public float getHeight ()
	{
		return height;
	}
}
