/*
 * Decides where the app starts and sets up the session. onCreate wires the login form and either
 * asks for location permission or stores the current place. When a uuid and token are already
 * saved, it hides the form and checks that session with the server. callServer runs either call on
 * a worker thread and reports back through a main-thread Handler, which opens HomeActivity or
 * ProfileEdit or handles the failure. The place is written on its own thread to the same "User"
 * preferences as the session, whatever the login outcome.
 */
package com.privavia.matecon;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher. A stored session is checked with checkLogin; otherwise the member logs in with
 * name and e-mail. Goes on to ProfileEdit while the profile is incomplete, else to HomeActivity.
 * Also stores the device's current place for ProfileEdit, as every path passes here.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; a result with any other code is ignored
     * there.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    private Context context;
    private SharedPreferences mySharedPreferences;
    private ProgressDialog pd;
    private LinearLayout loginForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = getApplicationContext();
        // The "User" preferences hold the session keys written by callServer and the current_*
        // place keys written by storeCurrentLocation.
        mySharedPreferences = getSharedPreferences("User", Context.MODE_PRIVATE);

        Typeface typeface = Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Regular.ttf"));
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Bold.ttf"));

        loginForm = (LinearLayout) findViewById(R.id.loginForm);
        final EditText loginName = (EditText) findViewById(R.id.loginName);
        final EditText loginEmail = (EditText) findViewById(R.id.loginEmail);
        Button loginButton = (Button) findViewById(R.id.loginButton);
        ((TextView) findViewById(R.id.loginTitle)).setTypeface(typefaceBold);
        loginName.setTypeface(typeface);
        loginEmail.setTypeface(typeface);
        loginButton.setTypeface(typefaceBold);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = loginName.getText().toString().trim();
                String email = loginEmail.getText().toString().trim();
                // Both fields must be non-blank after trimming, and only then is a request made,
                // so an empty form never reaches the server.
                if (name.isEmpty() || email.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Please enter your name and e-mail", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject postData = new JSONObject();
                try {
                    postData.put("name", name);
                    postData.put("email", email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callServer("login", postData.toString(), true);
            }
        });

        // Either fine or coarse permission is enough to read a last known place, though only fine
        // is requested. The request is skipped when there is saved state, so recreating the screen
        // does not ask a second time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            storeCurrentLocation();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }

        String uuid = mySharedPreferences.getString("uuid", null);
        String token = mySharedPreferences.getString("token", null);
        // Both keys must be present; a partial session counts as none, and the form stays visible.
        if (uuid != null && token != null) {
            loginForm.setVisibility(View.GONE);
            // Passing false means a failed check clears the stored session and shows the form,
            // rather than showing a toast.
            callServer("checkLogin", "{\"uuid\":\"" + uuid + "\"}", false);
        }
    }

    /**
     * Posts the call (plain JSON both ways) on a background thread. On status 200 a login stores
     * the session; both then go on by the answer's "complete".
     */
    private void callServer(final String call, final String postData, final boolean isLogin) {
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Loading");
        pd.show();

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                pd.dismiss();
                // what 1 means success, and arg1 is the answer's complete flag. A 1 opens
                // HomeActivity; anything else, including a missing flag read as 0, opens
                // ProfileEdit. This screen then finishes, so Back does not return to login.
                if (inputMessage.what == 1) {
                    Intent intent = new Intent(LoginActivity.this,
                            inputMessage.arg1 == 1 ? HomeActivity.class : ProfileEdit.class);
                    startActivity(intent);
                    finish();
                } else if (isLogin) {
                    Toast.makeText(LoginActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
                } else {
                    // The stored session is dead: forget it (the device's place stays) and show the form.
                    mySharedPreferences.edit().remove("uuid").remove("token").remove("hash1").remove("hash2").commit();
                    loginForm.setVisibility(View.VISIBLE);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceHandler sh = new ServiceHandler();
                String res = sh.makeServiceCall(context, call, "POST", postData);
                try {
                    JSONObject result = new JSONObject(res);
                    // Only status 200 counts. Any other status, a parse error or a missing session
                    // field falls through to the failure message.
                    if (result.getInt("status") == 200) {
                        if (isLogin) {
                            // The four keys are committed before the success message is sent, so
                            // the next screen can read them as soon as it starts.
                            mySharedPreferences.edit()
                                    .putString("uuid", result.getString("uuid"))
                                    .putString("token", result.getString("token"))
                                    .putString("hash1", result.getString("hash1"))
                                    .putString("hash2", result.getString("hash2"))
                                    .commit();
                        }
                        handler.obtainMessage(1, result.optInt("complete", 0), 0).sendToTarget();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first requested permission counts. A denial leaves the place unset,
        // and login carries on.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            storeCurrentLocation();
        }
    }

    /**
     * Writes current_city, current_country, current_latitude and current_longitude (the
     * coordinates as raw long bits) into the "User" preferences from the last known location.
     */
    private void storeCurrentLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;
        Location location = null;
        try {
            // Takes the first provider, in getAllProviders order, that has a cached fix. No new
            // fix is requested, so a device with no cached location stores nothing.
            for (String provider : locationManager.getAllProviders()) {
                location = locationManager.getLastKnownLocation(provider);
                if (location != null)
                    break;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (location == null)
            return;

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // The coordinates are copied out first, so the worker needs only plain values and the
        // application context, not this activity.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = context.getSharedPreferences("User", Context.MODE_PRIVATE).edit();
                // Stored as raw long bits because SharedPreferences has no double type;
                // Double.longBitsToDouble reads back the exact value.
                editor.putLong("current_latitude", Double.doubleToRawLongBits(latitude));
                editor.putLong("current_longitude", Double.doubleToRawLongBits(longitude));
                try {
                    // Geocoder may do network or disk work, hence the worker thread. A failure or
                    // an empty result still commits the coordinates and leaves city and country as
                    // they were.
                    List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        editor.putString("current_city", addresses.get(0).getLocality());
                        editor.putString("current_country", addresses.get(0).getCountryName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                editor.commit();
            }
        }).start();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
