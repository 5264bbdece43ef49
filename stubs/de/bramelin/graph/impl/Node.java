// Stand-in for the host platform: a node of the scene graph and its reflective type.
package de.bramelin.graph.impl;

import de.bramelin.graph.Attribute;
import de.bramelin.reflect.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the graph: a name, a next sibling, and a type whose fields give reflective access.
 */
public abstract class Node
{
	private final String name;

	/** The next sibling. */
	protected Node successor;

	protected Node ()
	{
		this (null);
	}

	protected Node (String name)
	{
		this.name = name;
	}

	public String getName ()
	{
		return name;
	}

	public Node getSuccessor ()
	{
		return successor;
	}

	/** The type of this node's class. */
	protected abstract NType getNTypeImpl ();

	/** A new node of this node's class. */
	protected abstract Node newInstance ();

	/**
	 * The type of a node class: its managed fields and the attributes it gives access to.
	 */
	public static class NType
	{
		private final Node prototype;
		private final List<Field> fields = new ArrayList<> ();
		private final List<Attribute> identityAccessors = new ArrayList<> ();
		private final List<Field> specialEdgeFields = new ArrayList<> ();

		public NType (Node prototype)
		{
			this.prototype = prototype;
		}

		public void addManagedField (Field field)
		{
			fields.add (field);
		}

		/** Gives access to {@code attribute} as the node itself. */
		public void addIdentityAccessor (Attribute attribute)
		{
			identityAccessors.add (attribute);
		}

		/** Marks {@code field} as stored in an edge of the given bits. */
		public void setSpecialEdgeField (Field field, int edgeBits)
		{
			if (!fields.contains (field))
			{
				throw new IllegalArgumentException (field.name + " is no field of this type");
			}
			specialEdgeFields.add (field);
		}

		/** Checks that the prototype and all fields belong to this type. */
		public void validate ()
		{
			if (prototype.getNTypeImpl () != this)
			{
				throw new IllegalStateException (prototype.getClass () + " has another type");
			}
			for (Field f : fields)
			{
				if (f.declaringType != this)
				{
					throw new IllegalStateException (f.name + " belongs to another type");
				}
			}
		}

		/**
		 * A managed field. Subclasses handle the fields of their kind; every access that reaches
		 * this class is refused.
		 */
		public static class Field
		{
			private final NType declaringType;
			private final String name;
			private final Type type;

			public Field (NType declaringType, String name, int modifiers, Type type, Type componentType)
			{
				this.declaringType = declaringType;
				this.name = name;
				this.type = type;
			}

			private IllegalArgumentException refuse (String kind)
			{
				return new IllegalArgumentException ("field " + name + " of type " + type
					+ " is no " + kind + " field");
			}

			public boolean getBoolean (Object o)
			{
				throw refuse ("boolean");
			}

			public void setBoolean (Object o, boolean value)
			{
				throw refuse ("boolean");
			}

			public int getInt (Object o)
			{
				throw refuse ("int");
			}

			public void setInt (Object o, int value)
			{
				throw refuse ("int");
			}

			public float getFloat (Object o)
			{
				throw refuse ("float");
			}

			public void setFloat (Object o, float value)
			{
				throw refuse ("float");
			}

			public Object getObject (Object o)
			{
				throw refuse ("object");
			}

			/** Sets the field of {@code o} to {@code value}. */
			public void setObject (Object o, Object value)
			{
				setObjectImpl (o, value);
			}

			protected void setObjectImpl (Object o, Object value)
			{
				throw refuse ("object");
			}
		}
	}
}
