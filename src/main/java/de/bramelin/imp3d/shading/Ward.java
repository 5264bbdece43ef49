/*
 * Computes how a surface scatters light with an anisotropic Ward highlight over a Lambertian base,
 * plus optional Fresnel-weighted refraction and diffuse transmission, with every coefficient read
 * per hit from channel maps. Each rendering entry point (shade, computeMaxRays,
 * generateRandomRays, computeBSDF) first calls computeEnv. computeEnv fills scratch tuples
 * borrowed from the sink ChannelData with the oriented normal, the colors, the clamped roughnesses
 * and the transmission terms, then runs the energy check. Because these scratch tuples are shared,
 * locals in one method often alias each other, so the order of reads and writes matters. Presets
 * and float setters build configured instances, and the static initializer registers the nine
 * managed fields with the node type through _Field.
 */
package de.bramelin.imp3d.shading;

import de.bramelin.graph.impl.Node;
import de.bramelin.math.ChannelData;
import de.bramelin.math.ChannelMap;
import de.bramelin.math.ColorMap;
import de.bramelin.math.Graytone;
import de.bramelin.math.RGBColor;
import de.bramelin.pf.boot.Main;
import de.bramelin.ray.physics.Environment;
import de.bramelin.ray.physics.Spectrum;
import de.bramelin.ray.util.Ray;
import de.bramelin.ray.util.RayList;
import de.bramelin.reflect.Type;
import de.bramelin.vecmath.Math2;

import java.util.Random;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point2f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * Material implementing the (optionally anisotropic) Ward reflection model,
 * with optional refractive transparency and diffuse transmission. The base
 * color, the specular color, the Ward roughnesses and the transparencies
 * are given by channel maps.
 */
public class Ward extends Material implements ColorMapNodeProperty {
	/**
	 * Fallbacks used when a map field is null: computeEnv uses DEFAULT_DIFFUSE and
	 * DEFAULT_ROUGHNESS, shade uses DEFAULT_AMBIENT and DEFAULT_EMISSIVE, and getAverageColor uses
	 * DEFAULT_DIFFUSE whenever diffuse is not a ColorMap.
	 */
	public static final ColorMap DEFAULT_DIFFUSE = new Graytone (0.5f);
	public static final ColorMap DEFAULT_SPECULAR = new Graytone (0.2f);
	public static final ColorMap DEFAULT_ROUGHNESS = new Graytone (0.3f);
	public static final ColorMap DEFAULT_AMBIENT = new Graytone (0f);
	public static final ColorMap DEFAULT_EMISSIVE = new Graytone (0f);
	public static final ColorMap DEFAULT_TRANSPARENCY = new Graytone (0f);

	/**
	 * Only diffuse starts non-null. For the others, computeEnv gives null a meaning: no specular
	 * means zero highlight, no roughnessV means isotropic, no transparency means transparency
	 * comes from the diffuse alpha, and no diffuseTransparency means zero diffuse transmission.
	 */
	ChannelMap diffuse = new RGBColor ();
	ChannelMap specular = null;
	ChannelMap roughness = null;
	ChannelMap roughnessV = null;
	ChannelMap ambient = null;
	ChannelMap emissive = null;
	ChannelMap transparency = null;
	ChannelMap diffuseTransparency = null;

	/**
	 * Lower bound for both Ward roughnesses, which divide the exponent and the 4 pi ax ay
	 * normalization, so zero never reaches them.
	 */
	private static final float MIN_ROUGHNESS = 0.0001f;
	/**
	 * Half-vector cosine below which shade and computeBSDF skip the highlight, and to which
	 * sampling clamps cosH, keeping the squared and cubed cosH divisors away from zero.
	 */
	private static final float MIN_COS_H = 1e-5f;
	/**
	 * Smallest accepted cosine for the outgoing direction in sampling, and for the larger of the
	 * two cosines in computeBSDF, before a highlight is dropped.
	 */
	private static final float MIN_COS = 1e-6f;

	/**
	 * @category Ward
	 */
	protected boolean normalizeEnergy = false;

	/**
	 * Constructor for default values.
	 * @category GType
	 */
	public Ward()
	{
	}

	/**
	 * @category Ward
	 */
	public static Ward createWard ()
	{
		// Same as the default constructor except that a gray specular of 0.3 turns the highlight
		// on; this ChannelMap setter does not run the energy warning.
		Ward w = new Ward ();
		w.setSpecular (new Graytone (0.3f));
		return w;
	}

	@Override
	public int getAverageColor ()
	{
		// A null diffuse also falls back, since instanceof is false for null. A diffuse map that
		// is not a ColorMap reports the default's average, not its own.
		return (diffuse instanceof ColorMap ? (ColorMap) diffuse : 
			DEFAULT_DIFFUSE).getAverageColor ();
	}

	@Override
	public int getFlags()
	{
		return 63;
	}

	/**
	 * Shared first step of every entry point: it reads all material inputs for the current hit
	 * into the caller's tuples and returns ax times ay. It overwrites normal, diff, spec,
	 * roughness, trans, tdir and diffTrans. adjoint selects how transmission is weighted: by 1 -
	 * Fresnel only, or also by the squared ratio of refractive indices.
	 */
	private float computeEnv (Environment env, Vector3f out,
							  ChannelData sink, Vector3f normal,
							  Tuple3f diff, Tuple3f spec, Point2f roughness,
							  Tuple3f trans, Vector3f tdir, Tuple3f diffTrans,
							  boolean adjoint)
	{
		ChannelData cd;
		ChannelData input = getInputData (sink);
		input.getTuple3f (normal, sink, NORMAL);
		normal.normalize ();
		// The normal is flipped toward out, so from here on normal·out is never negative and
		// callers can take cosines of out without checking which side was hit.
		if (normal.dot (out) < 0)
		{
			normal.negate ();
		}
		float diffAlpha;
		cd = sink.getData (this.diffuse != null ? this.diffuse : DEFAULT_DIFFUSE);
		cd.getTuple3f (diff, sink, 24);
		// Read from the same data as the diffuse color. A value below 0.9999 becomes global
		// transparency when no transparency map is set.
		diffAlpha = cd.getFloatValue (sink, 27);
		if (this.specular != null)
		{
			cd = sink.getData (this.specular);
			cd.getTuple3f (spec, sink, 24);
		}
		else
		{
			spec.set (0, 0, 0);
		}
		cd = sink.getData (this.roughness != null ? this.roughness : DEFAULT_ROUGHNESS);
		// Clamped because ax and ay divide both the Ward exponent and the 4 pi ax ay
		// normalization. A roughness of 0 becomes 0.0001, and a roughnessV that is missing, 0 or
		// below makes the model isotropic.
		roughness.x = Math.max (MIN_ROUGHNESS, cd.getFloatValue (sink, 24));
		cd = (this.roughnessV != null) ? sink.getData (this.roughnessV) : null;
		// roughnessV counts only when its value is strictly positive. Presets store Graytone(0) to
		// mean isotropic; for example SAND ends with ax = ay = 0.9.
		if (cd != null && cd.getFloatValue (sink, 24) > 0)
		{
			roughness.y = Math.max (MIN_ROUGHNESS, cd.getFloatValue (sink, 24));
		}
		else
		{
			roughness.y = roughness.x;
		}
		// The index of refraction comes from the input data and passes through iorTowardsOut
		// together with out before Fresnel uses it.
		float ior = iorTowardsOut (env, out, input.getFloatValue (sink, IOR));
		if (this.transparency != null)
		{
			cd = sink.getData (this.transparency);
			cd.getTuple3f (trans, sink, 24);
			Vector3f rdir = new Vector3f ();
			// fresnel returns the reflectance r and writes the refracted direction into tdir,
			// which transmission sampling reads later; rdir is not used afterwards.
			float r = Math2.fresnel (normal, out, ior, rdir, tdir);
			if (adjoint)
			{
				trans.scale (1f - r);
			}
			else
			{
				// When not adjoint, iorRatio is taken from env, inverted when out lies on the side
				// of env.normal, and then squared. Example: iorRatio 1.5 with env.normal·out > 0
				// becomes 1/1.5, giving a factor of about 0.444 times (1 - r).
				float iorRatio = env.iorRatio;
				if (env.normal.dot (out) > 0)
				{
					iorRatio = 1 / iorRatio;
				}
				trans.scale (iorRatio * iorRatio * (1f - r));
			}
		}
		else if (diffAlpha < 0.9999f)
		{
			// global transparency through alpha channel
			diff.scale (diffAlpha);
			spec.scale (diffAlpha);
			// Example: alpha 0.6 keeps 60 % of diffuse and specular and starts transmission at 0.4
			// on every channel, before the Fresnel and index weighting below.
			float kt = 1f - diffAlpha;
			trans.set (kt, kt, kt);
			Vector3f rdir = new Vector3f ();
			float r = Math2.fresnel (normal, out, ior, rdir, tdir);
			if (adjoint)
			{
				trans.scale (1f - r);
			}
			else
			{
				float iorRatio = env.iorRatio;
				if (env.normal.dot (out) > 0)
				{
					iorRatio = 1 / iorRatio;
				}
				trans.scale (iorRatio * iorRatio * (1f - r));
			}
		}
		else
		{
			// Opaque case: transmission is zero, and tdir is still written so it never keeps a
			// direction from an earlier hit on this sink.
			trans.set (0, 0, 0);
			tdir.set (0, 0, -1f);
		}
		if (this.diffuseTransparency != null)
		{
			cd = sink.getData (this.diffuseTransparency);
			cd.getTuple3f (diffTrans, sink, 24);
		}
		else
		{
			diffTrans.set (0, 0, 0);
		}

		// Runs on the final coefficients, after alpha and Fresnel scaling, so the trans that is
		// checked and possibly rescaled is the weighted value, not the raw map value.
		checkEnergyBudget (diff, spec, trans, diffTrans);
		// Product of the two clamped roughnesses, the ax ay factor in the 4 pi ax ay divisor; for
		// example 0.3 and 0.3 give 0.09.
		return roughness.x * roughness.y;
	}

