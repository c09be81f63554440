/*
 * Hosts ThreeFragment in the homeFragment container, plus three buttons that each open another
 * screen. Activity results that arrive here are passed on to the fragment's myActivityResult.
 */
package com.privavia.matecon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The home screen: the matches list (ThreeFragment) under a bar reaching Settings, History and
 * Edit Profile.
 */
public class HomeActivity extends AppCompatActivity {

    private ThreeFragment threeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Only a fresh start adds the fragment. After recreation the fragment manager has already
        // restored it, so it is looked up instead, which avoids a second copy in the container.
        if (savedInstanceState == null) {
            threeFragment = new ThreeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.homeFragment, threeFragment).commit();
        } else {
            threeFragment = (ThreeFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
        }

        openOnClick(R.id.homeSettings, SettingActivity.class);
        openOnClick(R.id.homeHistory, HistoryActivity.class);
        openOnClick(R.id.homeProfile, ProfileEdit.class);
    }

    /**
     * Each button starts its screen without finishing this one, so Back returns home.
     */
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // myActivityResult takes the result code before the request code. The null check covers a
        // lookup that found no fragment.
        if (threeFragment != null)
            threeFragment.myActivityResult(resultCode, requestCode, data);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
