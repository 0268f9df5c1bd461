package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps marker options (see com.google.android.gms.maps.MapFragment). */
public final class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Google's MarkerOptions has no such method.
     */
    public String describe() {
        return position + (icon == null ? "" : " " + icon.describe());
    }
}
