package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps position (see com.google.android.gms.maps.MapFragment). */
public final class LatLng {

    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unclamped; Google's clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
