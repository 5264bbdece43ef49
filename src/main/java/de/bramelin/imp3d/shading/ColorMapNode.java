package de.bramelin.imp3d.shading;

import de.bramelin.math.ChannelMap;

/**
 * A channel map that is an image channel.
 */
public interface ColorMapNode extends ChannelMap
{
}
