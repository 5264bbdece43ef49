// Stand-in for the host platform: the base of the renderers.
package de.bramelin.imp;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A renderer of a view. It hands every image it makes on to its observers.
 */
public abstract class Renderer implements ImageObserver
{
	protected View view;
	protected int width;
	protected int height;

	private final List<ImageObserver> observers = new CopyOnWriteArrayList<> ();

	/** Sets the view and the image size, then initialises the renderer. */
	public void initialize (View view, int width, int height)
	{
		this.view = view;
		this.width = width;
		this.height = height;
		initializeImpl ();
	}

	/** Initialises a renderer whose view and size are set. */
	protected void initializeImpl ()
	{
	}

	public abstract void render () throws IOException;

	public abstract void dispose ();

	public abstract String getName ();

	public void addImageObserver (ImageObserver observer)
	{
		observers.add (observer);
	}

	/** Hands {@code img} on to the observers; returns whether any of them wants more. */
	@Override
	public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height)
	{
		boolean more = false;
		for (ImageObserver o : observers)
		{
			more |= o.imageUpdate (img, infoflags, x, y, width, height);
		}
		return more;
	}
}
