// Stand-in for Google Maps' GoogleMap (play-services-maps), a renderer that cannot run here. It keeps
// the camera (target, zoom) and the map type; moving the camera updates them, then (on the main
// thread) calls the camera-change listener and the one-shot map-loaded callback. Its view
// (MapSurface) draws one plain colour per map type and pans on a drag. Member names as the app calls
// them: a(int) = setMapType, b() = getUiSettings, a(boolean) = setMyLocationEnabled, a() = clear,
// a(MarkerOptions) = addMarker, a(CameraUpdate) = moveCamera, a(c.e) = setInfoWindowAdapter,
// a(c.f) = setOnCameraChangeListener, a(c.g) = setOnMapLoadedCallback, a(c.h) = setOnMapClickListener.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** InfoWindowAdapter: a = getInfoWindow, b = getInfoContents. */
    public interface e {
        View a(com.google.android.gms.maps.model.c marker);

        View b(com.google.android.gms.maps.model.c marker);
    }

    /** OnCameraChangeListener: a = onCameraChange. */
    public interface f {
        void a(CameraPosition position);
    }

    /** OnMapLoadedCallback: M = onMapLoaded. */
    public interface g {
        void M();
    }

    /** OnMapClickListener: a = onMapClick. */
    public interface h {
        void a(LatLng point);
    }

    public static final float MIN_ZOOM = 2.0f;
    public static final float MAX_ZOOM = 21.0f;

    int mapType;
    LatLng target = new LatLng(0.0, 0.0);
    float zoom = MIN_ZOOM;
    boolean myLocationEnabled;
    final com.google.android.gms.maps.f uiSettings = new com.google.android.gms.maps.f();
    final List<com.google.android.gms.maps.model.c> markers = new ArrayList<>();
    e infoWindowAdapter;
    f cameraChangeListener;
    g loadedCallback;
    h clickListener;
    View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    c(int mapType) {
        this.mapType = mapType;
    }

    public void a(int mapType) {
        this.mapType = mapType;
        redraw();
    }

    public com.google.android.gms.maps.f b() {
        return uiSettings;
    }

    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void a() {
        markers.clear();
        redraw();
    }

    public com.google.android.gms.maps.model.c a(MarkerOptions options) {
        com.google.android.gms.maps.model.c marker = new com.google.android.gms.maps.model.c(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void a(com.google.android.gms.maps.a update) {
        moveTo(update.target, update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void a(e adapter) {
        infoWindowAdapter = adapter;
    }

    public void a(f listener) {
        cameraChangeListener = listener;
    }

    public void a(g callback) {
        loadedCallback = callback;
    }

    public void a(h listener) {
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
                    cameraChangeListener.a(position);
                }
                g callback = loadedCallback;
                loadedCallback = null;
                if (callback != null) {
                    callback.M();
                }
            }
        });
    }

    void click(LatLng point) {
        if (clickListener != null) {
            clickListener.a(point);
        }
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
