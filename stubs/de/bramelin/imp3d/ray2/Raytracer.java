// Stand-in for the host platform: the raytracer. It traces no rays; it renders what the view
// shows as the viewport draws it.
package de.bramelin.imp3d.ray2;

import de.bramelin.imp.Renderer;
import de.bramelin.imp3d.View3D;
import de.bramelin.imp3d.shading.ShaderEnergyCheck;
import de.bramelin.pf.ui.Workbench;

import java.awt.image.BufferedImage;

/**
 * Renders what its 3-D view shows at its size and hands the image to its observers.
 */
public class Raytracer extends Renderer
{
	public Raytracer ()
	{
	}

	/** A raytracer of the workbench's default view. */
	public Raytracer (Workbench workbench, int width, int height)
	{
		this.view = View3D.getDefaultView (workbench);
		this.width = width;
		this.height = height;
	}

	@Override
	public void render ()
	{
		ShaderEnergyCheck.renderGeneration++;
		BufferedImage image = ((View3D) view).render (width, height);
		imageUpdate (image, ALLBITS, 0, 0, width, height);
	}

	@Override
	public void dispose ()
	{
	}

	@Override
	public String getName ()
	{
		return "Raytracer";
	}
}
