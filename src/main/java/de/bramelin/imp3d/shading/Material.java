package de.bramelin.imp3d.shading;

import de.bramelin.graph.impl.Node;
import de.bramelin.math.ChannelData;
import de.bramelin.ray.physics.Environment;
import de.bramelin.ray.physics.Spectrum;
import de.bramelin.ray.util.Ray;
import de.bramelin.ray.util.RayList;

import java.util.Random;

import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * Base of the materials: what the raytracer asks of a surface at a hit, and the channel data of
 * that hit.
 */
public abstract class Material extends Node implements Shader
{
	/** Input channel of the surface normal (three channels). */
	static final int NORMAL = 4;

	/** Input channel of the index of refraction. */
	static final int IOR = 28;

	public abstract int getFlags ();

	public abstract boolean isTransparent ();

	/** Adds the light of {@code rays} reflected towards {@code out} to {@code outColor}. */
	public abstract void shade (Environment env, RayList rays, Vector3f out, Spectrum outSpec,
		Tuple3d outColor);

	/** Sets the main reflected and transmitted rays and their variances. */
	public abstract void computeMaxRays (Environment env, Vector3f out, Spectrum outSpec,
		Ray reflected, Tuple3f refVariance, Ray transmitted, Tuple3f transVariance);

	/** Samples the scattering of light leaving towards {@code out}. */
	public abstract void generateRandomRays (Environment env, Vector3f out, Spectrum specOut,
		RayList rays, boolean adjoint, Random rnd);

	/** Computes the BSDF for the pair {@code in}, {@code out}; returns the density. */
	public abstract float computeBSDF (Environment env, Vector3f in, Spectrum specIn, Vector3f out,
		boolean adjoint, Spectrum bsdf);

	public abstract void accept (ShaderVisitor visitor);

	/**
	 * The channel data of the hit described by {@code env}. Its sink carries the scratch tuples
	 * and the hit's input channels.
	 */
	protected ChannelData getSource (Environment env)
	{
		ChannelData data = new ChannelData ();
		data.setTuple3f (NORMAL, env.normal);
		data.setFloat (IOR, env.iorRatio);
		return data;
	}

	/**
	 * The index of refraction of the side away from {@code out} relative to the side of
	 * {@code out}: {@code ior}, the index behind {@code env.normal} relative to its front, or its
	 * inverse when {@code out} lies behind.
	 */
	static float iorTowardsOut (Environment env, Vector3f out, float ior)
	{
		return (env.normal.dot (out) < 0) ? 1 / ior : ior;
	}

	/** The input channels of the hit whose sink is {@code sink}. */
	protected ChannelData getInputData (ChannelData sink)
	{
		return sink;
	}
}
