/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), which is not served: a plain
 * map that draws nothing, so its settings go unused.
 */
package com.google.android.gms.maps;

/**
 * Every setting is ignored here.
 */
public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
