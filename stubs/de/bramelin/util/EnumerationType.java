// Stand-in for the host platform: the type of a value chosen from named choices.
package de.bramelin.util;

/**
 * A type whose values are the indices of named choices.
 */
public class EnumerationType
{
	private final String name;
	private final String[] values;

	public EnumerationType (String name, String[] values)
	{
		this.name = name;
		this.values = values.clone ();
	}

	public String getName ()
	{
		return name;
	}

	public String[] getValues ()
	{
		return values.clone ();
	}
}
