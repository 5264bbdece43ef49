// Stand-in for the host platform: a type whose instances the persistence layer manages.
package de.bramelin.persistence;

/**
 * A type whose instances the persistence layer creates, reads and writes.
 */
public abstract class ManageableType
{
	/** A new instance of this type. */
	public abstract Object newInstance ();
}
