// Stands in for LatLng of Google Play services maps (com.google.android.gms.maps.model). A small
// stand-in, since Play services cannot be had here: a latitude and longitude pair.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Not clamped or wrapped, unlike Play services' LatLng.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
