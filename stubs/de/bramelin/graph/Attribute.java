// Stand-in for the host platform: an attribute of the scene graph's nodes.
package de.bramelin.graph;

/**
 * An attribute of nodes, known by its name.
 */
public class Attribute
{
	private final String name;

	public Attribute (String name)
	{
		this.name = name;
	}

	@Override
	public String toString ()
	{
		return name;
	}
}
