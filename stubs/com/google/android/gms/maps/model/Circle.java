/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), which is not served: a plain
 * map that draws nothing: a circle can only be removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;

    /**
     * The options are discarded.
     */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
