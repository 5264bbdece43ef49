package de.bramelin.imp3d.objects;

import de.bramelin.graph.impl.Node;
import de.bramelin.imp.PickList;
import de.bramelin.imp.objects.FontAdapter;
import de.bramelin.imp3d.Pickable;
import de.bramelin.imp3d.RenderState;
import de.bramelin.imp3d.Renderable;
import de.bramelin.imp3d.View3D;
import de.bramelin.imp3d.shading.RGBAShader;
import de.bramelin.math.ColorGradient;
import de.bramelin.math.RGBColor;
import de.bramelin.pf.ui.Workbench;
import de.bramelin.reflect.Type;

import java.awt.Font;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;

/**
 * A grid of multiple sensor areas, optionally stacked in several layers along the Z-axis.
 */
public class SensorAreaGrid extends ColoredNull implements Pickable, Renderable
{
	// grid rows (n) and columns (m)
	protected float xDim = 1;
	protected float yDim = 1;
	protected int n = 3;
	protected int m = 3;
	
	// standard attributes
	protected float exponent = 0;
	
	// number of parallel layers (planes) along the Z-axis
	protected int numberOfLayers = 1;

	// Z-spacing between consecutive layers
	protected float layerSpacing = 0.1f;
	
	// two-sided sensor mode
	protected boolean twoSided = true;

	// absolute measurement flag
	protected boolean absoluteMode = false;

	// per-cell colors (single layer), indexed [i * m + j]; null means white
	private Color3f[] cellColors = null;

	// per-cell transparencies for single layer, indexed [i * m + j]; null means fully opaque
	private float[] cellTransparencies = null;

	// per-layer per-cell colors [layer][i * m + j]; null means fall back to cellColors
	private Color3f[][] layeredCellColors = null;

	// per-layer per-cell transparencies [layer][i * m + j]; null means fall back to cellTransparencies
	private float[][] layeredCellTransparencies = null;

	// per-layer per-cell labels [layer][i * m + j]; null means fall back to cellLabels
	private String[][] layeredCellLabels = null;

	public transient int firstGroupIndex = -1;

	public transient int[] cellVolumeIds = null;

	// per-cell text labels (single layer), indexed [i * m + j]; null means no labels drawn
	private String[] cellLabels = null;
	
	
	// --- constructors ----------------------------------------------------------------------
	
	//default to one layer, absolute = false
	public SensorAreaGrid()
	{
		color = RGBColor.WHITE;
	}
	
	//default to one layer, absolute = false
	public SensorAreaGrid(float xDim, float yDim, int n, int m)
	{
		this.color = RGBColor.WHITE;
		this.xDim = xDim;
		this.yDim = yDim;
		this.n = n;
		this.m = m;
	}

	//default to one layer, absolute = false
	public SensorAreaGrid(int n, int m, float xCellDim, float yCellDim)
	{
		this.color = RGBColor.WHITE;
		this.n = n;
		this.m = m;
		// This form takes per-cell sizes, so the total extent is count times cell size; n = 4 with
		// xCellDim = 0.25 gives xDim = 1. With four int arguments the call is ambiguous between
		// this form and the total-size form, so at least one float argument is needed.
		this.xDim = n * xCellDim;
		this.yDim = m * yCellDim;
	}

	//default to one layer
	public SensorAreaGrid(float xDim, float yDim, int n, int m, boolean absoluteMode)
	{
		this.color = RGBColor.WHITE;
		this.xDim = xDim;
		this.yDim = yDim;
		this.n = n;
		this.m = m;
		this.absoluteMode = absoluteMode;
	}
	
	//default to one layer
	public SensorAreaGrid(int n, int m, float xCellDim, float yCellDim, boolean absoluteMode)
	{
		this.color = RGBColor.WHITE;
		this.n = n;
		this.m = m;
		this.xDim = n * xCellDim;
		this.yDim = m * yCellDim;
		this.absoluteMode = absoluteMode;
	}

	//default to one layer, absolute = false
	public SensorAreaGrid(RGBColor color)
	{
		this.color = color;
	}
	
	//default to one layer, absolute = false
	public SensorAreaGrid(float xDim, float yDim, int n, int m, RGBColor color)
	{
		this.color = color;
		this.xDim = xDim;
		this.yDim = yDim;
		this.n = n;
		this.m = m;
	}
	
	//default to one layer, absolute = false
	public SensorAreaGrid(int n, int m, float xCellDim, float yCellDim, RGBColor color)
	{
		this.color = color;
		this.n = n;
		this.m = m;
		this.xDim = n * xCellDim;
		this.yDim = m * yCellDim;
	}

