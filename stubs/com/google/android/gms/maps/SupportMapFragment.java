/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), which is not served: a plain
 * map that keeps what the app puts on it and shows the titles of its markers as text.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a plain grey area with the word "Map" and the marker titles, and hands its GoogleMap to the
 * callback once the view exists.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText("Map");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.rgb(0xe0, 0xe0, 0xe0));
        map.showIn(view);
        return view;
    }

    /**
     * The callback is posted at once, so onMapReady may come before the view exists, while the
     * library waits until its map is ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
