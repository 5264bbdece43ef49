/*
 * Holds one fixed colour and reports it as packed ARGB. Each component is clamped to 0..1 and
 * rounded to a byte, with alpha in the top byte.
 */
package de.bramelin.imp3d.shading;

/**
 * A shader of one constant colour with alpha.
 */
public class RGBAShader implements Shader
{
	private final float r, g, b, a;

	public RGBAShader (float r, float g, float b, float a)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	@Override
	public int getAverageColor ()
	{
		return (toByte (a) << 24) | (toByte (r) << 16) | (toByte (g) << 8) | toByte (b);
	}

	private static int toByte (float v)
	{
		// For example, 0.5 gives round(127.5) = 128, -0.2 gives 0 and 1.3 gives 255.
		return Math.round (Math.max (0, Math.min (1, v)) * 255);
	}
}
