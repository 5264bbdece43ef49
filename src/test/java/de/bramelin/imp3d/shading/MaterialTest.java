package de.bramelin.imp3d.shading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bramelin.math.ChannelMap;
import de.bramelin.math.Graytone;
import de.bramelin.math.RGBColor;
import de.bramelin.pf.boot.Main;
import de.bramelin.ray.physics.Environment;
import de.bramelin.ray.physics.Spectrum;
import de.bramelin.ray.util.Ray;
import de.bramelin.ray.util.RayList;
import de.bramelin.vecmath.Math2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class MaterialTest
{
	private static final Vector3f UP = new Vector3f (0, 0, 1);

	/** A hit on the plane z = 0, u along x, index of refraction 1.5 inside. */
	private static Environment hit ()
	{
		Environment env = new Environment ();
		env.normal.set (UP);
		env.dpdu.set (1, 0, 0);
		env.iorRatio = 1.5f;
		return env;
	}

	private static Vector3f dir (double x, double y, double z)
	{
		Vector3f v = new Vector3f ((float) x, (float) y, (float) z);
		v.normalize ();
		return v;
	}

	private static Spectrum white ()
	{
		Spectrum s = new Spectrum ();
		s.set (RGBColor.WHITE);
		return s;
	}

	/** The colour seen along {@code out} under white rays from {@code lights}; null is an ambient ray. */
	private static Point3d shade (Material m, Environment env, Vector3f out, Vector3f... lights)
	{
		RayList rays = new RayList (lights.length);
		for (int i = 0; i < lights.length; i++)
		{
			rays.rays[i].spectrum.set (RGBColor.WHITE);
			rays.rays[i].ambient = lights[i] == null;
			if (lights[i] != null)
			{
				rays.rays[i].direction.set (lights[i]);
			}
		}
		Point3d c = new Point3d ();
		m.shade (env, rays, out, white (), c);
		return c;
	}

	private static Ray[] sample (Material m, Environment env, Vector3f out, int n, Random rnd)
	{
		RayList rays = new RayList (n);
		m.generateRandomRays (env, out, white (), rays, false, rnd);
		return rays.rays;
	}

	/** The number of warnings that {@code run} logs through the platform's logger. */
	private static int warnings (Runnable run)
	{
		List<LogRecord> records = new ArrayList<> ();
		Handler h = new Handler ()
		{
			@Override
			public void publish (LogRecord r)
			{
				if (r.getLevel () == Level.WARNING)
				{
					records.add (r);
				}
			}

			@Override
			public void flush ()
			{
			}

			@Override
			public void close ()
			{
			}
		};
		Logger log = Main.getLogger ();
		boolean parents = log.getUseParentHandlers ();
		log.addHandler (h);
		log.setUseParentHandlers (false);
		try
		{
			run.run ();
		}
		finally
		{
			log.removeHandler (h);
			log.setUseParentHandlers (parents);
		}
		return records.size ();
	}

	private static Runnable call (Object o, Method m, Object... args)
	{
		return () ->
		{
			try
			{
				m.invoke (o, args);
			}
			catch (ReflectiveOperationException e)
			{
				throw new AssertionError (e);
			}
		};
	}

	private static void assertColour (double r, double g, double b, Point3d actual)
	{
		Point3d e = new Point3d (r, g, b);
		assertTrue (e.epsilonEquals (actual, 1e-5), () -> "expected " + e + " but was " + actual);
	}

	private static void assertDirection (Vector3f expected, Vector3f actual)
	{
		assertTrue (expected.epsilonEquals (actual, 1e-5f),
			() -> "expected " + expected + " but was " + actual);
	}

	@Test
	void ggxShadesLightAmbientAndHighlight ()
	{
		Environment env = hit ();
		Vector3f at60 = dir (Math.sqrt (3), 0, 1), below = dir (0.3, 0, -1);
		GGX m = GGX.diffuse ();
		m.setAmbient (new RGBColor (0.1f, 0.2f, 0.3f));
		double l = 0.8 * 0.5 / Math.PI;
		assertColour (l, l, l, shade (m, env, UP, at60, below));
		assertColour (l + 0.1, l + 0.2, l + 0.3, shade (m, env, UP, at60, null));
		// Seen from below, the lit side turns with the viewer.
		Vector3f down = new Vector3f (0, 0, -1);
		assertColour (l, l, l, shade (m, env, down, dir (Math.sqrt (3), 0, -1), UP));

		// Maps set through the ChannelMap setters; the light along the mirror direction of the
		// viewer adds D G F / (4 cos 60) with alpha 0.3: D = 1 / (pi alpha^2), Smith G1, Schlick F.
		m.setDiffuse (new RGBColor (0.2f, 0.4f, 0.6f));
		m.setSpecular (new Graytone (0.04f));
		m.setRoughness (new Graytone (0.3f));
		Vector3f mirror = dir (-Math.sqrt (3), 0, 1);
		double g1 = 1 / (0.5 + Math.sqrt (0.09 + 0.91 * 0.25));
		double peak = 1 / (Math.PI * 0.09) * g1 * g1 * (0.04 + 0.96 / 32) / 2;
		double k = 0.5 / Math.PI;
		assertColour (0.2 * k + peak, 0.4 * k + peak, 0.6 * k + peak, shade (m, env, mirror, at60));

		// A clone shades as its original with every map in play.
		m.setEmissive (new Graytone (0.05f));
		m.setTransparency (new Graytone (0.1f));
		m.setDiffuseTransparency (new Graytone (0.2f));
		Point3d c = shade (m, env, mirror, at60, null, below);
		assertColour (c.x, c.y, c.z, shade (m.clone (), env, mirror, at60, null, below));
	}

	@Test
	void ggxIsReciprocalAndFiniteAtRoughnessZero ()
	{
		Environment env = hit ();
		GGX m = GGX.polishedMetal ();
		Random rnd = new Random (9);
		for (int i = 0; i < 200; i++)
		{
			Vector3f a = dir (rnd.nextGaussian (), rnd.nextGaussian (), rnd.nextDouble ());
			Vector3f b = dir (rnd.nextGaussian (), rnd.nextGaussian (), rnd.nextDouble ());
			// computeBSDF gives the BSDF times the cosine of its out.
			Spectrum ab = new Spectrum (), ba = new Spectrum ();
			m.computeBSDF (env, a, white (), b, false, ab);
			m.computeBSDF (env, b, white (), a, false, ba);
			double f = ab.integrate () / b.z;
			assertEquals (f, ba.integrate () / a.z, 1e-3 * f);
		}

		m.setRoughness (0);
		Vector3f at60 = dir (Math.sqrt (3), 0, 1), mirror = dir (-Math.sqrt (3), 0, 1);
		assertTrue (Double.isFinite (shade (m, env, mirror, at60).x + shade (m, env, UP, UP).x));
		for (Ray r : sample (m, env, mirror, 100, rnd))
		{
			assertTrue (Double.isFinite (r.spectrum.integrate ()));
		}
	}

	@Test
	void wardHighlightSpreadsAlongRoughnessV ()
	{
		Environment env = hit ();
		double l = 0.8 * Math.sqrt (0.5) / Math.PI;
		assertColour (l, l, l, shade (Ward.diffuse (), env, UP, dir (1, 0, 1), dir (0.3, 0, -1)));

		// u off the axes and not of unit length: T = (1, 1, 0) / sqrt 2, B = (-1, 1, 0) / sqrt 2.
		env.dpdu.set (2, 2, 0);
		Ward m = Ward.brushedMetal ();
		double s = Math.sin (0.2), c = Math.cos (0.2) * Math.sqrt (2);
		Vector3f alongT = dir (s, s, c), alongB = dir (-s, s, c);
		// Tilted by 0.2 rad, the highlight keeps most of its peak along B and loses it along T.
		double peak = shade (m, env, UP, UP).x;
		assertEquals (0.8 / (4 * Math.PI * 0.05 * 0.4) + 0.03 / Math.PI, peak, 1e-4);
		double t = shade (m, env, UP, alongT).x, b = shade (m, env, UP, alongB).x;
		assertTrue (b > 0.9 * peak && t < 0.1 * peak, "peak " + peak + ", T " + t + ", B " + b);
		assertEquals (b, shade (m.clone (), env, UP, alongB).x, 1e-9);

		// Sand's roughnessV of 0 means none: its highlight is round.
		assertEquals (shade (Ward.sand (), env, UP, alongT).x, shade (Ward.sand (), env, UP, alongB).x,
			1e-6);

		// Viewed at 80°, shade adds computeBSDF over the lights: the mirror direction and 30° off
		// the normal.
		m = Ward.polishedMetal ();
		env.dpdu.set (1, 0, 0);
		Vector3f out = dir (Math.sin (1.396), 0, Math.cos (1.396));
		Vector3f[] lights = {dir (-out.x, 0, out.z), dir (0.5, 0.3, Math.sqrt (0.66))};
		Point3d sum = new Point3d ();
		for (Vector3f light : lights)
		{
			Spectrum bsdf = new Spectrum ();
			m.computeBSDF (env, out, white (), light, false, bsdf);
			Vector3f v = new Vector3f ();
			bsdf.get (v);
			sum.add (new Point3d (v));
		}
		assertColour (sum.x, sum.y, sum.z, shade (m, env, out, lights));
	}

	@Test
	void samplesAgreeWithComputeBSDF ()
	{
		Environment env = hit ();
		Vector3f out = dir (0.3, -0.2, 0.9);
		Random rnd = new Random (42);
		// Two diffuse presets, then two opaque materials with both lobes, one of them anisotropic,
		// then leaves and a diffuser, whose transmission takes a share of the samples.
		Material[] ms = {GGX.diffuse (), Ward.diffuse (), GGX.aluminiumGreenhouse (),
			new Ward (new RGBColor (0.4f, 0.4f, 0.4f), new RGBColor (0.3f, 0.3f, 0.3f), 0.1f, 0.3f),
			GGX.leafJuvenile (), Ward.leafJuvenile (), GGX.diffuser (), Ward.diffuser ()};
		for (int i = 0; i < ms.length; i++)
		{
			double sum = 0;
			int n = 2000;
			for (Ray r : sample (ms[i], env, out, n, rnd))
			{
				assertTrue ((r.reflected || i >= 4) && (r.valid || i >= 2));
				if (r.valid && r.reflected)
				{
					float cos = r.direction.z;
					assertTrue (cos > 0);
					if (i < 2)
					{
						assertEquals (cos / Math.PI, r.directionDensity, 1e-5);
					}
					// computeBSDF takes the pair the other way round: in = view, out = sample. The
					// sample's weight is its value over the density.
					Spectrum bsdf = new Spectrum ();
					float p = ms[i].computeBSDF (env, out, white (), r.direction, false, bsdf);
					assertEquals (r.directionDensity, p, 1e-3 * p);
					double w = bsdf.integrate () / p;
					assertEquals (w, r.spectrum.integrate (), 1e-4 * w);
					sum += cos * cos / p;
				}
			}
			// The rays follow their densities: the mean of cos^2 / density is 2 pi / 3.
			assertEquals (1, sum / n / (2 * Math.PI / 3), 0.04, ms[i].getClass ().getSimpleName () + " " + i);
		}
	}

	@Test
	void glassTransmitsAlongFresnelRefraction ()
	{
		Environment env = hit ();
		Vector3f out = dir (0.6, 0.2, 0.8), mirror = new Vector3f (), refracted = new Vector3f ();
		float r = Math2.fresnel (UP, out, 1.5f, mirror, refracted);
		Random rnd = new Random (5);
		for (Material m : new Material[] {GGX.glass (), Ward.glass ()})
		{
			Ray reflected = new Ray (), transmitted = new Ray ();
			m.computeMaxRays (env, out, white (), reflected, new Vector3f (), transmitted, new Vector3f ());
			assertDirection (mirror, reflected.direction);
			assertDirection (refracted, transmitted.direction);
			// Radiance leaving the glass towards the viewer outside: (1 - r) / 1.5^2.
			Vector3f w = new Vector3f ();
			transmitted.spectrum.get (w);
			assertEquals ((1 - r) / 2.25f, w.x, 1e-5);
			int n = 0;
			for (Ray ray : sample (m, env, out, 32, rnd))
			{
				if (!ray.reflected)
				{
					n++;
					assertTrue (ray.valid);
					assertDirection (refracted, ray.direction);
				}
			}
			assertTrue (n > 16, n + " transmitted");

			// From inside, out at 20° leaves at asin (1.5 sin 20°); at 60° all is reflected.
			double sin = 1.5 * Math.sin (Math.toRadians (20));
			m.computeMaxRays (env, dir (Math.tan (Math.toRadians (20)), 0, -1), white (), reflected,
				new Vector3f (), transmitted, new Vector3f ());
			assertDirection (dir (-sin, 0, Math.sqrt (1 - sin * sin)), transmitted.direction);
			m.computeMaxRays (env, dir (Math.sqrt (3), 0, -1), white (), reflected, new Vector3f (),
				transmitted, new Vector3f ());
			assertEquals (0, transmitted.spectrum.integrate ());
		}
	}

	@Test
	void wardFilmTransmitsAlongTdirAfterDiffuseSamples ()
	{
		// Diffuse samples come between the transmitted ones; they must leave tdir as it was.
		Environment env = hit ();
		Vector3f out = dir (0.3, 0.2, 0.9), tdir = new Vector3f ();
		Math2.fresnel (UP, out, 1.5f, new Vector3f (), tdir);
		int n = 0;
		for (Ray r : sample (Ward.plasticFilm (), env, out, 200, new Random (11)))
		{
			if (!r.reflected)
			{
				n++;
				assertDirection (tdir, r.direction);
				assertTrue (r.valid);
			}
		}
		assertTrue (n > 100, n + " transmitted");
	}

	@Test
	void budgetWarnsOncePerRenderAndNormalises ()
	{
		int generation = ShaderEnergyCheck.renderGeneration;
		try
		{
			Environment env = hit ();
			Vector3f out = dir (-0.5, 0, 0.8), light = dir (0.6, 0.1, 0.8);
			// Green sums to 1.1; every channel of every term is scaled by 1 / 1.1.
			RGBColor d = new RGBColor (0.5f, 0.8f, 0.2f);
			RGBColor ds = new RGBColor (0.5f / 1.1f, 0.8f / 1.1f, 0.2f / 1.1f);
			Graytone s = new Graytone (0.3f), ss = new Graytone (0.3f / 1.1f);
			GGX g = new GGX (), gs = new GGX ();
			g.setDiffuse (d);
			g.setSpecular (s);
			gs.setDiffuse (ds);
			gs.setSpecular (ss);
			Ward w = new Ward (), ws = new Ward ();
			w.setDiffuse (d);
			w.setSpecular (s);
			ws.setDiffuse (ds);
			ws.setSpecular (ss);
			for (Material m : new Material[] {g, w})
			{
				Runnable render = () ->
				{
					for (int i = 0; i < 3; i++)
					{
						shade (m, env, out, light);
					}
				};
				ShaderEnergyCheck.renderGeneration = 5;
				assertEquals (1, warnings (render));
				assertEquals (0, warnings (render));
				ShaderEnergyCheck.renderGeneration++;
				assertEquals (1, warnings (render));
			}
			g.setNormalizeEnergy (true);
			w.setNormalizeEnergy (true);
			// Clones normalise too.
			Point3d c = shade (gs, env, out, light);
			assertColour (c.x, c.y, c.z, shade (g, env, out, light));
			assertColour (c.x, c.y, c.z, shade (g.clone (), env, out, light));
			c = shade (ws, env, out, light);
			assertColour (c.x, c.y, c.z, shade (w, env, out, light));
			assertColour (c.x, c.y, c.z, shade (w.clone (), env, out, light));
		}
		finally
		{
			ShaderEnergyCheck.renderGeneration = generation;
		}
	}

	@Test
	void budgetSettersWarnPastOne () throws ReflectiveOperationException
	{
		String[] channels = {"Diffuse", "Specular", "Transparency", "DiffuseTransparency"};
		float[] base = {0.3f, 0.3f, 0.2f, 0.2f};
		for (Material m : new Material[] {new GGX (), new Ward ()})
		{
			Class<?> c = m.getClass ();
			for (int i = 0; i < 4; i++)
			{
				c.getMethod ("set" + channels[i], ChannelMap.class).invoke (m, new Graytone (base[i]));
			}
			for (int i = 0; i < 4; i++)
			{
				Method one = c.getMethod ("set" + channels[i], float.class);
				Method rgb = c.getMethod ("set" + channels[i], float.class, float.class, float.class);
				float b = base[i];
				// From a sum of 1 up by 0.1, the RGB value by its largest component; then back to 1.
				String at = c.getSimpleName () + "." + one.getName ();
				assertEquals (1, warnings (call (m, one, b + 0.1f)), at);
				assertEquals (1, warnings (call (m, rgb, 0.05f, 0.05f, b + 0.1f)), at);
				assertEquals (0, warnings (call (m, rgb, b, b, b)), at);
			}
		}
	}
}
