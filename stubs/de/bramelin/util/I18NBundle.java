// Stand-in for the host platform: a bundle of translated texts.
package de.bramelin.util;

/**
 * The translated texts of the user interface.
 */
public class I18NBundle
{
}
