// Stand-in for the host platform: the reflective type of a Java class.
package de.bramelin.reflect;

/**
 * The type of the values of a Java class.
 */
public class ClassAdapter extends Type
{
	private ClassAdapter (Class<?> c)
	{
		super (c);
	}

	public static Type wrap (Class<?> c)
	{
		return new ClassAdapter (c);
	}
}
