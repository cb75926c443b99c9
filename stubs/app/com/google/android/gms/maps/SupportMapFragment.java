// Stand-in for Google Maps' SupportMapFragment (play-services-maps): a support Fragment whose view
// is the stand-in map's plain MapSurface. a(GoogleMapOptions) = newInstance, a(e) = getMapAsync
// (the map is handed over on the main thread once the view exists), d0() = getMap.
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
    private c map;
    private final List<e> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public static SupportMapFragment a(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    private c map() {
        if (map == null) {
            map = new c(options.mapType);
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
        List<e> ready = new ArrayList<>(pending);
        pending.clear();
        for (e callback : ready) {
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

    /** getMapAsync */
    public void a(e callback) {
        if (getView() != null) {
            handOver(callback);
        } else {
            pending.add(callback);
        }
    }

    private void handOver(final e callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.a(map());
            }
        });
    }

    /** getMap */
    public c d0() {
        return map();
    }
}