	/**
	 * Per instance and transient. It remembers the last ShaderEnergyCheck.renderGeneration that
	 * produced a warning, so checkEnergyBudget logs at most once per generation. Starting at -1
	 * means the first violation warns unless the generation itself is -1.
	 */
	private transient int lastWarnGeneration = -1;

	/**
	 * Checks that diffuse + specular + transparency + diffuseTransparency
	 * does not exceed 1.0 energy conservation. Logs a warning once per
	 * render generation if the budget is violated. If normalizeEnergy is
	 * enabled, the components are uniformly scaled so that the largest
	 * channel sum is 1.0.
	 */
	private void checkEnergyBudget (Tuple3f diff, Tuple3f spec,
									Tuple3f trans, Tuple3f diffTrans)
	{
		// The budget is judged per color channel, and the worst channel counts. Example: diff 0.8
		// and spec 0.3 on all channels sum to 1.1, above the 1.001 tolerance.
		float sum = diff.x + spec.x + trans.x + diffTrans.x;
		sum = Math.max (sum, diff.y + spec.y + trans.y + diffTrans.y);
		sum = Math.max (sum, diff.z + spec.z + trans.z + diffTrans.z);
		if (sum > 1f + 1e-3f)
		{
			// The generation throttles only the warning; the rescaling below happens on every call
			// that exceeds the budget.
			if (lastWarnGeneration != ShaderEnergyCheck.renderGeneration)
			{
				lastWarnGeneration = ShaderEnergyCheck.renderGeneration;
				Main.getLogger().warning (getClass ().getSimpleName ()
					+ " material: energy budget exceeds 1.0 (max channel sum = "
					+ String.format ("%.3f", sum)
					+ "). diffuse+specular+transparency+diffuseTransparency"
					+ " should sum to <= 1.0.");
			}
			// With normalizeEnergy on, all four terms are divided by the worst sum, so the example
			// becomes diff 0.727 and spec 0.273 and the worst channel sums to exactly 1. With it
			// off, the values pass through unchanged after the warning.
			if (normalizeEnergy)
			{
				float inv = 1f / sum;
				diff.scale (inv);
				spec.scale (inv);
				trans.scale (inv);
				diffTrans.scale (inv);
			}
		}
	}

	/**
	 * Warns when the constant field values push the energy budget sum above 1.0.
	 */
	private void warnIfExceedsEnergy (String field, float newVal)
	{
		// Estimates the budget from the stored maps, not from the argument; newVal appears only in
		// the message. Textured or procedural maps count as 0, and ambient and emissive are not in
		// the sum. The float setters call this after storing, so the new value is already
		// included.
		float d = constantLuminance (diffuse);
		float s = constantLuminance (specular);
		float t = constantLuminance (transparency);
		float dt = constantLuminance (diffuseTransparency);
		// Example: setDiffuse(0.8f) with a specular Graytone of 0.3 sums to 1.1 and logs a
		// warning, but the new value is kept.
		if (d + s + t + dt > 1f + 1e-3f)
		{
			Main.getLogger().warning (getClass ().getSimpleName ()
				+ ": setting " + field + "=" + newVal
				+ " results in energy budget > 1.0 (sum="
				+ (d + s + t + dt) + ").");
		}
	}

	/**
	 * Returns the largest component of a ChannelMap if it is a constant-color node,
	 * or 0 if it is null or uses a textured/procedural source.
	 */
	private static float constantLuminance (ChannelMap ch)
	{
		if (ch == null) return 0;
		// A Graytone contributes its single value and an RGBColor its largest component, matching
		// the worst-channel rule of checkEnergyBudget.
		if (ch instanceof Graytone) return ((Graytone) ch).getValue ();
		if (ch instanceof RGBColor)
		{
			RGBColor rgb = (RGBColor) ch;
			return Math.max (rgb.x, Math.max (rgb.y, rgb.z));
		}
		return 0;
	}

