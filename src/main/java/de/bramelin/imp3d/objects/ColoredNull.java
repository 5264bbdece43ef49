package de.bramelin.imp3d.objects;

import de.bramelin.graph.impl.Node;
import de.bramelin.math.RGBColor;

/**
 * A node of the scene that carries a colour.
 */
public abstract class ColoredNull extends Node
{
	protected RGBColor color;
}
