package de.bramelin.imp3d;

import java.awt.image.BufferedImage;

/**
 * Pure-software post-processing filter that applies HDR tone mapping and
 * gamma correction to a {@link BufferedImage} captured from the 3D viewport.
 * All computations are done in {@code float} per channel; output is 8-bit RGB.
 *
 * <p>Tone mapping operators:
 * <ul>
 *   <li>{@link #TONE_NONE}     – identity (no tone mapping)</li>
 *   <li>{@link #TONE_REINHARD} – Reinhard: x / (1 + x)</li>
 *   <li>{@link #TONE_ACES}     – ACES filmic approximation</li>
 * </ul>
 *
 * <p>Gamma correction is applied at the end: value = value^(1/gamma) for gamma &gt; 1.
 */
public final class ImageToneMapper
{
	/** No tone mapping: clamp each channel to [0, 1]. */
	public static final int TONE_NONE = 0;

	/** Reinhard tone mapping: x / (1 + x). */
	public static final int TONE_REINHARD = 1;

	/** ACES filmic tone mapping (approximation). */
	public static final int TONE_ACES = 2;

	private ImageToneMapper()
	{
	}

	/**
	 * Applies the specified tone mapping operator and gamma correction to
	 * {@code src} and returns a new {@link BufferedImage} of type
	 * {@link BufferedImage#TYPE_INT_RGB}.  The source image is not modified.
	 *
	 * <p>Exposure scales the HDR values <em>before</em> tone mapping (multiply).
	 * A value above {@code 0} other than {@code 1} will brighten or dim the image;
	 * non-positive values are treated as {@code 1}.
	 *
	 * @param src        source image (must not be {@code null})
	 * @param toneMode   one of {@link #TONE_NONE}, {@link #TONE_REINHARD},
	 *                   {@link #TONE_ACES}
	 * @param exposure   exposure multiplier; {@code 1.0} = neutral
	 * @param gamma      display gamma; {@code 2.2} is the usual sRGB value
	 * @return           a new tone-mapped image
	 */
	public static BufferedImage apply(
		BufferedImage src, int toneMode, float exposure, float gamma)
	{
		final int w = src.getWidth();
		final int h = src.getHeight();
		// NaN also fails the test, so NaN and non-positive exposure both fall back to the neutral
		// 1.
		final float e = (exposure > 0f) ? exposure : 1f;

		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				// getRGB returns packed ARGB; the alpha byte is dropped and the output is always
				// opaque RGB.
				final int rgb = src.getRGB(x, y);
				// Decompose in [0, 1]
				float r = ((rgb >> 16) & 0xFF) * (1f / 255f);
				float g = ((rgb >>  8) & 0xFF) * (1f / 255f);
				float b = ( rgb        & 0xFF) * (1f / 255f);

				// Exposure
				r *= e;
				g *= e;
				b *= e;

				// Tone mapping
				switch (toneMode)
				{
					case TONE_REINHARD:
						// Reinhard maps [0, ∞) into [0, 1) and never reaches 1. With exposure 2,
						// full white gives 2 / 3 ≈ 0.667.
						r = r / (1f + r);
						g = g / (1f + g);
						b = b / (1f + b);
						break;
					case TONE_ACES:
						r = aces(r);
						g = aces(g);
						b = aces(b);
						break;
					// Any unrecognised toneMode value also lands here and is only clamped.
					default: // TONE_NONE: simple clamp
						r = clamp01(r);
						g = clamp01(g);
						b = clamp01(b);
						break;
				}

				// Gamma correction
				if (gamma > 1f)
				{
					// Gamma at or below 1 skips this step, so values stay linear. With gamma 2.2,
					// 0.5 becomes 0.5^(1/2.2) ≈ 0.73.
					final float inv = 1f / gamma;
					// Keeps the base of pow non-negative, because a negative base with a
					// fractional exponent yields NaN.
					r = (float) Math.pow(Math.max(r, 0f), inv);
					g = (float) Math.pow(Math.max(g, 0f), inv);
					b = (float) Math.pow(Math.max(b, 0f), inv);
				}

				// Convert back to 8-bit
				final int ri = (int) (clamp01(r) * 255f + 0.5f);
				final int gi = (int) (clamp01(g) * 255f + 0.5f);
				final int bi = (int) (clamp01(b) * 255f + 0.5f);
				// After clamping and +0.5 rounding each channel lies in 0..255 (0.73 gives 186),
				// so the shifted bytes cannot overlap.
				dst.setRGB(x, y, (ri << 16) | (gi << 8) | bi);
			}
		}
		return dst;
	}

	/**
	 * ACES filmic approximation:
	 * <pre>
	 * x * (2.51x + 0.03) / (x * (2.43x + 0.59) + 0.14)
	 * </pre>
	 * Output is clamped to [0, 1].
	 */
	private static float aces(float x)
	{
		// For x ≥ 0 the denominator is at least 0.14, so there is no division by zero. aces(0) = 0
		// and aces(1) = 2.54 / 3.16 ≈ 0.80.
		float v = x * (2.51f * x + 0.03f) / (x * (2.43f * x + 0.59f) + 0.14f);
		return clamp01(v);
	}

	private static float clamp01(float v)
	{
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}
}
