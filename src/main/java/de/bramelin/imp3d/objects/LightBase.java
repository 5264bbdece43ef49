package de.bramelin.imp3d.objects;

import de.bramelin.imp3d.RenderState;
import de.bramelin.imp3d.Renderable;
import de.bramelin.imp3d.shading.LightVisitor;
import de.bramelin.persistence.ManageableType;
import de.bramelin.persistence.SCOType;
import de.bramelin.ray.physics.Environment;
import de.bramelin.ray.physics.Spectrum;
import de.bramelin.ray.util.RayList;

import java.util.Random;

import javax.vecmath.Color3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * Base of the lights: what the raytracer asks of a light, its colour, and its preview in the
 * viewport.
 */
public abstract class LightBase implements Renderable
{
	/** Colour of the emitted light. */
	protected Color3f color = new Color3f (1, 1, 1);

	/** Whether the viewport shows preview rays. */
	protected boolean visualize = false;

	/** Number of preview rays. */
	protected int numberofrays = 10;

	/** Length of the preview rays. */
	protected float raylength = 1;

	/**
	 * Persistence type of the lights.
	 */
	public static class Type extends SCOType
	{
		public Type (Class c, SCOType supertype)
		{
			super (c, supertype);
		}

		public Type (LightBase representative, SCOType supertype)
		{
			super (representative, supertype);
		}
	}

	public static final Type $TYPE = new Type (LightBase.class, null);

	public ManageableType getManageableType ()
	{
		return $TYPE;
	}

	public void setVisualize (boolean value)
	{
		visualize = value;
	}

	public void setNumberofrays (int value)
	{
		numberofrays = value;
	}

	public void setRaylength (float value)
	{
		raylength = value;
	}

	/** Shows the light in the viewport in its colour. */
	@Override
	public void draw (Object object, boolean asNode, RenderState rs)
	{
		draw (color, rs);
	}

	/** Draws the light in colour {@code col}. */
	protected abstract void draw (Tuple3f col, RenderState rs);

	/** The kind of light. */
	public abstract int getLightType ();

	/** The emitted power. */
	public abstract double getTotalPower (Environment env);

	/** Sets the origins, spectra and origin densities of the rays of {@code out}. */
	public abstract void generateRandomOrigins (Environment env, RayList out, Random rnd);

	/** Sets the directions, spectra and direction densities of the rays. */
	public abstract void generateRandomRays (Environment env, Vector3f outDir, Spectrum specOut,
		RayList rays, boolean adjoint, Random rnd);

	/** Computes the emission towards {@code out} into {@code bsdf}; returns its density. */
	public abstract float computeBSDF (Environment env, Vector3f in, Spectrum specIn, Vector3f out,
		boolean adjoint, Spectrum bsdf);

	/** Computes the exitance into {@code exitance}; returns the origin density. */
	public abstract double computeExitance (Environment env, Spectrum exitance);

	public abstract void accept (LightVisitor visitor);
}
