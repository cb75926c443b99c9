/*
 * Exposes one method that takes the main activity as its argument.
 */
package com.calletor.gpsmapcamera.paintstyle;

import com.calletor.gpsmapcamera.activity.MainActivity;

public class ActivityBinder {

	public void bindActivity(MainActivity view) {
	}
	
}
