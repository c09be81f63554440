/*
 * Hosts a CropImageView for cutting out part of an image and uploading it. On attach the fragment
 * registers with its activity, which returns crop options through setCropImageViewOptions; they
 * are applied whenever the view exists. sendImage turns the crop into Base64 JPEG and hands it to
 * upload. upload posts from a worker thread and comes back on the main thread through a Handler,
 * ending in onUploaded. Subclasses override register and onUploaded to reuse the same crop and
 * upload path.
 */
package com.privavia.matecon;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * The crop view of ChatActivity's photo message: shows the picked image, and sendImage crops it,
 * uploads it (uploadMedia) and hands the answer's media_url to ChatActivity.sendImageMessage.
 * MainFragment builds on it for MyCropImageActivity.
 */
public class CropFragment extends Fragment {

    /**
     * Set only between onCreateView and onDestroyView; the methods called from outside check it
     * for null first.
     */
    protected CropImageView mCropImageView;
    /**
     * Defaults until the activity hands back its own options; re-applied on every view creation,
     * so a recreated view gets the latest ones.
     */
    protected CropImageViewOptions mOptions = new CropImageViewOptions();
    private ProgressDialog pd;

    public static CropFragment newInstance(CropDemoPreset demoPreset) {
        // RECT is the only preset, so there is nothing to keep from it.
        return new CropFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering in onAttach makes the activity's options arrive while the view is still
        // null. They are only stored then, and applied when onCreateView builds the view.
        register();
    }

    /**
     * Registers with ChatActivity, which sets free-ratio options and hands them back through
     * setCropImageViewOptions.
     */
    protected void register() {
        ChatActivity chatActivity = (ChatActivity) getActivity();
        chatActivity.setCurrentFragment(this);
        chatActivity.setCurrentOptions(mOptions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCropImageView = new CropImageView(getActivity());
        mCropImageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        applyOptions();
        return mCropImageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view makes later setImageUri and resetCropRect calls do nothing, and makes
        // sendImage return false.
        mCropImageView = null;
    }

    /**
     * Keeps the options, and applies them now if the crop view exists (else when it is created).
     */
    public void setCropImageViewOptions(CropImageViewOptions options) {
        mOptions = options;
        if (mCropImageView != null) {
            applyOptions();
        }
    }

    private void applyOptions() {
        mCropImageView.setScaleType(mOptions.scaleType);
        mCropImageView.setAspectRatio(mOptions.aspectRatio.first, mOptions.aspectRatio.second);
        mCropImageView.setFixedAspectRatio(mOptions.fixAspectRatio);
    }

    public void resetCropRect() {
        if (mCropImageView != null) {
            mCropImageView.resetCropRect();
        }
    }

    public void setImageUri(Uri imageUri) {
        if (mCropImageView != null) {
            mCropImageView.setImageUri(imageUri);
        }
    }

    /**
     * Crops and uploads the picked image for a photo message; returns false, doing nothing, when
     * no image is picked.
     */
    public boolean sendImage() {
        String image = croppedImageBase64();
        if (image == null) {
            return false;
        }
        try {
            JSONObject postData = new JSONObject();
            postData.put("image", image);
            upload("uploadMedia", postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Called on the main thread with the upload's answer when its status is 200.
     */
    protected void onUploaded(JSONObject answer) {
        ((ChatActivity) getActivity()).sendImageMessage(answer.optString("media_url"));
    }

    /**
     * The cropped image as Base64 JPEG, or null when no image is picked.
     */
    protected String croppedImageBase64() {
        Bitmap cropped = mCropImageView != null ? mCropImageView.getCroppedImage() : null;
        if (cropped == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 90. NO_WRAP keeps the Base64 on one line, so it sits in
        // the JSON string with no line breaks.
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Posts the data to the call on a worker thread under a progress dialog; back on the main
     * thread an answer with status 200 goes to onUploaded, anything else gets a toast.
     */
    protected void upload(final String call, final JSONObject postData) {
        // Taken before the thread starts, because the worker and the failure toast need a context
        // even if the fragment is detached when the answer arrives.
        final Context context = getActivity().getApplicationContext();
        pd = new ProgressDialog(getActivity());
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Uploading");
        pd.show();
        final Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                pd.dismiss();
                // The screen may have been closed while the upload ran.
                if (getActivity() == null) {
                    return;
                }
                if (message.obj != null) {
                    onUploaded((JSONObject) message.obj);
                } else {
                    Toast.makeText(context, "Unable to upload the photo. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                // Stays null unless the answer parses and carries status 200, so the handler has
                // just two cases: upload done, or the failure toast.
                JSONObject answer = null;
                try {
                    String res = new ServiceHandler().makeServiceCall(context, call, "POST", postData.toString());
                    JSONObject jObj = new JSONObject(res);
                    if (jObj.getInt("status") == 200) {
                        answer = jObj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent after success and after a caught parse error alike, so the dialog is
                // dismissed in both cases.
                handler.obtainMessage(1, answer).sendToTarget();
            }
        }).start();
    }
}
