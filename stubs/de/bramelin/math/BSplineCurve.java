// Stand-in for the host platform: a B-spline curve as the spline routines read it.
package de.bramelin.math;

import de.bramelin.graph.GraphState;

/**
 * A B-spline curve: control vertices of {@link #getDimension} components (homogeneous, the
 * weight last, when rational), a degree and a knot vector.
 */
public interface BSplineCurve
{
	boolean isRational (GraphState gs);

	int getDimension (GraphState gs);

	int getDegree (GraphState gs);

	/** The number of control vertices. */
	int getSize (GraphState gs);

	/** Reads the control vertex {@code index} into {@code out}. */
	void getVertex (float[] out, int index, GraphState gs);

	/** The knot {@code index} of the parameter dimension {@code dim} (0 for a curve). */
	float getKnot (int dim, int index, GraphState gs);
}