	//default to one layer
	public SensorAreaGrid(float xDim, float yDim, int n, int m, boolean absoluteMode, RGBColor color)
	{
		this.color = color;
		this.xDim = xDim;
		this.yDim = yDim;
		this.n = n;
		this.m = m;
		this.absoluteMode = absoluteMode;
	}

	//default to one layer
	public SensorAreaGrid(int n, int m, float xCellDim, float yCellDim, boolean absoluteMode, RGBColor color)
	{
		this.color = color;
		this.n = n;
		this.m = m;
		this.xDim = n * xCellDim;
		this.yDim = m * yCellDim;
		this.absoluteMode = absoluteMode;
	}
	
	//default absolute = false
	public SensorAreaGrid(float xDim, float yDim, int n, int m, int numberOfLayers, float layerSpacing)
	{
		this.color = RGBColor.WHITE;
		this.xDim = xDim;
		this.yDim = yDim;
		this.n = n;
		this.m = m;
		this.numberOfLayers = numberOfLayers;
		this.layerSpacing = layerSpacing;
	}

	//default absolute = false
	public SensorAreaGrid(int n, int m, float xCellDim, float yCellDim, int numberOfLayers, float layerSpacing)
	{
		this.color = RGBColor.WHITE;
		this.n = n;
		this.m = m;
		this.xDim = n * xCellDim;
		this.yDim = m * yCellDim;
		this.numberOfLayers = numberOfLayers;
		this.layerSpacing = layerSpacing;
	}

	public SensorAreaGrid(float xDim, float yDim, int n, int m, int numberOfLayers, float layerSpacing, boolean absoluteMode)
	{
		this.color = RGBColor.WHITE;
		this.xDim = xDim;
		this.yDim = yDim;
		this.n = n;
		this.m = m;
		this.numberOfLayers = numberOfLayers;
		this.layerSpacing = layerSpacing;
		this.absoluteMode = absoluteMode;
	}

	public SensorAreaGrid(int n, int m, float xCellDim, float yCellDim, int numberOfLayers, float layerSpacing, boolean absoluteMode)
	{
		this.color = RGBColor.WHITE;
		this.n = n;
		this.m = m;
		this.xDim = n * xCellDim;
		this.yDim = m * yCellDim;
		this.numberOfLayers = numberOfLayers;
		this.layerSpacing = layerSpacing;
		this.absoluteMode = absoluteMode;
	}
	
	
	// --- color helpers ----------------------------------------------------------------------

	private static void repaintView3D()
	{
		// Without a current workbench or default view no repaint happens, so the color and label
		// setters also work when no view is open.
		Workbench wb = Workbench.current();
		if (wb != null)
		{
			View3D v = View3D.getDefaultView(wb);
			if (v != null)
			{
				v.repaint();
			}
		}
	}

	private static final Color3f WHITE = new Color3f(1f, 1f, 1f);

	public Color3f getCellColor(int i, int j)
	{
		if (cellColors == null)
		{
			// The same WHITE instance is handed to every caller, so callers must not modify the
			// returned color.
			return WHITE;
		}
		// Cells are stored row-major, with row i in 0..n-1, column j in 0..m-1 and flat index i *
		// m + j. For n = 3 and m = 3, cell (2, 1) is index 7.
		Color3f c = cellColors[i * m + j];
		return c != null ? c : WHITE;
	}

	public float getCellTransparency(int i, int j)
	{
		if (cellTransparencies == null)
		{
			return 0f;
		}
		return cellTransparencies[i * m + j];
	}

	/**
	 * Fallback works per cell. A null entry, a null layer or a layer index past the layered array
	 * all fall back to the single-layer color.
	 */
	public Color3f getCellColorForLayer(int k, int i, int j)
	{
		if (layeredCellColors != null && k < layeredCellColors.length && layeredCellColors[k] != null)
		{
			Color3f c = layeredCellColors[k][i * m + j];
			if (c != null)
			{
				return c;
			}
		}
		return getCellColor(i, j);
	}

	/**
	 * Transparency falls back only per layer, unlike colors. Once a layer array exists, every cell
	 * of that layer is read from it, with 0 for cells never written.
	 */
	public float getCellTransparencyForLayer(int k, int i, int j)
	{
		if (layeredCellTransparencies != null && k < layeredCellTransparencies.length
			&& layeredCellTransparencies[k] != null)
		{
			return layeredCellTransparencies[k][i * m + j];
		}
		return getCellTransparency(i, j);
	}

