// Stand-in for Google Maps' GoogleMap (play-services-maps), a renderer that cannot run here. It keeps
// the camera (target, zoom) and the map type; moving the camera updates them, then (on the main
// thread) calls the camera-change listener and the one-shot map-loaded callback. Its view
// (MapSurface) draws one plain colour per map type and pans on a drag.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(com.google.android.gms.maps.model.Marker marker);

        View getInfoContents(com.google.android.gms.maps.model.Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public static final float MIN_ZOOM = 2.0f;
    public static final float MAX_ZOOM = 21.0f;

    int mapType;
    LatLng target = new LatLng(0.0, 0.0);
    float zoom = MIN_ZOOM;
    boolean myLocationEnabled;
    final com.google.android.gms.maps.UiSettings uiSettings = new com.google.android.gms.maps.UiSettings();
    final List<com.google.android.gms.maps.model.Marker> markers = new ArrayList<>();
    InfoWindowAdapter infoWindowAdapter;
    OnCameraChangeListener cameraChangeListener;
    OnMapLoadedCallback loadedCallback;
    OnMapClickListener clickListener;
    View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    GoogleMap(int mapType) {
        this.mapType = mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        redraw();
    }

    public com.google.android.gms.maps.UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: this stub draws no location dot and checks no permission, whereas Google
        // Maps throws a SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public com.google.android.gms.maps.model.Marker addMarker(MarkerOptions options) {
        com.google.android.gms.maps.model.Marker marker = new com.google.android.gms.maps.model.Marker(options);
        markers.add(marker);
        // The marker is kept but never drawn. The info-window adapter is never asked for a view
        // here, unlike in Google Maps.
        redraw();
        return marker;
    }

    public void moveCamera(com.google.android.gms.maps.CameraUpdate update) {
        moveTo(update.target, update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    void moveTo(LatLng newTarget, float newZoom) {
        target = newTarget;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        redraw();
        final CameraPosition position = new CameraPosition(target, zoom);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
                OnMapLoadedCallback callback = loadedCallback;
                // Cleared before the call, so the callback fires once, after the first camera
                // move, whereas Google Maps calls it once the tiles have rendered.
                loadedCallback = null;
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    void click(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
