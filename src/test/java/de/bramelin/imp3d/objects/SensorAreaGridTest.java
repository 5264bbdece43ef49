/*
 * Tests a grid of coloured cells stacked in layers. The tests check how single-layer and per-layer
 * colour, transparency and label data are clipped, kept or fallen back on, how the grid draws and
 * picks, and how its typed node fields refuse accessors of the wrong kind. Rendering is checked
 * either through a real 120 x 120 view, by comparing snapshots, or through Recorder, a RenderState
 * that logs boxes and labels instead of painting. Tests that open a view set the current
 * workbench, and the after-each hook clears it again. In the two-layer grids, cell (i, j) of layer
 * k is centred at x -0.25 + 0.5 i, y j - 1, z 0.5 k.
 */
package de.bramelin.imp3d.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bramelin.graph.GraphState;
import de.bramelin.graph.impl.Node;
import de.bramelin.imp.PickList;
import de.bramelin.imp3d.RenderState;
import de.bramelin.imp3d.View3D;
import de.bramelin.imp3d.shading.RGBAShader;
import de.bramelin.imp3d.shading.Shader;
import de.bramelin.math.ColorGradient;
import de.bramelin.math.Pool;
import de.bramelin.pf.registry.Registry;
import de.bramelin.pf.ui.Workbench;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SensorAreaGridTest
{
	/**
	 * The tests expect a value v between 0 and 1 to come out as colour (v, 0, 1 - v).
	 */
	private static final ColorGradient BLUE_RED = new ColorGradient (0, 1, Color.BLUE, Color.RED);

	private View3D view;

	/**
	 * Clears the workbench that openView makes current, so no test starts with one left over from
	 * another.
	 */
	@AfterEach
	void noWorkbench ()
	{
		Workbench.setCurrent (null);
	}

	/** Makes a current workbench with a 120 x 120 default view, 20 pixels per unit. */
	private void openView ()
	{
		Workbench wb = new Workbench (new Registry (), null);
		Workbench.setCurrent (wb);
		view = new View3D (wb, 120, 120);
	}

	private BufferedImage snapshot ()
	{
		// A lambda can't assign a local, so the callback writes into a one-element array; the
		// image is there on return only if makeSnapshot calls back before it returns.
		BufferedImage[] out = new BufferedImage[1];
		view.getViewComponent ().makeSnapshot (img -> out[0] = (BufferedImage) img);
		return out[0];
	}

	private void repaints (Runnable call)
	{
		BufferedImage before = snapshot ();
		call.run ();
		// Compares identity, not pixels, so the call must have made the view produce a fresh
		// image.
		assertNotSame (before, snapshot ());
	}

	/** rows x cols values a + i / 10 + j / 100. */
	private static float[][] values (int rows, int cols, float a)
	{
		float[][] v = new float[rows][cols];
		for (int i = 0; i < rows * cols; i++)
		{
			// i / cols / 10f divides as integers first, so the row part is a whole tenth; values
			// (3, 4, 0.1f) at i = 6 gives row 1, column 2 and 0.1 + 0.1 + 0.02 = 0.22.
			v[i / cols][i % cols] = a + i / cols / 10f + i % cols / 100f;
		}
		return v;
	}

	/** (v, v / 2, 1 - v) for each v of {@code values (rows, cols, a)}. */
	private static float[][][] rgb (int rows, int cols, float a)
	{
		float[][] v = values (rows, cols, a);
		float[][][] c = new float[rows][cols][];
		for (int i = 0; i < rows * cols; i++)
		{
			float w = v[i / cols][i % cols];
			c[i / cols][i % cols] = new float[] {w, w / 2, 1 - w};
		}
		return c;
	}

	/** Checks colour (r, g, 1 - r) and transparency t of cell (i, j) of layer k. */
	private static void assertCell (SensorAreaGrid grid, int k, int i, int j, float r, float g, float t)
	{
		Color3f c = grid.getCellColorForLayer (k, i, j);
		assertArrayEquals (new float[] {r, g, 1 - r, t},
			new float[] {c.x, c.y, c.z, grid.getCellTransparencyForLayer (k, i, j)}, 1e-5f);
	}

	private static String key (float x, float y, float z)
	{
		// Rounds to thousandths so that nearly equal floats give the same map key; -0.25 becomes
		// "-250".
		return Math.round (x * 1000) + " " + Math.round (y * 1000) + " " + Math.round (z * 1000);
	}

	/** Records boxes by centre, and labels; its window shows x < 0 only. */
	private static class Recorder implements RenderState
	{
		final Pool pool = new Pool ();
		/**
		 * Later boxes with the same centre replace earlier ones, while boxCount counts every call.
		 */
		final Map<String, String> boxes = new HashMap<> ();
		final Set<String> labels = new TreeSet<> ();
		int boxCount;

		public Pool getPool ()
		{
			return pool;
		}

		public GraphState getRenderGraphState ()
		{
			return null;
		}

		public void drawLine (Tuple3f a, Tuple3f b, Tuple3f c, int h, Matrix4d t)
		{
		}

		public void drawBox (float hx, float hy, float hz, Shader s, int h, boolean w, Matrix4d t)
		{
			boxCount++;
			// The translation column of t is the box centre; the value holds the half sizes and
			// the shader's average colour in hex.
			boxes.put (key ((float) t.m03, (float) t.m13, (float) t.m23),
				key (hx, hy, hz) + " " + Integer.toHexString (s.getAverageColor ()));
		}

		public boolean getWindowPos (Tuple3f p, Tuple2f out)
		{
			// As an example, (-0.25, -1, 0.5) maps to (-25, -75), and the false return hides every
			// point with x of 0 or more.
			out.set (100 * p.x, 100 * p.y + 50 * p.z);
			return p.x < 0;
		}

		public void drawString (int x, int y, String s, Font f, Tuple3f c)
		{
			labels.add (x + " " + y + " " + s);
		}

		public void drawSceneLabel (float x, float y, float z, String s, Font f, Tuple3f c)
		{
			labels.add (key (x, y, z) + " " + s);
		}
	}

	@Test
	void gradientColoursShowInTheView ()
	{
		openView ();
		SensorAreaGrid grid = new SensorAreaGrid (3f, 3f, 3, 3);
		view.add (grid);
		BufferedImage before = snapshot ();
		float[][] v = {{0, 0.125f, 0.25f}, {0.375f, 0.5f, 0.625f}, {0.75f, 0.875f, 1}};
		grid.setColorCell (v, BLUE_RED);
		BufferedImage after = snapshot ();
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				assertCell (grid, 0, i, j, v[i][j], 0, 0);
				Color3f c = grid.getCellColor (i, j);
				// cell centre (i - 1, j - 1) lies at pixel (60 + 20 x, 60 - 20 y)
				int x = 40 + 20 * i, y = 80 - 20 * j;
				// Before any colour is set, each cell pixel is white.
				assertEquals (0xffffff, before.getRGB (x, y) & 0xffffff);
				assertEquals (new RGBAShader (c.x, c.y, c.z, 1).getAverageColor (), after.getRGB (x, y));
			}
		}
	}

	@Test
	void layersFallBackClipAndDraw ()
	{
		openView ();
		// cells 0.5 x 1 centred at x -0.25, 0.25 and y -1, 0, 1; layers at z 0 and 0.5
		SensorAreaGrid grid = new SensorAreaGrid (2, 3, 0.5f, 1f, 2, 0.5f);
		// The 3 x 4 data is clipped to 2 x 3, and single-layer colours show on both layers: layer
		// 1 cell (1, 2) gets 0.22.
		repaints (() -> grid.setColorCell (rgb (3, 4, 0.1f)));
		assertCell (grid, 1, 1, 2, 0.22f, 0.11f, 0);
		repaints (() -> grid.setColorCell (rgb (2, 3, 0.3f), 0.25f));
		// smaller colours and transparencies leave the other cells as they were
		repaints (() -> grid.setColorCell (rgb (1, 3, 0.5f), new float[][] {{0.5f, 0.6f}}));
		assertCell (grid, 0, 0, 1, 0.51f, 0.255f, 0.6f);
		assertCell (grid, 0, 0, 2, 0.52f, 0.26f, 0.25f);
		assertCell (grid, 0, 1, 0, 0.4f, 0.2f, 0.25f);
		repaints (() -> grid.setColorCell (values (1, 1, 0.6f), BLUE_RED));
		assertCell (grid, 0, 0, 0, 0.6f, 0, 0.5f);
		// The 0.75 reaches only the two cells this call writes.
		repaints (() -> grid.setColorCell (values (2, 1, 0.7f), BLUE_RED, 0.75f));
		assertCell (grid, 0, 1, 0, 0.8f, 0, 0.75f);
		repaints (() -> grid.setColorCell (values (1, 3, 0.2f), BLUE_RED, (float[][]) null));
		// Cell (0, 2) was not written by the 0.75 call, so it keeps 0.25, and a null transparency
		// array leaves transparencies as they were.
		assertCell (grid, 0, 0, 2, 0.22f, 0, 0.25f);

		// one layer of data: its unwritten cells fall back for colours only, layer 1 wholly
		repaints (() -> grid.setColorCell (new float[][][][] {rgb (1, 1, 0.9f)}, 0.3f));
		assertCell (grid, 0, 0, 0, 0.9f, 0.45f, 0.3f);
		assertCell (grid, 0, 0, 1, 0.21f, 0, 0);
		assertCell (grid, 1, 0, 0, 0.2f, 0, 0.75f);
		repaints (() -> grid.setColorCell (new float[][][][] {rgb (1, 1, 0.6f), rgb (3, 4, 0)}));
		assertCell (grid, 1, 1, 2, 0.12f, 0.06f, 0.25f);
		// The empty layer-1 array keeps that layer's earlier colour, 0.12 at (1, 1, 2). The
		// transparency data covers layer 0 alone and leaves layer 1 at 0.
		repaints (() -> grid.setColorCell (new float[][][][] {rgb (1, 2, 0.4f), rgb (0, 0, 0)},
			new float[][][] {{{0.6f}}}));
		assertCell (grid, 0, 0, 0, 0.4f, 0.2f, 0.6f);
		assertCell (grid, 0, 0, 1, 0.41f, 0.205f, 0);
		assertCell (grid, 1, 1, 2, 0.12f, 0.06f, 0);
		repaints (() -> grid.setColorCell (new float[][][] {values (1, 1, 0.5f), new float[0][]}, BLUE_RED));
		assertCell (grid, 0, 0, 0, 0.5f, 0, 0.6f);
		// Here the empty array skips layer 0, so only layer 1 changes.
		repaints (() -> grid.setColorCell (new float[][][] {new float[0][], values (2, 3, 0.3f)}, BLUE_RED, 0.9f));
		assertCell (grid, 1, 1, 2, 0.42f, 0, 0.9f);
		repaints (() -> grid.setColorCell (new float[][][] {values (1, 1, 0.7f), values (1, 1, 0.8f)}, BLUE_RED,
			(float[][][]) null));
		// The null transparency array keeps layer 1's 0.9.
		assertCell (grid, 1, 0, 0, 0.8f, 0, 0.9f);

		Recorder rs = new Recorder ();
		grid.draw (grid, false, rs);
		// Two layers of 2 x 3 cells make 12 boxes; each is 0.5 x 1 with a thin z half size of
		// 0.001.
		assertEquals (12, rs.boxCount);
		for (int n = 0; n < 12; n++)
		{
			// n runs through layer, then row, then column: n = 7 is layer 1, cell (0, 1).
			int k = n / 6, i = n / 3 % 2, j = n % 3;
			Color3f c = grid.getCellColorForLayer (k, i, j);
			// The box alpha is 1 - transparency.
			float a = 1 - grid.getCellTransparencyForLayer (k, i, j);
			assertEquals (key (0.25f, 0.5f, 0.001f) + " "
				+ Integer.toHexString (new RGBAShader (c.x, c.y, c.z, a).getAverageColor ()),
				rs.boxes.get (key (-0.25f + 0.5f * i, j - 1, 0.5f * k)));
		}
	}

	private static Set<String> sceneLabels (SensorAreaGrid grid)
	{
		Recorder rs = new Recorder ();
		grid.drawLabels (rs);
		return rs.labels;
	}

	private static String label (int k, int i, int j, float v)
	{
		// Uses the same layout as the boxes, with the value printed to four decimals.
		return key (-0.25f + 0.5f * i, j - 1, 0.5f * k) + " " + String.format ("%.4f", v);
	}

	@Test
	void labelsPerLayerClearAndDraw ()
	{
		Workbench.setCurrent (null);
		// Same geometry as the layer test: 2 x 3 cells of 0.5 x 1, in two layers 0.5 apart.
		SensorAreaGrid grid = new SensorAreaGrid (1f, 3f, 2, 3, 2, 0.5f);
		float[][] v = values (3, 4, 1 / 3f);
		Set<String> single = new TreeSet<> ();
		Set<String> layer0 = Set.of (label (0, 0, 0, 0.5f), label (0, 1, 0, 0.25f));
		Set<String> layered = new TreeSet<> (layer0);
		for (int n = 0; n < 12; n++)
		{
			int k = n / 6, i = n / 3 % 2, j = n % 3;
			// With single-layer labels, every layer shows the clipped 3 x 4 values.
			single.add (label (k, i, j, v[i][j]));
			if (k == 1)
			{
				layered.add (label (k, i, j, v[i][j]));
			}
		}
		// Labels for layer 0 only, in cells (0, 0) and (1, 0).
		float[][][] column0 = {{{0.5f}, {0.25f}}};

		grid.labelCell (v);
		assertEquals (single, sceneLabels (grid));
		// a layer of labels hides the single-layer ones, even in its unlabelled cells
		grid.labelCell (column0);
		assertEquals (layered, sceneLabels (grid));
		Recorder rs = new Recorder ();
		grid.draw (grid, false, rs);
		// the window shows row 0: layer 0 cell (0, 0), layer 1 fallbacks
		String f = "%.4f";
		// Positions follow Recorder. Layer 0 cell (0, 0) at (-0.25, -1, 0) gives (-25, -100).
		// Layer 1 adds 25 to y, giving -75, 25 and 125 for j from 0 to 2.
		assertEquals (Set.of ("-25 -100 " + String.format (f, 0.5f), "-25 -75 " + String.format (f, v[0][0]),
			"-25 25 " + String.format (f, v[0][1]), "-25 125 " + String.format (f, v[0][2])), rs.labels);

		// Clearing the layered labels brings the single-layer ones back; clearing the single ones
		// leaves only layer 0's.
		grid.labelCell ((float[][][]) null);
		assertEquals (single, sceneLabels (grid));
		grid.labelCell (column0);
		grid.labelCell ((float[][]) null);
		assertEquals (layer0, sceneLabels (grid));
		grid.labelCell ((float[][][]) null);
		assertTrue (sceneLabels (grid).isEmpty ());

		// a workbench without a view, then one with a view
		Workbench.setCurrent (new Workbench (new Registry (), null));
		// There is no view yet, and labelCell must still run.
		grid.labelCell (v);
		openView ();
		repaints (() -> grid.labelCell (v));
		repaints (() -> grid.labelCell (column0));
		repaints (() -> grid.labelCell ((float[][]) null));
		repaints (() -> grid.labelCell ((float[][][]) null));
	}

	private static double[] pick (SensorAreaGrid grid, double x, double y)
	{
		PickList list = new PickList ();
		// The direction has length 2, yet the expected distances are 1.5 and 2, the drops to z 0.5
		// and z 0, so distances are in scene units rather than multiples of the direction.
		grid.pick (grid, false, new Point3d (x, y, 2), new Vector3d (0, 0, -2), null, list);
		double[] d = new double[list.size ()];
		for (int i = 0; i < d.length; i++)
		{
			d[i] = list.getDistance (i);
		}
		// Sorted so that the order in which hits were added does not matter.
		Arrays.sort (d);
		return d;
	}

	@Test
	void rayDownHitsEachLayerOnce ()
	{
		// cell (1, 2) spans x 0 to 0.5 and y 0.5 to 1.5; layers at z 0 and 0.5
		SensorAreaGrid grid = new SensorAreaGrid (2, 3, 0.5f, 1f, 2, 0.5f);
		assertArrayEquals (new double[] {1.5, 2}, pick (grid, 0.25, 1), 1e-6);
		// A point near the corner of cell (1, 2) still hits each layer once.
		assertArrayEquals (new double[] {1.5, 2}, pick (grid, 0.45, 1.45), 1e-6);
		// The grid spans x -0.5 to 0.5 and y -1.5 to 1.5, so x 0.55 and y 1.55 both miss.
		assertEquals (0, pick (grid, 0.55, 0).length + pick (grid, 0, 1.55).length);
	}

	@Test
	void fieldsReachTheirKindOnly ()
	{
		SensorAreaGrid g = new SensorAreaGrid ();
		Class<IllegalArgumentException> refused = IllegalArgumentException.class;
		int v = 4;
		for (Node.NType.Field f : List.of (SensorAreaGrid.n$FIELD, SensorAreaGrid.m$FIELD,
			SensorAreaGrid.numberOfLayers$FIELD))
		{
			// v++ after the check gives each field its own value, 4 to 6 here and 7 to 10 for the
			// floats, so a field reading another's storage would fail.
			f.setInt (g, v);
			assertEquals (v++, f.getInt (g));
			assertThrows (refused, () -> f.setFloat (g, 1));
			assertThrows (refused, () -> f.getBoolean (g));
		}
		for (Node.NType.Field f : List.of (SensorAreaGrid.xDim$FIELD, SensorAreaGrid.yDim$FIELD,
			SensorAreaGrid.exponent$FIELD, SensorAreaGrid.layerSpacing$FIELD))
		{
			f.setFloat (g, v);
			assertEquals (v++, f.getFloat (g));
			assertThrows (refused, () -> f.setInt (g, 1));
			assertThrows (refused, () -> f.setBoolean (g, true));
		}
		// Setting opposite values makes each boolean field's read show which field it came from.
		SensorAreaGrid.twoSided$FIELD.setBoolean (g, false);
		SensorAreaGrid.absoluteMode$FIELD.setBoolean (g, true);
		for (Node.NType.Field f : List.of (SensorAreaGrid.twoSided$FIELD, SensorAreaGrid.absoluteMode$FIELD))
		{
			assertEquals (f == SensorAreaGrid.absoluteMode$FIELD, f.getBoolean (g));
			assertThrows (refused, () -> f.getInt (g));
			assertThrows (refused, () -> f.getFloat (g));
		}
	}
}
