// Stand-in for the host platform: the physical quantity of a field.
package de.bramelin.util;

/**
 * Physical quantities that fields may have.
 */
public enum Quantity
{
	POWER,
	LENGTH
}
