package com.privavia.matecon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The home screen: the matches list (ThreeFragment) under a bar reaching Settings, History and
 * Edit Profile. Also stores the device's current place for ProfileEdit.
 */
public class HomeActivity extends AppCompatActivity {

    private static final int LOCATION_PERMISSION_REQUEST = 1;

    private ThreeFragment threeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        if (savedInstanceState == null) {
            threeFragment = new ThreeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.homeFragment, threeFragment).commit();
        } else {
            threeFragment = (ThreeFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
        }

        openOnClick(R.id.homeSettings, SettingActivity.class);
        openOnClick(R.id.homeHistory, HistoryActivity.class);
        openOnClick(R.id.homeProfile, ProfileEdit.class);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            storeCurrentLocation();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    private void openOnClick(int buttonId, final Class<?> screen) {
        Button button = (Button) findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, screen));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = context.getSharedPreferences("User", Context.MODE_PRIVATE).edit();
                editor.putLong("current_latitude", Double.doubleToRawLongBits(latitude));
                editor.putLong("current_longitude", Double.doubleToRawLongBits(longitude));
                try {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (threeFragment != null)
            threeFragment.myActivityResult(resultCode, requestCode, data);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
