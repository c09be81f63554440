// Stands in for PlaceSelectionListener of Google Play services places
// (com.google.android.gms.location.places.ui). A small stand-in, since Play services cannot be had
// here: told the place found for the typed text, or why none was found.
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
