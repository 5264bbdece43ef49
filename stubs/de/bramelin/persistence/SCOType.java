// Stand-in for the host platform: the persistence type of a class with managed fields.
package de.bramelin.persistence;

import de.bramelin.reflect.Type;
import de.bramelin.util.Quantity;

import java.util.ArrayList;
import java.util.List;

/**
 * The persistence type of a class. Its managed fields are read and written through the type's
 * {@link #getFloat(Object, int)} and {@link #setFloat(Object, int, float)}, by field id.
 */
public class SCOType extends ManageableType
{
	private final Class<?> implementation;
	private final SCOType supertype;
	private final List<Field> fields = new ArrayList<> ();

	public SCOType (Class<?> c, SCOType supertype)
	{
		this.implementation = c;
		this.supertype = supertype;
	}

	public SCOType (Object representative, SCOType supertype)
	{
		this (representative.getClass (), supertype);
	}

	/** Adds a managed field with the given id and returns it. */
	protected Field addManagedField (String name, int modifiers, Type type, Type componentType, int id)
	{
		Field f = new Field (name, id);
		fields.add (f);
		return f;
	}

	protected float getFloat (Object o, int id)
	{
		throw new IllegalArgumentException ("no float field " + id + " in " + implementation);
	}

	protected void setFloat (Object o, int id, float value)
	{
		throw new IllegalArgumentException ("no float field " + id + " in " + implementation);
	}

	@Override
	public Object newInstance ()
	{
		try
		{
			return implementation.getDeclaredConstructor ().newInstance ();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException (e);
		}
	}

	/** Checks that the field ids are distinct and that the supertype is valid. */
	public void validate ()
	{
		for (int i = 0; i < fields.size (); i++)
		{
			for (int j = i + 1; j < fields.size (); j++)
			{
				if (fields.get (i).id == fields.get (j).id)
				{
					throw new IllegalStateException ("fields " + fields.get (i).name + " and "
						+ fields.get (j).name + " share id " + fields.get (i).id);
				}
			}
		}
		if (supertype != null)
		{
			supertype.validate ();
		}
	}

	/**
	 * A managed field of this type.
	 */
	public class Field
	{
		private final String name;
		private final int id;
		private Quantity quantity;

		Field (String name, int id)
		{
			this.name = name;
			this.id = id;
		}

		public float getFloat (Object o)
		{
			return SCOType.this.getFloat (o, id);
		}

		public void setFloat (Object o, float value)
		{
			SCOType.this.setFloat (o, id, value);
		}

		public void setQuantity (Quantity quantity)
		{
			this.quantity = quantity;
		}

		public Quantity getQuantity ()
		{
			return quantity;
		}
	}
}
