// Stand-in for the host platform: the reflective type of a field.
package de.bramelin.reflect;

/**
 * The type of a value, known by its Java class.
 */
public class Type
{
	public static final Type FLOAT = new Type (float.class);
	public static final Type INT = new Type (int.class);
	public static final Type BOOLEAN = new Type (boolean.class);

	private final Class<?> implementation;

	protected Type (Class<?> implementation)
	{
		this.implementation = implementation;
	}

	@Override
	public String toString ()
	{
		return implementation.getName ();
	}
}
