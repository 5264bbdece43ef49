package de.bramelin.imp3d.shading;

/**
 * An object whose colour may come from an image channel.
 */
public interface ColorMapNodeProperty
{
	/** The image channel, or {@code null} when the colour comes from no image. */
	ColorMapNode getImageChannel ();

	void accept (ChannelMapNodeVisitor visitor);
}