	/**
	 * Direct-light shading. It starts from emission and, for each ray in the list, adds the
	 * material response times the ray spectrum reduced against outSpec. Ambient rays use the
	 * ambient color; for other rays, the sign of normal·light chooses between reflection and
	 * transmission.
	 */
	@Override
	public void shade (Environment env, RayList rays, Vector3f out,
					   Spectrum outSpec, Tuple3d outColor)
	{
		// Scratch tuples come from the sink: computeEnv writes into normal, diff, spec, roughness
		// and trans. tdir and diffTrans are fresh vectors here because the sink slots the other
		// methods use for them hold tmp and amb in this method.
		ChannelData src = getSource (env);
		ChannelData sink = src.getSink ();
		Vector3f normal = sink.v3f0;
		Vector3f tmp = sink.v3f1;
		Point2f roughness = sink.p2f0;
		Tuple3f diff = sink.p3f0;
		Tuple3f spec = sink.p3f1;
		Tuple3f amb = sink.p3f2;
		Tuple3f emiss = sink.p3f3;
		Tuple3f trans = sink.q3f0;
		Vector3f tdir = new Vector3f ();
		Vector3f diffTrans = new Vector3f ();
		// Always called with adjoint true, so trans is weighted only by 1 - Fresnel.
		computeEnv (env, out, sink, normal, diff, spec,
			roughness, trans, tdir, diffTrans, true);
		float ax = roughness.x;
		float ay = roughness.y;
		ChannelData cd = sink.getData (this.emissive != null ? this.emissive : DEFAULT_EMISSIVE);
		cd.getTuple3f (emiss, sink, 24);
		// Emission is the starting value; the loop below only adds to outColor.
		outColor.set (emiss);
		cd = sink.getData (this.ambient != null ? this.ambient : DEFAULT_AMBIENT);
		cd.getTuple3f (amb, sink, 24);
		// apply diffuse, specular, and ambient color
		Tuple3d tmpColor = env.tmpPoint0;
		Vector3f h = sink.v3f2;
		Vector3f T = sink.v3f3;
		Vector3f B = sink.w3f0;
		// Tangent frame for the anisotropic exponent: T is dpdu normalized as given, and B is
		// normal × T normalized, so ax applies along T and ay along B.
		T.set (env.dpdu);
		T.normalize ();
		B.cross (normal, T);
		B.normalize ();
		// Zero only when out is exactly tangent, and in that case every lit ray is skipped.
		float cosO = Math.abs (normal.dot (out));
		for (int i = 0; i < rays.getSize (); i++)
		{
			// Ambient rays skip the direction test and add the ambient color without any cosine
			// weight.
			if (rays.rays[i].ambient)
			{
				tmp.set (amb);
			}
			else
			{
				Vector3f light = rays.rays[i].direction;
				float cosL = normal.dot (light);
				if (cosL > 0)
				{
					if (cosO <= 0)
					{
						continue;
					}
					// Lambert term diff * cosL / pi. The Ward highlight, the shared exp(-E) / (4 pi
					// ax ay max(cosL, cosO)) weighted by cosL, is added to it, where 12.566371 is
					// 4 pi.
					tmp.scale (cosL * Math2.M_1_PI, diff);
					// The highlight is evaluated only when the specular channels have a positive
					// sum.
					if (spec.x + spec.y + spec.z > 0)
					{
						h.add (light, out);
						h.normalize ();
						float cosH = normal.dot (h);
						if (cosH > MIN_COS_H)
						{
							float ht = T.dot (h);
							float hb = B.dot (h);
							// Example: with light and out both equal to the normal, h equals the
							// normal, cosH is 1 and ht and hb are 0, so E is 0. Away from the
							// peak, E grows with the squared tangent components scaled by 1/ax²
							// and 1/ay².
							float E = (ht * ht / (ax * ax) + hb * hb / (ay * ay)) / (cosH * cosH);
							// Continuing the example with ax = ay = 0.3 and cosL = cosO = 1: w = 1
							// / (12.566371 × 0.09) ≈ 0.884, so 0.884 × spec is added on top of
							// diff/pi.
							float w = (float) Math.exp (-E) * cosL / (12.566371f * ax * ay * Math.max (cosL, cosO));
							tmp.scaleAdd (w, spec, tmp);
						}
					}
				}
				else if (cosL < 0)
				{
					// Light from behind contributes only when a transparency or
					// diffuseTransparency map is set, as (trans + diffTrans / pi) × |cosL|.
					// Transparency that comes only from the diffuse alpha does not light the back
					// here.
					if (this.transparency != null || this.diffuseTransparency != null)
					{
						tmp.set (trans);
						tmp.scaleAdd (Math2.M_1_PI, diffTrans, tmp);
						tmp.scale (-cosL);
					}
					else
					{
						continue;
					}
				}
				else
				{
					// Light exactly tangent to the surface contributes nothing.
					continue;
				}
			}
			// The ray spectrum is reduced against outSpec into env.tmpPoint0, and each color
			// channel of the response multiplies the matching channel.
			rays.rays[i].spectrum.dot (outSpec, tmpColor);
			outColor.x += tmp.x * tmpColor.x;
			outColor.y += tmp.y * tmpColor.y;
			outColor.z += tmp.z * tmpColor.z;
		}
	}

	/**
	 * Produces one representative reflected ray and one transmitted ray, each with a direction
	 * variance. computeEnv runs with adjoint false, so trans here includes the squared index
	 * ratio.
	 */
	@Override
	public void computeMaxRays (Environment env, Vector3f out, Spectrum outSpec,
								Ray reflected, Tuple3f refVariance,
								Ray transmitted, Tuple3f transVariance)
	{
		ChannelData src = getSource (env);
		ChannelData sink = src.getSink ();
		Vector3f normal = sink.v3f0;
		Point2f roughness = sink.p2f0;
		Tuple3f diff = sink.p3f0;
		Tuple3f spec = sink.p3f1;
		Tuple3f trans = sink.q3f0;
		Vector3f tdir = sink.v3f1;
		Tuple3f diffTrans = sink.p3f2;
		computeEnv (env, out, sink, normal, diff, spec,
			roughness, trans, tdir, diffTrans, false);
		float ax = roughness.x;
		if (spec.x + spec.y + spec.z > 0)
		{
			float dot = normal.dot (out);
			// Negating out - 2(n·out)n gives 2(n·out)n - out, the mirror of out about the normal.
			reflected.direction.scaleAdd (-2f * dot, normal, out);
			reflected.direction.negate ();
			// The spread comes from ax only, so ay has no effect here; roughness 0.3 gives a
			// variance of 0.09 on all three channels.
			float var = ax * ax;
			refVariance.set (var, var, var);
		}
		else
		{
			reflected.direction.set (normal);
			// variance of a hemispherical distribution
			refVariance.set (0.7337006f, 0.7337006f, 0.7337006f);
		}
		reflected.spectrum.set (outSpec);
		// Reflection is weighted by the specular color when there is one, otherwise by the diffuse
		// color, matching the direction chosen above.
		reflected.spectrum.mul (spec.x + spec.y + spec.z > 0 ? spec : diff);
		// Refraction is reported only with a transparency map and non-zero trans; alpha-only
		// transparency falls through to the tests below.
		if (this.transparency != null && trans.x + trans.y + trans.z > 0)
		{
			transmitted.direction.set (tdir);
			transVariance.set (0, 0, 0);
			transmitted.spectrum.set (outSpec);
			transmitted.spectrum.mul (trans);
		}
		else if (this.diffuseTransparency != null && diffTrans.x + diffTrans.y + diffTrans.z > 0)
		{
			// transmission ray for direct light through diffuse-transmissive medium
			transmitted.direction.set (normal);
			// Diffuse transmission is represented by the reversed normal with the hemispherical
			// variance.
			transmitted.direction.negate ();
			// variance of a hemispherical distribution
			transVariance.set (0.7337006f, 0.7337006f, 0.7337006f);
			transmitted.spectrum.set (outSpec);
			transmitted.spectrum.mul (diffTrans);
		}
		else
		{
			// No transmission: the direction is still filled in, but the spectrum is scaled to
			// zero so the ray carries nothing.
			transmitted.direction.set (normal);
			transmitted.direction.negate ();
			transVariance.set (0, 0, 0);
			transmitted.spectrum.set (outSpec);
			transmitted.spectrum.scale (0);
		}
	}

