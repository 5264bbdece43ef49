// Stand-in for the host platform: a consumer of objects.
package de.bramelin.xl.lang;

/**
 * Takes objects handed to it.
 */
public interface ObjectConsumer<T>
{
	void consume (T value);
}
