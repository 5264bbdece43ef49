// Stand-in for the host platform: a list of rays.
package de.bramelin.ray.util;

/**
 * A fixed number of rays.
 */
public class RayList
{
	public final Ray[] rays;

	public RayList (int size)
	{
		rays = new Ray[size];
		for (int i = 0; i < size; i++)
		{
			rays[i] = new Ray ();
		}
	}

	public int getSize ()
	{
		return rays.length;
	}
}
