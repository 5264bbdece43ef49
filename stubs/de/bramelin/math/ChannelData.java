// Stand-in for the host platform: the channel data of a hit and its scratch tuples.
package de.bramelin.math;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * The channel values at a hit. A sink holds the hit's own input channels and the scratch tuples;
 * {@link #getData(ChannelMap)} gives the data of a map at the same hit.
 */
public class ChannelData
{
	private static final int CHANNELS = 32;

	public final Vector3f v3f0 = new Vector3f ();
	public final Vector3f v3f1 = new Vector3f ();
	public final Vector3f v3f2 = new Vector3f ();
	public final Vector3f v3f3 = new Vector3f ();
	public final Vector3f w3f0 = new Vector3f ();
	public final Point2f p2f0 = new Point2f ();
	public final Point3f p3f0 = new Point3f ();
	public final Point3f p3f1 = new Point3f ();
	public final Point3f p3f2 = new Point3f ();
	public final Point3f p3f3 = new Point3f ();
	public final Tuple3f q3f0 = new Point3f ();

	private final ChannelData sink;
	private final ChannelMap map;
	private final float[] values = new float[CHANNELS];

	/** Makes the sink of a hit. */
	public ChannelData ()
	{
		this.sink = this;
		this.map = null;
	}

	private ChannelData (ChannelData sink, ChannelMap map)
	{
		this.sink = sink;
		this.map = map;
	}

	public ChannelData getSink ()
	{
		return sink;
	}

	/** The data of {@code map} at this hit. */
	public ChannelData getData (ChannelMap map)
	{
		return new ChannelData (sink, map);
	}

	public void setFloat (int channel, float value)
	{
		values[channel] = value;
	}

	/** Sets the channels {@code channel} to {@code channel + 2}. */
	public void setTuple3f (int channel, Tuple3f value)
	{
		values[channel] = value.x;
		values[channel + 1] = value.y;
		values[channel + 2] = value.z;
	}

	public float getFloatValue (ChannelData sink, int channel)
	{
		return (map != null) ? map.getFloatValue (sink, channel) : values[channel];
	}

	/** Reads the channels {@code channel} to {@code channel + 2} into {@code out}. */
	public void getTuple3f (Tuple3f out, ChannelData sink, int channel)
	{
		out.set (getFloatValue (sink, channel), getFloatValue (sink, channel + 1),
			getFloatValue (sink, channel + 2));
	}
}
