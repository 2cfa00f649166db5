package com.ibm.iehs.updater.data;

import com.ibm.iehs.updater.WebUpdaterPlugin;

/**
 * Utility class to access web updater preferences.
 */

public class WebUpdaterPreferences {

	/**
	 * Gets the info page to display when updates failed.
	 */
	public static String getInfoPageForUpdateFailure() {
		// Returns the stored preference string for this key, or the preference store's default.
		return WebUpdaterPlugin.getDefault().getPluginPreferences().getString("infoPageForUpdateFailure");
	}
	
	public static boolean isZOS() {
		// False unless the preference is set true.
		return WebUpdaterPlugin.getDefault().getPluginPreferences().getBoolean("isZOS");
	}
	
	public static int getResponseBufferSize() {
		// Zero unless the preference is set.
		return WebUpdaterPlugin.getDefault().getPluginPreferences().getInt("responseBufferSize");
	}
	
}
