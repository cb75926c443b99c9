/*
 * Shows one page of the photo viewer pager in a zoomable SubsamplingScaleImageView, using a uri
 * and orientation supplied through the setters or restored from saved state. The views are looked
 * up only when a uri is known. onResume calls showLoading and then loadImage on those views, so a
 * page must have its uri by the time onCreateView runs. loadImage sets the tap handlers that
 * toggle the activity's bars and the image event callbacks, guarded by listenersSet. showLoading
 * resets that guard, so each resume reloads the image, and load errors replace the image with an
 * error text.
 */
package com.calletor.gpsmapcamera.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.PhotoViewerActivity;

/**
 * Fragment part of view pager
 */
public class PhotoPageFragment extends Fragment {
    /**
     * Set in onCreateView by a cast, so the host must be a PhotoViewerActivity or a
     * ClassCastException follows.
     */
    PhotoViewerActivity activity;
    View rootView;
    public RelativeLayout rootLayout;
    public SubsamplingScaleImageView imageView;
    public TextView textView;
    private String uri;
    private int orientation;

    /**
     * Set to true by the image callbacks in loadImage; nothing in this class clears them.
     */
    public boolean imageReady, imageLoaded, previewError, loadError, tileError;

    public boolean listenersSet = false;


    /**
     * The index is ignored; the page gets its content only through setUri and setOrientation.
     */
    @SuppressLint("ValidFragment")
    public PhotoPageFragment(int index) {
    }

    public PhotoPageFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        showLoading();
        loadImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.view_pager_page, container, false);
        activity = (PhotoViewerActivity) getActivity();
        // Saved values are restored only when no uri was supplied, so a value from setUri takes
        // precedence over the saved state.
        if (savedInstanceState != null && uri == null && savedInstanceState.containsKey("uri")) {
            uri = savedInstanceState.getString("uri");
            orientation = savedInstanceState.getInt("orientation");
        }
        // Without a uri the view fields stay null, and the showLoading and loadImage calls in
        // onResume rely on them.
        if (uri != null) {

            rootLayout = (RelativeLayout) rootView.findViewById(R.id.root);
            imageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.imageView);
            textView = (TextView) rootView.findViewById(R.id.textView);
        }
        return rootView;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setOrientation(int o) {
        orientation = o;
    }

    /**
     * recycle drops the previously decoded image, and clearing listenersSet makes the next
     * loadImage run in full instead of returning early.
     */
    public void showLoading() {
        textView.setText(getString(R.string.loading));
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        if (imageView != null) imageView.recycle();
        listenersSet = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // uri and orientation are saved whenever a uri is set, with or without a view, so a
        // recreated page binds its views again. Otherwise a later onCreateView finds no "uri" key
        // and keeps whatever setUri supplied.
        if (uri != null) {
            outState.putString("uri", uri);
            outState.putInt("orientation", orientation);
        }
    }

    public void loadImage() {
        if (listenersSet) return;

        // Taps on the image reach the image view's own listener rather than the root's, so both
        // carry the same bar toggle.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.barsVisible) {
                    activity.hideBars();
                } else {
                    activity.showBars();
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.barsVisible) {
                    activity.hideBars();
                } else {
                    activity.showBars();
                }
            }
        });

        // Only the callbacks that hide the image show decode_error. onPreviewLoadError records
        // previewError but leaves the loading text visible.
        imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                imageReady = true;
            }

            @Override
            public void onImageLoaded() {
                imageLoaded = true;
                // The loading text disappears only once the full image has loaded, not at onReady.
                textView.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception ex) {
                loadError = true;
                textView.setText(PhotoPageFragment.this.getString(R.string.decode_error));
                imageView.setVisibility(View.GONE);
            }

            @Override
            public void onPreviewLoadError(Exception ex) {
                previewError = true;
            }

            @Override
            public void onTileLoadError(Exception ex) {
                tileError = true;
                textView.setText(PhotoPageFragment.this.getString(R.string.decode_error));
                imageView.setVisibility(View.GONE);
            }
        });

        // The orientation is applied before the image source is set.
        imageView.setOrientation(orientation);
        imageView.setImage(ImageSource.uri(uri));
        // Once this is set, a further loadImage call returns at once until showLoading clears the
        // flag.
        listenersSet = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
