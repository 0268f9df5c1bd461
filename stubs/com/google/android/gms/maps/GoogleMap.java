package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps map (see MapFragment): it keeps the markers and the camera it is given
 * and has its fragment show them as text.
 */
public final class GoogleMap {

    private final MapFragment fragment;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        fragment.show();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        fragment.show();
    }

    String describe() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers) {
            text.append("Marker ").append(marker.describe()).append('\n');
        }
        text.append(camera == null ? "Camera default" : "Camera " + camera.describe());
        return text.toString();
    }
}
