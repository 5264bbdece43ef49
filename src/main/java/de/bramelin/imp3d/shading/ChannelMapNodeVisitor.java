package de.bramelin.imp3d.shading;

/**
 * Visits the objects that have an image channel.
 */
public interface ChannelMapNodeVisitor
{
	void visit (ColorMapNodeProperty property);
}
