package com.calletor.gpsmapcamera.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class MyLinearLayoutManager extends LinearLayoutManager {
	/**
	 * Reused for every child: [0] is width, [1] height, both including margins.
	 */
	private int[] childDimensions = new int[2];

	@Override
	public void onMeasure(RecyclerView.v recycle, RecyclerView.z s, int widthSpec, int heightSpec) {
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);
		int width = 0;
		int height = 0;
		for(int i = 0; i < j(); i++) {
			measureChild(recycle, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childDimensions);

			// Horizontal lists add up child widths and take height from the first child; vertical
			// lists do the reverse.
			if(I() == HORIZONTAL) {
				width = width + childDimensions[0];
				if (i == 0) height = childDimensions[1];
			} else {
				height = height + childDimensions[1];
				if (i == 0) width = childDimensions[0];
			}
		}

		// An EXACTLY spec keeps the given size; any other mode uses the summed content size.
		c(widthMode == View.MeasureSpec.EXACTLY ? widthSize : width, heightMode == View.MeasureSpec.EXACTLY ? heightSize : height);
	}


	private void measureChild(RecyclerView.v recycle, int position, int widthSpec, int heightSpec, int[] dimensions) {
		View child = recycle.d(position);
		// With no view returned, dimensions keeps the previous child's values.
		if (child != null) {
			RecyclerView.p p = (RecyclerView.p) child.getLayoutParams();
			child.measure(ViewGroup.getChildMeasureSpec(widthSpec, p() + o(), p.width),
					ViewGroup.getChildMeasureSpec(heightSpec, q() + n(), p.height));

			dimensions[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
			dimensions[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;

			recycle.b(child);
		}
	}

	protected MyLinearLayoutManager() {
		super(null, null, 0, 0);
	}
}
