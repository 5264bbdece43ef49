// Stand-in for the host platform: a map keyed by strings.
package de.bramelin.util;

import java.util.HashMap;

/**
 * A map from strings to objects.
 */
public class StringMap extends HashMap<String, Object>
{
}
