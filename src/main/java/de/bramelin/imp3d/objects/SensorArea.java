package de.bramelin.imp3d.objects;

import de.bramelin.imp.PickList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A rectangular sensor area in the plane z = 0, centred at the origin.
 */
public final class SensorArea
{
	private SensorArea ()
	{
	}

	/**
	 * Adds the distance to {@code list} where the ray meets the rectangle |x| &lt;= halfX,
	 * |y| &lt;= halfY of the plane z = 0 in front of its origin.
	 */
	public static void pick (float halfX, float halfY, Point3d origin, Vector3d direction, PickList list)
	{
		if (direction.z == 0)
		{
			return;
		}
		double s = -origin.z / direction.z;
		if (s < 0)
		{
			return;
		}
		double x = origin.x + s * direction.x;
		double y = origin.y + s * direction.y;
		if (Math.abs (x) <= halfX && Math.abs (y) <= halfY)
		{
			list.add (s * direction.length ());
		}
	}
}
