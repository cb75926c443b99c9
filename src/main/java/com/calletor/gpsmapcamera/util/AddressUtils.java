/*
 * Picks a display name for an Address at two levels, region and town. Each level falls back to the
 * finer field when the broader one is null, and a null address gives null.
 */
package com.calletor.gpsmapcamera.util;

import android.location.Address;

public class AddressUtils {

    public static String getAdminAreaName(Address address) {
        if (address != null) {
            String adminArea = address.getAdminArea();
            // Only null triggers the fallback, so an empty string is returned as it is.
            if (adminArea == null) {
                return address.getSubAdminArea();
            }
            return adminArea;
        }
        return null;
    }

    public static String getLocalityName(Address address) {
        if (address != null) {
            String locality = address.getLocality();
            if (locality == null) {
                return address.getSubLocality();
            }
            return locality;
        }
        return null;
    }
}
