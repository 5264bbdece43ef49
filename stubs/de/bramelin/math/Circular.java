// Stand-in for the host platform: the circular curves and their B-spline form.
package de.bramelin.math;

/**
 * A curve that runs around a centre: the angle and the two radii change linearly with the
 * parameter, and a spatial curve rises by its height. Unless it starts at its centre, the curve
 * is moved so that it starts at the origin. Its B-spline form is the rational polyline through
 * {@value #SEGMENTS} + 1 points at equal parameter steps.
 */
public abstract class Circular extends NURBSCurve
{
	private static final int SEGMENTS = 64;

	protected final float startAngle;
	protected final float endAngle;
	protected final float startRadiusX;
	protected final float startRadiusY;
	protected final float endRadiusX;
	protected final float endRadiusY;
	protected final float height;

	private boolean reverse = false;
	private boolean startingAtCenter = false;
	private int plane = 0;

	protected Circular (float startAngle, float endAngle, float startRadiusX, float startRadiusY,
		float endRadiusX, float endRadiusY, float height, boolean spatial)
	{
		super (new float[0], spatial ? 4 : 3, 1, true);
		this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.startRadiusX = startRadiusX;
		this.startRadiusY = startRadiusY;
		this.endRadiusX = endRadiusX;
		this.endRadiusY = endRadiusY;
		this.height = height;
		build ();
	}

	public boolean isReverse ()
	{
		return reverse;
	}

	/** Runs the curve the other way round (negative y). */
	public void setReverse (boolean value)
	{
		reverse = value;
		build ();
	}

	public boolean isStartingAtCenter ()
	{
		return startingAtCenter;
	}

	public void setStartingAtCenter (boolean value)
	{
		startingAtCenter = value;
		build ();
	}

	/** The plane of a spatial curve: 0 xy (rising along z), 1 xz, 2 yz. */
	public int getPlane ()
	{
		return plane;
	}

	public void setPlane (int value)
	{
		plane = value;
		build ();
	}

	/** Computes the control vertices of the B-spline form. */
	private void build ()
	{
		int dimension = getDimension (null);
		float rev = reverse ? -1 : 1;
		float[] v = new float[(SEGMENTS + 1) * dimension];
		for (int i = 0; i <= SEGMENTS; i++)
		{
			float t = (float) i / SEGMENTS;
			double theta = startAngle + (endAngle - startAngle) * t;
			float x = (startRadiusX + (endRadiusX - startRadiusX) * t) * (float) Math.cos (theta);
			float y = (startRadiusY + (endRadiusY - startRadiusY) * t) * rev * (float) Math.sin (theta);
			float z = height * t;
			if (!startingAtCenter)
			{
				x -= startRadiusX * (float) Math.cos (startAngle);
				y -= startRadiusY * rev * (float) Math.sin (startAngle);
			}
			int o = i * dimension;
			if (dimension == 3)
			{
				v[o] = x;
				v[o + 1] = y;
			}
			else
			{
				float[] p = (plane == 1) ? new float[] {x, z, y}
					: (plane == 2) ? new float[] {z, x, y} : new float[] {x, y, z};
				System.arraycopy (p, 0, v, o, 3);
			}
			v[o + dimension - 1] = 1;
		}
		vertices = v;
	}
}