	/**
	 * Importance-samples one direction per ray in the list, filling rays from the last index to
	 * the first. Each sample picks a lobe (refraction, diffuse transmission, Ward highlight or
	 * diffuse reflection) with probability proportional to that lobe's weight. It then stores the
	 * direction, its density, and specOut times the response divided by the density.
	 */
	@Override
	public void generateRandomRays (Environment env, Vector3f out,
									Spectrum specOut, RayList rays,
									boolean adjoint, Random rnd)
	{
		ChannelData src = getSource (env);
		ChannelData sink = src.getSink ();
		Vector3f normal = sink.v3f0;
		Point2f roughness = sink.p2f0;
		Tuple3f diff = sink.p3f0;
		Tuple3f spec = sink.p3f1;
		Vector3f col = sink.w3f0;
		Vector3f T = sink.v3f1;
		Vector3f B = sink.v3f2;
		Tuple3f trans = sink.q3f0;
		Vector3f tdir = sink.v3f3;
		Tuple3f diffTrans = sink.p3f2;
		computeEnv (env, out, sink, normal, diff, spec,
			roughness, trans, tdir, diffTrans, adjoint);
		float ax = roughness.x;
		float ay = roughness.y;
		// Cosine of the fixed outgoing direction, reused by every sample below.
		float ocos = Math.abs (out.dot (normal));
		specOut.get (col);
		// Lobe weights come from Phong.dot of the incoming spectrum col with each coefficient; lum
		// is false only when env.type is 2.
		boolean lum = env.type != 2;
		float pd = Phong.dot (col, diff, lum);
		float ps = Phong.dot (col, spec, lum);
		float pt = Phong.dot (col, trans, lum);
		float pdt = Phong.dot (col, diffTrans, lum);
		float p = pd + ps + pt + pdt;
		// When all lobe weights are near zero, every ray is marked invalid with a zero spectrum,
		// and the method returns before the frame and basis are built.
		if (p < 1e-7f)
		{
			for (int i = rays.getSize () - 1; i >= 0; i--)
			{
				rays.rays[i].direction.set (1, 0, 0);
				rays.rays[i].directionDensity = 1e10f;
				rays.rays[i].valid = false;
				rays.rays[i].reflected = true;
				rays.rays[i].spectrum.set (specOut);
				rays.rays[i].spectrum.scale (0);
			}
			return;
		}
		// Turns the four weights into probabilities. Example: pd 0.3, ps 0.1, pt 0 and pdt 0.1 sum
		// to 0.5 and become 0.6, 0.2, 0 and 0.2.
		p = 1f / p;
		pd *= p;
		ps *= p;
		pt *= p;
		pdt *= p;
		T.set (env.dpdu);
		T.normalize ();
		B.cross (normal, T);
		B.normalize ();
		// env.userMatrix is borrowed to hold the normal's orthonormal basis; it is filled the
		// first time it is needed and reused for later rays in this call.
		Matrix3f diffBasis = null; // computed lazily for diffuse sampling
		for (int i = rays.getSize () - 1; i >= 0; i--)
		{
			Vector3f in = rays.rays[i].direction;
			rays.rays[i].valid = true;
			rays.rays[i].reflected = true;
			// Uniform value strictly between 0 and 1: the top 24 bits k of a random int give (2k +
			// 1) / 2^25, from 2^-25 up to 1 - 2^-25. It is compared against cumulative
			// probabilities in the order pt, pdt, ps, with diffuse reflection taking the rest;
			// with the probabilities above, z = 0.15 falls in the pdt range.
			float z = (2 * (rnd.nextInt () >>> 8) + 1) * (1f / (1 << 25));
			if (z <= pt)
			{
				// transmission (refraction) ray
				in.set (tdir);
				rays.rays[i].reflected = false;
				// The refracted direction from computeEnv must point to the back side of the
				// normal; otherwise the sample is invalid.
				float cost_t = -in.dot (normal);
				if (cost_t > 0 && pt > 1e-20f)
				{
					// Dividing trans by pt undoes the selection probability, so the expected
					// contribution equals trans.
					col.x = trans.x / pt;
					col.y = trans.y / pt;
					col.z = trans.z / pt;
					rays.rays[i].directionDensity = pt * 1e10f;
				}
				else
				{
					col.set (0, 0, 0);
					rays.rays[i].directionDensity = 1e10f;
					rays.rays[i].valid = false;
				}
				rays.rays[i].spectrum.set (specOut);
				rays.rays[i].spectrum.mul (col);
				continue;
			}
			if (z <= pt + pdt)
			{
				// diffuse transmission (cosine-weighted hemisphere on back side)
				if (diffBasis == null)
				{
					diffBasis = env.userMatrix;
					Math2.getOrthogonalBasis (normal, diffBasis, true);
				}
				int j = rnd.nextInt ();
				// Cosine-weighted hemisphere: with u = (2k + 1) / 2^17 from the upper 16 bits,
				// sinT = sqrt(1 - u) and cosT = sqrt(u), so the squared cosine to the axis is
				// uniform. The low 16 bits of the same int become the angle phi passed to
				// Math2.ccos and Math2.csin.
				float sinT = (float) Math.sqrt (1f - (2 * (j >>> 16) + 1) * (1f / (1 << 17)));
				float cosT = (float) Math.sqrt (1f - sinT * sinT);
				char phi = (char) j;
				in.set (Math2.ccos (phi) * sinT, Math2.csin (phi) * sinT, -cosT);
				// The negative local z sends the sample out through the back side once the basis
				// maps it around the normal.
				diffBasis.transform (in);
				rays.rays[i].reflected = false;
				float cost_dt = -in.dot (normal);
				if (cost_dt > 0 && pdt > 1e-20f)
				{
					col.x = diffTrans.x / pdt;
					col.y = diffTrans.y / pdt;
					col.z = diffTrans.z / pdt;
					// The response diffTrans × cos / pi divided by this density leaves diffTrans /
					// pdt, which is the value already put in col.
					rays.rays[i].directionDensity = pdt * cost_dt * Math2.M_1_PI;
				}
				else
				{
					col.set (0, 0, 0);
					rays.rays[i].directionDensity = 1e10f;
					rays.rays[i].valid = false;
				}
				rays.rays[i].spectrum.set (specOut);
				rays.rays[i].spectrum.mul (col);
				continue;
			}
			// Remaining z values pick the Ward highlight if z is below pt + pdt + ps, and diffuse
			// reflection otherwise; both share the evaluation after the branch.
			boolean spec_sample = z <= pt + pdt + ps;
			float cost = 0;
			float cosH = 0;
			float hDotOut = 0;
			float expE = 0;
			if (spec_sample)
			{
				// Ward sampling of highlight
				int j = rnd.nextInt ();
				// Two 16-bit uniforms from one random int, each (2k + 1) / 2^17, so neither is
				// ever 0 or 1; xi2 > 0 keeps the logarithm finite.
				float xi1 = (2 * (j >>> 16) + 1) * (1f / (1 << 17));
				float xi2 = (2 * (j & 0xffff) + 1) * (1f / (1 << 17));
				float phi = (float) (2 * Math.PI) * xi1;
				// Example: xi2 = 0.5 gives r = sqrt(ln 2) ≈ 0.833, and the half-vector offset is
				// (ax r cos phi, ay r sin phi) in the T, B plane.
				float r = (float) Math.sqrt (-Math.log (xi2));
				float hx = ax * r * (float) Math.cos (phi);
				float hy = ay * r * (float) Math.sin (phi);
				// The sample is first built as a half vector: the normal offset by hx along T and
				// by hy along B, then normalized.
				in.scaleAdd (hx, T, normal);
				in.scaleAdd (hy, B, in);
				in.normalize ();
				cosH = Math.max (MIN_COS_H, normal.dot (in));
				expE = xi2; // exp(-r*r) equals xi2
				hDotOut = in.dot (out);
				// Reflects out about the half vector, in = 2(h·out)h - out. A fresh zero vector is
				// passed as the addend because in itself is the operand being scaled.
				in.scaleAdd (2 * hDotOut, in, new Vector3f ());
				in.sub (out);
				cost = in.dot (normal);
			}
			else
			{
				// diffuse sampling
				if (diffBasis == null)
				{
					diffBasis = env.userMatrix;
					Math2.getOrthogonalBasis (normal, diffBasis, true);
				}
				int j = rnd.nextInt ();
				float sinT = (float) Math.sqrt (1f - (2 * (j >>> 16) + 1) * (1f / (1 << 17)));
				float cosT = (float) Math.sqrt (1f - sinT * sinT);
				char phi = (char) j;
				in.set (Math2.ccos (phi) * sinT, Math2.csin (phi) * sinT, cosT);
				diffBasis.transform (in);
				cost = in.dot (normal);
				// A vector of its own: sink.v3f3 holds tdir, which later transmission samples read.
				Vector3f htmp = new Vector3f ();
				htmp.add (in, out);
				htmp.normalize ();
				cosH = Math.max (MIN_COS_H, normal.dot (htmp));
				float ht = T.dot (htmp);
				float hb = B.dot (htmp);
				float E = (ht * ht / (ax * ax) + hb * hb / (ay * ay)) / (cosH * cosH);
				expE = (float) Math.exp (-E);
				hDotOut = htmp.dot (out);
			}
			// A sample is rejected when it ends below the surface, when the half vector faces away
			// from out, or when out is nearly tangent; its direction is then reset.
			if (cost <= 0 || hDotOut <= 0 || ocos < MIN_COS)
			{
				col.set (0, 0, 0);
				rays.rays[i].direction.set (1, 0, 0);
				rays.rays[i].directionDensity = 1e10f;
				rays.rays[i].valid = false;
			}
			else
			{
				// shared Ward BRDF evaluation
				float maxCos = Math.max (cost, ocos);
				// Same Ward term as in shade, evaluated with the sampled cosine: exp(-E) × cost /
				// (4 pi ax ay max(cost, ocos)).
				float wardFactor = expE * cost / (12.566371f * ax * ay * maxCos);
				col.scale (Math2.M_1_PI * cost, diff);
				col.scaleAdd (wardFactor, spec, col);
				float pSpec = 0;
				if (cosH > MIN_COS_H)
				{
					// Density of reaching in through half-vector sampling, weighted by the
					// highlight probability ps: exp(-E) / (4 pi ax ay cosH³ (h·out)). cosH was
					// clamped to MIN_COS_H, so this test excludes only clamped values.
					pSpec = ps * expE / (12.566371f * ax * ay * cosH * cosH * cosH * hDotOut);
				}
				// The density is a mixture of both reflection lobes whichever branch chose the
				// direction. Example: pd 0.6, cost 0.5 and pSpec 0 give z2 = 0.6 × 0.5 / pi ≈
				// 0.0955, and col is divided by that.
				float z2 = pd * cost * Math2.M_1_PI + pSpec;
				if (z2 > 1e-20f)
				{
					col.scale (1f / z2);
				}
				else
				{
					col.set (0, 0, 0);
				}
				// The mixture value is stored as the density even when a tiny z2 caused col to be
				// zeroed.
				rays.rays[i].directionDensity = z2;
			}
			rays.rays[i].spectrum.set (specOut);
			rays.rays[i].spectrum.mul (col);
		}
	}

