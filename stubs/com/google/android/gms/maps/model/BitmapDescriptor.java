package com.google.android.gms.maps.model;

/** Stand-in for a Google Maps marker icon (see com.google.android.gms.maps.MapFragment). */
public final class BitmapDescriptor {

    private final String name;

    BitmapDescriptor(String name) {
        this.name = name;
    }

    String describe() {
        return name;
    }
}
