package de.bramelin.imp3d;

/**
 * An object that draws itself into a viewport.
 */
public interface Renderable
{
	/** Draws {@code object} through {@code rs}. */
	void draw (Object object, boolean asNode, RenderState rs);
}