	/**
	 * Evaluates the response for a given pair of directions into bsdf (specIn times per-channel
	 * factors) and returns the density with which generateRandomRays would produce in. Refraction
	 * along tdir gets no response or density here; only the diffuse, Ward and diffuse-transmission
	 * lobes are evaluated.
	 */
	@Override
	public float computeBSDF (Environment env, Vector3f in, Spectrum specIn,
							  Vector3f out, boolean adjoint, Spectrum bsdf)
	{
		ChannelData src = getSource (env);
		ChannelData sink = src.getSink ();
		Vector3f normal = sink.v3f0;
		Point2f roughness = sink.p2f0;
		Tuple3f diff = sink.p3f0;
		Tuple3f spec = sink.p3f1;
		Vector3f col = sink.w3f0;
		Vector3f T = sink.v3f1;
		Vector3f B = sink.v3f2;
		Tuple3f trans = sink.q3f0;
		Vector3f tdir = sink.v3f3;
		Tuple3f diffTrans = sink.p3f2;
		computeEnv (env, out, sink, normal, diff, spec,
			roughness, trans, tdir, diffTrans, adjoint);
		float ax = roughness.x;
		float ay = roughness.y;
		float cos = Math.abs (normal.dot (out));
		float icos = in != null ? normal.dot (in) : 0;
		// A null in counts as reflection. Otherwise in is a transmission when it lies on the other
		// side of the normal from out, which computeEnv oriented toward out.
		boolean reflected = in == null || ((icos >= 0) == (cos >= 0));
		if (!reflected)
		{
			// diffuse transmission only
			float icosA = Math.abs (icos);
			// Back side: only diffuse transmission, diffTrans × |icos| / pi.
			col.scale (Math2.M_1_PI * icosA, diffTrans);
			float p = 0;
			if (in != null && specIn != null)
			{
				Vector3f tmp = sink.v3f1;
				specIn.get (tmp);
				boolean lum = env.type != 2;
				float pd_w = Phong.dot (tmp, diff, lum);
				float ps_w = Phong.dot (tmp, spec, lum);
				float pt_w = Phong.dot (tmp, trans, lum);
				float pdt_w = Phong.dot (tmp, diffTrans, lum);
				float tot = pd_w + ps_w + pt_w + pdt_w;
				if (tot > 1e-7f)
				{
					// The density is the diffuse-transmission share of the four lobes times the
					// cosine-weighted density; a share of 0.2 with |icos| 0.5 gives 0.2 × 0.5 / pi
					// ≈ 0.0318. Without specIn it stays 0.
					p = pdt_w / tot * icosA * Math2.M_1_PI;
				}
			}
			bsdf.set (specIn);
			bsdf.mul (col);
			return p;
		}
		if (cos < 0)
		{
			cos = -cos;
		}
		T.set (env.dpdu);
		T.normalize ();
		B.cross (normal, T);
		B.normalize ();
		float p = 0;
		// base color affected by Ward BRDF
		col.scale (Math2.M_1_PI * cos, diff);
		if (spec.x + spec.y + spec.z > 0 && in != null)
		{
			// h borrows sink.v3f3, the slot that holds tdir; tdir is not read again in this
			// method.
			Vector3f h = sink.v3f3;
			h.add (in, out);
			h.normalize ();
			float cosH = normal.dot (h);
			float icosA = in != null ? Math.abs (icos) : cos;
			// The highlight needs a usable half vector and at least one non-tangent direction,
			// because max(icosA, cos) divides the Ward factor.
			if (cosH > MIN_COS_H && Math.max (icosA, cos) >= MIN_COS)
			{
				float ht = T.dot (h);
				float hb = B.dot (h);
				float E = (ht * ht / (ax * ax) + hb * hb / (ay * ay)) / (cosH * cosH);
				float expE = (float) Math.exp (-E);
				float maxCos = Math.max (icosA, cos);
				float wardFactor = expE * cos / (12.566371f * ax * ay * maxCos);
				col.scaleAdd (wardFactor, spec, col);
				float hDotIn = Math.abs (h.dot (in));
				if (hDotIn > 1e-10f)
				{
					// tmp shares sink.v3f2 with B, so specIn is copied into it only after hb has
					// been read; filling it earlier would corrupt the tangent frame.
					Vector3f tmp = sink.v3f2;
					specIn.get (tmp);
					boolean lum = env.type != 2;
					float ps = Phong.dot (tmp, spec, lum);
					float pd = Phong.dot (tmp, diff, lum);
					float tot = pd + ps + Phong.dot (tmp, trans, lum) + Phong.dot (tmp, diffTrans, lum);
					// p mixes the diffuse cosine density and the Ward half-vector density,
					// weighted by the two lobes' shares of all four lobes, as in generateRandomRays.
					if (tot > 1e-7f)
					{
						ps /= tot;
						pd /= tot;
						// Same highlight density as in generateRandomRays, with |h·in| in place of
						// h·out.
						float pSpec = ps * expE / (12.566371f * ax * ay * cosH * cosH * cosH * hDotIn);
						p = pd * cos * Math2.M_1_PI + pSpec;
					}
				}
			}
		}
		else if (specIn != null)
		{
			Vector3f tmp = sink.v3f3;
			specIn.get (tmp);
			boolean lum = env.type != 2;
			float pd_w = Phong.dot (tmp, diff, lum);
			float ps_w = Phong.dot (tmp, spec, lum);
			float tot = pd_w + ps_w + Phong.dot (tmp, trans, lum) + Phong.dot (tmp, diffTrans, lum);
			// No highlight here, so the density is the diffuse share times cos / pi; if all
			// weights are near zero, the whole probability goes to the diffuse lobe.
			float pd = tot > 1e-7f ? pd_w / tot : 1f;
			p = pd * cos * Math2.M_1_PI;
		}
		// p stays 0 when the highlight was skipped for a tiny half-vector or cosine, even though
		// the diffuse term is still in bsdf.
		bsdf.set (specIn);
		bsdf.mul (col);
		return p;
	}

	@Override
	public boolean isTransparent ()
	{
		// Only a transparency map counts; alpha-based or diffuse transparency does not make this
		// true.
		return this.transparency != null;
	}

	@Override
	public ColorMapNode getImageChannel ()
	{
		ChannelMap d = this.getDiffuse ();
		// Returns the diffuse map only when it is a ColorMapNode, otherwise null.
		return d instanceof ColorMapNode ? (ColorMapNode) d : null;
	}

	public Ward (ShaderPreset preset)
	{
		// The preset replaces diffuse, specular, both roughnesses and both transparencies;
		// ambient, emissive and normalizeEnergy keep their initial values.
		setPreset (preset);
	}

	/**
	 * Constructs a diffuse-only Ward shader.
	 */
	public Ward (RGBColor diffuse)
	{
		// Only diffuse is set, so specular stays null, the highlight is off, and roughness falls
		// back to DEFAULT_ROUGHNESS.
		setDiffuse (diffuse);
	}

	/**
	 * Constructs an isotropic Ward shader.
	 */
	public Ward (RGBColor diffuse, float roughness)
	{
		setDiffuse (diffuse);
		setRoughness (roughness);
	}

