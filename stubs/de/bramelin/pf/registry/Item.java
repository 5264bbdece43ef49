// Stand-in for the host platform: an item of the registry.
package de.bramelin.pf.registry;

import de.bramelin.graph.impl.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * An item of the registry: a named node with children, values by key and descriptions.
 */
public class Item extends Node
{
	private static final NType $TYPE = new NType (new Item (null));

	private Item branch;
	private final Map<String, Object> values = new HashMap<> ();
	private final Map<String, Object> descriptions = new HashMap<> ();

	public Item (String name)
	{
		super (name);
	}

	/**
	 * The item at {@code path} (names separated by slashes) below the root of the context's
	 * registry, or {@code null} when there is none.
	 */
	public static Item resolveItem (RegistryContext ctx, String path)
	{
		Item item = ctx.getRegistry ().getRoot ();
		for (String name : path.split ("/"))
		{
			if (name.isEmpty ())
			{
				continue;
			}
			Node child = item.getBranch ();
			while (child != null && !name.equals (child.getName ()))
			{
				child = child.getSuccessor ();
			}
			if (child == null)
			{
				return null;
			}
			item = (Item) child;
		}
		return item;
	}

	/** Adds {@code child} as the last child and returns it. */
	public Item add (Item child)
	{
		if (branch == null)
		{
			branch = child;
		}
		else
		{
			Item last = branch;
			while (last.successor != null)
			{
				last = (Item) last.successor;
			}
			last.successor = child;
		}
		return child;
	}

	/** The first child. */
	public Node getBranch ()
	{
		return branch;
	}

	/** The value of {@code key}, or {@code defaultValue} when it is not set. */
	public Object get (String key, Object defaultValue)
	{
		return values.getOrDefault (key, defaultValue);
	}

	public void set (String key, Object value)
	{
		values.put (key, value);
	}

	/** The description of the given kind; for "Name" the item's name when none is set. */
	public Object getDescription (String type)
	{
		Object d = descriptions.get (type);
		return (d == null && "Name".equals (type)) ? getName () : d;
	}

	public void setDescription (String type, Object value)
	{
		descriptions.put (type, value);
	}

	@Override
	protected NType getNTypeImpl ()
	{
		return $TYPE;
	}

	@Override
	protected Node newInstance ()
	{
		return new Item (null);
	}
}
