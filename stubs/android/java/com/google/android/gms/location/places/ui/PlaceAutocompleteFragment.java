// Stands in for PlaceAutocompleteFragment of Google Play services places
// (com.google.android.gms.location.places.ui). A small stand-in, since Play services cannot be had
// here: a search field (id place_autocomplete_search_input); when the user finishes typing (IME
// done or search, or Enter), the text is looked up with Android's Geocoder on a worker thread and
// the first address goes to the listener as a Place on the main thread, or onError when nothing
// is found or the lookup fails.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Unlike Play services, tapping the field opens no autocomplete overlay with suggestions; only the
 * editor action or Enter starts a single lookup.
 */
public class PlaceAutocompleteFragment extends Fragment {

    private AutocompleteFilter filter;
    private PlaceSelectionListener listener;
    private EditText searchInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        searchInput = new EditText(getActivity());
        searchInput.setId(R.id.place_autocomplete_search_input);
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (enter && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    lookUp(v.getText().toString().trim());
                    return true;
                }
                return enter;
            }
        });
        layout.addView(searchInput, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** Kept only; the lookup always asks the Geocoder for the best match. */
    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void lookUp(final String text) {
        if (text.length() == 0) {
            return;
        }
        final Geocoder geocoder = new Geocoder(getActivity().getApplicationContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                public void onGeocode(List<Address> found) {
                    deliver(handler, text, found, null);
                }

                public void onError(String message) {
                    deliver(handler, text, null, message);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    deliver(handler, text, geocoder.getFromLocationName(text, 1), null);
                } catch (Exception e) {
                    deliver(handler, text, null, e.getMessage());
                }
            }
        }).start();
    }

    /** Hands the first address to the listener as a Place on the main thread, or onError. */
    private void deliver(Handler handler, String text, List<Address> found, String failure) {
        Place place = null;
        if (found != null && !found.isEmpty() && found.get(0).hasLatitude() && found.get(0).hasLongitude()) {
            Address address = found.get(0);
            String name = address.getLocality() != null ? address.getLocality() : text;
            place = new Place(name, new LatLng(address.getLatitude(), address.getLongitude()));
        }
        final Place result = place;
        // This Status carries only a text message; Play services passes a Status with a status
        // code to onError.
        final Status status = new Status(failure != null ? "Place lookup failed: " + failure
                : "No place found for \"" + text + "\"");
        handler.post(new Runnable() {
            public void run() {
                if (result != null) {
                    if (searchInput != null) {
                        searchInput.setText(result.getName());
                    }
                    if (listener != null) {
                        listener.onPlaceSelected(result);
                    }
                } else if (listener != null) {
                    listener.onError(status);
                }
            }
        });
    }
}