	/**
	 * Constructs an isotropic Ward shader with specular.
	 */
	public Ward (RGBColor diffuse, RGBColor specular, float roughness)
	{
		setDiffuse (diffuse);
		setSpecular (specular);
		setRoughness (roughness);
	}

	/**
	 * Constructs an anisotropic Ward shader.
	 */
	public Ward (RGBColor diffuse, RGBColor specular, float roughnessU, float roughnessV)
	{
		setDiffuse (diffuse);
		setSpecular (specular);
		setRoughness (roughnessU);
		// A roughnessV of 0 or below keeps the shader isotropic, because computeEnv then copies
		// ax.
		setRoughnessV (roughnessV);
	}

	/**
	 * Configures this Ward shader for the given preset and returns {@code this}.
	 */
	public Ward setPreset (ShaderPreset preset)
	{
		// Every map the presets use is reset first, so a reused instance keeps nothing from an
		// earlier preset. A preset with no case ends black, with no highlight and no transmission.
		diffuse = new RGBColor (0, 0, 0);
		specular = null;
		roughness = null;
		roughnessV = null;
		transparency = null;
		diffuseTransparency = null;
		switch (preset)
		{
			// These presets assign fields directly, so no energy warning is logged.
			case DIFFUSE:
				diffuse = new RGBColor (0.8f, 0.8f, 0.8f);
				specular = new Graytone (0f);
				roughness = new Graytone (1.0f);
				break;
			case SOIL_DRY:
				diffuse = new RGBColor (0.25f, 0.18f, 0.12f);
				specular = new Graytone (0.01f);
				roughness = new Graytone (0.9f);
				break;
			case SOIL_WET:
				diffuse = new RGBColor (0.1f, 0.07f, 0.05f);
				specular = new Graytone (0.02f);
				roughness = new Graytone (0.7f);
				break;
			// MIRROR and GLASS keep the black diffuse from the reset. A roughness of 0.001 stays
			// above MIN_ROUGHNESS and gives a very narrow highlight.
			case MIRROR:
				specular = new RGBColor (1f, 1f, 1f);
				roughness = new Graytone (0.001f);
				break;
			case POLISHED_METAL:
				diffuse = new RGBColor (0.03f, 0.03f, 0.03f);
				specular = new RGBColor (0.9f, 0.9f, 0.9f);
				roughness = new Graytone (0.05f);
				break;
			case BRUSHED_METAL:
				diffuse = new RGBColor (0.03f, 0.03f, 0.03f);
				specular = new RGBColor (0.8f, 0.8f, 0.8f);
				roughness = new Graytone (0.05f);
				roughnessV = new Graytone (0.4f);
				break;
			case GLASS:
				specular = new Graytone (0.04f);
				roughness = new Graytone (0.001f);
				transparency = new RGBColor (1f, 1f, 1f);
				break;
			case PLASTIC_FILM:
				diffuse = new RGBColor (0.05f, 0.05f, 0.05f);
				specular = new Graytone (0.04f);
				roughness = new Graytone (0.1f);
				transparency = new RGBColor (0.85f, 0.85f, 0.85f);
				break;
			// DIFFUSER sits exactly on the budget: diffuse 0.5 + specular 0 + diffuseTransparency
			// 0.5 = 1.0.
			case DIFFUSER:
				diffuse = new RGBColor (0.5f, 0.5f, 0.5f);
				specular = new Graytone (0f);
				roughness = new Graytone (1.0f);
				diffuseTransparency = new RGBColor (0.5f, 0.5f, 0.5f);
				break;
			case LEAF_ADAXIAL:
				diffuse = new RGBColor (0.08f, 0.15f, 0.05f);
				specular = new Graytone (0.05f);
				roughness = new Graytone (0.3f);
				diffuseTransparency = new RGBColor (0.05f, 0.08f, 0.03f);
				break;
			case LEAF_ABAXIAL:
				diffuse = new RGBColor (0.10f, 0.18f, 0.07f);
				specular = new Graytone (0.02f);
				roughness = new Graytone (0.5f);
				diffuseTransparency = new RGBColor (0.05f, 0.08f, 0.03f);
				break;
			case LEAF_DRY:
				diffuse = new RGBColor (0.22f, 0.20f, 0.10f);
				specular = new Graytone (0.02f);
				roughness = new Graytone (0.6f);
				diffuseTransparency = new RGBColor (0.01f, 0.01f, 0.005f);
				break;
			case GREENHOUSE_GLASS:
				specular = new Graytone (0.04f);
				roughness = new Graytone (0.001f);
				transparency = new RGBColor (0.88f, 0.86f, 0.82f);
				break;
			case RETROREFLECTOR:
				diffuse = new RGBColor (0.9f, 0.9f, 0.9f);
				specular = new Graytone (0f);
				roughness = new Graytone (1.0f);
				break;
			case SAND:
				// From here on, presets use the float setters, which store through the managed
				// fields and call warnIfExceedsEnergy after each colored term. setRoughnessV(0)
				// stores a Graytone of 0, which computeEnv treats as isotropic.
				setDiffuse (0.38f, 0.33f, 0.25f);
				setSpecular (0.01f);
				setRoughness (0.9f);
				setRoughnessV (0);
				break;
			case CONCRETE:
				setDiffuse (0.4f, 0.39f, 0.37f);
				setSpecular (0.005f);
				setRoughness (0.92f);
				setRoughnessV (0);
				break;
			case DIFFUSING_PLASTIC:
				setDiffuse (0.3f, 0.3f, 0.3f);
				setSpecular (0.01f);
				setRoughness (0.85f);
				setRoughnessV (0);
				setDiffuseTransparency (0.3f, 0.3f, 0.3f);
				break;
			case ALUMINIUM_GREENHOUSE:
				setDiffuse (0.55f, 0.55f, 0.53f);
				setSpecular (0.3f);
				setRoughness (0.4f);
				setRoughnessV (0);
				break;
			case WHITE_PLASTIC:
				setDiffuse (0.85f, 0.84f, 0.82f);
				setSpecular (0.02f);
				setRoughness (0.75f);
				setRoughnessV (0);
				break;
			case LEAF_RICE:
				setDiffuse (0.07f, 0.14f, 0.04f);
				setSpecular (0.06f);
				setRoughness (0.28f);
				setRoughnessV (0);
				setDiffuseTransparency (0.04f, 0.07f, 0.02f);
				break;
			case LEAF_BARLEY:
				setDiffuse (0.06f, 0.12f, 0.05f);
				setSpecular (0.07f);
				setRoughness (0.25f);
				setRoughnessV (0);
				setDiffuseTransparency (0.03f, 0.06f, 0.02f);
				break;
			case LEAF_WHEAT:
				setDiffuse (0.08f, 0.14f, 0.04f);
				setSpecular (0.05f);
				setRoughness (0.30f);
				setRoughnessV (0);
				setDiffuseTransparency (0.04f, 0.08f, 0.02f);
				break;
			case LEAF_COTTON:
				setDiffuse (0.10f, 0.16f, 0.06f);
				setSpecular (0.03f);
				setRoughness (0.40f);
				setRoughnessV (0);
				setDiffuseTransparency (0.06f, 0.10f, 0.04f);
				break;
			case LEAF_MAIZE:
				setDiffuse (0.07f, 0.15f, 0.04f);
				setSpecular (0.08f);
				setRoughness (0.22f);
				setRoughnessV (0);
				setDiffuseTransparency (0.04f, 0.07f, 0.02f);
				break;
			case LEAF_JUVENILE:
				setDiffuse (0.09f, 0.18f, 0.06f);
				setSpecular (0.04f);
				setRoughness (0.35f);
				setRoughnessV (0);
				setDiffuseTransparency (0.08f, 0.13f, 0.05f);
				break;
			case LEAF_SENESCENT:
				setDiffuse (0.20f, 0.19f, 0.08f);
				setSpecular (0.02f);
				setRoughness (0.50f);
				setRoughnessV (0);
				setDiffuseTransparency (0.05f, 0.05f, 0.02f);
				break;
		}
		// Returning the instance lets a call chain continue after setPreset.
		return this;
	}

