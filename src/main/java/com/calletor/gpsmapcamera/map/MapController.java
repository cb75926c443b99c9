/*
 * Drives the Google map shown in the EditPoiActivity layout under googleMapAndroidV2. setActivity
 * must be called first, because every other method reads activity, and setPosition should come
 * before drawing, because the marker and camera both use position. initMap fetches the map once
 * from the fragment. When a map is available, it configures the type, UI, listeners and marker and
 * shows the type spinner and full-screen button. refreshMap later clears the map, re-adds the
 * marker and, when following, recenters on position. Camera moves feed the activity's zoom level
 * and its pendingLocations list.
 */
package com.calletor.gpsmapcamera.map;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.EditPoiActivity;

public class MapController {

    EditPoiActivity activity = null;
    public com.google.android.gms.maps.GoogleMap map = null;
    LatLng position = null;
    boolean markerVisible = false;
    boolean followCamera = true;

    /**
     * Adds one centered marker at position, using the before-edit drawable and titled with the
     * PhotoPosition string, only after setMarkerVisible(true). Both callers clear the map first,
     * so repeated calls don't stack markers.
     */
    private void addPhotoMarker() {
        if (markerVisible) {
            MarkerOptions options = new MarkerOptions();
            options.position(position);
            options.title(activity.getString(R.string.PhotoPosition));
            options.anchor(0.5f, 0.5f);
            options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.edit_poi_before));
            map.addMarker(options);
        }
    }

    /**
     * While no map has been obtained, shows a short map_not_ready toast and returns false so the
     * caller can stop.
     */
    private boolean ensureMapReady() {
        if (map == null) {
            Toast.makeText(activity, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Applies the activity's map type, UI settings, the my-location layer and the listeners. Then
     * it clears the map, redraws the marker and installs the info-window adapter. It is called
     * only from initMap after map became non-null.
     */
    private  void configureMap() {

        // Setting index 0..3 maps to map type 1..4; anything else falls back to 1
        switch (activity.mapType) {
            case 0:
                if (map != null) {
                    map.setMapType(1);
                }
                break;
            case 1:
                if (map != null) {
                    map.setMapType(2);
                };
                break;
            case 2:
                if (map != null) {
                    map.setMapType(3);
                }
                break;
            case 3:
                if (map != null) {
                    map.setMapType(4);
                }
                break;
            default:
                if (map != null) {
                    map.setMapType(1);
                }
                break;
        }
        map.getUiSettings().a(true);
        map.getUiSettings().f(true);
        map.getUiSettings().e(true);
        // Turns on the my-location layer, which needs location permission to have been granted.
        map.setMyLocationEnabled(true);
        map.getUiSettings().b(false);
        // Each camera change stores the new zoom on the activity and queues the camera target as a
        // LatLngPoint. The add is synchronized on the list so it can be shared with code that
        // reads the list under the same lock.
        map.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition p) {
                activity.mapZoomLevel = p.zoom;
                LatLngPoint location = new LatLngPoint(p.target.latitude, p.target.longitude);
                synchronized (activity.pendingLocations) {
                    activity.pendingLocations.add(location);
                }
            }
        });
        map.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });
        map.clear();
        addPhotoMarker();
        map.setInfoWindowAdapter(new InfoWindowAdapter());

        // Waits for the map view's layout pass. The listener removes itself after one run, using
        // the older method name before Jelly Bean, where removeOnGlobalLayoutListener does not
        // exist.
        final View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2).getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(position);
                    builder.build();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

    }

    /**
     * Picks the info-window style by state: 1 returns a full custom window from
     * custom_info_window, and 2 returns custom contents from custom_info_contents. Otherwise both
     * methods return null, and the map draws its default window. Both views are inflated once and
     * reused for every marker.
     */
    class InfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

        private final View windowView;
        private final View contentsView;
        private int state = 0;

        InfoWindowAdapter() {
            windowView = activity.getLayoutInflater().inflate(R.layout.custom_info_window, null);
            contentsView = activity.getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        @Override
        public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
            if (state != 1) {
                return null;
            }
            bindView(marker, windowView);
            return windowView;
        }

        @Override
        public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
            if (state != 2) {
                return null;
            }
            bindView(marker, contentsView);
            return contentsView;
        }

        private void bindView(com.google.android.gms.maps.model.Marker marker, View view) {
        }
    }

    public void setActivity(EditPoiActivity activity) {
        this.activity = activity;
    }

    /**
     * Redraws from scratch: clear removes every marker, so the photo marker is added again. The
     * camera jumps, without animation, to position at activity.mapZoomLevel, but only when
     * followCamera is true, which is the default.
     */
    public void refreshMap() {
        if (!ensureMapReady()) {
            return;
        }
        map.clear();
        addPhotoMarker();
        if (followCamera) {
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, activity.mapZoomLevel));
        }
    }

    /**
     * Fetches the map only while none is held, so calls after a success do nothing. If getMap
     * still returns null, the spinner and button are hidden, and a later call tries again.
     */
    public void initMap() {
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment)activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2);
            map = mapFragment.getMap();
            if (map != null) {
                configureMap();
                activity.mapTypeSpinner.setVisibility(View.VISIBLE);
                activity.fullScreenButton.setVisibility(View.VISIBLE);
            } else {
                activity.mapTypeSpinner.setVisibility(View.INVISIBLE);
                activity.fullScreenButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Uses the same 0..3 to 1..4 translation as configureMap, and does nothing while no map is
     * held.
     */
    public void setMapType(int mapType) {
        switch (mapType) {
            case 0:
                if (map != null) {
                    map.setMapType(1);
                }
                break;
            case 1:
                if (map != null) {
                    map.setMapType(2);
                };
                break;
            case 2:
                if (map != null) {
                    map.setMapType(3);
                }
                break;
            case 3:
                if (map != null) {
                    map.setMapType(4);
                }
                break;
            default:
                if (map != null) {
                    map.setMapType(1);
                }
                break;
        }
    }

    /**
     * Shows or hides the map fragment, committing a transaction only when its hidden state
     * actually differs from the request.
     */
    public void setMapVisible(boolean visible) {
        if (visible) {
            Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2);
            if (map.isHidden()) {
                final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.show(map);
                ft.commit();
            }
        } else {
            Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2);
            if (!map.isHidden()) {
                final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.hide(map);
                ft.commit();
            }
        }

    }

    public void setMarkerVisible(boolean visible) {
        markerVisible = visible;
    }

    /**
     * Re-reads the map from the fragment every time, replacing any held reference, and returns
     * whether one is now available. Unlike initMap, it applies no configuration.
     */
    public boolean loadMap() {
        SupportMapFragment mapFragment = (SupportMapFragment)activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2);
        map = mapFragment.getMap();
        return map != null;
    }

    /**
     * The marker and camera pick up this new position on the next refreshMap.
     */
    public void setPosition(double latitude, double longitude) {
        this.position = new LatLng(latitude,longitude);
    }

    public void setFollowCamera(boolean follow) {
        this.followCamera = follow;
    }

}
