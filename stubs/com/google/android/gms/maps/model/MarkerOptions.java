/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), which is not served: a plain
 * map that keeps what the app puts on it and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    String title;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /**
     * The icon and position are dropped, and only the title is kept.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }
}
