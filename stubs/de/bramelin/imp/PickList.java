// Stand-in for the host platform: the hits of a pick ray.
package de.bramelin.imp;

import java.util.ArrayList;
import java.util.List;

/**
 * The distances at which a pick ray hit objects, in the order they were found.
 */
public class PickList
{
	private final List<Double> distances = new ArrayList<> ();

	public void add (double distance)
	{
		distances.add (distance);
	}

	public int size ()
	{
		return distances.size ();
	}

	public double getDistance (int index)
	{
		return distances.get (index);
	}
}
