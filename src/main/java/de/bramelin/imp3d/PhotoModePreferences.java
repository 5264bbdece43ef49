package de.bramelin.imp3d;

import de.bramelin.pf.registry.Item;
import de.bramelin.pf.ui.Workbench;
import de.bramelin.util.EnumerationType;

/**
 * Utility class for photo-mode tone-mapping preferences.
 *
 * <p>The global preferences are registered under {@link #REGISTRY_PATH}
 * and provide the default tone mode and exposure.
 */
public final class PhotoModePreferences
{
	/** Registry path for the global photo-mode preference item. */
	public static final String REGISTRY_PATH = "/renderers/3d/photomode";

	/**
	 * Enum type for the tone-mode preference dropdown.
	 * Values are stored as integers in the registry.
	 */
	public static final EnumerationType TONE_MODE_TYPE = new EnumerationType(
		"photoToneMode", new String[] {"None", "Reinhard", "ACES"});

	/**
	 * Reads the global tone-mode default from the registry.
	 *
	 * @param wb  workbench (may be {@code null} for safe-fallback)
	 * @return the tone mode constant from {@link ImageToneMapper}
	 */
	public static int getGlobalToneMode(Workbench wb)
	{
		// A null workbench, a missing item and a missing key all yield ACES, so every fallback
		// path agrees.
		if (wb == null) return ImageToneMapper.TONE_ACES;
		Item item = Item.resolveItem(wb, REGISTRY_PATH);
		if (item == null) return ImageToneMapper.TONE_ACES;
		// The stored value must be a Number. It is not range-checked; ImageToneMapper.apply treats
		// unknown modes like TONE_NONE.
		return ((Number) item.get("toneMode",
			Integer.valueOf(ImageToneMapper.TONE_ACES))).intValue();
	}

	/**
	 * Reads the global exposure default from the registry.
	 *
	 * @param wb  workbench (may be {@code null} for safe-fallback)
	 * @return exposure multiplier (1.0 = neutral)
	 */
	public static float getGlobalExposure(Workbench wb)
	{
		if (wb == null) return 1.0f;
		Item item = Item.resolveItem(wb, REGISTRY_PATH);
		if (item == null) return 1.0f;
		// The result is not checked for sign; apply later replaces non-positive exposure with 1.
		return ((Number) item.get("exposure", Float.valueOf(1.0f))).floatValue();
	}
}
