/*
 * Saves doubles in SharedPreferences as the long holding their bits and decodes them back; the
 * default is encoded too, so a missing key returns it.
 */
package com.calletor.gpsmapcamera.util;

import android.content.SharedPreferences;

public class PrefsUtils {
	
	static public SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
		   return edit.putLong(key, Double.doubleToRawLongBits(value));
	}
	
	static public double getDouble(SharedPreferences prefs, final String key, final double defaultValue) {
		   return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
	}
}
