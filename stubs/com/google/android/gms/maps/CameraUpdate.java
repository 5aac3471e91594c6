/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), which is not served: a plain
 * map that keeps what the app puts on it and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
