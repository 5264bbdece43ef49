// Stand-in for the host platform: the registry, a tree of items.
package de.bramelin.pf.registry;

import java.util.logging.Logger;

/**
 * The registry: a tree of items below a root, found by their paths.
 */
public class Registry implements RegistryContext
{
	private final Item root = new Item ("");

	private final Logger logger = Logger.getLogger ("de.bramelin.registry");

	@Override
	public Registry getRegistry ()
	{
		return this;
	}

	public Item getRoot ()
	{
		return root;
	}

	public Logger getLogger ()
	{
		return logger;
	}
}
