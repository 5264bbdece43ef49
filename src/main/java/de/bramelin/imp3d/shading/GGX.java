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
import de.bramelin.reflect.ClassAdapter;
import de.bramelin.reflect.Type;
import de.bramelin.vecmath.Math2;

import java.util.Random;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point2f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * GGX/Cook-Torrance microfacet shader.
 *
 * <p>Combines a Lambertian diffuse term with a GGX specular lobe (Smith shadowing,
 * Schlick Fresnel) controlled by a roughness parameter.</p>
 *
 * <p>Supports optional transparency via Snell's law (controlled by index of refraction)
 * and Fresnel-based reflection/transmission splitting, as well as a separate
 * diffuse transmission.</p>
 *
 * <p>A constant diffuse color can be set via the constructor or {@link #setDiffuse}.</p>
 *
 * @see Material
 */
public class GGX extends Material
	implements ColorMapNodeProperty
{

	public static final ColorMap DEFAULT_DIFFUSE = new Graytone (.5f);

	public static final ColorMap DEFAULT_SPECULAR = new Graytone (.04f);

	public static final ColorMap DEFAULT_ROUGHNESS = new Graytone (.3f);

	public static final ColorMap DEFAULT_AMBIENT = new Graytone (0);

	public static final ColorMap DEFAULT_EMISSIVE = new Graytone (0);

	public static final ColorMap DEFAULT_TRANSPARENCY = new Graytone(0f);

	/** Minimum roughness, avoids a degenerate distribution. */
	private static final float MIN_ROUGHNESS = 1e-4f;

	/** Minimum cos(theta) of the half-vector for a valid sample. */
	private static final float MIN_COS = 1e-5f;

	ChannelMap diffuse = new RGBColor();

	ChannelMap specular = null;		// Null = specular 0.04
	ChannelMap roughness = null;	// Null = DEFAULT_ROUGHNESS (0.3)
	ChannelMap ambient = null;
	ChannelMap emissive = null;
	ChannelMap transparency = null;
	ChannelMap diffuseTransparency = null;

	protected boolean normalizeEnergy = false;

	public GGX ()
	{
	}

	public GGX (ShaderPreset preset)
	{
		setPreset (preset);
	}

	public GGX (RGBColor diffuse)
	{
		setDiffuse (diffuse);
	}

	public GGX (RGBColor diffuse, float roughness)
	{
		setDiffuse (diffuse);
		setRoughness (roughness);
	}

	public GGX (RGBColor diffuse, RGBColor specular, float roughness)
	{
		setDiffuse (diffuse);
		setSpecular (specular);
		setRoughness (roughness);
	}

	public static GGX createGGX()
	{
		GGX ggx = new GGX ();
		// Shades the same as a null specular, which computeEnv also treats as 0.04, but
		// getSpecular then returns a map instead of null.
		ggx.setSpecular(new Graytone(0.04f));
		return ggx;
	}

	@Override
	public int getAverageColor ()
	{
		// A diffuse that is null or not a ColorMap falls back to the 0.5 gray default.
		return (diffuse instanceof ColorMap ? (ColorMap) diffuse : DEFAULT_DIFFUSE)
			.getAverageColor ();
	}

	@Override
	public int getFlags ()
	{
		return 63;
	}

	@Override
	public boolean isTransparent ()
	{
		// Reflects only the transparency map. Alpha-based and diffuse transmission do not count.
		return transparency != null;
	}

	@Override
	public ColorMapNode getImageChannel ()
	{
		ChannelMap d = getDiffuse ();
		// Only a ColorMapNode diffuse is exposed as an image channel.
		return d instanceof ColorMapNode ? (ColorMapNode) d : null;
	}

	/**
	 * Computes common environment properties once per pixel.
	 * Returns roughness squared.
	 */
	private float computeEnv (Environment env, Vector3f out, ChannelData sink,
							  Vector3f normal, Tuple3f diff, Tuple3f spec,
							  Point2f roughnessOut, Tuple3f trans, Vector3f tdir,
							  Tuple3f diffTrans, boolean adjoint)
	{
		ChannelData input = getInputData (sink);
		// surface normal
		input.getTuple3f (normal, sink, NORMAL);
		normal.normalize ();
		// Flips the normal to the side of out. Every cosine taken against it afterwards is
		// measured on the viewer's side, and normal.dot(out) >= 0 from here on.
		if (normal.dot (out) < 0)
		{
			normal.negate ();
		}

		// Diffuse color and alpha
		ChannelData cd = sink.getData (diffuse != null ? diffuse : DEFAULT_DIFFUSE);
		cd.getTuple3f (diff, sink, 24);
		// Alpha of the diffuse map. Below 0.9999, and only when no transparency map is set, it is
		// turned into transmission further down.
		float diffAlpha = cd.getFloatValue (sink, 27);

		// Specular: 0.04 if none
		if (specular != null)
		{
			cd = sink.getData (specular);
			cd.getTuple3f (spec, sink, 24);
		}
		else
		{
			spec.set (0.04f, 0.04f, 0.04f);
		}

		// Roughness: default DEFAULT_ROUGHNESS, clamped to MIN_ROUGHNESS
		cd = sink.getData (roughness != null ? roughness : DEFAULT_ROUGHNESS);
		// The clamp keeps alpha2 >= 1e-8. At alpha = 0, ggxD at cosH = 1 would compute 0/0. At the
		// minimum, the peak is 1/(pi*1e-8), about 3.2e7.
		roughnessOut.x = Math.max (MIN_ROUGHNESS, cd.getFloatValue (sink, 24));
		roughnessOut.y = roughnessOut.x;

		float ior = iorTowardsOut (env, out, input.getFloatValue (sink, IOR));
		// Transparency: Fresnel-controlled split between reflection and transmission
		if (transparency != null)
		{
			cd = sink.getData (transparency);
			cd.getTuple3f (trans, sink, 24);
			Vector3f rdir = new Vector3f ();
			float r = Math2.fresnel (normal, out, ior, rdir, tdir);
			if (adjoint)
			{
				// Adjoint transport scales only by the Fresnel transmittance 1 - r.
				trans.scale (1 - r);
			}
			else
			{
				float iorRatio = env.iorRatio;
				if (env.normal.dot (out) > 0)
				{
					iorRatio = 1 / iorRatio;
				}
				// Radiance crossing the interface is scaled by the square of the IOR ratio. The
				// ratio is inverted when env.normal faces out. For example, a ratio of 1/1.5 with
				// r = 0.04 gives 0.444 * 0.96, about 0.427.
				trans.scale (iorRatio * iorRatio * (1 - r));
			}
		}
		else if (diffAlpha < 0.9999f)
		{
			// Alpha as transparency: scale diffuse/specular, use 1 - alpha as transparency
			diff.scale (diffAlpha);
			// Alpha splits energy between reflection and transmission. Alpha 0.6 scales diff and
			// spec by 0.6 and sets trans to 0.4 before the Fresnel factor is applied.
			spec.scale (diffAlpha);
			float kt = 1 - diffAlpha;
			trans.set (kt, kt, kt);
			Vector3f rdir = new Vector3f ();
			float r = Math2.fresnel (normal, out, ior, rdir, tdir);
			if (adjoint)
			{
				trans.scale (1 - r);
			}
			else
			{
				float iorRatio = env.iorRatio;
				if (env.normal.dot (out) > 0)
				{
					iorRatio = 1 / iorRatio;
				}
				trans.scale (iorRatio * iorRatio * (1 - r));
			}
		}
		else
		{
			// tdir still gets a defined value when there is no transmission, because callers copy
			// it unconditionally.
			trans.set (0, 0, 0);
			tdir.set (0, 0, -1);
		}

		// Diffuse transmission: rho_t/pi on the back hemisphere (separate from specular transmission)
		if (diffuseTransparency != null)
		{
			cd = sink.getData (diffuseTransparency);
			cd.getTuple3f (diffTrans, sink, 24);
		}
		else
		{
			diffTrans.set (0, 0, 0);
		}

		// Check sink-side energy budget on the actual sampled values (not source maps).
		// After alpha scaling, transparency/diffuseTransparency, and Fresnel application,
		// diff/spec/trans/diffTrans reflect the true per-pixel energy budget.
		checkEnergyBudget (diff, spec, trans, diffTrans);

		// Callers recompute alpha squared themselves. Roughness 0.3 gives 0.09.
		return roughnessOut.x * roughnessOut.x;
	}

	/** Track last generation in which energy budget was exceeded, to avoid flooding on every pixel. */
	private transient int lastWarnGeneration = -1;

	/**
	 * Checks whether the component-wise sum of diffuse + specular + transparent + diffuseTransparency
	 * exceeds 1.0 on the <em>sink</em> values (after alpha scaling and Fresnel). Warns once per
	 * render generation. When {@link #normalizeEnergy} is set, normalizes the components.
	 *
	 * <p>Checking sink values (not source maps) ensures that procedural and image-based maps
	 * are measured per-pixel.</p>
	 */
	private void checkEnergyBudget (Tuple3f diff, Tuple3f spec, Tuple3f trans, Tuple3f diffTrans)
	{
		// Works on the sink tuples in place, so any normalization below changes the values the
		// caller shades with.
		float maxSum = Math.max (diff.x + spec.x + trans.x + diffTrans.x,
			Math.max (diff.y + spec.y + trans.y + diffTrans.y,
					  diff.z + spec.z + trans.z + diffTrans.z));

		// The 0.001 tolerance keeps float rounding of sums that equal 1 from triggering the
		// warning.
		if (maxSum > 1.001f)
		{
			// Warn once per render generation
			if (lastWarnGeneration != ShaderEnergyCheck.renderGeneration)
			{
				lastWarnGeneration = ShaderEnergyCheck.renderGeneration;
				Main.getLogger ().warning (
					getClass ().getSimpleName () + " material: energy budget exceeds 1.0"
					+ " (max channel sum = " + String.format ("%.3f", maxSum) + ")."
					+ " diffuse+specular+transparency+diffuseTransparency should sum to <= 1.0.");
			}

			// Per-pixel normalization when enabled
			if (normalizeEnergy)
			{
				// Scales all four terms so the largest channel sum becomes 1. For example, 0.8 +
				// 0.04 + 0.3 = 1.14 gives inv of about 0.877, and the terms become 0.702, 0.035
				// and 0.263.
				float inv = 1f / maxSum;
				diff.scale (inv);
				spec.scale (inv);
				trans.scale (inv);
				diffTrans.scale (inv);
			}
		}
	}

	/**
	 * Warns if the channel properties make the energy budget sum exceed 1.0.
	 * Checks constant-valued channels (Graytone, max component of RGBColor).
	 */
	private void warnIfExceedsEnergy (String field, float newVal)
	{
		// Sees only constant maps. A null or non-constant map counts as 0, so textured channels
		// never trigger this warning.
		float d = constantLuminance (diffuse);
		float s = constantLuminance (specular);
		float t = constantLuminance (transparency);
		float dt = constantLuminance (diffuseTransparency);
		if (d + s + t + dt > 1.001f)
		{
			Main.getLogger ().warning (getClass ().getSimpleName () + ": setting "
				+ field + "=" + newVal + " results in energy budget > 1.0"
				+ " (sum=" + (d + s + t + dt) + ").");
		}
	}

	private static float constantLuminance (ChannelMap ch)
	{
		// An RGBColor counts by its largest component, so (0.2, 0.9, 0.1) counts as 0.9.
		if (ch == null) return 0f;
		if (ch instanceof Graytone)
			return ((Graytone) ch).getValue ();
		if (ch instanceof RGBColor)
		{
			RGBColor rgb = (RGBColor) ch;
			return Math.max (rgb.x, Math.max (rgb.y, rgb.z));
		}
		return 0f;
	}

	// ==================== GGX helper functions ====================

	/**
	 * GGX Normal Distribution Function.
	 * D(H) = alpha^2 / (pi * ((N.H)^2 * (alpha^2 - 1) + 1)^2)
	 */
	private static float ggxD (float cosH, float alpha2)
	{
		// At alpha2 = 0.09 and cosH = 1, denom = 0.09 and D = 0.09 / (pi * 0.0081), about 3.54.
		// Written as (1 - cosH^2) + cosH^2 * alpha2, so that rounding cannot lose a tiny alpha2.
		float denom = (1 - cosH * cosH) + cosH * cosH * alpha2;
		return alpha2 / ((float) Math.PI * denom * denom);
	}

	/**
	 * Smith single-direction shadowing function.
	 * G1(v) = 2 * (N.v) / ((N.v) + sqrt(alpha^2 + (1-alpha^2) * (N.v)^2))
	 */
	private static float smithG1 (float cosV, float alpha2)
	{
		// Directions at or below the surface are fully shadowed. At alpha2 = 0.09, cosV = 1 gives
		// 1 and cosV = 0.1 gives about 0.48.
		if (cosV <= 0) return 0;
		float t = alpha2 + (1 - alpha2) * cosV * cosV;
		return 2 * cosV / (cosV + (float) Math.sqrt (t));
	}

	/**
	 * Schlick Fresnel approximation (3-channel).
	 * F(H) = F0 + (1 - F0) * (1 - (H.L))^5
	 */
	private static void schlickF (Vector3f result, Tuple3f f0, float cosLH)
	{
		// A negative cosLH is clamped to 0, giving t = 1 and full reflectance. With F0 = 0.04 and
		// cosLH = 0.5, t = 0.03125 and F is about 0.07.
		float t = (float) Math.pow (1 - Math.max (0f, cosLH), 5);
		result.x = f0.x + (1 - f0.x) * t;
		result.y = f0.y + (1 - f0.y) * t;
		result.z = f0.z + (1 - f0.z) * t;
	}

	// ==================== shade ====================

	@Override
	public void shade (Environment env, RayList rays, Vector3f out, Spectrum outSpec, Tuple3d outColor)
	{
		// Scratch tuples are slots of the sink. Within one method each slot must hold only one
		// quantity. Here p3f2 holds ambient, so diffTrans gets its own vector.
		ChannelData src = getSource (env);
		ChannelData sink = src.getSink ();
		Vector3f normal = sink.v3f0;
		Point2f roughPt = sink.p2f0;
		Tuple3f diff = sink.p3f0;
		Tuple3f spec = sink.p3f1;
		Tuple3f amb = sink.p3f2;
		Tuple3f emissCol = sink.p3f3;
		Vector3f h = sink.v3f1;
		Vector3f F = sink.v3f2;
		Vector3f colVec = sink.v3f3;
		Tuple3f trans = sink.q3f0;
		Vector3f tdir = sink.w3f0;
		// A fresh vector, because sink.p3f2 already holds the ambient color in this method.
		Vector3f diffTrans = new Vector3f ();

		computeEnv (env, out, sink, normal, diff, spec, roughPt, trans, tdir, diffTrans, true);
		float alpha = roughPt.x;
		float alpha2 = alpha * alpha;

		// Emissive
		ChannelData cd = sink.getData (emissive != null ? emissive : DEFAULT_EMISSIVE);
		cd.getTuple3f (emissCol, sink, 24);
		outColor.set (emissCol);

		// Ambient
		cd = sink.getData (ambient != null ? ambient : DEFAULT_AMBIENT);
		cd.getTuple3f (amb, sink, 24);

		Tuple3d tmpColor = env.tmpPoint0;
		float cosO = Math.abs (normal.dot (out));

		for (int i = 0; i < rays.getSize (); i++)
		{
			// Ambient rays add the ambient color without any cosine or BRDF factor.
			if (rays.rays[i].ambient)
			{
				colVec.set (amb);
			}
			else
			{
				Vector3f light = rays.rays[i].direction;
				float cosL = normal.dot (light);
				if (cosL > 0)
				{
					// After the normal flip, cosO is 0 only at grazing view, where the specular
					// denominator vanishes.
					if (cosO <= 0)
					{
						continue;
					}
					// Diffuse
					colVec.scale (cosL * Math2.M_1_PI, diff);

					// GGX Specular — skip if no specular component
					if ((spec.x + spec.y + spec.z) > 0)
					{
						// Half-vector
						h.add (light, out);
						h.normalize ();
						float cosH = Math.max (0, normal.dot (h));
						float cosLH = Math.max (0, light.dot (h));

						// D(H) — GGX distribution
						float D = ggxD (cosH, alpha2);

						// G(L,V) — Smith geometry
						float G = smithG1 (cosL, alpha2) * smithG1 (cosO, alpha2);

						// F(H,L) — Schlick Fresnel
						schlickF (F, spec, cosLH);

						// Specular BRDF: D*G*F / (4 * cosL * cosO)
						float denom = 4.0f * cosL * cosO;
						if (denom > 1e-10f)
						{
							// D*G*F/(4*cosL*cosO) times cosL. The light-side cosine is applied
							// here, just as in the diffuse term.
							colVec.scaleAdd (D * G * cosL / denom, F, colVec);
						}
					}
				}
				else if (cosL < 0 && (transparency != null || diffuseTransparency != null))
				{
					// Transmission lobe: specular T + diffuse dT
					colVec.set (trans);
					// Light from behind goes through both transmission lobes: trans plus
					// diffTrans/pi, weighted by |cosL|.
					colVec.scaleAdd (Math2.M_1_PI, diffTrans, colVec);
					colVec.scale (-cosL);
				}
				else
				{
					continue;  // Light on wrong side, no transparency: no contribution
				}
			}
			// Projects the ray's spectrum onto outSpec and then multiplies it channel-wise with
			// the BSDF color.
			rays.rays[i].spectrum.dot (outSpec, tmpColor);
			outColor.x += colVec.x * tmpColor.x;
			outColor.y += colVec.y * tmpColor.y;
			outColor.z += colVec.z * tmpColor.z;
		}
	}

	// ==================== computeMaxRays ====================

	@Override
	public void computeMaxRays (Environment env, Vector3f out, Spectrum outSpec,
								Ray reflected, Tuple3f refVariance,
								Ray transmitted, Tuple3f transVariance)
	{
		ChannelData src = getSource (env);
		ChannelData sink = src.getSink ();
		Vector3f normal = sink.v3f0;
		Point2f roughPt = sink.p2f0;
		Tuple3f diff = sink.p3f0;
		Tuple3f spec = sink.p3f1;
		Tuple3f trans = sink.q3f0;
		Vector3f tdir = sink.v3f1;
		Tuple3f diffTrans = sink.p3f2;

		computeEnv (env, out, sink, normal, diff, spec, roughPt, trans, tdir, diffTrans, false);

		float alpha = roughPt.x;

		// Reflected ray
		if ((spec.x + spec.y + spec.z) > 0)
		{
			float dot = normal.dot (out);
			// out - 2(n.out)n, negated, is the mirror image of out about the normal.
			reflected.direction.scaleAdd (-2 * dot, normal, out);
			reflected.direction.negate ();
			// Approximate max ray variance for specular reflection lobe.
			float var = alpha * alpha;
			refVariance.set (var, var, var);
		}
		else
		{
			reflected.direction.set (normal);
			// pi^2/8 - 1/2: angular variance of a cosine-weighted lobe
			float var = 0.7337006f;
			refVariance.set (var, var, var);
		}
		reflected.spectrum.set (outSpec);
		// The reflected weight is spec when any specular is present, otherwise diff.
		reflected.spectrum.mul ((spec.x + spec.y + spec.z) > 0 ? spec : diff);

		// Specular transmission takes precedence over diffuse transmission when both are present.
		if (transparency != null && (trans.x + trans.y + trans.z) > 0)
		{
			transmitted.direction.set (tdir);
			transVariance.set (0, 0, 0);
			transmitted.spectrum.set (outSpec);
			transmitted.spectrum.mul (trans);
		}
		else if (diffuseTransparency != null && (diffTrans.x + diffTrans.y + diffTrans.z) > 0)
		{
			// Diffuse transmission: send as "transmitted" ray.
			transmitted.direction.set (normal);
			transmitted.direction.negate ();
			float var = 0.7337006f;
			transVariance.set (var, var, var);
			transmitted.spectrum.set (outSpec);
			transmitted.spectrum.mul (diffTrans);
		}
		else
		{
			// With no transmission the ray keeps a valid direction but carries zero spectrum.
			transmitted.direction.set (normal);
			transmitted.direction.negate ();
			transVariance.set (0, 0, 0);
			transmitted.spectrum.set (outSpec);
			transmitted.spectrum.scale (0);
		}
	}

	// ==================== generateRandomRays ====================

	@Override
	public void generateRandomRays (Environment env, Vector3f out, Spectrum specOut,
									RayList rays, boolean adjoint, Random rnd)
	{
		ChannelData src = getSource (env);
		ChannelData sink = src.getSink ();
		Vector3f normal = sink.v3f0;
		Point2f roughPt = sink.p2f0;
		Tuple3f diff = sink.p3f0;
		Tuple3f spec = sink.p3f1;
		Vector3f col = sink.w3f0;
		Vector3f F = sink.v3f1;
		Tuple3f trans = sink.q3f0;
		Vector3f tdir = sink.v3f3;
		Tuple3f diffTrans = sink.p3f2;

		computeEnv (env, out, sink, normal, diff, spec, roughPt, trans, tdir, diffTrans, adjoint);

		float alpha = roughPt.x;
		float alpha2 = alpha * alpha;
		float ocos = Math.abs (out.dot (normal));

		// BSDF throughput
		specOut.get (col);

		boolean lum = (env.type != 2);

		// Compute sampling probabilities
		float pd = Phong.dot (col, diff, lum);     // diffuse probability
		float ps = Phong.dot (col, spec, lum);     // specular probability
		float pt = Phong.dot (col, trans, lum);    // specular transmission probability
		float pdt = Phong.dot (col, diffTrans, lum); // diffuse transmission probability
		float p = pd + ps + pt + pdt;

		// When no lobe carries weight for this spectrum, every ray is emitted invalid with zero
		// spectrum.
		if (p < 1e-7f)
		{
			for (int i = rays.getSize () - 1; i >= 0; i--)
			{
				rays.rays[i].direction.set (1, 0, 0);
				rays.rays[i].directionDensity = 1E10f;
				rays.rays[i].valid = false;
				rays.rays[i].reflected = true;
				rays.rays[i].spectrum.set (specOut);
				rays.rays[i].spectrum.scale (0);
			}
		}
		else
		{
			// Normalizes the four shares so they sum to 1. The tests below take them in the order
			// pt, pdt, ps, then diffuse. For example, pd = 0.6, ps = 0.1, pt = 0.3, pdt = 0 gives
			// transmission for z in (0, 0.3], specular for (0.3, 0.4] and diffuse for the rest.
			p = 1 / p;
			pd *= p;
			ps *= p;
			pt *= p;
			pdt *= p;
			// Built lazily at most once per call and shared by the diffuse-transmission and
			// diffuse-reflection branches, because the normal does not change between rays.
			Matrix3f diffBasis = null;

			for (int i = rays.getSize () - 1; i >= 0; i--)
			{
				// in is the ray's own direction vector, so every write to it below sets the
				// outgoing ray direction directly.
				Vector3f in = rays.rays[i].direction;
				rays.rays[i].valid = true;
				rays.rays[i].reflected = true;
				// Takes the top 24 bits k of a random int and maps them to (2k+1)/2^25, the
				// midpoint of one of 2^24 equal bins. So z lies strictly inside (0, 1): k = 0
				// gives about 3e-8, and the largest k gives 1 - 2^-25. A lobe whose probability is
				// exactly 0 can therefore never be chosen by a "z <= ..." test.
				float z = (2 * (rnd.nextInt () >>> 8) + 1) * (1f / (1 << 25));

				if (z <= pt)
				{
					// -- Specular transmission via Snell's law + Fresnel --
					in.set (tdir);
					rays.rays[i].reflected = false;
					// Transmission counts only when tdir points against the flipped normal, that
					// is, through the surface.
					float cost_t = -in.dot (normal);
					if (cost_t > 0 && pt > 1e-20f)
					{
						col.x = trans.x / pt;
						col.y = trans.y / pt;
						col.z = trans.z / pt;
						// The transmitted direction is the single direction tdir, so its density
						// is given as pt times the same 1E10 factor used for invalid rays, not as
						// a finite pdf. Dividing trans by pt cancels the selection probability.
						rays.rays[i].directionDensity = pt * 1E10f;
					}
					else
					{
						col.set (0, 0, 0);
						rays.rays[i].directionDensity = 1E10f;
						rays.rays[i].valid = false;
					}
					rays.rays[i].spectrum.set (specOut);
					rays.rays[i].spectrum.mul (col);
				}
				else if (z <= pt + pdt)
				{
					// -- Diffuse transmission (cosine-weighted, opposite hemisphere) --
					if (diffBasis == null)
					{
						diffBasis = env.userMatrix;
						Math2.getOrthogonalBasis (normal, diffBasis, true);
					}
					int j = rnd.nextInt ();
					// Cosine-weighted hemisphere sampling: with u = (2k+1)/2^17, sinT = sqrt(1 -
					// u) and cosT = sqrt(u). The density of the resulting direction is cosT/pi.
					float sinT = (float) Math.sqrt (1 - (2 * (j >>> 16) + 1) * (1f / (1 << 17)));
					float cosT = (float) Math.sqrt (1 - sinT * sinT);
					char phi = (char) j;
					in.set (Math2.ccos (phi) * sinT,
							Math2.csin (phi) * sinT, -cosT);  // Negative Z = opposite hemisphere
					diffBasis.transform (in);
					rays.rays[i].reflected = false;
					// cos(theta_t) = dot(in, -normal) — positive for transmission
					float cost_dt = -in.dot (normal);
					if (cost_dt > 0 && pdt > 1e-20f)
					{
						col.x = diffTrans.x / pdt;
						col.y = diffTrans.y / pdt;
						col.z = diffTrans.z / pdt;
						// Must match the diffuse-transmission density that computeBSDF returns:
						// pdt * |cos| / pi.
						rays.rays[i].directionDensity = pdt * cost_dt * Math2.M_1_PI;
					}
					else
					{
						col.set (0, 0, 0);
						rays.rays[i].directionDensity = 1E10f;
						rays.rays[i].valid = false;
					}
					rays.rays[i].spectrum.set (specOut);
					rays.rays[i].spectrum.mul (col);
				}
				else
				{
					// -- Reflection --
					float cosH = 0, hDotOut = 0;
					float cost;
					// Reuse sink vector slot for H to avoid heap allocation
					Vector3f hVec = sink.v3f2;

					if (z <= pt + pdt + ps)
					{
						// -- GGX specular reflection sampling --

						// Sample half-vector H from GGX distribution D(H)
						int j = rnd.nextInt ();
						// Both uniforms come from one random int: the upper 16 bits give xi1 and
						// the lower 16 bits give xi2. Each is (2k+1)/2^17, so each lies strictly
						// inside (0, 1).
						float xi1 = (2 * (j >>> 16) + 1) * (1f / (1 << 17));
						float xi2 = (2 * (j & 0xFFFF) + 1) * (1f / (1 << 17));
						// Inverse CDF of the GGX half-vector distribution, whose density is
						// D(H)*cosH. With alpha2 = 0.09 and xi1 = 0.5 this gives cosH2 = 0.5 /
						// 0.545 = 0.917, so cosH is about 0.958. Larger alpha2 spreads H away from
						// the normal.
						float cosH2 = (1 - xi1) / (1 - xi1 * (1 - alpha2));
						cosH = (float) Math.sqrt (Math.max (0f, cosH2));
						float sinH = (float) Math.sqrt (Math.max (0f, 1 - cosH2));
						float phi = 2 * (float) Math.PI * xi2;

						// Transform H to world space
						Matrix3f basis = env.userMatrix2;
						Math2.getOrthogonalBasis (normal, basis, true);
						hVec.set (sinH * (float) Math.cos (phi),
								  sinH * (float) Math.sin (phi), cosH);
						basis.transform (hVec);
						cosH = Math.abs (normal.dot (hVec));
						hDotOut = hVec.dot (out);

						// Reflect out around H to get incoming direction.
						// scaleAdd(2*hDotOut, hVec, zero) computes 2*hDotOut*hVec;
						// then in already equals 2*(H.V)*H; subtract out to reflect.
						in.scaleAdd (2 * hDotOut, hVec, new Vector3f ());
						in.sub (out);
						cost = in.dot (normal);
					}
					else
					{
						// -- Cosine-weighted sampling (diffuse Lambertian) --
						if (diffBasis == null)
						{
							diffBasis = env.userMatrix;
							Math2.getOrthogonalBasis (normal, diffBasis, true);
						}
						int j = rnd.nextInt ();
						float sinT = (float) Math.sqrt (1 - (2 * (j >>> 16) + 1) * (1f / (1 << 17)));
						float cosT = (float) Math.sqrt (1 - sinT * sinT);
						char phi = (char) j;
						in.set (Math2.ccos (phi) * sinT, Math2.csin (phi) * sinT, cosT);
						diffBasis.transform (in);
						cost = in.dot (normal);

						// Compute H for Fresnel evaluation
						hVec.add (in, out);
						hVec.normalize ();
						cosH = Math.abs (normal.dot (hVec));
						hDotOut = hVec.dot (out);
					}

					// Rejects samples that fall below the surface, a half-vector that is nearly
					// tangent (cosH < MIN_COS), a half-vector facing away from out, and a grazing
					// view. Such a ray gets zero weight and is marked invalid.
					if (cost <= 0 || cosH < MIN_COS || hDotOut <= 0 || ocos <= 0)
					{
						// Degenerate or invalid sample
						col.set (0, 0, 0);
						rays.rays[i].direction.set (1, 0, 0);
						rays.rays[i].directionDensity = 1E10f;
						rays.rays[i].valid = false;
					}
					else
					{
						// Evaluate full Cook-Torrance BRDF via terms:
						// D = GGX distribution, G = shadowing, F = Fresnel
						float D = ggxD (cosH, alpha2);
						float G = smithG1 (cost, alpha2) * smithG1 (ocos, alpha2);
						float cosLH = Math.max (0, in.dot (hVec));
						schlickF (F, spec, cosLH);

						// Total BRDF contribution: diffuse + specular
						col.scale (Math2.M_1_PI * cost, diff);
						// The diffuse term above is diff*cost/pi. The specular term
						// D*G*F/(4*cost*ocos), multiplied by cost, reduces to D*G*F/(4*ocos). As in
						// computeBSDF, it is added only when there is specular.
						float ggxBRDF = (4.0f * ocos > 1e-10f)
							? D * G / (4.0f * ocos) : 0f;
						if (spec.x + spec.y + spec.z > 0)
						{
							col.scaleAdd (ggxBRDF, F, col);
						}

						// Full pdf: probability-weighted sum of diffuse and specular pdfs
						float pSpec = (hDotOut > 1e-10f)
							? ps * D * cosH / (4 * hDotOut) : 0f;
						// pSpec above converts the half-vector density D*cosH into a density over
						// directions using the reflection Jacobian 1/(4*|H.out|). Both reflection
						// lobes enter the density whichever one drew the sample. Transmission
						// lobes are left out because their directions lie on the other side of the
						// normal. Dividing col by z2 turns the BRDF value into a throughput
						// weight.
						float z2 = pd * cost * Math2.M_1_PI + pSpec;
						if (z2 > 1e-20f)
						{
							col.scale (1 / z2);
						}
						else
						{
							col.set (0, 0, 0);
						}
						// Set to z2 even when z2 is tiny and col has been zeroed.
						rays.rays[i].directionDensity = z2;
					}

					rays.rays[i].spectrum.set (specOut);
					rays.rays[i].spectrum.mul (col);
				}
			}
		}
	}

	// ==================== computeBSDF ====================

	@Override
	public float computeBSDF (Environment env, Vector3f in, Spectrum specIn,
							  Vector3f out, boolean adjoint, Spectrum bsdf)
	{
		ChannelData src = getSource (env);
		ChannelData sink = src.getSink ();
		Vector3f normal = sink.v3f0;
		Point2f roughPt = sink.p2f0;
		Tuple3f diff = sink.p3f0;
		Tuple3f spec = sink.p3f1;
		Vector3f col = sink.w3f0;
		Vector3f F = sink.v3f1;
		Tuple3f trans = sink.q3f0;
		Vector3f tdir = sink.v3f3;
		Tuple3f diffTrans = sink.p3f2;

		computeEnv (env, out, sink, normal, diff, spec, roughPt, trans, tdir, diffTrans, adjoint);

		float alpha = roughPt.x;
		float alpha2 = alpha * alpha;
		// The normal already faces out after computeEnv, so the abs only guards rounding.
		float cos = Math.abs (normal.dot (out));
		float icos = (in != null) ? normal.dot (in) : 0;
		// cos is an absolute value here, so this is a reflection exactly when icos >= 0. A null in
		// also counts as a reflection.
		boolean reflected = (in == null) || ((icos >= 0) == (cos >= 0));

		if (!reflected)
		{
			// Diffuse transmission: Lambertian on back face (rho_t/pi).
			// Uses |icos| (always negative for transmission), matching the inline
			// computation in the shade() method.
			float icosA = Math.abs (icos);
			// Only diffTrans gives a value here. The trans lobe enters only through its share of
			// the selection probability.
			col.scale (Math2.M_1_PI * icosA, diffTrans);
			// pdf of the diffuse transmission lobe, weighted by its sampling probability
			float p = 0;
			if (in != null && specIn != null)
			{
				Vector3f tmp = sink.v3f2;
				specIn.get (tmp);
				boolean lum = (env.type != 2);
				float pd_w = Phong.dot (tmp, diff, lum);
				float ps_w = Phong.dot (tmp, spec, lum);
				float pt_w = Phong.dot (tmp, trans, lum);
				float pdt_w = Phong.dot (tmp, diffTrans, lum);
				float tot = pd_w + ps_w + pt_w + pdt_w;
				if (tot > 1e-7f)
				{
					// Matches the density that generateRandomRays assigns to diffuse-transmission
					// samples.
					p = pdt_w / tot * icosA * Math2.M_1_PI;
				}
			}
			bsdf.set (specIn);
			bsdf.mul (col);
			return p;
		}
		else
		{
			if (cos < 0) cos = -cos;

			// Diffuse: rho/pi
			col.scale (Math2.M_1_PI * cos, diff);

			// GGX Specular — skip if no specular component
			float p = 0;
			if (((spec.x + spec.y + spec.z) > 0) && (in != null))
			{
				Vector3f h = sink.v3f2;
				h.add (in, out);
				h.normalize ();
				float cosH = Math.abs (normal.dot (h));
				float cosLH = Math.max (0, in.dot (h));

				// D(H) — GGX normal distribution
				float icosA = Math.abs (icos);
				float D = ggxD (cosH, alpha2);

				// G(L,V) — Smith geometry function
				float G = smithG1 (icosA, alpha2) * smithG1 (cos, alpha2);

				// F(H,L) — Schlick Fresnel approximation (3-channel)
				schlickF (F, spec, cosLH);

				// Full BRDF: D*G*F / (4 * |icos| * cos), times cos
				float denom = 4.0f * icosA;
				if (denom > 1e-10f)
				{
					// The cosine on the out side, cos, cancels the one in the denominator.
					col.scaleAdd (D * G / denom, F, col);
				}

				// Combined pdf of diffuse and specular sampling:
				// pdf_diffuse(w) = (n.w)/pi
				// pdf_specular(w) = D(h)*|n.h| / (4*|w.h|)
				// Guarded against |w.h| -> 0.
				Vector3f tmp = sink.v3f3;
				// v3f3 held tdir, which is no longer read at this point. v3f2 still holds h, so
				// tmp must not use that slot.
				specIn.get (tmp);
				boolean lum = (env.type != 2);
				float ps_w = Phong.dot (tmp, spec, lum);
				float pd_w = Phong.dot (tmp, diff, lum);
				// The shares are taken of all four lobes, as generateRandomRays takes them.
				float tot = pd_w + ps_w + Phong.dot (tmp, trans, lum) + Phong.dot (tmp, diffTrans, lum);
				if (tot > 1e-7f)
				{
					float ps = ps_w / tot;
					float pd = pd_w / tot;
					float hDotIn = Math.abs (h.dot (in));
					float pSpec = (hDotIn > 1e-10f)
						? ps * D * cosH / (4 * hDotIn) : 0f;
					p = pd * cos * Math2.M_1_PI + pSpec;
				}
			}
			else if (specIn != null)
			{
				Vector3f tmp = sink.v3f2;
				specIn.get (tmp);
				boolean lum = (env.type != 2);
				float pd_w = Phong.dot (tmp, diff, lum);
				float ps_w = Phong.dot (tmp, spec, lum);
				float tot = pd_w + ps_w + Phong.dot (tmp, trans, lum) + Phong.dot (tmp, diffTrans, lum);
				// With no weight in any lobe, all of the density goes to the diffuse lobe.
				float pd = (tot > 1e-7f) ? pd_w / tot : 1f;
				p = pd * cos * Math2.M_1_PI;
			}

			bsdf.set (specIn);
			bsdf.mul (col);
			return p;
		}
	}

	// ==================== Presets ====================

	/** Create a diffuse material. */
	public static GGX diffuse () { return new GGX (ShaderPreset.DIFFUSE); }

	/** Create a dry soil/substrate material (bright, very rough). */
	public static GGX soilDry () { return new GGX (ShaderPreset.SOIL_DRY); }

	/** Create a wet soil material (darker, specular sheen from water). */
	public static GGX soilWet () { return new GGX (ShaderPreset.SOIL_WET); }

	/** Create a mirror material. */
	public static GGX mirror () { return new GGX (ShaderPreset.MIRROR); }

	/** Create a polished metal material. */
	public static GGX polishedMetal () { return new GGX (ShaderPreset.POLISHED_METAL); }

	/** Create a brushed metal material. */
	public static GGX brushedMetal () { return new GGX (ShaderPreset.BRUSHED_METAL); }

	/** Create a glass material. */
	public static GGX glass () { return new GGX (ShaderPreset.GLASS); }

	/** Create a thin plastic film material. */
	public static GGX plasticFilm () { return new GGX (ShaderPreset.PLASTIC_FILM); }

	/** Create a diffuser material. */
	public static GGX diffuser () { return new GGX (ShaderPreset.DIFFUSER); }

	/** Create a leaf adaxial (top) surface material. */
	public static GGX leafAdaxial () { return new GGX (ShaderPreset.LEAF_ADAXIAL); }

	/** Create a leaf abaxial (underside) surface material. */
	public static GGX leafAbaxial () { return new GGX (ShaderPreset.LEAF_ABAXIAL); }

	/** Create a dry plant matter material. */
	public static GGX leafDry () { return new GGX (ShaderPreset.LEAF_DRY); }

	/** Create a greenhouse glass material. */
	public static GGX greenhouseGlass () { return new GGX (ShaderPreset.GREENHOUSE_GLASS); }

	/** Create a retroreflector material. */
	public static GGX retroreflector () { return new GGX (ShaderPreset.RETROREFLECTOR); }

	/** Create a dry sand material. */
	public static GGX sand () { return new GGX (ShaderPreset.SAND); }

	/** Create a concrete/stone material. */
	public static GGX concrete () { return new GGX (ShaderPreset.CONCRETE); }

	/** Create a diffusing plastic material. */
	public static GGX diffusingPlastic () { return new GGX (ShaderPreset.DIFFUSING_PLASTIC); }

	/** Create an aluminium greenhouse frame material. */
	public static GGX aluminiumGreenhouse () { return new GGX (ShaderPreset.ALUMINIUM_GREENHOUSE); }

	/** Create a neutral white plastic material. */
	public static GGX whitePlastic () { return new GGX (ShaderPreset.WHITE_PLASTIC); }

	/** Create a rice leaf material. */
	public static GGX leafRice () { return new GGX (ShaderPreset.LEAF_RICE); }

	/** Create a barley leaf material. */
	public static GGX leafBarley () { return new GGX (ShaderPreset.LEAF_BARLEY); }

	/** Create a wheat leaf material. */
	public static GGX leafWheat () { return new GGX (ShaderPreset.LEAF_WHEAT); }

	/** Create a cotton leaf material. */
	public static GGX leafCotton () { return new GGX (ShaderPreset.LEAF_COTTON); }

	/** Create a maize leaf material. */
	public static GGX leafMaize () { return new GGX (ShaderPreset.LEAF_MAIZE); }

	/** Create a juvenile leaf material. */
	public static GGX leafJuvenile () { return new GGX (ShaderPreset.LEAF_JUVENILE); }

	/** Create a senescent (dry) leaf material. */
	public static GGX leafSenescent () { return new GGX (ShaderPreset.LEAF_SENESCENT); }

	/**
	 * Configure this GGX from a preset. Sets diffuse, specular, roughness,
	 * transparency as a unit. Returns this for chaining.
	 */
	public GGX setPreset (ShaderPreset preset)
	{
		// Reset to defaults
		diffuse = new RGBColor (0, 0, 0);
		// diffuse above resets to black, not to DEFAULT_DIFFUSE, so presets that leave it unset
		// (MIRROR, GLASS) get no diffuse term. ambient, emissive and normalizeEnergy are left
		// unchanged.
		specular = null;
		roughness = null;
		transparency = null;
		diffuseTransparency = null;

		switch (preset)
		{
			case DIFFUSE:
				diffuse = new RGBColor (0.8f, 0.8f, 0.8f);
				specular = new Graytone (0f);
				roughness = new Graytone (1f);
				break;
			case SOIL_DRY:
				diffuse = new RGBColor (0.25f, 0.18f, 0.12f);
				specular = new Graytone (0.01f);
				roughness = new Graytone (0.9f);
				break;
			case SOIL_WET:
				diffuse = new RGBColor (0.10f, 0.07f, 0.05f);
				specular = new Graytone (0.02f);
				roughness = new Graytone (0.7f);
				break;
			case MIRROR:
				specular = new RGBColor (1f, 1f, 1f);
				roughness = new Graytone (0.001f);
				break;
			case POLISHED_METAL:
			// Both metal presets fall through to identical values.
			case BRUSHED_METAL:
				diffuse = new RGBColor (0.03f, 0.03f, 0.03f);
				specular = new RGBColor (0.95f, 0.95f, 0.95f);
				roughness = new Graytone (0.05f);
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
			case DIFFUSER:
				diffuse = new RGBColor (0.5f, 0.5f, 0.5f);
				specular = new Graytone (0f);
				roughness = new Graytone (1f);
				diffuseTransparency = new RGBColor (0.5f, 0.5f, 0.5f);
				break;
			case LEAF_ADAXIAL:
				diffuse = new RGBColor (0.08f, 0.15f, 0.05f);
				specular = new Graytone (0.05f);
				roughness = new Graytone (0.30f);
				diffuseTransparency = new RGBColor (0.05f, 0.08f, 0.03f);
				break;
			case LEAF_ABAXIAL:
				diffuse = new RGBColor (0.10f, 0.18f, 0.07f);
				specular = new Graytone (0.02f);
				roughness = new Graytone (0.50f);
				diffuseTransparency = new RGBColor (0.05f, 0.08f, 0.03f);
				break;
			case LEAF_DRY:
				diffuse = new RGBColor (0.22f, 0.20f, 0.10f);
				specular = new Graytone (0.02f);
				roughness = new Graytone (0.60f);
				diffuseTransparency = new RGBColor (0.01f, 0.01f, 0.005f);
				break;
			case GREENHOUSE_GLASS:
				// Specular f0 = ((n-1)/(n+1))^2, about 0.04 for n = 1.5.
				// Transmission tint: near-neutral, slight warm shift.
				specular = new Graytone (0.04f);
				roughness = new Graytone (0.001f);
				transparency = new RGBColor (0.88f, 0.86f, 0.82f);
				break;
			case RETROREFLECTOR:
				diffuse = new RGBColor (0.9f, 0.9f, 0.9f);
				specular = new Graytone (0f);
				roughness = new Graytone (1f);
				break;
			// From here on, the cases go through the public setters and therefore through the
			// managed field's setObject. The cases above write the fields directly.
			case SAND:
				// Dry sand: warm pale brown, very high roughness
				setDiffuse(0.38f, 0.33f, 0.25f);
				setSpecular(0.01f);
				setRoughness(0.90f);
				break;
			case CONCRETE:
				// Grey stone / concrete: mostly diffuse, negligible specular
				setDiffuse(0.40f, 0.39f, 0.37f);
				setSpecular(0.005f);
				setRoughness(0.92f);
				break;
			case DIFFUSING_PLASTIC:
				// Opal plastic / diffuser panel: mostly diffuse both sides
				setDiffuse(0.30f, 0.30f, 0.30f);
				setSpecular(0.01f);
				setRoughness(0.85f);
				setDiffuseTransparency(0.30f, 0.30f, 0.30f);
				break;
			case ALUMINIUM_GREENHOUSE:
				// Aluminium frame: metallic grey, moderate specular
				setDiffuse(0.55f, 0.55f, 0.53f);
				setSpecular(0.30f);
				setRoughness(0.40f);
				break;
			case WHITE_PLASTIC:
				// Near-white, diffuse-dominant, negligible specular sheen.
				setDiffuse(0.85f, 0.84f, 0.82f);
				setSpecular(0.02f);
				setRoughness(0.75f);
				break;
			case LEAF_RICE:
				setDiffuse(0.07f, 0.14f, 0.04f);
				setSpecular(0.06f);
				setRoughness(0.28f);
				setDiffuseTransparency(0.04f, 0.07f, 0.02f);
				break;
			case LEAF_BARLEY:
				setDiffuse(0.06f, 0.12f, 0.05f);
				setSpecular(0.07f);
				setRoughness(0.25f);
				setDiffuseTransparency(0.03f, 0.06f, 0.02f);
				break;
			case LEAF_WHEAT:
				setDiffuse(0.08f, 0.14f, 0.04f);
				setSpecular(0.05f);
				setRoughness(0.30f);
				setDiffuseTransparency(0.04f, 0.08f, 0.02f);
				break;
			case LEAF_COTTON:
				// Lower specular, higher roughness: dominant diffuse reflection.
				setDiffuse(0.10f, 0.16f, 0.06f);
				setSpecular(0.03f);
				setRoughness(0.40f);
				setDiffuseTransparency(0.06f, 0.10f, 0.04f);
				break;
			case LEAF_MAIZE:
				setDiffuse(0.07f, 0.15f, 0.04f);
				setSpecular(0.08f);
				setRoughness(0.22f);
				setDiffuseTransparency(0.04f, 0.07f, 0.02f);
				break;
			case LEAF_JUVENILE:
				// Thin leaf with higher diffuse transmission.
				setDiffuse(0.09f, 0.18f, 0.06f);
				setSpecular(0.04f);
				setRoughness(0.35f);
				setDiffuseTransparency(0.08f, 0.13f, 0.05f);
				break;
			case LEAF_SENESCENT:
				// Yellow/brown dry leaf.
				setDiffuse(0.20f, 0.19f, 0.08f);
				setSpecular(0.02f);
				setRoughness(0.50f);
				setDiffuseTransparency(0.05f, 0.05f, 0.02f);
				break;
			// An unlisted preset keeps the reset values: black diffuse and every other map null.
			default:
				break;
		}
		return this;
	}

	// ==================== Setters ====================

	/** Set a constant RGB diffuse color (0-1 each component). */
	public void setDiffuse (float diffuse_red, float diffuse_green, float diffuse_blue)
	{
		setDiffuse (new RGBColor (diffuse_red, diffuse_green, diffuse_blue));
		warnIfExceedsEnergy ("diffuse", Math.max (diffuse_red, Math.max (diffuse_green, diffuse_blue)));
	}

	/** Set a constant grayscale diffuse value. */
	public void setDiffuse (float diffuse)
	{
		setDiffuse (new Graytone (diffuse));
		warnIfExceedsEnergy ("diffuse", diffuse);
	}

	/**
	 * Set the specular reflectance (F0 at normal incidence).
	 * Physical F0 range: 0.02-0.05 for dielectrics, 0.5-1.0 for metals.
	 */
	public void setSpecular (float r, float g, float b)
	{
		setSpecular (new RGBColor (r, g, b));
		warnIfExceedsEnergy ("specular", Math.max (r, Math.max (g, b)));
	}

	/** Set the specular reflectance (grayscale). */
	public void setSpecular (float spec)
	{
		setSpecular (new Graytone (spec));
		warnIfExceedsEnergy ("specular", spec);
	}

	/**
	 * Set the microfacet roughness (alpha).
	 * Small values = mirror-like, 1 = fully rough.
	 * Default: 0.3.
	 */
	public void setRoughness (float rough)
	{
		setRoughness (new Graytone (rough));
	}

	/** Set the specular transmission color. */
	public void setTransparency (float r, float g, float b)
	{
		setTransparency (new RGBColor (r, g, b));
		warnIfExceedsEnergy ("transparency", Math.max (r, Math.max (g, b)));
	}

	/** Set the specular transmission color (grayscale). */
	public void setTransparency (float v)
	{
		setTransparency (new Graytone (v));
		warnIfExceedsEnergy ("transparency", v);
	}

	/** Set the diffuse transmission color. */
	public void setDiffuseTransparency (float r, float g, float b)
	{
		setDiffuseTransparency (new RGBColor (r, g, b));
		warnIfExceedsEnergy ("diffuseTransparency", Math.max (r, Math.max (g, b)));
	}

	/** Set the diffuse transmission color (grayscale). */
	public void setDiffuseTransparency (float v)
	{
		setDiffuseTransparency (new Graytone (v));
		warnIfExceedsEnergy ("diffuseTransparency", v);
	}

	@Override
	public GGX clone ()
	{
		// Passes the same seven map objects through the setters and copies normalizeEnergy.
		GGX g = new GGX ();
		g.setNormalizeEnergy (normalizeEnergy);
		g.setDiffuse (getDiffuse ());
		g.setSpecular (getSpecular ());
		g.setRoughness (getRoughness ());
		g.setAmbient (getAmbient ());
		g.setEmissive (getEmissive ());
		g.setTransparency (getTransparency ());
		g.setDiffuseTransparency (getDiffuseTransparency ());
		return g;
	}

	@Override
	public void accept (ShaderVisitor visitor)
	{
		visitor.visit (this);
	}

	@Override
	public void accept (ChannelMapNodeVisitor visitor)
	{
		visitor.visit (this);
	}

//enh:insert

//enh:begin

	public static final NType $TYPE;
	public static final NType.Field diffuse$FIELD;
	public static final NType.Field specular$FIELD;
	public static final NType.Field roughness$FIELD;
	public static final NType.Field ambient$FIELD;
	public static final NType.Field emissive$FIELD;
	public static final NType.Field transparency$FIELD;
	public static final NType.Field diffuseTransparency$FIELD;
	public static final NType.Field normalizeEnergy$FIELD;

	private static final class _Field extends NType.Field
	{
		private final int id;

		_Field (String name, int modifiers, Type type, Type componentType, int id)
		{
			super (GGX.$TYPE, name, modifiers, type, componentType);
			this.id = id;
		}

		@Override
		public void setBoolean (Object o, boolean value)
		{
			// ids 0 to 7 must match the id passed to each _Field in the static block.
			switch (id)
			{
				case 7:
					((GGX) o).normalizeEnergy = value;
					return;
			}
			super.setBoolean (o, value);
		}

		@Override
		public boolean getBoolean (Object o)
		{
			switch (id)
			{
				case 7:
					return ((GGX) o).isNormalizeEnergy ();
			}
			return super.getBoolean (o);
		}

		@Override
		protected void setObjectImpl (Object o, Object value)
		{
			switch (id)
			{
				case 0:
					((GGX) o).diffuse = (ChannelMap) value;
					return;
				case 1:
					((GGX) o).specular = (ChannelMap) value;
					return;
				case 2:
					((GGX) o).roughness = (ChannelMap) value;
					return;
				case 3:
					((GGX) o).ambient = (ChannelMap) value;
					return;
				case 4:
					((GGX) o).emissive = (ChannelMap) value;
					return;
				case 5:
					((GGX) o).transparency = (ChannelMap) value;
					return;
				case 6:
					((GGX) o).diffuseTransparency = (ChannelMap) value;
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
					return ((GGX) o).getDiffuse ();
				case 1:
					return ((GGX) o).getSpecular ();
				case 2:
					return ((GGX) o).getRoughness ();
				case 3:
					return ((GGX) o).getAmbient ();
				case 4:
					return ((GGX) o).getEmissive ();
				case 5:
					return ((GGX) o).getTransparency ();
				case 6:
					return ((GGX) o).getDiffuseTransparency ();
			}
			return super.getObject (o);
		}
	}

	static
	{
		// Fields are registered in id order, and validate runs only after every field and special
		// edge field is set.
		$TYPE = new NType (new GGX ());
		$TYPE.addManagedField (diffuse$FIELD = new _Field ("diffuse", 16777216, ClassAdapter.wrap (ChannelMap.class), null, 0));
		$TYPE.addManagedField (specular$FIELD = new _Field ("specular", 16777216, ClassAdapter.wrap (ChannelMap.class), null, 1));
		$TYPE.addManagedField (roughness$FIELD = new _Field ("roughness", 8388608, ClassAdapter.wrap (ChannelMap.class), null, 2));
		$TYPE.addManagedField (ambient$FIELD = new _Field ("ambient", 16777216, ClassAdapter.wrap (ChannelMap.class), null, 3));
		$TYPE.addManagedField (emissive$FIELD = new _Field ("emissive", 16777216, ClassAdapter.wrap (ChannelMap.class), null, 4));
		$TYPE.addManagedField (transparency$FIELD = new _Field ("transparency", 16777216, ClassAdapter.wrap (ChannelMap.class), null, 5));
		$TYPE.addManagedField (diffuseTransparency$FIELD = new _Field ("diffuseTransparency", 16777216, ClassAdapter.wrap (ChannelMap.class), null, 6));
		$TYPE.addManagedField (normalizeEnergy$FIELD = new _Field ("normalizeEnergy", 8388612, Type.BOOLEAN, null, 7));
		$TYPE.setSpecialEdgeField (GGX.diffuse$FIELD, 3);
		$TYPE.setSpecialEdgeField (GGX.specular$FIELD, 8);
		$TYPE.setSpecialEdgeField (GGX.ambient$FIELD, 6);
		$TYPE.setSpecialEdgeField (GGX.emissive$FIELD, 7);
		$TYPE.setSpecialEdgeField (GGX.transparency$FIELD, 4);
		$TYPE.setSpecialEdgeField (GGX.diffuseTransparency$FIELD, 10);
		$TYPE.validate ();
	}

	@Override
	protected NType getNTypeImpl ()
	{
		return $TYPE;
	}

	@Override
	protected Node newInstance ()
	{
		return new GGX ();
	}

	public boolean isNormalizeEnergy ()
	{
		return normalizeEnergy;
	}

	public void setNormalizeEnergy (boolean value)
	{
		normalizeEnergy = value;
	}

	public ChannelMap getDiffuse ()
	{
		return diffuse;
	}

	public void setDiffuse (ChannelMap value)
	{
		diffuse$FIELD.setObject (this, value);
	}

	public ChannelMap getSpecular ()
	{
		return specular;
	}

	public void setSpecular (ChannelMap value)
	{
		specular$FIELD.setObject (this, value);
	}

	public ChannelMap getRoughness ()
	{
		return roughness;
	}

	public void setRoughness (ChannelMap value)
	{
		roughness$FIELD.setObject (this, value);
	}

	public ChannelMap getAmbient ()
	{
		return ambient;
	}

	public void setAmbient (ChannelMap value)
	{
		ambient$FIELD.setObject (this, value);
	}

	public ChannelMap getEmissive ()
	{
		return emissive;
	}

	public void setEmissive (ChannelMap value)
	{
		emissive$FIELD.setObject (this, value);
	}

	public ChannelMap getTransparency ()
	{
		return transparency;
	}

	public void setTransparency (ChannelMap value)
	{
		transparency$FIELD.setObject (this, value);
	}

	public ChannelMap getDiffuseTransparency ()
	{
		return diffuseTransparency;
	}

	public void setDiffuseTransparency (ChannelMap value)
	{
		diffuseTransparency$FIELD.setObject (this, value);
	}

//enh:end

}
