package com.syvorio.jigsawgenius;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.Strings;

import java.util.Map;
import java.util.Set;

/**
 * Default values for the app-wide preferences. They are written only for keys that are absent.
 */
public abstract class PreferenceDefaults {
	/**
	 * Only String, Boolean, Integer and Long values are written by applyDefaults. A value of any
	 * other type would be skipped without notice. pFirstUsed is taken when this class loads.
	 */
	private static final Map DEFAULTS = Map.ofEntries(new Map.Entry[]{
		Map.entry("pInstallMarket", AppConfig.store.getStoreName()),
		Map.entry("pFirstUsed", System.currentTimeMillis()),
		Map.entry("pSoundRequired", true),
		Map.entry("pMusicRequired", true),
		Map.entry("pRightHanded", true),
		Map.entry("pEdgesSelected", true),
		Map.entry("pImmersive", true),
		Map.entry("pHidePictures", false),
		Map.entry("pPinchToZoom", true),
		Map.entry("pAutoFilter", true),
		Map.entry("pAlphaSort", true),
		Map.entry("pTransition", 0),
		Map.entry("pGalleryCutter", false),
		Map.entry("pFlashRequired", true),
		Map.entry("pThemeName", "default"),
		Map.entry("pShopVisits", 0),
		Map.entry("jsPuzzlePack", ""),
		Map.entry("jsPictureNumber", 0),
		Map.entry("jsShapeNumber", 0),
		Map.entry("jsSizeNumber", 0),
		Map.entry("jsRotationSupport", false),
		Map.entry("jsOvalSelected", false)
	});
	/** The stored account ID.
	 * @param context The android.content.Context to use to access the
	 * account ID.
	 *
	 * @return The account ID as a string, or "0" if it
	 * cannot be found.
	 */
	public static String getAcId(Context context) {
		String id = getPreferences(context).getString("pAcId", "");
		// Both a missing ID and an empty one are reported as "0".
		return (Strings.isNullOrEmpty(id) ? "0" : id);
	}
	public static String getInstallMarket(Context context) {
		String market = getPreferences(context).getString(
			"pInstallMarket", null);
		// A stored market overrides the store configured in the build.
		return Strings.nullToDefault(market, AppConfig.store.getStoreName());
	}
	/**
	 * Obtains an object that can be used to
	 * read and write the application's preferences.
	 * @param context The android.content.Context to get the preferences for.
	 * @return A user preferences object that can be used to store or obtain settings.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName()+
			"_preferences", Context.MODE_PRIVATE);
	}
	/**
	 * Existing values are never overwritten. An editor is created and applied only when at least
	 * one key is missing.
	 */
	public static void applyDefaults(final SharedPreferences prefs) {
		Set<String> keys = DEFAULTS.keySet();
		SharedPreferences.Editor editInitPrefs = null;
		for (String key : keys) {
			if (!prefs.contains(key)) {
				if (editInitPrefs == null)
					editInitPrefs = prefs.edit();
				Object value = DEFAULTS.get(key);
				if (value instanceof String) {
					editInitPrefs.putString(key, (String)value);
				} else if (value instanceof Boolean) {
					editInitPrefs.putBoolean(key, (Boolean)value);
				} else if (value instanceof Integer) {
					editInitPrefs.putInt(key, (Integer)value);
				} else if (value instanceof Long) {
					editInitPrefs.putLong(key, (Long)value);
				}
			}
		}
		if (editInitPrefs != null) {
			editInitPrefs.apply();
		}
	}
}
