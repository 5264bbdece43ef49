// Stand-in for the host platform: a font given by size and family.
package de.bramelin.imp.objects;

import java.awt.Font;

/**
 * A font of a family at a size.
 */
public class FontAdapter
{
	private final Font font;

	private FontAdapter (Font font)
	{
		this.font = font;
	}

	public static FontAdapter getInstance (float size, String family)
	{
		return new FontAdapter (new Font (family, Font.PLAIN, 1).deriveFont (size));
	}

	public static Font getFont (FontAdapter adapter)
	{
		return adapter.font;
	}
}
