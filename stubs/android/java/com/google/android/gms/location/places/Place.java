// Stands in for Place of Google Play services places (com.google.android.gms.location.places).
// A small stand-in, since Play services cannot be had here: a found place's name and position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A constructible class here; Play services' Place is an interface.
 */
public class Place {

    private final CharSequence name;
    private final LatLng latLng;

    public Place(CharSequence name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
