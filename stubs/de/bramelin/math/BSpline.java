// Stand-in for the host platform: evaluation of B-spline curves.
package de.bramelin.math;

import de.bramelin.graph.GraphState;

/**
 * Knot-span search, basis functions and evaluation of B-spline curves.
 */
public final class BSpline
{
	private BSpline ()
	{
	}

	/**
	 * Evaluates {@code curve} at {@code u} into the first {@link BSplineCurve#getDimension}
	 * entries of {@code out}, homogeneous for a rational curve.
	 */
	public static void evaluate (float[] out, BSplineCurve curve, float u, GraphState gs)
	{
		int p = curve.getDegree (gs);
		int dim = curve.getDimension (gs);
		int span = findSpan (curve.getSize (gs) - 1, p, u, curve, 0, gs);
		float[] basis = new float[p + 1];
		calculateBasisFunctions (basis, p, curve, 0, span, u, gs, new float[p + 1], new float[p + 1]);
		float[] v = new float[dim];
		for (int k = 0; k < dim; k++)
		{
			out[k] = 0;
		}
		for (int i = 0; i <= p; i++)
		{
			curve.getVertex (v, span - p + i, gs);
			for (int k = 0; k < dim; k++)
			{
				out[k] += basis[i] * v[k];
			}
		}
	}

	/**
	 * The index of the knot span that holds {@code u}, for a curve of {@code n + 1} vertices and
	 * degree {@code p}.
	 */
	public static int findSpan (int n, int p, float u, BSplineCurve curve, int dim, GraphState gs)
	{
		if (u >= curve.getKnot (dim, n + 1, gs))
		{
			return n;
		}
		if (u <= curve.getKnot (dim, p, gs))
		{
			return p;
		}
		int low = p;
		int high = n + 1;
		int mid = (low + high) / 2;
		while (u < curve.getKnot (dim, mid, gs) || u >= curve.getKnot (dim, mid + 1, gs))
		{
			if (u < curve.getKnot (dim, mid, gs))
			{
				high = mid;
			}
			else
			{
				low = mid;
			}
			mid = (low + high) / 2;
		}
		return mid;
	}

	/**
	 * Computes the {@code p + 1} basis functions that are non-zero at {@code u} in
	 * {@code span} into {@code out}; {@code left} and {@code right} are scratch arrays of at
	 * least {@code p + 1} entries.
	 */
	public static void calculateBasisFunctions (float[] out, int p, BSplineCurve curve, int dim,
		int span, float u, GraphState gs, float[] left, float[] right)
	{
		out[0] = 1;
		for (int j = 1; j <= p; j++)
		{
			left[j] = u - curve.getKnot (dim, span + 1 - j, gs);
			right[j] = curve.getKnot (dim, span + j, gs) - u;
			float saved = 0;
			for (int r = 0; r < j; r++)
			{
				float temp = out[r] / (right[r + 1] + left[j - r]);
				out[r] = saved + right[r + 1] * temp;
				saved = left[j - r] * temp;
			}
			out[j] = saved;
		}
	}
}
