package de.bramelin.imp3d.objects;

import de.bramelin.graph.GraphState;
import de.bramelin.imp3d.RenderState;
import de.bramelin.imp3d.shading.LightVisitor;
import de.bramelin.math.Arc;
import de.bramelin.math.BSpline;
import de.bramelin.math.BSplineCurve;
import de.bramelin.math.Circle;
import de.bramelin.math.Circular;
import de.bramelin.math.Ellipse;
import de.bramelin.math.Helix;
import de.bramelin.math.Pool;
import de.bramelin.persistence.ManageableType;
import de.bramelin.persistence.SCOType;
import de.bramelin.ray.physics.Environment;
import de.bramelin.ray.physics.Spectrum;
import de.bramelin.ray.util.RayList;
import de.bramelin.util.Quantity;

import java.util.Random;

import javax.vecmath.Matrix4f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * A light emitting from a B-spline curve or, with no curve, from a straight segment of the given
 * length along local Z, centred at the origin. Directions spread around the plane perpendicular to
 * the tangent, sharpened by exponent and limited to an azimuth sector between the two opening
 * angles in degrees.
 */
public class CurveLight extends LightBase
{
	float power;
	float length;
	float openingAngleStart;
	float openingAngleEnd;
	float exponent;
	float sectorSoftness;

	/**
	 * Null selects the straight-segment fallback in every method.
	 */
	private BSplineCurve curve = null;

	/** Number of chord segments used to discretise the curve for sampling. */
	private static final int CURVE_N = 150;

	public BSplineCurve getCurve ()
	{
		return curve;
	}

	public void setCurve (BSplineCurve curve)
	{
		this.curve = curve;
		// The tessellation depends on the curve and has to be rebuilt.
		localCurveCache = null;
	}

	/**
	 * Persistence type for the six float fields. Their ids are handled here, and all other ids go
	 * to LightBase.Type.
	 */
	public static class Type extends LightBase.Type
	{
		public Type (Class c, SCOType supertype)
		{
			super (c, supertype);
		}

		public Type (CurveLight representative, SCOType supertype)
		{
			super (representative, supertype);
		}

		Type (Class c)
		{
			super (c, LightBase.$TYPE);
		}

		@Override
		protected void setFloat (Object o, int id, float value)
		{
			switch (id)
			{
				case 7:
					((CurveLight) o).power = value;
					return;
				case 8:
					((CurveLight) o).length = value;
					return;
				case 9:
					((CurveLight) o).openingAngleStart = value;
					return;
				case 10:
					((CurveLight) o).openingAngleEnd = value;
					return;
				case 11:
					((CurveLight) o).exponent = value;
					return;
				case 12:
					((CurveLight) o).sectorSoftness = value;
					return;
			}
			super.setFloat (o, id, value);
		}

		@Override
		protected float getFloat (Object o, int id)
		{
			switch (id)
			{
				case 7:
					return ((CurveLight) o).getPower ();
				case 8:
					return ((CurveLight) o).getLength ();
				case 9:
					return ((CurveLight) o).getOpeningAngleStart ();
				case 10:
					return ((CurveLight) o).getOpeningAngleEnd ();
				case 11:
					return ((CurveLight) o).getExponent ();
				case 12:
					return ((CurveLight) o).getSectorSoftness ();
			}
			return super.getFloat (o, id);
		}

		@Override
		public Object newInstance ()
		{
			return new CurveLight ();
		}

		/**
		 * The six fields take ids 7 to 12, after the seven of LightBase. The cases in setFloat and
		 * getFloat and the field offsets below must agree with this.
		 */
		private static final int SUPER_FIELD_COUNT = 7;
		protected static final int FIELD_COUNT = SUPER_FIELD_COUNT + 6;

		@SuppressWarnings("hiding")
		static final Field _addManagedField (Type t, String name, int modifiers,
			de.bramelin.reflect.Type type, de.bramelin.reflect.Type componentType, int id)
		{
			return t.addManagedField (name, modifiers, type, componentType, id);
		}

	}

	@Override
	public ManageableType getManageableType ()
	{
		return $TYPE;
	}

	public static final Type $TYPE = new Type (CurveLight.class);

	public static final Type.Field power$FIELD = Type._addManagedField ($TYPE, "power",
		8388608, de.bramelin.reflect.Type.FLOAT, null,
		Type.SUPER_FIELD_COUNT + 0);

	public static final Type.Field length$FIELD = Type._addManagedField ($TYPE, "length",
		8388608, de.bramelin.reflect.Type.FLOAT, null,
		Type.SUPER_FIELD_COUNT + 1);

	public static final Type.Field openingAngleStart$FIELD = Type._addManagedField ($TYPE,
		"openingAngleStart", 8388608,
		de.bramelin.reflect.Type.FLOAT, null, Type.SUPER_FIELD_COUNT + 2);

	public static final Type.Field openingAngleEnd$FIELD = Type._addManagedField ($TYPE, "openingAngleEnd",
		8388608, de.bramelin.reflect.Type.FLOAT, null, Type.SUPER_FIELD_COUNT + 3);

	public static final Type.Field exponent$FIELD = Type._addManagedField ($TYPE, "exponent",
		8388608, de.bramelin.reflect.Type.FLOAT, null, Type.SUPER_FIELD_COUNT + 4);

	public static final Type.Field sectorSoftness$FIELD = Type._addManagedField ($TYPE, "sectorSoftness",
		8388608, de.bramelin.reflect.Type.FLOAT, null, Type.SUPER_FIELD_COUNT + 5);

	static
	{
		power$FIELD.setQuantity (Quantity.POWER);
		length$FIELD.setQuantity (Quantity.LENGTH);
		$TYPE.validate ();
	}

	public CurveLight ()
	{
		power = 100f;
		length = 1f;
		openingAngleStart = 0f;
		openingAngleEnd = 360f;
		exponent = 40f;
		sectorSoftness = 0f;
	}

	public float getPower ()
	{
		return power;
	}

	public void setPower (float value)
	{
		power = value;
	}

	public float getLength ()
	{
		return length;
	}

	public void setLength (float value)
	{
		length = value;
	}

	public float getOpeningAngleStart ()
	{
		return openingAngleStart;
	}

	public void setOpeningAngleStart (float value)
	{
		openingAngleStart = value;
	}

	public float getOpeningAngleEnd ()
	{
		return openingAngleEnd;
	}

	public void setOpeningAngleEnd (float value)
	{
		openingAngleEnd = value;
	}

	public float getExponent ()
	{
		return exponent;
	}

	public void setExponent (float value)
	{
		exponent = value;
	}

	public float getSectorSoftness ()
	{
		return sectorSoftness;
	}

	public void setSectorSoftness (float value)
	{
		sectorSoftness = value;
	}

	/** Evaluate the B-Spline curve at parameter u and return a Cartesian point
	 * in local space (x=pt[0], y=pt[1], z returned as pt[2] for 3D curves;
	 * pt[3] kept for callers expecting a 4-component array, value is 0).
	 * For rational (NURBS) curves the result is dehomogenised by the weight. */
	private static void evalCartesian (float[] pt, BSplineCurve curve, float t, GraphState gs)
	{
		pt[3] = 0f;
		BSpline.evaluate(pt, curve, t, gs);
		if (curve.isRational (gs))
		{
			final int dim = curve.getDimension (gs);
			// Rational curves carry the weight as the last component: the fourth for 3-D
			// homogeneous data, the third for planar data.
			float w = dim >= 4 ? pt[3] : pt[2];
			// Near-zero weights leave the point homogeneous rather than dividing by almost
			// nothing.
			if (Math.abs (w) > 1e-8f)
			{
				pt[0] /= w;
				pt[1] /= w;
				pt[2] = dim >= 4 ? pt[2] / w : 0f;
			}
		}
	}

