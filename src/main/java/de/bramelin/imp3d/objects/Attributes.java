package de.bramelin.imp3d.objects;

import de.bramelin.graph.Attribute;

/**
 * Attributes of the 3-D objects.
 */
public final class Attributes
{
	/** The shape of an object. */
	public static final Attribute SHAPE = new Attribute ("shape");

	private Attributes ()
	{
	}
}
