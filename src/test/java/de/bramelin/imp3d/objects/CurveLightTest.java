/*
 * Tests CurveLight against geometry computed independently. Ray origins must lie on the curve,
 * whether a circle, a B-spline or, with no curve, a straight segment on local z; their density
 * must be one over the world length and their directions must follow the tangent. Random
 * directions and computeBSDF must respect the opening-angle sector, the exponent and the softness.
 * Polylines and viewport lines must follow the curve, and the persistent fields must read back
 * what was set. Helpers build uniformly scaled environments, record drawLine calls through a proxy
 * RenderState, and evaluate B-splines directly.
 */
package de.bramelin.imp3d.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bramelin.imp3d.RenderState;
import de.bramelin.math.Arc;
import de.bramelin.math.BSpline;
import de.bramelin.math.BSplineCurve;
import de.bramelin.math.Circle;
import de.bramelin.math.Circular;
import de.bramelin.math.Ellipse;
import de.bramelin.math.Helix;
import de.bramelin.math.NURBSCurve;
import de.bramelin.math.Pool;
import de.bramelin.ray.physics.Environment;
import de.bramelin.ray.physics.Spectrum;
import de.bramelin.ray.util.Ray;
import de.bramelin.ray.util.RayList;
import de.bramelin.util.Quantity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class CurveLightTest
{
	private static Environment env (float scale, float x, float y, float z)
	{
		Environment env = new Environment ();
		// A uniform scale plus a translation. globalToLocal is its inverse, so global points can
		// be mapped back to local ones for the checks.
		env.localToGlobal.set (scale, new Vector3f (x, y, z));
		env.globalToLocal.invert (env.localToGlobal);
		return env;
	}

	private static Point3f local (Environment env, Tuple3f p)
	{
		Point3f q = new Point3f (p);
		env.globalToLocal.transform (q);
		return q;
	}

	/** The lines light draws, as {x0, y0, z0, x1, y1, z1}. */
	private static List<float[]> draw (CurveLight light)
	{
		List<float[]> lines = new ArrayList<> ();
		Pool pool = new Pool ();
		// A dynamic proxy implements RenderState. It records the endpoints of each drawLine call,
		// returns a real Pool for getPool, and returns null for every other method.
		light.draw (light, false, (RenderState) Proxy.newProxyInstance (
			RenderState.class.getClassLoader (), new Class<?>[] {RenderState.class}, (o, m, a) ->
			{
				if (m.getName ().equals ("drawLine"))
				{
					Tuple3f s = (Tuple3f) a[0], e = (Tuple3f) a[1];
					lines.add (new float[] {s.x, s.y, s.z, e.x, e.y, e.z});
				}
				return m.getName ().equals ("getPool") ? pool : null;
			}));
		return lines;
	}

	/** BSpline.evaluate at t, dehomogenised. */
	private static Point3f eval (BSplineCurve c, float t)
	{
		float[] v = new float[4];
		BSpline.evaluate (v, c, t, null);
		// For a rational curve, the last component of its dimension is the weight. Dimension 3
		// means a rational 2-D curve, so z is 0. A non-rational curve keeps w = 1 and reads z from
		// v[2].
		int dim = c.isRational (null) ? c.getDimension (null) : 0;
		float w = (dim > 0) ? v[dim - 1] : 1;
		return new Point3f (v[0] / w, v[1] / w, (dim == 3) ? 0 : v[2] / w);
	}

	private static float bsdf (CurveLight light, Environment env, Point3f at, Vector3f out)
	{
		env.point.set (at);
		env.userVector2.set (0, 0, 0);
		Spectrum in = new Spectrum (), result = new Spectrum ();
		in.set (new Color3f (1, 1, 1));
		float d = light.computeBSDF (env, new Vector3f (), in, out, false, result);
		// A white input integrates to 3. The result must therefore equal the input scaled by the
		// returned density.
		assertEquals (3 * d, result.integrate (), 1e-4 * d);
		return d;
	}

	/** At 72° on a circle in the xy plane, the direction at azimuth az° from radial toward +z. */
	private static Vector3f dir (double az)
	{
		// 0.4π is 72°, so az = 0 gives the radial unit vector (cos 72°, sin 72°, 0), and az = 90
		// gives (0, 0, 1).
		double a = Math.toRadians (az), r = Math.cos (a);
		return new Vector3f ((float) (Math.cos (0.4 * Math.PI) * r),
			(float) (Math.sin (0.4 * Math.PI) * r), (float) Math.sin (a));
	}

	@Test
	void emissionOnCircleAndSegment ()
	{
		Environment env = new Environment ();
		Matrix4f m = env.localToGlobal;
		// The environment rotates 90° about x, scales by 1.5 and translates by (1, -2, 3), so the
		// circle's plane stands upright in the world.
		m.rotX ((float) (Math.PI / 2));
		m.setScale (1.5f);
		m.setTranslation (new Vector3f (1, -2, 3));
		env.globalToLocal.invert (m);
		CurveLight light = new CurveLight ();
		light.setPower (80);
		light.setCurve (new Circle (2));
		// A circle of radius 2 scaled by 1.5 has a world circumference of 2π·3 = 6π.
		float length = (float) (6 * Math.PI);
		// The local circle has its centre at (-2, 0, 0) and passes through the origin. centre is
		// equally far from every curve point. near lies 1 outside the curve, beside the curve
		// point (0, 0, 0).
		Point3f centre = new Point3f (-2, 0, 0), near = new Point3f (1, 0, 0);
		m.transform (centre);
		m.transform (near);
		RayList rays = new RayList (4000);
		Random rnd = new Random (1);
		// Uniform, then weighted toward the centre and a point near the curve
		for (Point3f target : new Point3f[] {null, centre, near})
		{
			// Type 0 samples uniformly. Type 1 weights the origins toward env.point, which shows
			// in the spread of the spectra.
			env.type = (target == null) ? 0 : 1;
			env.point.set (target == null ? centre : target);
			light.generateRandomOrigins (env, rays, rnd);
			double sum = 0, least = 2, most = 0;
			for (Ray r : rays.rays)
			{
				Point3f p = local (env, r.origin);
				assertEquals (2, p.distance (new Point3f (-2, 0, 0)), 1e-3);
				assertEquals (0, p.z, 1e-4);
				assertEquals (1 / length, r.originDensity, 1e-5);
				// The tangent of that circle is (-y, x + 2, 0). Mapped to the world and
				// normalised, it must match each ray's direction.
				Vector3f t = new Vector3f (-p.y, p.x + 2, 0);
				m.transform (t);
				t.normalize ();
				assertEquals (1, t.dot (r.direction), 1e-5);
				double f = r.spectrum.integrate () / 80;
				sum += f;
				least = Math.min (least, f);
				most = Math.max (most, f);
			}
			// Seen from the centre, every point is equally far, so every weight stays within 0.1%
			// of 1. Toward near, distant points get under half the power. In all three cases the
			// mean weight stays 1 within 0.06.
			assertTrue (target == near ? least < 0.5 : least > 0.999 && most < 1.001);
			assertEquals (1, sum / rays.getSize (), 0.06);
		}
		Spectrum exitance = new Spectrum ();
		// The density is 1/(6π) ≈ 0.0531, and the exitance is 80/(6π) ≈ 4.244.
		assertEquals (1 / length, light.computeExitance (env, exitance), 1e-5);
		assertEquals (80 / length, exitance.integrate (), 1e-3);

		// No curve: a segment 3 long on local z, 4.5 in the world
		light.setCurve (null);
		light.setLength (3);
		env.type = 0;
		light.generateRandomOrigins (env, rays, rnd);
		// Local z scaled by 1/1.5 becomes a unit vector after the world transform. The segment 3
		// long becomes 4.5 long, so the density is 1/4.5.
		Vector3f axis = new Vector3f (0, 0, 1 / 1.5f);
		m.transform (axis);
		for (Ray r : rays.rays)
		{
			Point3f p = local (env, r.origin);
			// The segment is centred on the origin, with local z within ±1.5.
			assertTrue (Math.hypot (p.x, p.y) < 1e-5 && Math.abs (p.z) < 1.5001f);
			assertEquals (1 / 4.5f, r.originDensity, 1e-6);
			assertEquals (80, r.spectrum.integrate (), 1e-3);
			assertEquals (1, axis.dot (r.direction), 1e-6);
		}
		assertEquals (1 / 4.5, light.computeExitance (env, exitance), 1e-6);
		assertEquals (80 / 4.5, exitance.integrate (), 1e-3);
	}

	@Test
	void directionsInSectorAgainstBSDF ()
	{
		Environment env = env (1.5f, 1, 2, 3), flat = env (1, 1, 2, 3);
		CurveLight light = new CurveLight ();
		light.setCurve (new Circle (2));
		// Exponent 200 keeps rays close to the sector's plane. The sector runs from 20° to 110°,
		// so the mean azimuth expected below is its middle, 65°.
		light.setExponent (200);
		light.setOpeningAngleStart (20);
		light.setOpeningAngleEnd (110);
		RayList rays = new RayList (2000);
		Random rnd = new Random (7);
		light.generateRandomOrigins (env, rays, rnd);
		Spectrum white = new Spectrum ();
		white.set (new Color3f (1, 1, 1));
		// Azimuth from e1 toward e2; with exponent 200 no ray leaves the plane by 19°.
		for (BSplineCurve c : new BSplineCurve[] {new Circle (2), null})
		{
			light.setCurve (c);
			light.generateRandomRays (env, new Vector3f (), white, rays, false, rnd);
			double sumAz = 0;
			for (Ray r : rays.rays)
			{
				Point3f p = local (env, r.origin);
				// env has no rotation, so world directions compare directly with local axes. e1 is
				// the outward radial unit vector (p minus the centre, over radius 2), and e2 is
				// local +z.
				Vector3f d = r.direction, e1 = new Vector3f (p.x / 2 + 1, p.y / 2, 0);
				Vector3f e2 = new Vector3f (0, 0, 1), n = new Vector3f ();
				if (c == null)
				{
					e1.set (-1, 0, 0);
					e2.set (0, 1, 0);
				}
				n.cross (e1, e2);
				double az = Math.toDegrees (Math.atan2 (d.dot (e2), d.dot (e1)));
				// |d·n| < 0.33 bounds the tilt out of the sector's plane to about 19°, since sin
				// 19° ≈ 0.326. The azimuth must stay within the sector, with 20° of slack on
				// either side.
				assertTrue (Math.abs (d.length () - 1) < 1e-5 && Math.abs (d.dot (n)) < 0.33f
					&& az > 0 && az < 130, d + " " + az);
				sumAz += az;
			}
			assertEquals (65, sumAz / rays.getSize (), 2);
		}

		// At 72°, a point of the circle's tessellation
		light.setCurve (new Circle (2));
		Vector3f radial = dir (0), tangent = new Vector3f (-radial.y, radial.x, 0);
		// The point at 72° on the circle of radius 2 centred at (-2, 0, 0).
		Point3f at = new Point3f (2 * radial.x - 2, 2 * radial.y, 0), scaledAt = new Point3f (at);
		flat.localToGlobal.transform (at);
		env.localToGlobal.transform (scaledAt);
		float inPlane = bsdf (light, flat, at, dir (65));
		// Along the tangent, which lies wholly out of the sector's plane, the emission is zero.
		assertEquals (0, bsdf (light, flat, at, tangent));
		Vector3f tilted = dir (65);
		tilted.scaleAdd (0.2f, tangent, tilted);
		tilted.normalize ();
		// Tilting by atan 0.2 ≈ 11.3° toward the tangent must more than halve the value at
		// exponent 200.
		assertTrue (bsdf (light, flat, at, tilted) < 0.5f * inPlane);
		// 115° lies past the 110° end of the sector, so the emission is zero.
		assertEquals (0, bsdf (light, flat, at, dir (115)));
		// A softness of 20° keeps a quarter 5° inside the edge, all in the middle.
		light.setSectorSoftness (20);
		assertEquals (inPlane, bsdf (light, flat, at, dir (65)), 1e-3 * inPlane);
		assertEquals (0.25f * inPlane, bsdf (light, flat, at, dir (25)), 1e-2 * inPlane);
		// With no curve, the sector runs from -x toward +y.
		light.setCurve (null);
		// (-0.9063, 0.4226, 0) is 25° from -x toward +y (cos 25° ≈ 0.9063, sin 25° ≈ 0.4226),
		// again 5° inside the start.
		assertEquals (0.25f * inPlane, bsdf (light, flat, at, new Vector3f (-0.9063f, 0.4226f, 0)),
			1e-2 * inPlane);

		light.setCurve (new Circle (2));
		light.setSectorSoftness (0);
		// A scaled transform finds the same nearest point and tangent.
		assertEquals (inPlane, bsdf (light, env, scaledAt, dir (65)), 1e-3 * inPlane);
		// A sector from -45° to 45° crosses 0.
		light.setOpeningAngleStart (-45);
		light.setOpeningAngleEnd (45);
		for (double az : new double[] {-40, -20, 0, 20})
		{
			// The sector wraps through 0, so directions on both sides of it must emit.
			assertTrue (bsdf (light, flat, at, dir (az)) > 0, az + "°");
		}
		// 60° lies past the 45° end of the sector.
		assertEquals (0, bsdf (light, flat, at, dir (60)));
	}

	@Test
	void originsOnFreeBSplines ()
	{
		// h = cos 45° is the weight of the middle control point. (h, h, h) is the point (1, 1)
		// with each component multiplied by that weight.
		float h = (float) Math.sqrt (0.5);
		BSplineCurve[] curves = {
			new NURBSCurve (new float[] {0, 0, 0, 1, 2, 0, 3, 2, 1, 4, 0, 2, 6, 1, 2}, 3, 3, false),
			new NURBSCurve (new float[] {0, 0, 0, 1, 3, 6, 0, 3, 1.5f, 1, 0.5f, 0.5f, 8, 0, 4, 2,
				6, 1, 2, 1}, 4, 3, true),
			// A quarter of the unit circle
			new NURBSCurve (new float[] {1, 0, 1, h, h, h, 0, 1, 1}, 3, 2, true)};
		Environment env = env (1, 0.5f, -1, 2);
		CurveLight light = new CurveLight ();
		RayList rays = new RayList (300);
		Random rnd = new Random (3);
		for (BSplineCurve c : curves)
		{
			light.setCurve (c);
			List<Point3f> points = new ArrayList<> (), fine = new ArrayList<> ();
			// 10,001 samples of each curve form a dense reference. Every origin and every drawn
			// vertex must lie within 0.002 of one of them.
			for (int i = 0; i <= 10000; i++)
			{
				fine.add (eval (c, i / 10000f));
			}
			for (int type = 0; type < 2; type++)
			{
				env.type = type;
				light.generateRandomOrigins (env, rays, rnd);
				for (Ray r : rays.rays)
				{
					points.add (local (env, r.origin));
				}
			}
			// The viewport draws it in 40 lines.
			List<float[]> lines = draw (light);
			assertEquals (40, lines.size ());
			for (float[] l : lines)
			{
				points.add (new Point3f (l));
			}
			for (Point3f p : points)
			{
				assertTrue (fine.stream ().mapToDouble (p::distance).min ().getAsDouble () < 2e-3);
			}
		}
	}

	@Test
	void polylinesAndViewport ()
	{
		CurveLight light = new CurveLight ();
		// With no curve there is no world polyline.
		assertNull (light.getWorldPolyline (env (1, 0, 0, 0).localToGlobal));
		// A straight line 1 long, scaled to 3, 0.5 and 100
		light.setCurve (new NURBSCurve (new float[] {0, 0, 0, 1, 0, 0}, 3, 1, false));
		// Each pair holds a world scale and the expected number of segments: 3 gives 12, 0.5 gives
		// 4 and 100 gives 64.
		for (float[] c : new float[][] {{3, 12}, {0.5f, 4}, {100, 64}})
		{
			float[] w = light.getWorldPolyline (env (c[0], 1, 0, 0).localToGlobal);
			// Three floats per vertex, with one more vertex than segments.
			assertEquals (3 * (c[1] + 1), w.length);
			// The last vertex is the end (1 + scale, 0, 0).
			assertEquals (1 + c[0], w[w.length - 3], 1e-4 * c[0]);
			for (int i = 0; i < w.length; i += 3)
			{
				// Vertices are evenly spaced along x. The first must be exact, and the others must
				// lie within 1% of the scale.
				assertEquals (0, new Point3f (w[i] - c[0] * i / (w.length - 3), w[i + 1], w[i + 2])
					.distance (new Point3f (1, 0, 0)), i == 0 ? 1e-5 : c[0] / 100);
			}
		}

		// Circular curves meet their B-spline form at its 65 points.
		Helix helix = new Helix (0, 12.5f, 1, 0.5f, 2);
		helix.setPlane (1);
		Ellipse ellipse = new Ellipse (2, 1);
		ellipse.setReverse (true);
		ellipse.setStartingAtCenter (true);
		float[] pos = new float[65 * 3];
		for (Circular c : new Circular[] {new Circle (2), new Arc (1.5f, 0.5f, 2), helix, ellipse})
		{
			light.setCurve (c);
			// 64 segments give 65 points, and each must match the B-spline evaluated at i/64
			// within 1e-4.
			light.buildCurvePolyline (64, pos, null);
			for (int i = 0; i <= 64; i++)
			{
				Point3f q = new Point3f (pos[3 * i], pos[3 * i + 1], pos[3 * i + 2]);
				assertEquals (0, eval (c, i / 64f).distance (q), 1e-4, c + " at " + i);
			}
		}

		// The viewport: the curve, with visualize 6 rays 0.7 long across it
		light.setNumberofrays (5);
		light.setRaylength (0.7f);
		for (BSplineCurve c : new BSplineCurve[] {null, new Circle (2)})
		{
			light.setCurve (c);
			light.setVisualize (false);
			// Without a curve the light draws a single line, the segment. With a curve it draws
			// 40.
			int n = (c == null) ? 1 : 40;
			assertEquals (n, draw (light).size ());
			light.setVisualize (true);
			List<float[]> lines = draw (light);
			assertEquals (n + 6, lines.size ());
			for (float[] l : lines.subList (n, n + 6))
			{
				Vector3f ray = new Vector3f (l[3] - l[0], l[4] - l[1], l[5] - l[2]);
				Vector3f t = (c == null) ? new Vector3f (0, 0, 1)
					: new Vector3f (-l[1], l[0] + 2, 0);
				t.normalize ();
				// Ray starts lie on the segment, or on the circle within 0.005. Each ray must be
				// 0.7 long and nearly perpendicular to the tangent.
				assertTrue ((c == null) ? Math.hypot (l[0], l[1]) < 1e-6 && Math.abs (l[2]) <= 1.5f
					: Math.abs (Math.hypot (l[0] + 2, l[1]) - 2) < 5e-3);
				assertEquals (0.7f, ray.length (), 1e-5);
				assertEquals (0, ray.dot (t), 0.05);
			}
		}

		// The preview rays of a steep helix, its tangent 0.954 up, lie in the sector that
		// computeBSDF uses, within the 5° that its nearest-point tangent may differ.
		light.setCurve (new Helix (0, (float) (2 * Math.PI), 0.1f, 0.1f, 2));
		light.setNumberofrays (25);
		light.setOpeningAngleEnd (90);
		// With 25 rays, 26 preview lines follow the 40 lines of the curve.
		List<float[]> lines = draw (light).subList (40, 66);
		// The sector is widened by 5° on each side only for the check below.
		light.setOpeningAngleStart (-5);
		light.setOpeningAngleEnd (95);
		for (float[] l : lines)
		{
			Vector3f ray = new Vector3f (l[3] - l[0], l[4] - l[1], l[5] - l[2]);
			ray.normalize ();
			assertTrue (bsdf (light, env (1, 0, 0, 0), new Point3f (l), ray) > 0, ray.toString ());
		}
	}

	@Test
	void persistentFields ()
	{
		CurveLight light = new CurveLight ();
		CurveLight.Type.Field[] fields = {CurveLight.power$FIELD, CurveLight.length$FIELD,
			CurveLight.openingAngleStart$FIELD, CurveLight.openingAngleEnd$FIELD,
			CurveLight.exponent$FIELD, CurveLight.sectorSoftness$FIELD};
		for (int i = 0; i < 6; i++)
		{
			// Writes 10..15 through the persistence fields, then reads the values back through
			// both the getters and the fields.
			fields[i].setFloat (light, 10 + i);
		}
		float[] got = {light.getPower (), light.getLength (), light.getOpeningAngleStart (),
			light.getOpeningAngleEnd (), light.getExponent (), light.getSectorSoftness ()};
		for (int i = 0; i < 6; i++)
		{
			assertEquals (10 + i, got[i]);
			assertEquals (10 + i, fields[i].getFloat (light));
		}
		assertEquals (Quantity.POWER, CurveLight.power$FIELD.getQuantity ());
		assertEquals (Quantity.LENGTH, CurveLight.length$FIELD.getQuantity ());
		// A light made through its type starts with power 100.
		assertEquals (100, ((CurveLight) CurveLight.$TYPE.newInstance ()).getPower ());
	}
}
