// Stands in for CropImage of the Android Image Cropper library (com.theartofdev.edmodo.cropper).
// A small stand-in, since the library cannot be had here: only the members this app calls.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;

    private CropImage() {
    }

    /**
     * Opens a chooser for an image; the answer comes to activity.onActivityResult with
     * PICK_IMAGE_CHOOSER_REQUEST_CODE.
     */
    public static void startPickImageActivity(Activity activity) {
        // Offers only content pickers; the library's chooser also lists camera apps.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Select Image"),
                PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * The picked image's Uri, or null when the result holds none.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        // Null or data-less results give null here; the library returns its camera capture Uri for
        // them.
        return data != null ? data.getData() : null;
    }

    /**
     * True only on API 23 and up, when READ_EXTERNAL_STORAGE is not granted and the Uri cannot be
     * opened without it.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                stream.close();
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
