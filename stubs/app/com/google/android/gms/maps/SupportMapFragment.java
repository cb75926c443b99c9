// Stand-in for Google Maps' SupportMapFragment (play-services-maps): a support Fragment whose view
// is the stand-in map's plain MapSurface. getMapAsync hands the map over on the main thread once the
// view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMapOptions options = new GoogleMapOptions();
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    private GoogleMap map() {
        if (map == null) {
            map = new GoogleMap(options.mapType);
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext(), map());
        map().view = surface;
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> ready = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : ready) {
            handOver(callback);
        }
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.view = null;
        }
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here; Google Maps throws IllegalStateException when getMapAsync is
        // called off the main thread.
        if (getView() != null) {
            handOver(callback);
        } else {
            pending.add(callback);
        }
    }

    private void handOver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map());
            }
        });
    }

    public GoogleMap getMap() {
        return map();
    }
}
