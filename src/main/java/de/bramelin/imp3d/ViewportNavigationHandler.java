package de.bramelin.imp3d;

import javax.vecmath.Vector3f;

/**
 * Opt-in contract for input providers that can drive the interactive 3D viewport directly.
 */
public interface ViewportNavigationHandler
{
	boolean handleMove (int dx, int dy);

	boolean handleDolly (int dx, int dy);

	boolean handleRotate (int dx, int dy);

	boolean handleZoom (int dx, int dy);

	/**
	 * Unlike the four drag handlers, this one takes a center point and a float size.
	 */
	boolean handleFitCamera (Vector3f center, float size);
}