	/**
	 * Each factory builds a new instance through setPreset, so callers never share one.
	 */
	public static Ward diffuse() { return new Ward(ShaderPreset.DIFFUSE); }
	public static Ward soilDry() { return new Ward(ShaderPreset.SOIL_DRY); }
	public static Ward soilWet() { return new Ward(ShaderPreset.SOIL_WET); }
	public static Ward mirror() { return new Ward(ShaderPreset.MIRROR); }
	public static Ward polishedMetal() { return new Ward(ShaderPreset.POLISHED_METAL); }
	public static Ward brushedMetal() { return new Ward(ShaderPreset.BRUSHED_METAL); }
	public static Ward glass() { return new Ward(ShaderPreset.GLASS); }
	public static Ward plasticFilm() { return new Ward(ShaderPreset.PLASTIC_FILM); }
	public static Ward diffuser() { return new Ward(ShaderPreset.DIFFUSER); }
	public static Ward leafAdaxial() { return new Ward(ShaderPreset.LEAF_ADAXIAL); }
	public static Ward leafAbaxial() { return new Ward(ShaderPreset.LEAF_ABAXIAL); }
	public static Ward leafDry() { return new Ward(ShaderPreset.LEAF_DRY); }
	public static Ward greenhouseGlass() { return new Ward(ShaderPreset.GREENHOUSE_GLASS); }
	public static Ward retroreflector() { return new Ward(ShaderPreset.RETROREFLECTOR); }
	public static Ward sand() { return new Ward(ShaderPreset.SAND); }
	public static Ward concrete() { return new Ward(ShaderPreset.CONCRETE); }
	public static Ward diffusingPlastic() { return new Ward(ShaderPreset.DIFFUSING_PLASTIC); }
	public static Ward aluminiumGreenhouse() { return new Ward(ShaderPreset.ALUMINIUM_GREENHOUSE); }
	public static Ward whitePlastic() { return new Ward(ShaderPreset.WHITE_PLASTIC); }
	public static Ward leafRice() { return new Ward(ShaderPreset.LEAF_RICE); }
	public static Ward leafBarley() { return new Ward(ShaderPreset.LEAF_BARLEY); }
	public static Ward leafWheat() { return new Ward(ShaderPreset.LEAF_WHEAT); }
	public static Ward leafCotton() { return new Ward(ShaderPreset.LEAF_COTTON); }
	public static Ward leafMaize() { return new Ward(ShaderPreset.LEAF_MAIZE); }
	public static Ward leafJuvenile() { return new Ward(ShaderPreset.LEAF_JUVENILE); }
	public static Ward leafSenescent() { return new Ward(ShaderPreset.LEAF_SENESCENT); }

	/**
	 * Each colored float setter wraps the value in a new RGBColor or Graytone, stores it, then
	 * checks the budget, reporting the largest component as the new value.
	 */
	public void setDiffuse(float r, float g, float b) { setDiffuse(new RGBColor(r,g,b)); warnIfExceedsEnergy("diffuse", Math.max(r, Math.max(g, b))); }
	public void setDiffuse(float v) { setDiffuse(new Graytone(v)); warnIfExceedsEnergy("diffuse", v); }
	public void setSpecular(float r, float g, float b) { setSpecular(new RGBColor(r,g,b)); warnIfExceedsEnergy("specular", Math.max(r, Math.max(g, b))); }
	public void setSpecular(float v) { setSpecular(new Graytone(v)); warnIfExceedsEnergy("specular", v); }
	/**
	 * Roughness setters skip the energy check because roughness is not part of the budget.
	 */
	public void setRoughness(float v) { setRoughness(new Graytone(v)); }
	public void setRoughnessV(float v) { setRoughnessV(new Graytone(v)); }
	public void setTransparency(float r, float g, float b) { setTransparency(new RGBColor(r,g,b)); warnIfExceedsEnergy("transparency", Math.max(r, Math.max(g, b))); }
	public void setTransparency(float v) { setTransparency(new Graytone(v)); warnIfExceedsEnergy("transparency", v); }
	public void setDiffuseTransparency(float r, float g, float b) { setDiffuseTransparency(new RGBColor(r,g,b)); warnIfExceedsEnergy("diffuseTransparency", Math.max(r, Math.max(g, b))); }
	public void setDiffuseTransparency(float v) { setDiffuseTransparency(new Graytone(v)); warnIfExceedsEnergy("diffuseTransparency", v); }

	@Override
	public Ward clone()
	{
		// Copies normalizeEnergy and all eight map fields through the public setters rather than
		// by writing fields; lastWarnGeneration is not copied, so the copy starts at -1.
		Ward w = new Ward();
		w.setNormalizeEnergy(normalizeEnergy);
		w.setDiffuse(getDiffuse());
		w.setSpecular(getSpecular());
		w.setRoughness(getRoughness());
		w.setRoughnessV(getRoughnessV());
		w.setAmbient(getAmbient());
		w.setEmissive(getEmissive());
		w.setTransparency(getTransparency());
		w.setDiffuseTransparency(getDiffuseTransparency());
		return w;
	}

	@Override
	public void accept (ShaderVisitor visitor) { visitor.visit(this); }

	@Override
	public void accept (ChannelMapNodeVisitor visitor) { visitor.visit(this); }

//enh:sco 

	/**
 * The {@link Type} representing this class.
 *
 */
public static final Node.NType $TYPE;

	/**
	 * Managed field descriptors, assigned once in the static initializer; the ChannelMap setters
	 * dereference them.
	 */
	public static final Node.NType.Field diffuse$FIELD;
	public static final Node.NType.Field specular$FIELD;
	public static final Node.NType.Field roughness$FIELD;
	public static final Node.NType.Field roughnessV$FIELD;
	public static final Node.NType.Field ambient$FIELD;
	public static final Node.NType.Field emissive$FIELD;
	public static final Node.NType.Field transparency$FIELD;
	public static final Node.NType.Field diffuseTransparency$FIELD;
	public static final Node.NType.Field normalizeEnergy$FIELD;

	/**
	 * Reflective access to the managed fields. Each instance carries an id, and the switches map
	 * ids 0 to 7 to the ChannelMap fields and id 8 to normalizeEnergy; any other id is passed to
	 * the superclass.
	 */
	private static final class _Field extends Node.NType.Field
	{
		private final int id;

		_Field (String name, int modifiers, Type type, Type componentType, int id)
		{
			super (Ward.$TYPE, name, modifiers, type, componentType);
			this.id = id;
		}

		@Override
		public void setBoolean (Object o, boolean value)
		{
			// Only id 8 is a boolean; any other id is delegated.
			switch (id)
			{
				case 8:
					((Ward) o).normalizeEnergy = value;
					return;
			}
			super.setBoolean (o, value);
		}

		@Override
		public boolean getBoolean (Object o)
		{
			switch (id)
			{
				case 8:
					return ((Ward) o).isNormalizeEnergy ();
			}
			return super.getBoolean (o);
		}

		@Override
		protected void setObjectImpl (Object o, Object value)
		{
			// Writes go straight to the fields, while getObject reads through the public getters;
			// these ids must match the ones passed in the static initializer.
			switch (id)
			{
				case 0:
					((Ward) o).diffuse = (ChannelMap) value;
					return;
				case 1:
					((Ward) o).specular = (ChannelMap) value;
					return;
				case 2:
					((Ward) o).roughness = (ChannelMap) value;
					return;
				case 3:
					((Ward) o).roughnessV = (ChannelMap) value;
					return;
				case 4:
					((Ward) o).ambient = (ChannelMap) value;
					return;
				case 5:
					((Ward) o).emissive = (ChannelMap) value;
					return;
				case 6:
					((Ward) o).transparency = (ChannelMap) value;
					return;
				case 7:
					((Ward) o).diffuseTransparency = (ChannelMap) value;
					return;
			}
			super.setObjectImpl (o, value);
		}

		@Override
		public Object getObject (Object o)
		{
			switch (id)
			{
				case 0:
					return ((Ward) o).getDiffuse ();
				case 1:
					return ((Ward) o).getSpecular ();
				case 2:
					return ((Ward) o).getRoughness ();
				case 3:
					return ((Ward) o).getRoughnessV ();
				case 4:
					return ((Ward) o).getAmbient ();
				case 5:
					return ((Ward) o).getEmissive ();
				case 6:
					return ((Ward) o).getTransparency ();
				case 7:
					return ((Ward) o).getDiffuseTransparency ();
			}
			return super.getObject (o);
		}
	}

