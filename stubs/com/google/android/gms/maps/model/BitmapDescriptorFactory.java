package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps icon factory (see com.google.android.gms.maps.MapFragment). */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor("(default icon)");
    }
}
