package de.bramelin.imp3d.shading;

/**
 * Gives a surface its colour.
 */
public interface Shader
{
	/** The average colour, packed as ARGB. */
	int getAverageColor ();
}
