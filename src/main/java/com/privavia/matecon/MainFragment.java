/*
 * Reuses CropFragment's crop, encode and upload path for profile photos. It swaps in
 * MyCropImageActivity for registration, the uploadImage call with a photo id, and a
 * finish-with-result step after the upload.
 */
package com.privavia.matecon;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyCropImageActivity's crop view: crops at a fixed 1:1, and saveImage uploads the crop as one
 * profile photo (uploadImage), then closes the screen with result 1.
 */
public class MainFragment extends CropFragment {

    public static MainFragment newInstance(CropDemoPreset demoPreset) {
        // RECT is the only preset, so there is nothing to keep from it.
        return new MainFragment();
    }

    /**
     * Registers with MyCropImageActivity; its onPostCreate then calls updateCurrentCropViewOptions.
     */
    @Override
    protected void register() {
        ((MyCropImageActivity) getActivity()).setCurrentFragment(this);
    }

    /**
     * Hands the options in use to the activity, which fixes them at 1:1 and hands them back
     * through setCropImageViewOptions (applied when the crop view exists).
     */
    public void updateCurrentCropViewOptions() {
        ((MyCropImageActivity) getActivity()).setCurrentOptions(mOptions);
    }

    /**
     * Crops and uploads the picked image as the photo with this id (0 adds a photo); does nothing
     * when no image is picked.
     */
    public void saveImage(String id) {
        String image = croppedImageBase64();
        // With no picked image there is no upload and no result, and the screen stays open.
        if (image == null) {
            return;
        }
        try {
            JSONObject postData = new JSONObject();
            // The id arrives as text and is sent as a JSON number, so it must parse as an integer.
            postData.put("id", Integer.parseInt(id));
            postData.put("image", image);
            upload("uploadImage", postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUploaded(JSONObject answer) {
        // Runs only for a status 200 answer, as CropFragment.upload decides. Failures get a toast
        // there and leave this screen open.
        Toast.makeText(getActivity(), "Photo Saved Successfully", Toast.LENGTH_SHORT).show();
        // ProfileEdit reloads the profile on any result.
        getActivity().setResult(1);
        getActivity().finish();
    }
}
