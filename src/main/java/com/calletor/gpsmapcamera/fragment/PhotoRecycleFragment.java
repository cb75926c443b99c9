/*
 * Hosts a horizontally scrolling staggered grid of the owning PhotoViewerActivity's photos.
 * onCreateView builds an ImageFetcher with an image cache, a layout manager whose span count is
 * the activity's rowMode, and a PhotoAdapter over the activity's photo list with an item size
 * taken from the screen. setSpanCount swaps in a new layout manager, and needs onCreateView to
 * have run first, since recyclerView is assigned there.
 */
package com.calletor.gpsmapcamera.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.PhotoViewerActivity;
import com.calletor.gpsmapcamera.adapter.PhotoAdapter;

import lib.media.image.bitmap.loader.ImageFetcher;
import lib.media.image.bitmap.loader.cache.CacheParams;

public class PhotoRecycleFragment extends Fragment {
	private PhotoViewerActivity activity;
	public ImageFetcher imageFetcher;
	public RecyclerView recyclerView;
	public PhotoAdapter adapter;
	DisplayMetrics displayMetrics;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.photo_recycle_view, container, false);
		// The cast requires the host to be a PhotoViewerActivity; its rowMode and photos are read
		// below.
		activity = (PhotoViewerActivity) getActivity();

		// The cache gets a size fraction of 0.1 and is registered through the activity's support
		// fragment manager.
		CacheParams cacheParams = new CacheParams(getActivity(), null);
		cacheParams.setCacheSizeFraction(0.1f);

		imageFetcher = new ImageFetcher(getActivity(), 128, getActivity().getContentResolver());
		imageFetcher.setLoadingImage(R.drawable.empty_photo);
		imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
		// size, so it can skip full relayouts.
		recyclerView.setHasFixedSize(true);
		// use a staggered grid layout manager
		int row = activity.rowMode;
		// With HORIZONTAL orientation the spans are rows, so rowMode is the number of rows and the
		// grid scrolls sideways.
		MyStaggeredGridLayoutManager mStaggeredLayoutManager = new MyStaggeredGridLayoutManager(row, StaggeredGridLayoutManager.HORIZONTAL);

		recyclerView.setLayoutManager(mStaggeredLayoutManager);

		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// The shorter screen side divided by five sizes each item, e.g. a 1080x1920 display gives
		// 216 pixels in either orientation.
		int width_and_height = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
		adapter = new PhotoAdapter(activity, activity.photos, imageFetcher, width_and_height/5);
		recyclerView.setAdapter(adapter);

		return rootView;
	}


    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void setSpanCount(int spanCount) {
		MyStaggeredGridLayoutManager mStaggeredLayoutManager = new MyStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(mStaggeredLayoutManager);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