	static
	{
		// Only the no-argument constructor can run here: the other constructors call setters that
		// dereference $FIELD descriptors not yet assigned at this point.
		$TYPE = new Node.NType (new Ward ());
		// The last argument is the id the _Field switches dispatch on; fields are registered in id
		// order from 0 to 8.
		$TYPE.addManagedField (diffuse$FIELD = new _Field ("diffuse", 16777216, de.bramelin.reflect.ClassAdapter.wrap (ChannelMap.class), null, 0));
		$TYPE.addManagedField (specular$FIELD = new _Field ("specular", 16777216, de.bramelin.reflect.ClassAdapter.wrap (ChannelMap.class), null, 1));
		$TYPE.addManagedField (roughness$FIELD = new _Field ("roughness", 8388608, de.bramelin.reflect.ClassAdapter.wrap (ChannelMap.class), null, 2));
		$TYPE.addManagedField (roughnessV$FIELD = new _Field ("roughnessV", 8388608, de.bramelin.reflect.ClassAdapter.wrap (ChannelMap.class), null, 3));
		$TYPE.addManagedField (ambient$FIELD = new _Field ("ambient", 16777216, de.bramelin.reflect.ClassAdapter.wrap (ChannelMap.class), null, 4));
		$TYPE.addManagedField (emissive$FIELD = new _Field ("emissive", 16777216, de.bramelin.reflect.ClassAdapter.wrap (ChannelMap.class), null, 5));
		$TYPE.addManagedField (transparency$FIELD = new _Field ("transparency", 16777216, de.bramelin.reflect.ClassAdapter.wrap (ChannelMap.class), null, 6));
		$TYPE.addManagedField (diffuseTransparency$FIELD = new _Field ("diffuseTransparency", 16777216, de.bramelin.reflect.ClassAdapter.wrap (ChannelMap.class), null, 7));
		$TYPE.addManagedField (normalizeEnergy$FIELD = new _Field ("normalizeEnergy", 8388612, Type.BOOLEAN, null, 8));
		// roughness, roughnessV and normalizeEnergy get no special edge field.
		$TYPE.setSpecialEdgeField (diffuse$FIELD, 3);
		$TYPE.setSpecialEdgeField (specular$FIELD, 8);
		$TYPE.setSpecialEdgeField (ambient$FIELD, 6);
		$TYPE.setSpecialEdgeField (emissive$FIELD, 7);
		$TYPE.setSpecialEdgeField (transparency$FIELD, 4);
		$TYPE.setSpecialEdgeField (diffuseTransparency$FIELD, 10);
		$TYPE.validate ();
	}

	@Override
	protected NType getNTypeImpl ()
	{
		// Every instance reports the single shared $TYPE.
		return $TYPE;
	}

	@Override
	protected Node newInstance ()
	{
		// New default instance: diffuse is a new RGBColor and every other map is null.
		return new Ward ();
	}

//enh:field getter setter

	/**
	 * Returns the value of the field {@code normalizeEnergy}.
	 * 
	 * @return value of the field {@code normalizeEnergy}
	 */
	public boolean isNormalizeEnergy ()
	{
		return normalizeEnergy;
	}

	/**
	 * Sets the value of the field {@code normalizeEnergy}.
	 * 
	 * @param value
	 *            new value of the field {@code normalizeEnergy}
	 */
	public void setNormalizeEnergy (boolean value)
	{
		// Written directly, unlike the ChannelMap setters, which go through their field
		// descriptors; checkEnergyBudget reads it on every shading call.
		this.normalizeEnergy = value;
	}

	/**
	 * Returns the value of the field {@code diffuse}.
	 * 
	 * @return value of the field {@code diffuse}
	 */
	public ChannelMap getDiffuse ()
	{
		return diffuse;
	}

	/**
	 * Sets the value of the field {@code diffuse}.
	 * 
	 * @param value
	 *            new value of the field {@code diffuse}
	 */
	public void setDiffuse (ChannelMap value)
	{
		// Stores through diffuse$FIELD instead of writing the field; a null stored here makes
		// computeEnv use DEFAULT_DIFFUSE.
		diffuse$FIELD.setObject (this, value);
	}

	/**
	 * Returns the value of the field {@code specular}.
	 * 
	 * @return value of the field {@code specular}
	 */
	public ChannelMap getSpecular ()
	{
		return specular;
	}

	/**
	 * Sets the value of the field {@code specular}.
	 * 
	 * @param value
	 *            new value of the field {@code specular}
	 */
	public void setSpecular (ChannelMap value)
	{
		// A null specular turns the highlight off in shade and computeBSDF, and computeMaxRays
		// then weights reflection by the diffuse color.
		specular$FIELD.setObject (this, value);
	}

	/**
	 * Returns the value of the field {@code roughness}.
	 * 
	 * @return value of the field {@code roughness}
	 */
	public ChannelMap getRoughness ()
	{
		return roughness;
	}

	/**
	 * Sets the value of the field {@code roughness}.
	 * 
	 * @param value
	 *            new value of the field {@code roughness}
	 */
	public void setRoughness (ChannelMap value)
	{
		roughness$FIELD.setObject (this, value);
	}

	/**
	 * Returns the value of the field {@code roughnessV}.
	 * 
	 * @return value of the field {@code roughnessV}
	 */
	public ChannelMap getRoughnessV ()
	{
		return roughnessV;
	}

	/**
	 * Sets the value of the field {@code roughnessV}.
	 * 
	 * @param value
	 *            new value of the field {@code roughnessV}
	 */
	public void setRoughnessV (ChannelMap value)
	{
		// A map whose value is 0 or below keeps the model isotropic.
		roughnessV$FIELD.setObject (this, value);
	}

	/**
	 * Returns the value of the field {@code ambient}.
	 * 
	 * @return value of the field {@code ambient}
	 */
	public ChannelMap getAmbient ()
	{
		return ambient;
	}

	/**
	 * Sets the value of the field {@code ambient}.
	 * 
	 * @param value
	 *            new value of the field {@code ambient}
	 */
	public void setAmbient (ChannelMap value)
	{
		// Read only by shade, for rays flagged as ambient.
		ambient$FIELD.setObject (this, value);
	}

	/**
	 * Returns the value of the field {@code emissive}.
	 * 
	 * @return value of the field {@code emissive}
	 */
	public ChannelMap getEmissive ()
	{
		return emissive;
	}

	/**
	 * Sets the value of the field {@code emissive}.
	 * 
	 * @param value
	 *            new value of the field {@code emissive}
	 */
	public void setEmissive (ChannelMap value)
	{
		// Emission is added once per shade call, independent of the rays.
		emissive$FIELD.setObject (this, value);
	}

	/**
	 * Returns the value of the field {@code transparency}.
	 * 
	 * @return value of the field {@code transparency}
	 */
	public ChannelMap getTransparency ()
	{
		return transparency;
	}

	/**
	 * Sets the value of the field {@code transparency}.
	 * 
	 * @param value
	 *            new value of the field {@code transparency}
	 */
	public void setTransparency (ChannelMap value)
	{
		// Setting a transparency map makes isTransparent true, enables refraction in
		// computeMaxRays and back lighting in shade, and replaces the alpha-based transparency of
		// computeEnv.
		transparency$FIELD.setObject (this, value);
	}

	/**
	 * Returns the value of the field {@code diffuseTransparency}.
	 * 
	 * @return value of the field {@code diffuseTransparency}
	 */
	public ChannelMap getDiffuseTransparency ()
	{
		return diffuseTransparency;
	}

	/**
	 * Sets the value of the field {@code diffuseTransparency}.
	 * 
	 * @param value
	 *            new value of the field {@code diffuseTransparency}
	 */
	public void setDiffuseTransparency (ChannelMap value)
	{
		// A diffuseTransparency map enables back lighting in shade even without a transparency
		// map.
		diffuseTransparency$FIELD.setObject (this, value);
	}

}
