/*
 * Sizes a RecyclerView to its content by measuring every adapter item in onMeasure, not only the
 * visible ones. Each item view is taken from the recycler, measured with its margins into the
 * shared childDimensions array, then handed back. Sizes add up along the orientation, and the
 * first item sets the size across it.
 */
package com.calletor.gpsmapcamera.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class MyLinearLayoutManager extends LinearLayoutManager {
	private int[] childDimensions = new int[2];

	@Override
	public void onMeasure(RecyclerView.Recycler recycle, RecyclerView.State s, int widthSpec, int heightSpec) {
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);
		int width = 0;
		int height = 0;
		for(int i = 0; i < getItemCount(); i++) {
			measureChild(recycle, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childDimensions);

			// Vertical example: item heights 40, 60 and 50 give a height of 150, and the width is
			// item 0's width; horizontal swaps the roles.
			if(getOrientation() == HORIZONTAL) {
				width = width + childDimensions[0];
				if (i == 0) height = childDimensions[1];
			} else {
				height = height + childDimensions[1];
				if (i == 0) width = childDimensions[0];
			}
		}

		// Only an EXACTLY spec overrides the computed size, so AT_MOST also takes the summed
		// content size, even past the parent's limit.
		setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? widthSize : width, heightMode == View.MeasureSpec.EXACTLY ? heightSize : height);
	}


	/**
	 * Writes its results into dimensions instead of returning them; a null view leaves the
	 * previous values in the array.
	 */
	private void measureChild(RecyclerView.Recycler recycle, int position, int widthSpec, int heightSpec, int[] dimensions) {
		View child = recycle.getViewForPosition(position);
		if (child != null) {
			RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
			child.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width),
					ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height));

			dimensions[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
			dimensions[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;

			// Handing the view back lets the recycler reuse it during layout.
			recycle.recycleView(child);
		}
	}

	protected MyLinearLayoutManager() {
		super(null, null, 0, 0);
	}
}
