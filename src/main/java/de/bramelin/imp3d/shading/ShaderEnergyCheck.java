package de.bramelin.imp3d.shading;

/**
 * Tells the materials which render is running, so that each warns of its energy budget once per
 * render.
 */
public final class ShaderEnergyCheck
{
	/** The number of the current render; a renderer advances it when a render starts. */
	public static int renderGeneration;

	private ShaderEnergyCheck ()
	{
	}
}
