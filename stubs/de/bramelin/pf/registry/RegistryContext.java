// Stand-in for the host platform: something that knows a registry.
package de.bramelin.pf.registry;

/**
 * Gives access to a registry.
 */
public interface RegistryContext
{
	Registry getRegistry ();
}
