/*
 * Bundles a fill paint, a stroke paint and their Dimensions, all initially null.
 */
package com.calletor.gpsmapcamera.util;

import android.graphics.Paint;

public class OverlayPaints {
	public Paint fillPaint = null;
	public Paint strokePaint = null;
	public Dimensions dimensions = null;
}
