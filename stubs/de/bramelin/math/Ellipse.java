// Stand-in for the host platform: an ellipse.
package de.bramelin.math;

/**
 * A full ellipse in the xy plane with its first radius along x and its second along y.
 */
public class Ellipse extends Circular
{
	public Ellipse (float firstRadius, float secondRadius)
	{
		super (0, (float) (2 * Math.PI), firstRadius, secondRadius, firstRadius, secondRadius, 0, false);
	}

	public float getFirstRadius ()
	{
		return startRadiusX;
	}

	public float getSecondRadius ()
	{
		return startRadiusY;
	}
}
