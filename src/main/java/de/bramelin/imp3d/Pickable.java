package de.bramelin.imp3d;

import de.bramelin.imp.PickList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An object that a pick ray of the viewport can hit.
 */
public interface Pickable
{
	/** Adds the distance of each hit of the ray along {@code direction} to {@code list}. */
	void pick (Object object, boolean asNode, Point3d origin, Vector3d direction, Matrix4d t,
		PickList list);
}
