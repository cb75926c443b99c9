/*
 * Renders a Google map off screen and captures it as a bitmap. startMap sizes a hidden square
 * container and creates a map fragment in it. onMapReady then stores the map, makes its view
 * non-clickable, turns off the UI settings and sets snapshotReady. moveCamera clears
 * snapshotTaken, moves the camera and registers this object for the loaded callback. When the map
 * has loaded, onMapLoaded copies the view into snapshot and sets snapshotTaken. Changing the map
 * type rebuilds the fragment and resets these fields.
 */
package com.calletor.gpsmapcamera.map;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;

public class MapFragmentHolder implements com.google.android.gms.maps.OnMapReadyCallback, com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback {
    MainActivity activity = null;
    public   com.google.android.gms.maps.GoogleMap  map = null;

    public  double latitude;
    public  double longitude;
    public  View mapView = null;
    public Bitmap snapshot = null;
    public  boolean snapshotReady = false;
    public  boolean snapshotTaken = false;
    public int zoom = 15;
    public int mapType = 0;

    public Object lock = new Object();

    // Map finished loading: copy the rendered map view into a bitmap
    @Override
    public void onMapLoaded() {
        // Reads mapView once into a local. If onMapReady has not found the view yet, nothing is
        // captured and snapshotTaken stays false.
        View view = mapView;
        if (view == null)
            return;
        view.setDrawingCacheEnabled(true);
        // The cached bitmap is copied as an immutable ARGB_8888 bitmap before the cache is
        // destroyed, so snapshot does not depend on the cache.
        snapshot = view.getDrawingCache(true).copy( Bitmap.Config.ARGB_8888, false);
        view.destroyDrawingCache();
        snapshotTaken = true;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    // Square container sized to the shorter screen side (at most 640 px), moved off screen
    public void resizeMapContainer() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int w = displaymetrics.widthPixels;
        int h = displaymetrics.heightPixels;
        int size = w < h ? w : h;
        if (size >= 640) {
            size = 640;
        }
        FrameLayout mapContainer = (FrameLayout)activity.findViewById(R.id.map_container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mapContainer.getLayoutParams();
        params.width = size;
        params.height = size;
        // Negative margins equal to the size move the square entirely outside the visible area.
        // For example, a 1080x1920 screen gives a 640x640 container placed at -640,-640.
        params.leftMargin = -size;
        params.topMargin = -size;
        mapContainer.setLayoutParams(params);
    }


    public void createMapFragment() {
        // Resets every reference and flag first, so the previous fragment's map or bitmap is not
        // used before the new map reports in.
        map = null;
        mapView = null;
        snapshot = null;
        snapshotReady = false;
        snapshotTaken = false;

        GoogleMapOptions options = new GoogleMapOptions();
        options.h(true);
        options.c(true);
        options.b(false);
        options.j(false);
        options.k(false);
        options.f(false);
        options.e(false);
        options.g(false);
        // A type index of 0..3 becomes map type 1..4, and any other value leaves the options'
        // default.
        if (mapType == 0) {
            options.mapType(1);
        } else if (mapType == 1) {
            options.mapType(2);
        } else if (mapType == 2) {
            options.mapType(3);
        } else if (mapType == 3) {
            options.mapType(4);
        }
        SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.map_container, mapFragment);
        // commitAllowingStateLoss lets the replacement happen even after the activity has saved
        // its state.
        ft.commitAllowingStateLoss();
        mapFragment.getMapAsync(this);

    }
    public void startMap() {
        resizeMapContainer();
        createMapFragment();
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {

        map = googleMap;
        if (map == null) return;

        // Looks the fragment up by map_container, the container it was added to.
        SupportMapFragment mapFragment = (SupportMapFragment)activity.getSupportFragmentManager().findFragmentById(R.id.map_container);

        if (mapFragment != null) {
            mapView = mapFragment.getView();
            if(mapView != null)
                mapView.setClickable(false);
        }
        com.google.android.gms.maps.UiSettings uiSettings = map.getUiSettings();
        if(uiSettings != null) {
            uiSettings.a(false);
            uiSettings.d(false);
            uiSettings.b(false);
            uiSettings.c( false);
            uiSettings.e( false);
            uiSettings.f(false);
        }
        snapshotReady = true;

    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        createMapFragment();
    }

    /**
     * snapshotTaken is cleared even when no map exists yet, so an earlier capture is not mistaken
     * for the new position. With a map, the camera jumps at once and this holder waits for the
     * loaded callback.
     */
    public void moveCamera(double latitude, double longitude, int zoom) {
        snapshotTaken = false;
        if(map == null) return;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        LatLng position = new LatLng(latitude, longitude);
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, zoom));
        map.setOnMapLoadedCallback(this);
    }

}
