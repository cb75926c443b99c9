/*
 * Thin subclass that passes the span count and orientation unchanged to
 * StaggeredGridLayoutManager.
 */
package com.calletor.gpsmapcamera.fragment;

import android.support.v7.widget.StaggeredGridLayoutManager;

public class MyStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

	public MyStaggeredGridLayoutManager(int spanCount, int orientation) {
		super(spanCount, orientation);
	}
}
