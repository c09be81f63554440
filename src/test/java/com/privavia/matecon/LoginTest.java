/*
 * Follows a new member through LoginActivity, with fine location granted, a last known GPS fix,
 * and a geocoder that answers with one fixed address. A first attempt with only a name is refused
 * with a toast. A second attempt with an e-mail as well starts ProfileEdit and finishes the login
 * screen. It also stores hash1 and later current_country in the "User" preferences. ProfileEdit,
 * built from the started intent, then shows the place as locality, then country.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    @Config(shadows = ProfileEditTest.AnyGeocoder.class)
    public void newMemberLogsInToProfileEditWithCurrentPlaceAndEmptyFieldIsRefused() throws Exception {
        // The permission and the fix are set before the activity starts, so the app can read a
        // current location when login succeeds.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.86);
        shadowOf(context().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address pune = new Address(Locale.US);
        pune.setLocality("Pune");
        pune.setCountryName("India");
        // AnyGeocoder gives this address to every lookup, whatever the coordinates passed.
        ProfileEditTest.AnyGeocoder.answer = Collections.singletonList(pune);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginName)).setText("Dana");
        activity.findViewById(R.id.loginButton).performClick();
        // With the e-mail empty, the click only shows this toast and starts nothing.
        assertEquals("Please enter your name and e-mail", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.loginEmail)).setText("dana" + System.nanoTime() + "@test.example");
        activity.findViewById(R.id.loginButton).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, for the assertions that
        // follow.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ProfileEdit.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNotNull(context().getSharedPreferences("User", Context.MODE_PRIVATE).getString("hash1", null));
        // current_country appears later than hash1, so the test waits for it before building
        // ProfileEdit, which reads the place.
        idleUntil(() -> context().getSharedPreferences("User", Context.MODE_PRIVATE).contains("current_country"));
        ProfileEdit edit = Robolectric.buildActivity(ProfileEdit.class, next[0]).setup().get();
        assertEquals("Pune, India", ((TextView) edit.findViewById(R.id.currentLocation)).getText().toString());
    }
}
