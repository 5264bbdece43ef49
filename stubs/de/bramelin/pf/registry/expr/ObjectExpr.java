// Stand-in for the host platform: a registry item that makes an object.
package de.bramelin.pf.registry.expr;

import de.bramelin.pf.registry.Item;
import de.bramelin.pf.registry.Registry;
import de.bramelin.util.StringMap;

/**
 * A registry item that names a class; evaluating it makes a new instance of that class.
 */
public class ObjectExpr extends Item
{
	private final String className;

	public ObjectExpr (String name, String className)
	{
		super (name);
		this.className = className;
	}

	/** A new instance of the named class, made by its constructor without arguments. */
	public Object evaluate (Registry registry, StringMap arguments)
	{
		try
		{
			return Class.forName (className).getDeclaredConstructor ().newInstance ();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException ("cannot make " + className, e);
		}
	}
}
