// Stand-in for the host platform: the viewport's render state, drawing into an image with one
// fixed projection.
package de.bramelin.imp3d;

import de.bramelin.graph.GraphState;
import de.bramelin.imp3d.shading.Shader;
import de.bramelin.math.Pool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3f;

/**
 * Draws into an image. A scene point (x, y, z) goes to the pixel (w / 2 + s (x + 0.35 z),
 * h / 2 - s (y + 0.35 z)) with s = min (w, h) / 6, so the view looks down on the xy plane,
 * slightly from the side.
 */
class ImageRenderState implements RenderState
{
	private static final int[][] BOX_FACES = {{0, 1, 3, 2}, {4, 5, 7, 6}, {0, 1, 5, 4},
		{2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5}};

	private final Graphics2D g;
	private final int width;
	private final int height;
	private final double scale;
	private final Pool pool = new Pool ();

	ImageRenderState (Graphics2D g, int width, int height)
	{
		this.g = g;
		this.width = width;
		this.height = height;
		this.scale = Math.min (width, height) / 6.0;
	}

	@Override
	public Pool getPool ()
	{
		return pool;
	}

	@Override
	public GraphState getRenderGraphState ()
	{
		return null;
	}

	private Point2D project (double x, double y, double z, Matrix4d t)
	{
		Point3d p = new Point3d (x, y, z);
		if (t != null)
		{
			t.transform (p);
		}
		return new Point2D.Double (width / 2.0 + scale * (p.x + 0.35 * p.z),
			height / 2.0 - scale * (p.y + 0.35 * p.z));
	}

	private static Color toColor (Tuple3f c)
	{
		return new Color (clamp (c.x), clamp (c.y), clamp (c.z));
	}

	private static float clamp (float v)
	{
		return Math.max (0, Math.min (1, v));
	}

	@Override
	public void drawLine (Tuple3f start, Tuple3f end, Tuple3f color, int highlight, Matrix4d t)
	{
		g.setColor (toColor (color));
		g.draw (new Line2D.Double (project (start.x, start.y, start.z, t),
			project (end.x, end.y, end.z, t)));
	}

	@Override
	public void drawBox (float halfWidth, float halfLength, float halfHeight, Shader s,
		int highlight, boolean wireframe, Matrix4d t)
	{
		Point2D[] corners = new Point2D[8];
		for (int i = 0; i < 8; i++)
		{
			corners[i] = project (((i & 1) == 0) ? -halfWidth : halfWidth,
				((i & 2) == 0) ? -halfLength : halfLength, ((i & 4) == 0) ? -halfHeight : halfHeight, t);
		}
		g.setColor (new Color (s.getAverageColor (), true));
		Area box = new Area ();
		for (int[] face : BOX_FACES)
		{
			Path2D.Double p = new Path2D.Double ();
			p.moveTo (corners[face[0]].getX (), corners[face[0]].getY ());
			for (int k = 1; k < 4; k++)
			{
				p.lineTo (corners[face[k]].getX (), corners[face[k]].getY ());
			}
			p.closePath ();
			if (wireframe)
			{
				g.draw (p);
			}
			else
			{
				box.add (new Area (p));
			}
		}
		g.fill (box);
	}

	@Override
	public boolean getWindowPos (Tuple3f location, Tuple2f out)
	{
		Point2D p = project (location.x, location.y, location.z, null);
		out.set ((float) p.getX (), (float) p.getY ());
		return p.getX () >= 0 && p.getX () < width && p.getY () >= 0 && p.getY () < height;
	}

	@Override
	public void drawString (int x, int y, String s, Font font, Tuple3f color)
	{
		g.setFont (font);
		g.setColor (toColor (color));
		g.drawString (s, x, y);
	}

	@Override
	public void drawSceneLabel (float x, float y, float z, String s, Font font, Tuple3f color)
	{
		Point2D p = project (x, y, z, null);
		drawString ((int) p.getX (), (int) p.getY (), s, font, color);
	}
}
