/*
 * Shows one stored image full screen in a zoomable TouchImageView. The caller passes a file name
 * under the extra "image", and the file is read from the app's private media directory.
 */
package com.privavia.matecon;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class ImageZoomActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_zoom);

        Bundle args = getIntent().getExtras();
        String image = args.getString("image");

        TouchImageView zoomImage = (TouchImageView) findViewById(R.id.zoomImage);

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir returns this app-private directory, creating it if it does not exist.
        File directory = cw.getDir("media", Context.MODE_PRIVATE);

        File imgFile = new File(directory.getAbsolutePath() + "/" + image);
        zoomImage.setImageURI(Uri.fromFile(imgFile));

    }
}
