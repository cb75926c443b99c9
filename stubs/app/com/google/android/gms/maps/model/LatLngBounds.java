// Stand-in for Google Maps' LatLngBounds (play-services-maps) and its builder a_2 (a(LatLng) =
// include, a() = build).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class a_2 {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public a_2() {
        }

        /** include */
        public a_2 a(LatLng point) {
            south = Math.min(south, point.b);
            north = Math.max(north, point.b);
            west = Math.min(west, point.c);
            east = Math.max(east, point.c);
            return this;
        }

        /** build */
        public LatLngBounds a() {
            if (Double.isInfinite(south)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