	@Override
	protected void draw (Tuple3f col, RenderState rs)
	{
		Pool pool = rs.getPool ();

		// Draw the curve (or the straight line if no curve is set) in local space
		Tuple3f prev = pool.q3f0;
		Tuple3f cur = pool.q3f1;

		if (curve == null)
		{
			prev.set (0f, 0f, -length * 0.5f);
			cur.set (0f, 0f, length * 0.5f);
			rs.drawLine (prev, cur, col, -1, null);
		}
		else
		{
			final int STEPS = 40;
			float[] pt = new float[4];
			evalCartesian (pt, curve, 0f, rs.getRenderGraphState ());
			prev.set (pt[0], pt[1], pt[2]);
			for (int k = 1; k <= STEPS; k++)
			{
				evalCartesian (pt, curve, (float) k / STEPS, rs.getRenderGraphState ());
				cur.set (pt[0], pt[1], pt[2]);
				rs.drawLine (prev, cur, col, -1, null);
				// Swap for next iteration
				Tuple3f tmp = prev;
				prev = cur;
				cur = tmp;
			}
		}

		// Draw example rays starting at random points on the curve
		if (visualize)
		{
			Tuple3f origin = pool.q3f2;
			Tuple3f rayEnd = pool.q3f3;
			// A fixed seed keeps the preview rays in the same places on every redraw.
			Random rnd = new Random (123456789L);

			final boolean fullCircle = (openingAngleEnd - openingAngleStart) >= 360f;
			final float phiMin = (float) Math.toRadians (openingAngleStart);
			final float phiRange = (float) Math.toRadians (
				fullCircle ? 360.0 : openingAngleEnd - openingAngleStart);

			float[] pt = new float[4];
			float[] ptDt = new float[4];

			// The loop runs numberofrays + 1 times, index 0 included.
			for (int i = numberofrays; i >= 0; i--)
			{
				final int j = rnd.nextInt (); // upper bits: position, lower bits: angle
				if (curve == null)
				{
					// Dividing the upper 16 bits by 65535 maps them to [0, 1] inclusive, so both
					// ends of the segment can be hit.
					origin.set (0f, 0f, -length * 0.5f + ((j >>> 16) & 0xffff) * (1f / 65535f) * length);
				}
				else
				{
					// Sample position on curve
					float t = ((j >>> 16) & 0xffff) * (1f / 65535f);
					evalCartesian (pt, curve, t, rs.getRenderGraphState ());
					origin.set (pt[0], pt[1], pt[2]);
				}

				// Tangent direction
				float tx, ty, tz;
				if (curve == null)
				{
					tx = 0f; ty = 0f; tz = 1f;
				}
				else
				{
					// Forward/backward difference at endpoints (no circular fallback):
					// at t=1 use backward diff so we never sample outside [0,1].
					float t = ((j >>> 16) & 0xffff) * (1f / 65535f);
					float dt = 1e-3f;
					// The step is forward unless it would pass 1. The sign flips a backward
					// difference so the tangent still points toward increasing t. At t = 1, t2 is
					// 0.999.
					float t2 = (t + dt <= 1f) ? t + dt : t - dt;
					float sign = (t2 > t) ? 1f : -1f;
					evalCartesian (ptDt, curve, t2, rs.getRenderGraphState ());
					tx = sign * (ptDt[0] - pt[0]);
					ty = sign * (ptDt[1] - pt[1]);
					tz = sign * (ptDt[2] - pt[2]);
					float tlen = (float) Math.sqrt (tx * tx + ty * ty + tz * tz);
					if (tlen > 1e-8f) { tx /= tlen; ty /= tlen; tz /= tlen; }
				}
				// Two orthonormal vectors perpendicular to the tangent
				float r1x, r1y, r1z;
				// The cross partner is chosen away from the tangent so r1 does not vanish. For a
				// unit tangent, r1 has length over 0.14 in the first branch and at least 0.99 in
				// the second.
				if (Math.abs (tz) < 0.99f) { r1x = ty; r1y = -tx; r1z = 0f; }
				else { r1x = -tz; r1y = 0f; r1z = tx; }
				float r1len = (float) Math.sqrt (r1x * r1x + r1y * r1y + r1z * r1z);
				r1x /= r1len; r1y /= r1len; r1z /= r1len;
				float r2x = r1y * tz - r1z * ty;
				float r2y = r1z * tx - r1x * tz;
				float r2z = r1x * ty - r1y * tx;

				// Angular samples
				float phi = phiMin + (char) j * (phiRange / 65536f);
				float cosPhi = (float) Math.cos (phi);
				float sinPhi = (float) Math.sin (phi);

				// Direction in the plane perpendicular to the tangent
				float dx = cosPhi * r1x + sinPhi * r2x;
				float dy = cosPhi * r1y + sinPhi * r2y;
				float dz = cosPhi * r1z + sinPhi * r2z;

				rayEnd.set (origin.x + raylength * dx, origin.y + raylength * dy, origin.z + raylength * dz);
				rs.drawLine (origin, rayEnd, col, -1, null);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Analytical evaluation for Circular curves (exact, no control-point effects)
	// -------------------------------------------------------------------------

	/**
	 * Evaluates a {@link Circular} curve analytically at parameter {@code t} ∈ [0,1].
	 * Covers Circle, Arc, Helix and Ellipse without involving the B-Spline fit.
	 *
	 * <p>Applies {@link Circular#isReverse()} (negates Y) and
	 * {@link Circular#isStartingAtCenter()} (omits the start-offset subtraction).
	 * Results are in the local space of the curve.
	 *
	 * @param c       the circular curve
	 * @param t       parameter in [0,1]
	 * @param posOut3 output position [x,y,z] (z=0 for 2-D curves)
	 * @param tanOut3 output tangent  [dx,dy,dz] (may be null to skip)
	 */
	private static void evalCircularLocal (Circular c, float t, float[] posOut3, float[] tanOut3)
	{
		float sA, eA, sRX, sRY, eRX, eRY, h;
		if (c instanceof Circle)
		{
			float r = ((Circle) c).getRadius ();
			sA = 0f; eA = (float) (Math.PI * 2.0);
			sRX = r; sRY = r; eRX = r; eRY = r; h = 0f;
		}
		else if (c instanceof Arc)
		{
			Arc a = (Arc) c;
			sA = a.getStartAngle (); eA = a.getEndAngle ();
			float r = a.getRadius ();
			sRX = r; sRY = r; eRX = r; eRY = r; h = 0f;
		}
		else if (c instanceof Helix)
		{
			Helix hx = (Helix) c;
			sA = hx.getStartAngle (); eA = hx.getEndAngle ();
			sRX = sRY = hx.getStartRadius ();
			eRX = eRY = hx.getEndRadius ();
			h = hx.getHeight ();
		}
		else if (c instanceof Ellipse)
		{
			Ellipse el = (Ellipse) c;
			sA = 0f; eA = (float) (Math.PI * 2.0);
			sRX = eRX = el.getFirstRadius ();
			sRY = eRY = el.getSecondRadius ();
			h = 0f;
		}
		else
		{
			sA = 0f; eA = (float) (Math.PI * 2.0);
			sRX = sRY = eRX = eRY = 1f; h = 0f;
		}

		final float rev = c.isReverse () ? -1f : 1f;
		final float dA  = eA - sA;
		final float theta = sA + dA * t;

		float rX = sRX + (eRX - sRX) * t;
		float rY = sRY + (eRY - sRY) * t;

		float cosT = (float) Math.cos (theta);
		float sinT = (float) Math.sin (theta);

		// Local position
		float px = rX * cosT;
		float py = rY * rev * sinT;
		float pz = h * t;

		// Unless the curve starts at its centre, its start point is subtracted so it begins at the
		// local origin. A circle of radius 2 at t = 0 gives px = 2 - 2 = 0.
		if (!c.isStartingAtCenter ())
		{
			px -= sRX * (float) Math.cos (sA);
			py -= sRY * rev * (float) Math.sin (sA);
		}

		// Tangent = dP/dt via product rule; reverse negates Y
		float drX = eRX - sRX, drY = eRY - sRY;
		// This is the derivative of rX(t)·cos θ(t) with rX' = drX and θ' = dA, since radii and
		// angle are both linear in t.
		float tx = drX * cosT - rX * dA * sinT;
		float ty = rev * (drY * sinT + rY * dA * cosT);
		float tz = h;

		// Apply 4D plane swap when present (plane != 0).
		// Local encoding (before swap): lx=component0, ly=component1, lz=component2 (0 for 2D).
		// plane=1: out[x,y,z] = [lx, lz, ly]
		// plane=2: out[x,y,z] = [lz, lx, ly]
		final boolean dim4 = c.getDimension (null) >= 4;
		// The plane swap applies only to curves of dimension 4 or more. Others keep z = 0
		// regardless of their plane.
		switch (dim4 ? c.getPlane () : 0)
		{
			case 1:
				posOut3[0] = px; posOut3[1] = pz; posOut3[2] = py;
				if (tanOut3 != null) { tanOut3[0] = tx; tanOut3[1] = tz; tanOut3[2] = ty; }
				break;
			case 2:
				posOut3[0] = pz; posOut3[1] = px; posOut3[2] = py;
				if (tanOut3 != null) { tanOut3[0] = tz; tanOut3[1] = tx; tanOut3[2] = ty; }
				break;
			default: // plane 0 and all other cases
				posOut3[0] = px; posOut3[1] = py; posOut3[2] = dim4 ? pz : 0f;
				if (tanOut3 != null) { tanOut3[0] = tx; tanOut3[1] = ty; tanOut3[2] = dim4 ? tz : 0f; }
				break;
		}
	}

	// -------------------------------------------------------------------------
	// Local-space de Boor evaluator (no GraphState required)
	// -------------------------------------------------------------------------

	/**
	 * Evaluate the B-Spline curve directly from its local vertex array via the
	 * basis functions, without GraphState. Output is in local space and still
	 * homogeneous for rational curves (no division by the weight).
	 *
	 * @param out output array; at most {@code dim} elements are written
	 * @param curve the B-Spline curve
	 * @param u parameter in [0,1]
	 */
	private static void evalBSplineDirect (float[] out, BSplineCurve curve, float u)
	{
		int p = curve.getDegree (null);
		int size = curve.getSize (null);
		int dim = curve.getDimension (null);
		int n = Math.min (out.length, dim);

		// Only the first min(out.length, dim) entries are cleared and summed; any further entries
		// of out keep their values.
		for (int k = n - 1; k >= 0; k--) out[k] = 0;

		int span = BSpline.findSpan (size - 1, p, u, curve, 0, null);
		float[] bf = new float[p + 1];
		float[] left = new float[Math.max (p + 1, n)];
		float[] right = new float[p + 1];
		BSpline.calculateBasisFunctions (bf, p, curve, 0, span, u, null, left, right);

		float[] vx = new float[dim];
		// Shifts span to the index of the first of the p+1 control points that influence u.
		span -= p;
		for (int i = p; i >= 0; i--)
		{
			float w = bf[i];
			curve.getVertex (vx, span + i, null);
			for (int k = n - 1; k >= 0; k--) out[k] += w * vx[k];
		}
	}

	// -------------------------------------------------------------------------
	// Local-space curve evaluation (no GraphState required) — analytical for Circular
	// -------------------------------------------------------------------------

	/**
	 * Evaluate curve position in local space at parameter t ∈ [0,1]. Dispatches to
	 * the exact analytical evaluator for {@link Circular} curves, and uses the
	 * GraphState-free evaluator for B-Splines, dehomogenising rational curves.
	 *
	 * @param t parameter in [0,1]
	 * @param posOut3 output position [x, y, z] (z=0 for 2-D)
	 */
	private void evalCurveLocal (float t, float[] posOut3)
	{
		if (curve instanceof Circular)
		{
			evalCircularLocal ((Circular) curve, t, posOut3, null);
			return;
		}
		float[] raw = new float[4];
		evalBSplineDirect (raw, curve, t);
		if (curve.isRational (null))
		{
			final int dim = curve.getDimension (null);
			float w = (dim >= 4) ? raw[3] : raw[2];
			if (Math.abs (w) > 1e-8f)
			{
				raw[0] /= w;
				raw[1] /= w;
				raw[2] = (dim >= 4) ? raw[2] / w : 0f;
			}
		}
		posOut3[0] = raw[0];
		posOut3[1] = raw[1];
		posOut3[2] = raw[2];
	}

	/**
	 * Evaluate curve tangent in local space at parameter t ∈ [0,1]. Dispatches to
	 * the exact analytical tangent for {@link Circular} curves, and uses
	 * forward/backward differences of {@link #evalCurveLocal} for B-Splines.
	 *
	 * @param t parameter in [0,1]
	 * @param tanOut3 output tangent [dx, dy, dz]
	 */
	private void evalCurveTangentLocal (float t, float[] tanOut3)
	{
		if (curve instanceof Circular)
		{
			// The position output is discarded; reuse it as scratch.
			float[] dummy = new float[3];
			evalCircularLocal ((Circular) curve, t, dummy, tanOut3);
			return;
		}
		// B-Spline fallback: forward/backward difference
		float[] p0 = new float[3];
		float[] p1 = new float[3];
		float t0 = t, t1 = t + 1e-3f;
		// Near t = 1 the pair shifts to [t - 0.001, t] so evaluation stays within [0, 1]. The
		// result is an unnormalised difference over a step of 0.001.
		if (t1 > 1f) { t0 = t - 1e-3f; t1 = t; } // backward at endpoint
		evalCurveLocal (t0, p0);
		evalCurveLocal (t1, p1);
		tanOut3[0] = p1[0] - p0[0];
		tanOut3[1] = p1[1] - p0[1];
		tanOut3[2] = p1[2] - p0[2];
	}

	// -------------------------------------------------------------------------
	// Local-space curve cache (tessellation for cone BSDF / generateRandomOrigins)
	// -------------------------------------------------------------------------

	/** Cached curve points in local space: 3*(CURVE_N+1) floats. */
	private transient volatile float[] localCurveCache = null;
	/** Cached tangents in local space (unit vectors): 3*(CURVE_N+1) floats. */
	private transient float[] localTangentCache = null;
	/** Total arc length of the cached polyline in local space. */
	private transient float localCurveArcLen = 0f;

	/**
	 * Build (or reuse) the local-space tessellation of the curve.
	 * Safe to call from concurrent threads; a benign double-computation may occur
	 * but never produces incorrect results.
	 */
	private void ensureCurveCache ()
	{
		// A non-null position cache is the only validity flag. setCurve clears just this field,
		// and the other two cached values are always rebuilt together with it.
		if (localCurveCache != null) return;
		float[] newPos = new float[3 * (CURVE_N + 1)];
		float[] newTan = new float[3 * (CURVE_N + 1)];
		float[] pos = new float[3];
		float[] tan = new float[3];
		float arcLen = 0f;
		float[] prevPos = new float[3];
		for (int i = 0; i <= CURVE_N; i++)
		{
			// i = 75 gives t = 0.5, and i = CURVE_N gives exactly 1.
			final float t = (float) i / CURVE_N;
			if (curve instanceof Circular)
			{
				// Single call gives both position and tangent exactly
				evalCircularLocal ((Circular) curve, t, pos, tan);
			}
			else
			{
				// B-Spline: GraphState-free evaluation + forward-difference tangent
				evalCurveLocal (t, pos);
				evalCurveTangentLocal (t, tan);
			}
			newPos[i * 3]     = pos[0];
			newPos[i * 3 + 1] = pos[1];
			newPos[i * 3 + 2] = pos[2];
			float tlen = (float) Math.sqrt (tan[0] * tan[0] + tan[1] * tan[1] + tan[2] * tan[2]);
			// Degenerate tangents become +Z, matching the direction of the straight-segment
			// fallback.
			if (tlen > 1e-8f) { tan[0] /= tlen; tan[1] /= tlen; tan[2] /= tlen; }
			else { tan[0] = 0f; tan[1] = 0f; tan[2] = 1f; }
			newTan[i * 3]     = tan[0];
			newTan[i * 3 + 1] = tan[1];
			newTan[i * 3 + 2] = tan[2];
			if (i > 0)
			{
				float dx = pos[0] - prevPos[0];
				float dy = pos[1] - prevPos[1];
				float dz = pos[2] - prevPos[2];
				arcLen += (float) Math.sqrt (dx * dx + dy * dy + dz * dz);
			}
			prevPos[0] = pos[0]; prevPos[1] = pos[1]; prevPos[2] = pos[2];
		}
		localCurveArcLen = arcLen;
		localTangentCache = newTan;
		// The cache array is published last, through the volatile field, so a thread that sees it
		// non-null also sees the tangents and arc length written before it. Moving this assignment
		// up would let a reader pick up a stale or null tangent array.
		localCurveCache = newPos;
	}

	/**
	 * Compute the world-space arc length from {@link #localCurveCache} by applying
	 * {@code localToGlobal} to each cached point. Requires
	 * {@link #ensureCurveCache()} to have been called.
	 */
	private float computeWorldArcLen (Matrix4f l2g)
	{
		float warc = 0f;
		float prevWx = 0f, prevWy = 0f, prevWz = 0f;
		for (int i = 0; i <= CURVE_N; i++)
		{
			final float lx = localCurveCache[i * 3];
			final float ly = localCurveCache[i * 3 + 1];
			final float lz = localCurveCache[i * 3 + 2];
			final float wx = l2g.m00 * lx + l2g.m01 * ly + l2g.m02 * lz + l2g.m03;
			final float wy = l2g.m10 * lx + l2g.m11 * ly + l2g.m12 * lz + l2g.m13;
			final float wz = l2g.m20 * lx + l2g.m21 * ly + l2g.m22 * lz + l2g.m23;
			if (i > 0)
			{
				float dx = wx - prevWx, dy = wy - prevWy, dz = wz - prevWz;
				warc += (float) Math.sqrt (dx * dx + dy * dy + dz * dz);
			}
			prevWx = wx; prevWy = wy; prevWz = wz;
		}
		return warc;
	}

	@Override
	public int getLightType ()
	{
		return 2;
	}

	/** CurveLight needs the full pool to sample origins along the whole curve. */
	public boolean requiresFullPoolSampling ()
	{
		return true;
	}

	@Override
	public double getTotalPower (Environment env)
	{
		return power;
	}

	/** Sets `out.getSize()` rays with origins sampled along the curve (or along the
	 *  straight line if no curve is set) and the world-space tangent at the origin
	 *  as direction. For {@code env.type != 0} the curve segments are importance-sampled
	 *  by 1/r² to {@code env.point} and the spectra are weighted accordingly;
	 *  otherwise the sampling is uniform in the curve parameter. */
	@Override
	public void generateRandomOrigins (Environment env, RayList out, Random rnd)
	{
		if (curve != null)
		{
			ensureCurveCache ();
			final float worldArcLen = computeWorldArcLen (env.localToGlobal);
			// Reference spectrum with total flux = power.
			final Spectrum s = out.rays[0].spectrum;
			s.set (color);
			// This makes the spectrum integrate to power. For example, a colour integrating to 2
			// with power 100 is scaled by 50.
			s.scale (power / s.integrate ());

			if (env.type == 0)
			{
				// Uniform sampling in the curve parameter.
				for (int i = out.getSize () - 1; i >= 0; i--)
				{
					// nextInt() >>> 2 lies in [0, 2^30), so u is in [0, 1) with 30 bits. For
					// example, 2^29 gives 0.5.
					final float u = ((rnd.nextInt () >>> 2) * (1f / (1 << 30)));
					// The clamp keeps seg+1 inside the cache even if u * CURVE_N rounds up to
					// CURVE_N. u = 0.5 gives segment 75.
					int seg = Math.min ((int) (u * CURVE_N), CURVE_N - 1);
					float frac = ((rnd.nextInt () >>> 2) * (1f / (1 << 30)));
					float lx = localCurveCache[seg*3]   * (1-frac) + localCurveCache[(seg+1)*3]   * frac;
					float ly = localCurveCache[seg*3+1] * (1-frac) + localCurveCache[(seg+1)*3+1] * frac;
					float lz = localCurveCache[seg*3+2] * (1-frac) + localCurveCache[(seg+1)*3+2] * frac;
					float ox = env.localToGlobal.m00*lx + env.localToGlobal.m01*ly + env.localToGlobal.m02*lz + env.localToGlobal.m03;
					float oy = env.localToGlobal.m10*lx + env.localToGlobal.m11*ly + env.localToGlobal.m12*lz + env.localToGlobal.m13;
					float oz = env.localToGlobal.m20*lx + env.localToGlobal.m21*ly + env.localToGlobal.m22*lz + env.localToGlobal.m23;
					out.rays[i].origin.set (ox, oy, oz);
					out.rays[i].spectrum.set (s);
					out.rays[i].originDensity = 1f / worldArcLen;
					// Tangent for direction sampling (interpolated).
					float ltx = localTangentCache[seg*3]   * (1-frac) + localTangentCache[(seg+1)*3]   * frac;
					float lty = localTangentCache[seg*3+1] * (1-frac) + localTangentCache[(seg+1)*3+1] * frac;
					float ltz = localTangentCache[seg*3+2] * (1-frac) + localTangentCache[(seg+1)*3+2] * frac;
					float wtx = env.localToGlobal.m00*ltx + env.localToGlobal.m01*lty + env.localToGlobal.m02*ltz;
					float wty = env.localToGlobal.m10*ltx + env.localToGlobal.m11*lty + env.localToGlobal.m12*ltz;
					float wtz = env.localToGlobal.m20*ltx + env.localToGlobal.m21*lty + env.localToGlobal.m22*ltz;
					float wtn = (float) Math.sqrt (wtx*wtx + wty*wty + wtz*wtz);
					if (wtn > 1e-8f) out.rays[i].direction.set (wtx/wtn, wty/wtn, wtz/wtn);
				}
			}
			else
			{
				// Importance sampling: segments are chosen with probability
				// proportional to the mean of 1/r² (r = distance to env.point)
				// at their two end points.

				final Matrix4f l2g = env.localToGlobal;
				final float eyeX = env.point.x, eyeY = env.point.y, eyeZ = env.point.z;

				// 1/r² for each cached curve point.
				final float[] invRSq = new float[CURVE_N + 1];
				for (int ci = 0; ci <= CURVE_N; ci++)
				{
					final float lx = localCurveCache[ci*3], ly = localCurveCache[ci*3+1], lz = localCurveCache[ci*3+2];
					final float px = l2g.m00*lx + l2g.m01*ly + l2g.m02*lz + l2g.m03;
					final float py = l2g.m10*lx + l2g.m11*ly + l2g.m12*lz + l2g.m13;
					final float pz = l2g.m20*lx + l2g.m21*ly + l2g.m22*lz + l2g.m23;
					final float dx = px-eyeX, dy = py-eyeY, dz = pz-eyeZ;
					float d2 = dx*dx + dy*dy + dz*dz;
					// Points within 1e-4 of env.point get the fixed weight 1e8 instead of a huge
					// or infinite reciprocal.
					invRSq[ci] = d2 > 1e-8f ? (1f / d2) : 1e8f;  // cap at point-blank range
				}

				// Segment weights w_k = (1/r_a²+1/r_b²)/2 and their sum.
				final float[] segW = new float[CURVE_N];
				float totalSegW = 0f;
				for (int ci = 0; ci < CURVE_N; ci++)
				{
					// This is the trapezoid of the end-point weights: with 1/r² of 4 and 2 the
					// segment weight is 3.
					segW[ci] = (invRSq[ci] + invRSq[ci+1]) * 0.5f;
					totalSegW += segW[ci];
				}

				// The order is descending here too: ray 0 is scaled by its own isFactor only after
				// all other rays have copied s from it.
				for (int i = out.getSize () - 1; i >= 0; i--)
				{
					// Sample segment with probability w_k / totalSegW.
					float xi = ((rnd.nextInt () >>> 2) * (1f / (1 << 30)));
					float U  = xi * totalSegW;
					// Defaulting to the last segment covers U exceeding the summed weights through
					// float rounding.
					int seg = CURVE_N - 1;
					float cumul = 0f;
					for (int ci = 0; ci < CURVE_N; ci++)
					{
						cumul += segW[ci];
						if (cumul >= U) { seg = ci; break; }
					}
					float frac = ((rnd.nextInt () >>> 2) * (1f / (1 << 30)));
					float lx = localCurveCache[seg*3]   * (1-frac) + localCurveCache[(seg+1)*3]   * frac;
					float ly = localCurveCache[seg*3+1] * (1-frac) + localCurveCache[(seg+1)*3+1] * frac;
					float lz = localCurveCache[seg*3+2] * (1-frac) + localCurveCache[(seg+1)*3+2] * frac;
					float ox = l2g.m00*lx + l2g.m01*ly + l2g.m02*lz + l2g.m03;
					float oy = l2g.m10*lx + l2g.m11*ly + l2g.m12*lz + l2g.m13;
					float oz = l2g.m20*lx + l2g.m21*ly + l2g.m22*lz + l2g.m23;
					out.rays[i].origin.set (ox, oy, oz);
					// IS weight: totalSegW / CURVE_N * r² at the actual ray position.
					float rdx = ox - eyeX, rdy = oy - eyeY, rdz = oz - eyeZ;
					// isFactor is the mean segment weight divided by 1/r² at the sample, which
					// undoes the non-uniform choice of segment. With every point at the same
					// distance r, each weight is 1/r², totalSegW = CURVE_N/r² and isFactor = 1.
					float isFactor = totalSegW / CURVE_N * (rdx*rdx + rdy*rdy + rdz*rdz);
					out.rays[i].spectrum.set (s);
					out.rays[i].spectrum.scale (isFactor);
					out.rays[i].originDensity = 1f / worldArcLen;  // PDF per world-length

					// Tangent for direction sampling (interpolated).
					float ltx = localTangentCache[seg*3]   * (1-frac) + localTangentCache[(seg+1)*3]   * frac;
					float lty = localTangentCache[seg*3+1] * (1-frac) + localTangentCache[(seg+1)*3+1] * frac;
					float ltz = localTangentCache[seg*3+2] * (1-frac) + localTangentCache[(seg+1)*3+2] * frac;
					float wtx = l2g.m00*ltx + l2g.m01*lty + l2g.m02*ltz;
					float wty = l2g.m10*ltx + l2g.m11*lty + l2g.m12*ltz;
					float wtz = l2g.m20*ltx + l2g.m21*lty + l2g.m22*ltz;
					float wtn = (float) Math.sqrt (wtx*wtx + wty*wty + wtz*wtz);
					if (wtn > 1e-8f) out.rays[i].direction.set (wtx/wtn, wty/wtn, wtz/wtn);
				}
			}
		}
		else
		{
			// Cylinder path:
			final Vector3f startLocal = env.userVector;
			startLocal.set (0f, 0f, -length * 0.5f);
			env.localToGlobal.transform (startLocal);
			// Matrix4f.transform on a Vector3f applies only the 3x3 part, so the translation
			// column is added here by hand.
			final float sx = env.localToGlobal.m03 + startLocal.x;
			final float sy = env.localToGlobal.m13 + startLocal.y;
			final float sz = env.localToGlobal.m23 + startLocal.z;

			final Vector3f axisWorld = env.userVector2;
			axisWorld.set (0f, 0f, length);
			env.localToGlobal.transform (axisWorld);
			// The length includes the transform's scale, so the density below is per world length.
			final float tubeLength = axisWorld.length ();

			final Spectrum s = out.rays[0].spectrum;
			s.set (color);
			s.scale (power / s.integrate ());

			// A zero-length axis yields a zero direction instead of a division by zero.
			final float invLen = tubeLength > 1e-8f ? 1f / tubeLength : 0f;
			final float tanX = axisWorld.x * invLen;
			final float tanY = axisWorld.y * invLen;
			final float tanZ = axisWorld.z * invLen;

			for (int i = out.getSize () - 1; i >= 0; i--)
			{
				float t = ((rnd.nextInt () >>> 2) * (1f / (1 << 30)));
				out.rays[i].origin.set (sx + t * axisWorld.x, sy + t * axisWorld.y, sz + t * axisWorld.z);
				out.rays[i].spectrum.set (s);
				out.rays[i].originDensity = 1f / tubeLength;
				out.rays[i].direction.set (tanX, tanY, tanZ);
			}
		}
	}

	/** Samples emission directions around the curve tangent at each ray origin,
	 *  restricted to the opening-angle sector around the tangent. */
	@Override
	public void generateRandomRays (Environment env, Vector3f outDir, Spectrum specOut,
			RayList rays, boolean adjoint, Random rnd)
	{
		// Spans of 360° or more count as a full circle, so the sector never exceeds 2π and no fade
		// applies.
		final boolean fullCircle = (openingAngleEnd - openingAngleStart) >= 360f;
		final float phiMin = (float) Math.toRadians (openingAngleStart);
		final float phiRange = (float) Math.toRadians (
			fullCircle ? 360.0 : openingAngleEnd - openingAngleStart);

		if (curve != null)
		{
			// Ensure the local-space cache is ready (build on first call if needed).
			ensureCurveCache ();

			// Reusable work vectors.
			final Vector3f axis = env.userVector;   // tangent at ray origin
			final Vector3f t1 = env.userVector2;
			final Vector3f t2 = env.userVector3;

			for (int i = rays.getSize () - 1; i >= 0; i--)
			{
				// 1. Transform ray origin to local space.
				final float wx = rays.rays[i].origin.x;
				final float wy = rays.rays[i].origin.y;
				final float wz = rays.rays[i].origin.z;
				final float lx = env.globalToLocal.m00*wx + env.globalToLocal.m01*wy + env.globalToLocal.m02*wz + env.globalToLocal.m03;
				final float ly = env.globalToLocal.m10*wx + env.globalToLocal.m11*wy + env.globalToLocal.m12*wz + env.globalToLocal.m13;
				final float lz = env.globalToLocal.m20*wx + env.globalToLocal.m21*wy + env.globalToLocal.m22*wz + env.globalToLocal.m23;

				// 2. Find nearest curve point in local space (O(N) scan, no alloc).
				int bestIdx = 0;
				float bestDist2 = Float.MAX_VALUE;
				for (int ci = 0; ci <= CURVE_N; ci++)
				{
					final float dx = lx - localCurveCache[ci * 3];
					final float dy = ly - localCurveCache[ci * 3 + 1];
					final float dz = lz - localCurveCache[ci * 3 + 2];
					final float d2 = dx * dx + dy * dy + dz * dz;
					if (d2 < bestDist2) { bestDist2 = d2; bestIdx = ci; }
				}

				// 3. Cached local tangent → transform to world.
				final float ltx = localTangentCache[bestIdx * 3];
				final float lty = localTangentCache[bestIdx * 3 + 1];
				final float ltz = localTangentCache[bestIdx * 3 + 2];
				axis.set (
					env.localToGlobal.m00*ltx + env.localToGlobal.m01*lty + env.localToGlobal.m02*ltz,
					env.localToGlobal.m10*ltx + env.localToGlobal.m11*lty + env.localToGlobal.m12*ltz,
					env.localToGlobal.m20*ltx + env.localToGlobal.m21*lty + env.localToGlobal.m22*ltz);
				axis.normalize ();
				// t1 = normalize(axis × up)
				final float upX, upY, upZ;
				// The reference vector is switched for near-vertical axes so the cross product
				// does not vanish.
				if (Math.abs (axis.z) < 0.99f) { upX = 0f; upY = 0f; upZ = 1f; }
				else { upX = 0f; upY = 1f; upZ = 0f; }
				t1.set (axis.y*upZ - axis.z*upY, axis.z*upX - axis.x*upZ, axis.x*upY - axis.y*upX);
				t1.normalize ();
				// t2 = t1 × axis — already unit since axis ⊥ t1 and both unit
				t2.set (t1.y * axis.z - t1.z * axis.y,
						t1.z * axis.x - t1.x * axis.z,
						t1.x * axis.y - t1.y * axis.x);

				// 4. Sample cone direction in the (axis, t1, t2) frame.
				final int j = rnd.nextInt ();  // angular
				final int k = rnd.nextInt ();  // polar
				// (char) keeps the low 16 bits as 0..65535, so phi covers [phiMin, phiMin +
				// phiRange) in steps of phiRange/65536.
				final float phi = phiMin + (char) j * (phiRange / 65536f);
				final float cosPhi = (float) Math.cos (phi);
				final float sinPhi = (float) Math.sin (phi);
				// The +1 puts t in (0, 1], never 0. t uses the upper 16 bits of k, while psi uses
				// the lower 16. Upper bits of 32767 give t = 0.5.
				final double t = (1.0 / 65536.0) * ((k >>> 16) + 1);
				// Beta is measured from the plane perpendicular to the axis, so larger exponents
				// pull rays toward that plane. With exponent 40 and t = 0.5, cosBeta = 0.5^(1/42)
				// ≈ 0.984.
				final float cosBeta = (float) Math.pow (t, 1.0 / (exponent + 2f));
				final float sinBeta = (float) Math.sqrt (1f - cosBeta * cosBeta);
				final float psi = (char) k * ((float) (Math.PI * 2.0) / 65536f);
				final float cosPsi = (float) Math.cos (psi);
				final float sinPsi = (float) Math.sin (psi);

				final Vector3f dir = rays.rays[i].direction;
				dir.set (
					cosBeta * (cosPhi*t1.x + sinPhi*t2.x) + sinBeta * (cosPsi*axis.x + sinPsi*(sinPhi*t1.x - cosPhi*t2.x)),
					cosBeta * (cosPhi*t1.y + sinPhi*t2.y) + sinBeta * (cosPsi*axis.y + sinPsi*(sinPhi*t1.y - cosPhi*t2.y)),
					cosBeta * (cosPhi*t1.z + sinPhi*t2.z) + sinBeta * (cosPsi*axis.z + sinPsi*(sinPhi*t1.z - cosPhi*t2.z)));
				dir.normalize ();
				// The pow term equals cosBeta^(n+1), and the last factor is the inverse sector
				// fraction, e.g. 4 for a 90° sector. With exponent 40, t = 0.5 and a full circle
				// the density is 42 · 0.508 / (2π) ≈ 3.40.
				rays.rays[i].directionDensity = (exponent + 2f)
					* (float) Math.pow (t, (exponent + 1.0) / (exponent + 2f))
					* (1f / (float) (Math.PI * 2.0))
					* (fullCircle ? 1f : 360f / (openingAngleEnd - openingAngleStart));
				rays.rays[i].spectrum.set (specOut);
				// This is a linear fade toward both sector edges. With softness 10°, a ray 5°
				// inside an edge keeps half its spectrum.
				if (!fullCircle && sectorSoftness > 0f)
				{
					final float soft = (float) Math.toRadians (sectorSoftness);
					float phiRel = phi - phiMin;
					float edgeDist = Math.min (phiRel, phiRange - phiRel);
					rays.rays[i].spectrum.scale (Math.min (1f, edgeDist / soft));
				}
			}
		}
		else
		{
			// Cylinder fallback.
			Vector3f axis = env.userVector;
			axis.set (0f, 0f, 1f);
			env.localToGlobal.transform (axis);
			axis.normalize ();
			Vector3f t1 = env.userVector2;
			Vector3f t2 = env.userVector3;
			final float upX, upY, upZ;
			if (Math.abs (axis.z) < 0.99f) { upX = 0f; upY = 0f; upZ = 1f; }
			else { upX = 0f; upY = 1f; upZ = 0f; }
			t1.set (axis.y*upZ - axis.z*upY, axis.z*upX - axis.x*upZ, axis.x*upY - axis.y*upX);
			t1.normalize ();
			t2.set (t1.y * axis.z - t1.z * axis.y,
					t1.z * axis.x - t1.x * axis.z,
					t1.x * axis.y - t1.y * axis.x);

			for (int i = rays.getSize () - 1; i >= 0; i--)
			{
				final int j = rnd.nextInt ();
				final int k = rnd.nextInt ();
				final float phi = phiMin + (char) j * (phiRange / 65536f);
				final float cosPhi = (float) Math.cos (phi);
				final float sinPhi = (float) Math.sin (phi);
				final double t = (1.0 / 65536.0) * ((k >>> 16) + 1);
				final float cosBeta = (float) Math.pow (t, 1.0 / (exponent + 2f));
				final float sinBeta = (float) Math.sqrt (1f - cosBeta * cosBeta);
				final float psi = (char) k * ((float) (Math.PI * 2.0) / 65536f);
				final float cosPsi = (float) Math.cos (psi);
				final float sinPsi = (float) Math.sin (psi);

				final Vector3f dir = rays.rays[i].direction;
				dir.set (
					cosBeta * (cosPhi*t1.x + sinPhi*t2.x) + sinBeta * (cosPsi*axis.x + sinPsi*(sinPhi*t1.x - cosPhi*t2.x)),
					cosBeta * (cosPhi*t1.y + sinPhi*t2.y) + sinBeta * (cosPsi*axis.y + sinPsi*(sinPhi*t1.y - cosPhi*t2.y)),
					cosBeta * (cosPhi*t1.z + sinPhi*t2.z) + sinBeta * (cosPsi*axis.z + sinPsi*(sinPhi*t1.z - cosPhi*t2.z)));
				dir.normalize ();
				rays.rays[i].directionDensity = (exponent + 2f)
					* (float) Math.pow (t, (exponent + 1.0) / (exponent + 2f))
					* (1f / (float) (Math.PI * 2.0))
					* (fullCircle ? 1f : 360f / (openingAngleEnd - openingAngleStart));
				rays.rays[i].spectrum.set (specOut);
				if (!fullCircle && sectorSoftness > 0f)
				{
					final float soft = (float) Math.toRadians (sectorSoftness);
					float phiRel = phi - phiMin;
					float edgeDist = Math.min (phiRel, phiRange - phiRel);
					rays.rays[i].spectrum.scale (Math.min (1f, edgeDist / soft));
				}
			}
		}
	}

	@Override
	public float computeBSDF (Environment env, Vector3f in, Spectrum specIn, Vector3f out,
			boolean adjoint, Spectrum bsdf)
	{
		final boolean fullCircle = (openingAngleEnd - openingAngleStart) >= 360f;
		final float phiMin = (float) Math.toRadians (openingAngleStart);
		final float phiSector = (float) Math.toRadians (
			fullCircle ? 360.0 : openingAngleEnd - openingAngleStart);

		// 1. Compute light axis = nearest-point tangent in world space.
		//    Primary: env.userVector2 if it has been set.
		//    Fallback A: nearest-point search on local cache — O(N), no extra allocation.
		//    Fallback B: local +Z axis mapped through localToGlobal (no curve).
		Vector3f axis = env.userVector;
		// Any vector in userVector2 with squared length over 0.5 is used as the axis as it stands,
		// without normalising. A caller wanting the nearest-point tangent must leave it shorter.
		if (env.userVector2.lengthSquared () > 0.5f)
		{
			// Precomputed axis.
			axis.set (env.userVector2);
		}
		else if (curve != null)
		{
			// Compute nearest-point world-space tangent using the local cache.
			ensureCurveCache ();
			final float wx = env.point.x, wy = env.point.y, wz = env.point.z;
			// World → local through globalToLocal, which also undoes a scale.
			float lx = env.globalToLocal.m00*wx + env.globalToLocal.m01*wy + env.globalToLocal.m02*wz + env.globalToLocal.m03;
			float ly = env.globalToLocal.m10*wx + env.globalToLocal.m11*wy + env.globalToLocal.m12*wz + env.globalToLocal.m13;
			float lz = env.globalToLocal.m20*wx + env.globalToLocal.m21*wy + env.globalToLocal.m22*wz + env.globalToLocal.m23;
			// Nearest-point scan in local cache.
			int bestIdx = 0;
			float bestD2 = Float.MAX_VALUE;
			for (int ci = 0; ci <= CURVE_N; ci++)
			{
				float ex = lx - localCurveCache[ci*3];
				float ey = ly - localCurveCache[ci*3+1];
				float ez = lz - localCurveCache[ci*3+2];
				float d2 = ex*ex + ey*ey + ez*ez;
				if (d2 < bestD2) { bestD2 = d2; bestIdx = ci; }
			}
			// Cached local tangent at that point → transform to world.
			float ltx = localTangentCache[bestIdx*3];
			float lty = localTangentCache[bestIdx*3+1];
			float ltz = localTangentCache[bestIdx*3+2];
			axis.set (
				env.localToGlobal.m00*ltx + env.localToGlobal.m01*lty + env.localToGlobal.m02*ltz,
				env.localToGlobal.m10*ltx + env.localToGlobal.m11*lty + env.localToGlobal.m12*ltz,
				env.localToGlobal.m20*ltx + env.localToGlobal.m21*lty + env.localToGlobal.m22*ltz);
			axis.normalize ();
		}
		else
		{
			// Cylinder: axis is the local +Z mapped through l2g.
			axis.set (0f, 0f, 1f);
			env.localToGlobal.transform (axis);
			axis.normalize ();
		}

		// 2. cos(θ) from axis to 'out'.
		float cosTheta = axis.dot (out);

		// 3. Direction (almost) parallel to the axis → zero.
		float sinTheta = (float) Math.sqrt (Math.max (0f, 1f - cosTheta * cosTheta));
		// Along the tangent, sin^(n+1)θ is zero anyway and the azimuth is undefined, so zero is
		// returned directly.
		if (sinTheta <= 1e-6f)
		{
			bsdf.setZero ();
			return 0f;
		}

		// 4. Distribution: dP/dω = (n+2) * sin^(n+1)(θ) / (2π), n = exponent.
		//    Division by sectorFraction corrects for angular window.
		//    softFactor fades intensity to zero at sector edges (when not full circle).

		// Frame (t1, t2) perpendicular to the axis, and azimuth of 'out' in it.
		float t1x, t1y, t1z;
		// This uses the same frame and 0.99 threshold as the t1 built in generateRandomRays (axis
		// × +Z, else axis × +Y), so phi is measured from the same reference as the sampled
		// azimuth. Changing one without the other shifts the sector.
		if (Math.abs (axis.z) < 0.99f) { t1x = axis.y; t1y = -axis.x; t1z = 0f; }
		else { t1x = -axis.z; t1y = 0f; t1z = axis.x; }
		float t1len = (float) Math.sqrt (t1x*t1x + t1y*t1y + t1z*t1z);
		if (t1len < 1e-8f)
		{
			bsdf.setZero ();
			return 0f;
		}
		t1x /= t1len; t1y /= t1len; t1z /= t1len;
		// t2 = t1 × axis
		float t2x = t1y * axis.z - t1z * axis.y;
		float t2y = t1z * axis.x - t1x * axis.z;
		float t2z = t1x * axis.y - t1y * axis.x;
		float outT1 = out.x*t1x + out.y*t1y + out.z*t1z;
		float outT2 = out.x*t2x + out.y*t2y + out.z*t2z;
		float phi = (float) Math.atan2 (outT2, outT1);
		// atan2 gives (-π, π], and this maps phi to [0, 2π).
		if (phi < 0f) phi += (float)(Math.PI*2.0);

		// Sector filter: only compute when needed.
		float softFactor = 1f;
		if (!fullCircle)
		{
			float phiRel = phi - phiMin;
			// This wraps phiRel into [0, 2π), so sectors that cross 0 work from either side: a start
			// of 350° and phi of 10° give phiRel 20°, a start of -45° and phi of 350° give 35°.
			phiRel -= (float)(Math.PI*2.0) * (float) Math.floor (phiRel / (Math.PI*2.0));
			if (phiRel > phiSector)
			{
				bsdf.setZero ();
				return 0f;
			}
			if (sectorSoftness > 0f)
			{
				final float soft = (float) Math.toRadians (sectorSoftness);
				float edgeDist = Math.min (phiRel, phiSector - phiRel);
				softFactor = Math.min (1f, edgeDist / soft);
			}
		}

		// Normalised density; phi only gates sector membership above.
		final float sectorFraction = fullCircle ? 1f : phiSector / (float)(Math.PI*2.0);
		// (n+2)/(2π) * sin^(n+1)(θ)
		float d = (exponent+2f) * (float) Math.pow(sinTheta, exponent+1f)
		          * (1f/(float)(Math.PI*2.0)) / sectorFraction * softFactor;
		bsdf.set (specIn);
		bsdf.scale (d);
		return d;
	}

	@Override
	public double computeExitance (Environment env, Spectrum exitance)
	{
		if (curve != null)
		{
			// exitance = color × (power / (worldArcLen × color.integrate()))
			ensureCurveCache ();
			final float worldArcLen = computeWorldArcLen (env.localToGlobal);
			exitance.set (color);
			// Exitance integrates to power per world length: power 100 over a curve of world
			// length 4 gives 25.
			exitance.scale (power / (worldArcLen * exitance.integrate ()));
			// This is the same origin density per world length that generateRandomOrigins stores
			// in originDensity.
			return 1f / worldArcLen;  // = origin PDF per world-length
		}

		// No curve: fall back to cylinder behaviour.
		final Vector3f axisWorld = env.userVector;
		axisWorld.set (0f, 0f, length);
		env.localToGlobal.transform (axisWorld);
		float tubeLength = axisWorld.length ();

		exitance.set (color);
		exitance.scale (power / (tubeLength * exitance.integrate ()));
		return 1f / tubeLength;
	}

	/**
	 * Fill pre-allocated float arrays with a local-space polyline approximating
	 * the curve. Positions go to posOut[i*3+0..2], tangents to tanOut[i*3+0..2].
	 * Both output arrays must have capacity {@code (n+1)*3}.
	 * The points are in local object space (not yet transformed to world).
	 *
	 * @param n       number of linear segments (produces n+1 points)
	 * @param posOut  output positions: posOut[i*3+0..2] = x,y,z of point i for i in [0..n]
	 * @param tanOut  output tangents: tanOut[i*3+0..2] = dx,dy,dz (may be null to skip)
	 */
	public void buildCurvePolyline (int n, float[] posOut, float[] tanOut)
	{
		if (curve == null)
		{
			// Cylinder path: build a linear approximation along local Z.
			final float half = length * 0.5f;
			for (int i = 0; i <= n; i++)
			{
				// n must be at least 1, since n = 0 makes t the NaN of 0/0.
				final float t = (float) i / n;
				posOut[i * 3]     = 0f;
				posOut[i * 3 + 1] = 0f;
				posOut[i * 3 + 2] = -half + t * length;
				if (tanOut != null)
				{
					tanOut[i * 3]     = 0f;
					tanOut[i * 3 + 1] = 0f;
					tanOut[i * 3 + 2] = 1f;
				}
			}
			return;
		}
		// Sample the curve at n+1 uniform parameter values.
		// For Circular curves use the exact analytical evaluator,
		// for B-Splines the GraphState-free evaluator.
		float[] pos3 = new float[3];
		float[] tan3 = new float[3];
		for (int i = 0; i <= n; i++)
		{
			final float t = (float) i / n;
			if (curve instanceof Circular)
			{
				// Compute position and tangent together (same underlying formula).
				evalCircularLocal ((Circular) curve, t, pos3, tanOut != null ? tan3 : null);
			}
			else
			{
				// B-Spline: GraphState-free position; tangent from forward-difference.
				evalCurveLocal (t, pos3);
				if (tanOut != null) evalCurveTangentLocal (t, tan3);
			}
			posOut[i * 3]     = pos3[0];
			posOut[i * 3 + 1] = pos3[1];
			posOut[i * 3 + 2] = pos3[2];
			if (tanOut != null)
			{
				float tlen = (float) Math.sqrt (tan3[0] * tan3[0] + tan3[1] * tan3[1] + tan3[2] * tan3[2]);
				if (tlen > 1e-8f) { tan3[0] /= tlen; tan3[1] /= tlen; tan3[2] /= tlen; }
				else { tan3[0] = 0f; tan3[1] = 0f; tan3[2] = 1f; }
				tanOut[i * 3]     = tan3[0];
				tanOut[i * 3 + 1] = tan3[1];
				tanOut[i * 3 + 2] = tan3[2];
			}
		}
	}

	// -------------------------------------------------------------------------
	// Curve-following: return tessellated world-space polyline
	// -------------------------------------------------------------------------

	/** Target world-space chord length for the curve tessellation. */
	private static final float CURVE_GL_TARGET_SEG = 0.25f;
	/** Minimum segment count. */
	private static final int CURVE_GL_MIN_SEGS = 4;
	/** Maximum segment count. */
	private static final int CURVE_GL_MAX_SEGS = 64;

	/**
	 * Returns a world-space tessellation of the curve.
	 *
	 * <p>Reuses the pre-computed {@link #localCurveCache} (CURVE_N+1 points),
	 * picks {@code nSegs+1} points spaced equally in local arc length and
	 * transforms them by {@code localToWorld}.
	 *
	 * <p>Returns {@code null} when no curve is set.
	 *
	 * @param localToWorld the instance's local-to-world matrix
	 * @return a flat float array {@code [x0,y0,z0, x1,y1,z1, ...]}
	 */
	public float[] getWorldPolyline (Matrix4f localToWorld)
	{
		if (curve == null) return null;

		// 1. Make sure the local-space cache is built (cheap, cached across calls).
		ensureCurveCache ();

		// 2. Compute the world-space arc length once, then derive the
		//    segment count from a target chord length, clamped to
		//    [MIN_SEGS, MAX_SEGS].
		final float worldArcLen = computeWorldArcLen (localToWorld);
		// This gives roughly one segment per 0.25 world units, clamped to [4, 64]. A curve 3 long
		// gets 12 segments, one 0.5 long gets 4, and one 100 long gets 64.
		final int nSegs = Math.max (CURVE_GL_MIN_SEGS,
			Math.min (CURVE_GL_MAX_SEGS,
					  Math.round (worldArcLen / CURVE_GL_TARGET_SEG)));
		final int nPts = nSegs + 1;

		// 3. Precompute cumulative arc length in the *local* parametrisation of
		//    localCurveCache.
		final float[] cumulArc = new float[CURVE_N + 1];
		cumulArc[0] = 0f;
		for (int i = 1; i <= CURVE_N; i++)
		{
			float dx = localCurveCache[i*3]   - localCurveCache[(i-1)*3];
			float dy = localCurveCache[i*3+1] - localCurveCache[(i-1)*3+1];
			float dz = localCurveCache[i*3+2] - localCurveCache[(i-1)*3+2];
			cumulArc[i] = cumulArc[i-1] + (float) Math.sqrt (dx*dx + dy*dy + dz*dz);
		}
		final float totalLocalArc = cumulArc[CURVE_N];

		// 4. For each of the nPts equally-spaced arc-length targets, take the
		//    first cache point whose cumulative arc length reaches the target
		//    and transform it by localToWorld.
		final float[] world = new float[nPts * 3];
		int cachePtr = 0;
		for (int k = 0; k < nPts; k++)
		{
			// The last target is the total itself, so rounding in k/nSegs cannot leave the end
			// point unreached. Targets grow with k, so cachePtr only moves forward and stays at
			// most CURVE_N. Output points are cache points, not interpolated, so equal spacing
			// holds only to the cache resolution.
			final float target = (k < nPts-1) ? (k / (float)nSegs) * totalLocalArc
			                                  : totalLocalArc;
			while (cachePtr < CURVE_N && cumulArc[cachePtr] < target) cachePtr++;
			final float lx = localCurveCache[cachePtr*3];
			final float ly = localCurveCache[cachePtr*3+1];
			final float lz = localCurveCache[cachePtr*3+2];
			world[k*3]   = localToWorld.m00*lx + localToWorld.m01*ly + localToWorld.m02*lz + localToWorld.m03;
			world[k*3+1] = localToWorld.m10*lx + localToWorld.m11*ly + localToWorld.m12*lz + localToWorld.m13;
			world[k*3+2] = localToWorld.m20*lx + localToWorld.m21*ly + localToWorld.m22*lz + localToWorld.m23;
		}
		return world;
	}

	@Override
	public void accept (LightVisitor visitor)
	{
		visitor.visit (this);
	}
}
