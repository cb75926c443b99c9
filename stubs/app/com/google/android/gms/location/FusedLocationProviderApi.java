// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location). The fused
// provider is the phone's android.location.LocationManager: the last location is the newest last
// known fix of its providers, and requested updates come from its GPS and network providers
// (network only below high accuracy), delivered on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderApi {

    private static final class Registration implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Registration(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private final List<Registration> registrations = new ArrayList<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager lm = manager(client);
        Location newest = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            }
        } catch (SecurityException e) {
            // Missing location permission gives null here, whereas Play services throws a
            // SecurityException.
            return null;
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        Registration r = new Registration(client, listener);
        List<String> all = lm.getAllProviders();
        boolean any = false;
        // Only interval and priority are read. Play services uses fastestInterval to cap how often
        // updates arrive, but this stub ignores it. Every priority below high accuracy, low and no
        // power included, gets the network provider here.
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && all.contains(LocationManager.GPS_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, r, Looper.getMainLooper());
            any = true;
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0f, r, Looper.getMainLooper());
            any = true;
        }
        if (any) {
            synchronized (registrations) {
                registrations.add(r);
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<Registration> gone = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.client == client && r.listener == listener) {
                    gone.add(r);
                }
            }
            registrations.removeAll(gone);
        }
        for (Registration r : gone) {
            manager(client).removeUpdates(r);
        }
    }

    /** What disconnecting a client does to the updates requested through it. */
    public void removeAll(GoogleApiClient client) {
        List<Registration> gone = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.client == client) {
                    gone.add(r);
                }
            }
        }
        for (Registration r : gone) {
            removeLocationUpdates(client, r.listener);
        }
    }
}
