/*
 * Checks ImageToneMapper.apply on a single half-transparent grey pixel. The result must be
 * TYPE_INT_RGB with equal red and blue. The expected bytes cover exposure scaling, clamping,
 * Reinhard, ACES, gamma, unknown modes, and exposure that is zero or NaN.
 */
package de.bramelin.imp3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageToneMapperTest
{
	/** The red channel of a one-pixel image of grey {@code v} after mapping. */
	private static int map (int v, int mode, float exposure, float gamma)
	{
		BufferedImage src = new BufferedImage (1, 1, BufferedImage.TYPE_INT_ARGB);
		src.setRGB (0, 0, 0x80000000 | (v << 16) | (v << 8) | v);
		BufferedImage dst = ImageToneMapper.apply (src, mode, exposure, gamma);
		assertEquals (BufferedImage.TYPE_INT_RGB, dst.getType ());
		int rgb = dst.getRGB (0, 0);
		assertEquals (rgb & 0xff, (rgb >> 16) & 0xff);
		return (rgb >> 16) & 0xff;
	}

	@Test
	void operatorsExposureAndGamma ()
	{
		assertEquals (100, map (100, ImageToneMapper.TONE_NONE, 1, 1));
		assertEquals (200, map (100, ImageToneMapper.TONE_NONE, 2, 1));
		assertEquals (255, map (200, ImageToneMapper.TONE_NONE, 2, 1));
		// Reinhard maps x to x/(1+x). Here 1.0 times exposure 2 gives 2/3 of 255, which is 170.
		assertEquals (170, map (255, ImageToneMapper.TONE_REINHARD, 2, 1));
		assertEquals (205, map (255, ImageToneMapper.TONE_ACES, 1, 1));
		// 128/255 ≈ 0.502 raised to 1/2.2 gives ≈ 0.731 of 255, which is 186.
		assertEquals (186, map (128, ImageToneMapper.TONE_NONE, 1, 2.2f));
		// Unknown modes only clamp; non-positive exposure counts as 1.
		assertEquals (255, map (200, 7, 2, 1));
		assertEquals (100, map (100, ImageToneMapper.TONE_NONE, 0, 1));
		assertEquals (100, map (100, ImageToneMapper.TONE_NONE, Float.NaN, 1));
	}
}