	/**
	 * Labels fall back to cellLabels only when the whole layer is missing. A null entry inside an
	 * existing layer means that cell gets no label.
	 */
	private String getCellLabelForLayer(int k, int i, int j)
	{
		if (layeredCellLabels != null && k < layeredCellLabels.length && layeredCellLabels[k] != null)
		{
			return layeredCellLabels[k][i * m + j];
		}
		if (cellLabels != null)
		{
			return cellLabels[i * m + j];
		}
		return null;
	}

	/**
	 * Set colors for a single layer grid from an RGB triplet array.
	 * @param rgb array of size [n][m][3], values in [0, 1]
	 */
	public void setColorCell(float[][][] rgb)
	{
		// When the length no longer equals n * m, the array is replaced and all earlier colors are
		// dropped. Cells not covered by rgb then stay null and draw white.
		if (cellColors == null || cellColors.length != n * m)
		{
			cellColors = new Color3f[n * m];
		}
		// Input is clipped to the grid. Extra rows or columns are ignored, and missing ones leave
		// their cells unchanged. Each rgb[i][j] needs at least three entries.
		for (int i = 0; i < n && i < rgb.length; i++)
		{
			for (int j = 0; j < m && j < rgb[i].length; j++)
			{
				float[] c = rgb[i][j];
				cellColors[i * m + j] = new Color3f(c[0], c[1], c[2]);
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors for a single layer grid from an RGB triplet array with a uniform transparency.
	 * @param rgb array of size [n][m][3], values in [0, 1]
	 * @param transparency uniform transparency value in [0, 1]; 0 = fully opaque, 1 = fully transparent
	 */
	public void setColorCell(float[][][] rgb, float transparency)
	{
		if (cellColors == null || cellColors.length != n * m)
		{
			cellColors = new Color3f[n * m];
		}
		if (cellTransparencies == null || cellTransparencies.length != n * m)
		{
			cellTransparencies = new float[n * m];
		}
		for (int i = 0; i < n && i < rgb.length; i++)
		{
			for (int j = 0; j < m && j < rgb[i].length; j++)
			{
				float[] c = rgb[i][j];
				cellColors[i * m + j] = new Color3f(c[0], c[1], c[2]);
				cellTransparencies[i * m + j] = transparency;
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors and per-cell transparencies for a single layer grid from an RGB triplet array.
	 * @param rgb array of size [n][m][3], values in [0, 1]
	 * @param transparencies array of size [n][m], values in [0, 1]; may be null
	 */
	public void setColorCell(float[][][] rgb, float[][] transparencies)
	{
		if (cellColors == null || cellColors.length != n * m)
		{
			cellColors = new Color3f[n * m];
		}
		if (cellTransparencies == null || cellTransparencies.length != n * m)
		{
			cellTransparencies = new float[n * m];
		}
		for (int i = 0; i < n && i < rgb.length; i++)
		{
			for (int j = 0; j < m && j < rgb[i].length; j++)
			{
				float[] c = rgb[i][j];
				cellColors[i * m + j] = new Color3f(c[0], c[1], c[2]);
				// A null or short transparency array leaves those cells at their previous value,
				// or at 0 (opaque) after a fresh allocation.
				if (transparencies != null && i < transparencies.length && j < transparencies[i].length)
				{
					cellTransparencies[i * m + j] = transparencies[i][j];
				}
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors for a single layer grid from a scalar value array and a color gradient.
	 * @param values array of size [n][m]; values are mapped through the gradient
	 * @param gradient color gradient used for mapping
	 */
	public void setColorCell(float[][] values, ColorGradient gradient)
	{
		if (cellColors == null || cellColors.length != n * m)
		{
			cellColors = new Color3f[n * m];
		}
		for (int i = 0; i < n && i < values.length; i++)
		{
			for (int j = 0; j < m && j < values[i].length; j++)
			{
				float[] rgb = gradient.getColorRGB(values[i][j]);
				// Gradient components are divided by 255 to reach the [0, 1] range that the RGB
				// overloads take. For example, 255 becomes 1.0 and 128 about 0.502.
				cellColors[i * m + j] = new Color3f(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f);
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors for a single layer grid from a scalar value array, color gradient, and uniform transparency.
	 * @param values array of size [n][m]; values are mapped through the gradient
	 * @param gradient color gradient used for mapping
	 * @param transparency uniform transparency value in [0, 1]; 0 = fully opaque, 1 = fully transparent
	 */
	public void setColorCell(float[][] values, ColorGradient gradient, float transparency)
	{
		if (cellColors == null || cellColors.length != n * m)
		{
			cellColors = new Color3f[n * m];
		}
		if (cellTransparencies == null || cellTransparencies.length != n * m)
		{
			cellTransparencies = new float[n * m];
		}
		for (int i = 0; i < n && i < values.length; i++)
		{
			for (int j = 0; j < m && j < values[i].length; j++)
			{
				float[] rgb = gradient.getColorRGB(values[i][j]);
				cellColors[i * m + j] = new Color3f(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f);
				cellTransparencies[i * m + j] = transparency;
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors and per-cell transparencies for a single layer grid from a scalar value array and a color gradient.
	 * @param values array of size [n][m]; values are mapped through the gradient
	 * @param gradient color gradient used for mapping
	 * @param transparencies array of size [n][m], values in [0, 1]; may be null
	 */
	public void setColorCell(float[][] values, ColorGradient gradient, float[][] transparencies)
	{
		if (cellColors == null || cellColors.length != n * m)
		{
			cellColors = new Color3f[n * m];
		}
		if (cellTransparencies == null || cellTransparencies.length != n * m)
		{
			cellTransparencies = new float[n * m];
		}
		for (int i = 0; i < n && i < values.length; i++)
		{
			for (int j = 0; j < m && j < values[i].length; j++)
			{
				float[] rgb = gradient.getColorRGB(values[i][j]);
				cellColors[i * m + j] = new Color3f(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f);
				if (transparencies != null && i < transparencies.length && j < transparencies[i].length)
				{
					cellTransparencies[i * m + j] = transparencies[i][j];
				}
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors for a multi-layer grid from an RGB triplet array.
	 * @param rgb array of size [nLayers][n][m][3], values in [0, 1]
	 */
	public void setColorCell(float[][][][] rgb)
	{
		// The layer count comes from the input, not from numberOfLayers. draw still iterates
		// numberOfLayers, and layers past the input length use the single-layer values.
		int layers = rgb.length;
		// A different layer count replaces the outer array and drops all earlier per-layer colors.
		if (layeredCellColors == null || layeredCellColors.length != layers)
		{
			layeredCellColors = new Color3f[layers][];
		}
		for (int k = 0; k < layers; k++)
		{
			if (layeredCellColors[k] == null || layeredCellColors[k].length != n * m)
			{
				layeredCellColors[k] = new Color3f[n * m];
			}
			for (int i = 0; i < n && i < rgb[k].length; i++)
			{
				for (int j = 0; j < m && j < rgb[k][i].length; j++)
				{
					float[] c = rgb[k][i][j];
					layeredCellColors[k][i * m + j] = new Color3f(c[0], c[1], c[2]);
				}
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors for a multi-layer grid from an RGB triplet array with a uniform transparency.
	 * @param rgb array of size [nLayers][n][m][3], values in [0, 1]
	 * @param transparency uniform transparency value in [0, 1]; 0 = fully opaque, 1 = fully transparent
	 */
	public void setColorCell(float[][][][] rgb, float transparency)
	{
		int layers = rgb.length;
		if (layeredCellColors == null || layeredCellColors.length != layers)
		{
			layeredCellColors = new Color3f[layers][];
		}
		if (layeredCellTransparencies == null || layeredCellTransparencies.length != layers)
		{
			layeredCellTransparencies = new float[layers][];
		}
		for (int k = 0; k < layers; k++)
		{
			if (layeredCellColors[k] == null || layeredCellColors[k].length != n * m)
			{
				layeredCellColors[k] = new Color3f[n * m];
			}
			if (layeredCellTransparencies[k] == null || layeredCellTransparencies[k].length != n * m)
			{
				layeredCellTransparencies[k] = new float[n * m];
			}
			for (int i = 0; i < n && i < rgb[k].length; i++)
			{
				for (int j = 0; j < m && j < rgb[k][i].length; j++)
				{
					float[] c = rgb[k][i][j];
					layeredCellColors[k][i * m + j] = new Color3f(c[0], c[1], c[2]);
					layeredCellTransparencies[k][i * m + j] = transparency;
				}
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors and per-cell transparencies for a multi-layer grid from an RGB triplet array.
	 * @param rgb array of size [nLayers][n][m][3], values in [0, 1]
	 * @param transparencies array of size [nLayers][n][m], values in [0, 1]; may be null
	 */
	public void setColorCell(float[][][][] rgb, float[][][] transparencies)
	{
		int layers = rgb.length;
		if (layeredCellColors == null || layeredCellColors.length != layers)
		{
			layeredCellColors = new Color3f[layers][];
		}
		if (layeredCellTransparencies == null || layeredCellTransparencies.length != layers)
		{
			layeredCellTransparencies = new float[layers][];
		}
		for (int k = 0; k < layers; k++)
		{
			if (layeredCellColors[k] == null || layeredCellColors[k].length != n * m)
			{
				layeredCellColors[k] = new Color3f[n * m];
			}
			if (layeredCellTransparencies[k] == null || layeredCellTransparencies[k].length != n * m)
			{
				layeredCellTransparencies[k] = new float[n * m];
			}
			for (int i = 0; i < n && i < rgb[k].length; i++)
			{
				for (int j = 0; j < m && j < rgb[k][i].length; j++)
				{
					float[] c = rgb[k][i][j];
					layeredCellColors[k][i * m + j] = new Color3f(c[0], c[1], c[2]);
					if (transparencies != null && k < transparencies.length && i < transparencies[k].length && j < transparencies[k][i].length)
					{
						layeredCellTransparencies[k][i * m + j] = transparencies[k][i][j];
					}
				}
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors for a multi-layer grid from a scalar value array and a color gradient.
	 * @param values array of size [nLayers][n][m]; values are mapped through the gradient
	 * @param gradient color gradient used for mapping
	 */
	public void setColorCell(float[][][] values, ColorGradient gradient)
	{
		int layers = values.length;
		if (layeredCellColors == null || layeredCellColors.length != layers)
		{
			layeredCellColors = new Color3f[layers][];
		}
		for (int k = 0; k < layers; k++)
		{
			if (layeredCellColors[k] == null || layeredCellColors[k].length != n * m)
			{
				layeredCellColors[k] = new Color3f[n * m];
			}
			for (int i = 0; i < n && i < values[k].length; i++)
			{
				for (int j = 0; j < m && j < values[k][i].length; j++)
				{
					float[] rgb = gradient.getColorRGB(values[k][i][j]);
					layeredCellColors[k][i * m + j] = new Color3f(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f);
				}
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors for a multi-layer grid from a scalar value array, color gradient, and uniform transparency.
	 * @param values array of size [nLayers][n][m]; values are mapped through the gradient
	 * @param gradient color gradient used for mapping
	 * @param transparency uniform transparency value in [0, 1]; 0 = fully opaque, 1 = fully transparent
	 */
	public void setColorCell(float[][][] values, ColorGradient gradient, float transparency)
	{
		int layers = values.length;
		if (layeredCellColors == null || layeredCellColors.length != layers)
		{
			layeredCellColors = new Color3f[layers][];
		}
		if (layeredCellTransparencies == null || layeredCellTransparencies.length != layers)
		{
			layeredCellTransparencies = new float[layers][];
		}
		for (int k = 0; k < layers; k++)
		{
			if (layeredCellColors[k] == null || layeredCellColors[k].length != n * m)
			{
				layeredCellColors[k] = new Color3f[n * m];
			}
			if (layeredCellTransparencies[k] == null || layeredCellTransparencies[k].length != n * m)
			{
				layeredCellTransparencies[k] = new float[n * m];
			}
			for (int i = 0; i < n && i < values[k].length; i++)
			{
				for (int j = 0; j < m && j < values[k][i].length; j++)
				{
					float[] rgb = gradient.getColorRGB(values[k][i][j]);
					layeredCellColors[k][i * m + j] = new Color3f(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f);
					layeredCellTransparencies[k][i * m + j] = transparency;
				}
			}
		}
		repaintView3D();
	}

	/**
	 * Set colors and per-cell transparencies for a multi-layer grid from a scalar value array and a color gradient.
	 * @param values array of size [nLayers][n][m]; values are mapped through the gradient
	 * @param gradient color gradient used for mapping
	 * @param transparencies array of size [nLayers][n][m], values in [0, 1]; may be null
	 */
	public void setColorCell(float[][][] values, ColorGradient gradient, float[][][] transparencies)
	{
		int layers = values.length;
		if (layeredCellColors == null || layeredCellColors.length != layers)
		{
			layeredCellColors = new Color3f[layers][];
		}
		if (layeredCellTransparencies == null || layeredCellTransparencies.length != layers)
		{
			layeredCellTransparencies = new float[layers][];
		}
		for (int k = 0; k < layers; k++)
		{
			if (layeredCellColors[k] == null || layeredCellColors[k].length != n * m)
			{
				layeredCellColors[k] = new Color3f[n * m];
			}
			if (layeredCellTransparencies[k] == null || layeredCellTransparencies[k].length != n * m)
			{
				layeredCellTransparencies[k] = new float[n * m];
			}
			for (int i = 0; i < n && i < values[k].length; i++)
			{
				for (int j = 0; j < m && j < values[k][i].length; j++)
				{
					float[] rgb = gradient.getColorRGB(values[k][i][j]);
					layeredCellColors[k][i * m + j] = new Color3f(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f);
					if (transparencies != null && k < transparencies.length && i < transparencies[k].length && j < transparencies[k][i].length)
					{
						layeredCellTransparencies[k][i * m + j] = transparencies[k][i][j];
					}
				}
			}
		}
		repaintView3D();
	}

	// --- label helpers -----------------------------------------------------------------------

	/**
	 * Set labels for a single layer grid from a 2D float array.
	 * Values are formatted with 4 decimal places and drawn at each cell center.
	 * Pass null to clear all labels.
	 * @param values array of size [n][m]
	 */
	public void labelCell(float[][] values)
	{
		// Clears only the single-layer labels; labels set through the layered overload stay in
		// place.
		if (values == null)
		{
			cellLabels = null;
			repaintView3D();
			return;
		}
		if (cellLabels == null || cellLabels.length != n * m)
		{
			cellLabels = new String[n * m];
		}
		for (int i = 0; i < n && i < values.length; i++)
		{
			for (int j = 0; j < m && j < values[i].length; j++)
			{
				// String.format uses the default locale, so the decimal separator may be a comma.
				// For example, 0.5f becomes "0.5000".
				cellLabels[i * m + j] = String.format("%.4f", values[i][j]);
			}
		}
		repaintView3D();
	}

	/**
	 * Set labels for a multi-layer grid from a 3D float array.
	 * Values are formatted with 4 decimal places and drawn at each cell center.
	 * Pass null to clear all labels.
	 * @param values array of size [nLayers][n][m]
	 */
	public void labelCell(float[][][] values)
	{
		if (values == null)
		{
			layeredCellLabels = null;
			repaintView3D();
			return;
		}
		int layers = values.length;
		if (layeredCellLabels == null || layeredCellLabels.length != layers)
		{
			layeredCellLabels = new String[layers][];
		}
		for (int k = 0; k < layers; k++)
		{
			if (layeredCellLabels[k] == null || layeredCellLabels[k].length != n * m)
			{
				layeredCellLabels[k] = new String[n * m];
			}
			for (int i = 0; i < n && i < values[k].length; i++)
			{
				for (int j = 0; j < m && j < values[k][i].length; j++)
				{
					layeredCellLabels[k][i * m + j] = String.format("%.4f", values[k][i][j]);
				}
			}
		}
		repaintView3D();
	}

	
	// --- geometry helpers -------------------------------------------------------------------
	
	public float getCellHalfX()            
	{ 
		// Half of one cell's width: with xDim = 1 and n = 3 this is 1/6, about 0.167. With n = 0
		// the float division gives an infinite value instead of throwing, and the loops then draw
		// nothing.
		return xDim / (2f * n); 
	}
	
	public float getCellHalfY() 
	{ 
		return yDim / (2f * m); 
	}
	
	public float getCellCenterX(int i)     
	{ 
		// Cells are centered on the origin. With xDim = 1 and n = 3 the centers are -0.333, 0 and
		// 0.333.
		return -xDim / 2f + (i + 0.5f) * (xDim / n); 
	}
	
	public float getCellCenterY(int j)     
	{ 
		return -yDim / 2f + (j + 0.5f) * (yDim / m); 
	}
	
	public float layerZ(int k) 
	{ 
		// Layer 0 lies at z = 0 and further layers stack toward +z. With spacing 0.1, layer 3 sits
		// at z = 0.3.
		return k * layerSpacing; 
	}

	
	// --- Pickable ---------------------------------------------------------------------------

	@Override
	public void pick(Object object, boolean asNode, Point3d origin, Vector3d direction, Matrix4d t, PickList list)
	{
		float cellHalfX = getCellHalfX();
		float cellHalfY = getCellHalfY();
		
		for (int layer = 0; layer < numberOfLayers; layer++) 
		{
			float zOff = layerZ(layer);
			
			for (int i = 0; i < n; i++) 
			{
				for (int j = 0; j < m; j++) 
				{
					// Moving the ray origin by minus the cell center and layer offset puts the
					// cell at the local origin SensorArea.pick expects. The direction needs no
					// change under a pure translation. Each cell is tested on its own, so one ray
					// may add hits from several cells and layers.
					Point3d shiftedOrigin = new Point3d(origin.x - getCellCenterX(i), origin.y - getCellCenterY(j), origin.z - zOff);
					SensorArea.pick(cellHalfX, cellHalfY, shiftedOrigin, direction, list);
				}
			}
		}
	}

	
	// --- Renderable -------------------------------------------------------------------------

	private static final Color3f LABEL_COLOR = new Color3f(0f, 0f, 0f);
	/**
	 * Created once when the class loads and shared by all grids.
	 */
	private static final Font LABEL_FONT = FontAdapter.getFont(FontAdapter.getInstance(12f, "Arial"));

	@Override
	public void draw(Object object, boolean asNode, RenderState rs)
	{
		float cellHalfX = getCellHalfX();
		float cellHalfY = getCellHalfY();
		
		for (int layer = 0; layer < numberOfLayers; layer++) 
		{
			float zOff = layerZ(layer);
			
			for (int i = 0; i < n; i++) 
			{
				for (int j = 0; j < m; j++) 
				{
					Color3f c = getCellColorForLayer(layer, i, j);
					// Stored transparency is inverted for the shader: a transparency of 0.25 gives
					// alpha 0.75.
					float alpha = 1.0f - getCellTransparencyForLayer(layer, i, j);
					Matrix4d cellT = new Matrix4d();
					cellT.setIdentity();
					cellT.setTranslation(new Vector3d(getCellCenterX(i), getCellCenterY(j), zOff));
					// Each cell is drawn as a thin box of half-depth 0.001 centered on its layer
					// plane.
					rs.drawBox(cellHalfX, cellHalfY, 0.001f, new RGBAShader(c.x, c.y, c.z, alpha), -1, false, cellT);

					String label = getCellLabelForLayer(layer, i, j);
					if (label != null)
					{
						// The pool tuples are shared scratch objects that the next use overwrites.
						// They are filled and consumed here before anything else can touch them.
						Tuple3f pos = rs.getPool().q3f0;
						pos.set(getCellCenterX(i), getCellCenterY(j), zOff);
						Tuple2f screen = rs.getPool().q2f0;
						// A label is drawn only when getWindowPos reports a window position for
						// the cell center. The position is truncated to whole pixels.
						if (rs.getWindowPos(pos, screen))
						{
							rs.drawString((int)screen.x, (int)screen.y, label, LABEL_FONT, LABEL_COLOR);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the same labels as draw, but passes scene coordinates to drawSceneLabel instead of
	 * projecting them first.
	 */
	public void drawLabels(RenderState rs)
	{
		for (int layer = 0; layer < numberOfLayers; layer++)
		{
			float zOff = layerZ(layer);
			for (int i = 0; i < n; i++)
			{
				for (int j = 0; j < m; j++)
				{
					String label = getCellLabelForLayer(layer, i, j);
					if (label != null)
					{
						rs.drawSceneLabel(getCellCenterX(i), getCellCenterY(j), zOff, label, LABEL_FONT, LABEL_COLOR);
					}
				}
			}
		}
	}

	
// enh:insert

// enh:begin
	
	//attributes
	public boolean isTwoSided()                 {return twoSided;}
	public void setTwoSided(boolean v)          {twoSided=v;}
	public boolean isAbsoluteMode()             {return absoluteMode;}
	public void setAbsoluteMode(boolean v)      {absoluteMode=v;}
	public int getN()                           {return n;}
	/**
	 * Changing n or m does not resize the cell arrays. They keep the old layout until the next
	 * setColorCell or labelCell call, and the getters index them with the new m in the meantime.
	 */
	public void setN(int v)                     {n=v;}
	public int getM()                           {return m;}
	public void setM(int v)                     {m=v;}
	public int getNumberOfLayers()              {return numberOfLayers;}
	/**
	 * draw and pick iterate this count, independent of how many layers the color or label data
	 * holds.
	 */
	public void setNumberOfLayers(int v)        {numberOfLayers=v;}
	public float getXDim()                      {return xDim;}
	public void setXDim(float v)                {xDim=v;}
	public float getYDim()                      {return yDim;}
	public void setYDim(float v)                {yDim=v;}
	public float getExponent()                  {return exponent;}
	public void setExponent(float v)            {exponent=v;}
	public float getLayerSpacing()              {return layerSpacing;}
	public void setLayerSpacing(float v)        {layerSpacing=v;}
	
// enh:end
	
	// enh:field getter=getXDim setter=setXDim
	// enh:field getter=getYDim setter=setYDim
	// enh:field getter=getN setter=setN
	// enh:field getter=getM setter=setM
	// enh:field getter=getExponent setter=setExponent
	// enh:field getter=getNumberOfLayers setter=setNumberOfLayers
	// enh:field getter=getLayerSpacing setter=setLayerSpacing
	// enh:field getter=isTwoSided setter=setTwoSided
	// enh:field getter=isAbsoluteMode setter=setAbsoluteMode

	@SuppressWarnings("hiding")
	public static final NType $TYPE;

	public static final NType.Field xDim$FIELD;
	public static final NType.Field yDim$FIELD;
	public static final NType.Field n$FIELD;
	public static final NType.Field m$FIELD;
	public static final NType.Field exponent$FIELD;
	public static final NType.Field numberOfLayers$FIELD;
	public static final NType.Field layerSpacing$FIELD;
	public static final NType.Field twoSided$FIELD;
	public static final NType.Field absoluteMode$FIELD;

	/**
	 * Reflective accessor for the managed fields. The id selects the field, and any id or
	 * primitive kind not handled here falls through to NType.Field. Writes go straight to the
	 * field and bypass the public setters.
	 */
	private static final class _Field extends NType.Field
	{
		private final int id;

		_Field (String name, int modifiers, Type type, Type componentType, int id)
		{
			super ($TYPE, name, modifiers, type, componentType);
			this.id = id;
		}

		@Override
		public void setBoolean (Object o, boolean value)
		{
			switch (id)
			{
				case 7:
					((SensorAreaGrid) o).twoSided = value;
					return;
				case 8:
					((SensorAreaGrid) o).absoluteMode = value;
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
					return ((SensorAreaGrid) o).isTwoSided ();
				case 8:
					return ((SensorAreaGrid) o).isAbsoluteMode ();
			}
			return super.getBoolean (o);
		}

		@Override
		public void setInt (Object o, int value)
		{
			switch (id)
			{
				case 2:
					((SensorAreaGrid) o).n = value;
					return;
				case 3:
					((SensorAreaGrid) o).m = value;
					return;
				case 5:
					((SensorAreaGrid) o).numberOfLayers = value;
					return;
			}
			super.setInt (o, value);
		}

		@Override
		public int getInt (Object o)
		{
			switch (id)
			{
				case 2:
					return ((SensorAreaGrid) o).getN ();
				case 3:
					return ((SensorAreaGrid) o).getM ();
				case 5:
					return ((SensorAreaGrid) o).getNumberOfLayers ();
			}
			return super.getInt (o);
		}

		@Override
		public void setFloat (Object o, float value)
		{
			switch (id)
			{
				case 0:
					((SensorAreaGrid) o).xDim = value;
					return;
				case 1:
					((SensorAreaGrid) o).yDim = value;
					return;
				case 4:
					((SensorAreaGrid) o).exponent = value;
					return;
				case 6:
					((SensorAreaGrid) o).layerSpacing = value;
					return;
			}
			super.setFloat (o, value);
		}

		@Override
		public float getFloat (Object o)
		{
			switch (id)
			{
				case 0:
					return ((SensorAreaGrid) o).getXDim ();
				case 1:
					return ((SensorAreaGrid) o).getYDim ();
				case 4:
					return ((SensorAreaGrid) o).getExponent ();
				case 6:
					return ((SensorAreaGrid) o).getLayerSpacing ();
			}
			return super.getFloat (o);
		}

	}

	static
	{
		// $TYPE must be assigned before any _Field is built, because each _Field constructor
		// passes $TYPE to its superclass. The ids 0 to 8 given below must match the switch cases
		// in _Field.
		$TYPE = new NType (new SensorAreaGrid ());
		$TYPE.addManagedField (xDim$FIELD = new _Field ("xDim", 0x800004, Type.FLOAT, null, 0));
		$TYPE.addManagedField (yDim$FIELD = new _Field ("yDim", 0x800004, Type.FLOAT, null, 1));
		$TYPE.addManagedField (n$FIELD = new _Field ("n", 0x800004, Type.INT, null, 2));
		$TYPE.addManagedField (m$FIELD = new _Field ("m", 0x800004, Type.INT, null, 3));
		$TYPE.addManagedField (exponent$FIELD = new _Field ("exponent", 0x800004, Type.FLOAT, null, 4));
		$TYPE.addManagedField (numberOfLayers$FIELD = new _Field ("numberOfLayers", 0x800004, Type.INT, null, 5));
		$TYPE.addManagedField (layerSpacing$FIELD = new _Field ("layerSpacing", 0x800004, Type.FLOAT, null, 6));
		$TYPE.addManagedField (twoSided$FIELD = new _Field ("twoSided", 0x800004, Type.BOOLEAN, null, 7));
		$TYPE.addManagedField (absoluteMode$FIELD = new _Field ("absoluteMode", 0x800004, Type.BOOLEAN, null, 8));
		$TYPE.addIdentityAccessor(Attributes.SHAPE);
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
		return new SensorAreaGrid ();
	}

}
