package com.google.android.gms.maps;

/** Stand-in for the Google Maps callback (see MapFragment): told when the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
