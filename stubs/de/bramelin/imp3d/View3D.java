// Stand-in for the host platform: the 3-D view. It draws the objects put into it through a
// RenderState into an image instead of a window.
package de.bramelin.imp3d;

import de.bramelin.imp.View;
import de.bramelin.pf.ui.Workbench;
import de.bramelin.xl.lang.ObjectConsumer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A 3-D view of a workbench. It shows the objects put into its scene; the last view made for a
 * workbench is its default view.
 */
public class View3D extends View
{
	private static final Map<Workbench, View3D> DEFAULT_VIEWS = new HashMap<> ();

	private final List<Object> scene = new ArrayList<> ();
	private final int width;
	private final int height;
	private final Component component = new Component ();
	private BufferedImage image;

	public View3D (Workbench workbench, int width, int height)
	{
		super (workbench);
		this.width = width;
		this.height = height;
		DEFAULT_VIEWS.put (workbench, this);
	}

	/** The default 3-D view of {@code workbench}, or {@code null}. */
	public static View3D getDefaultView (Workbench workbench)
	{
		return DEFAULT_VIEWS.get (workbench);
	}

	/** Puts {@code object} into the scene; it is shown when it is {@link Renderable}. */
	public void add (Object object)
	{
		scene.add (object);
	}

	public Component getViewComponent ()
	{
		return component;
	}

	/** Draws the scene anew. */
	public void repaint ()
	{
		image = render (width, height);
	}

	/** Draws the scene into a new image of the given size. */
	public BufferedImage render (int width, int height)
	{
		BufferedImage img = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics ();
		g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor (Color.DARK_GRAY);
		g.fillRect (0, 0, width, height);
		RenderState rs = new ImageRenderState (g, width, height);
		for (Object o : scene)
		{
			if (o instanceof Renderable)
			{
				((Renderable) o).draw (o, false, rs);
			}
		}
		g.dispose ();
		return img;
	}

	/**
	 * The component that shows the view.
	 */
	public class Component
	{
		/** Hands the picture the view shows to {@code consumer}. */
		public void makeSnapshot (ObjectConsumer<RenderedImage> consumer)
		{
			if (image == null)
			{
				repaint ();
			}
			consumer.consume (image);
		}
	}
}
