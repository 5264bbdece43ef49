// Stand-in for the host platform: a general B-spline curve given by its control vertices.
package de.bramelin.math;

import de.bramelin.graph.GraphState;

/**
 * A B-spline curve from control vertices, with a uniform knot vector clamped on [0, 1].
 */
public class NURBSCurve implements BSplineCurve
{
	/** The control vertices one after another. */
	protected float[] vertices;
	private final int dimension;
	private final int degree;
	private final boolean rational;

	/**
	 * @param vertices  the control vertices one after another, {@code dimension} floats each;
	 *                  homogeneous with the weight last when {@code rational}
	 */
	public NURBSCurve (float[] vertices, int dimension, int degree, boolean rational)
	{
		this.vertices = vertices.clone ();
		this.dimension = dimension;
		this.degree = degree;
		this.rational = rational;
	}

	@Override
	public boolean isRational (GraphState gs)
	{
		return rational;
	}

	@Override
	public int getDimension (GraphState gs)
	{
		return dimension;
	}

	@Override
	public int getDegree (GraphState gs)
	{
		return degree;
	}

	@Override
	public int getSize (GraphState gs)
	{
		return vertices.length / dimension;
	}

	@Override
	public void getVertex (float[] out, int index, GraphState gs)
	{
		System.arraycopy (vertices, index * dimension, out, 0, dimension);
	}

	@Override
	public float getKnot (int dim, int index, GraphState gs)
	{
		int inner = getSize (gs) - degree;
		return Math.max (0, Math.min (inner, index - degree)) / (float) inner;
	}
}
