/*
 * Drops a keystroke unless the resulting text parses as an int between the two bounds, which the
 * constructor parses from strings and accepts in either order.
 */
package com.calletor.gpsmapcamera.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {
	private int       minValue;
	private int       maxValue;

	public RangeInputFilter(String minValue, String maxValue) {
		this.minValue = Integer.parseInt(minValue);
		this.maxValue = Integer.parseInt(maxValue);
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try {
			// The candidate is the current text followed by the new text, so "1" then "5" gives
			// 15; returning null keeps the input and "" discards it.
			int input = Integer.parseInt(dest.toString() + source.toString());
			if (isInRange(minValue, maxValue, input)) return null;
		} catch (NumberFormatException nfe) { }
		return "";
	}
	
	private boolean isInRange(int min, int max, int input) {
		return max > min ? input >= min && input <= max : input >= max && input <= min;
	}
}
