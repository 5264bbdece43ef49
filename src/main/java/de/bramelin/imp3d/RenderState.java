package de.bramelin.imp3d;

import de.bramelin.graph.GraphState;
import de.bramelin.imp3d.shading.Shader;
import de.bramelin.math.Pool;

import java.awt.Font;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3f;

/**
 * What a viewport offers to the objects that draw themselves into it. A {@code null} transformation
 * stands for the object's own coordinates as they are.
 */
public interface RenderState
{
	/** Scratch tuples, overwritten by the next user. */
	Pool getPool ();

	/** The graph state the viewport draws in; may be {@code null}. */
	GraphState getRenderGraphState ();

	/** Draws a line from {@code start} to {@code end} in {@code color}. */
	void drawLine (Tuple3f start, Tuple3f end, Tuple3f color, int highlight, Matrix4d t);

	/** Draws a box centred at the origin of {@code t}, filled with the shader's colour. */
	void drawBox (float halfWidth, float halfLength, float halfHeight, Shader s, int highlight,
		boolean wireframe, Matrix4d t);

	/**
	 * Projects {@code location} into the window. Returns whether it lies in the window.
	 */
	boolean getWindowPos (Tuple3f location, Tuple2f out);

	/** Draws a string at a window position. */
	void drawString (int x, int y, String s, Font font, Tuple3f color);

	/** Draws a string at a point of the scene. */
	void drawSceneLabel (float x, float y, float z, String s, Font font, Tuple3f color);
}
