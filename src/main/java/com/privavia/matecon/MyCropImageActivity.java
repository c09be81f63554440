/*
 * Hosts a crop fragment for the photo identified by the "id" intent extra, and wires the back,
 * delete, camera and save buttons to it. The camera button launches the CropImage picker. Its
 * result comes back through onActivityResult, which resets the crop rectangle and hands the image
 * URI to the fragment, first requesting storage permission when CropImage reports that one is
 * needed. Saving is delegated to the fragment with the id. Deleting posts the id to the
 * "deleteImage" service on a worker thread and reports back through a main-looper Handler.
 * mCurrentFragment is the shared state that most of these paths act on.
 */
package com.privavia.matecon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyCropImageActivity extends AppCompatActivity {

    /**
     * Fragment that owns the crop view, set from outside through setCurrentFragment. onPostCreate,
     * onActivityResult, the permission callback, setCurrentOptions and the save button all
     * dereference it without a null check.
     */
    private MainFragment mCurrentFragment;
    public Activity activity ;
    private Context context ;
    private ProgressDialog pd;
    /**
     * Photo id from the "id" extra. onCreate parses it as an integer, so it must be a decimal
     * string, and deleteImage sends it unquoted inside the request body.
     */
    private String id;

    private CropImageViewOptions mCropImageViewOptions = new CropImageViewOptions();
    DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    public void setCurrentFragment(MainFragment fragment) {
        mCurrentFragment = fragment;
    }

    /**
     * Whatever options are passed in, the aspect ratio is forced to a fixed 1:1 before they reach
     * the fragment, so every crop is square. The passed object itself is modified and kept.
     */
    public void setCurrentOptions(CropImageViewOptions options) {
        mCropImageViewOptions = options;
        mCropImageViewOptions.fixAspectRatio = true;
        mCropImageViewOptions.aspectRatio = new Pair(1, 1);
        mCurrentFragment.setCropImageViewOptions(mCropImageViewOptions);
    }

    /**
     * Image picked while storage permission was still pending, held here so
     * onRequestPermissionsResult can load it once the permission is granted.
     */
    private Uri mCropImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_crop_image);

        // On recreation the FragmentManager restores the earlier fragment on its own, so a fresh
        // RECT-preset fragment is created only on the first launch.
        if (savedInstanceState == null) {
            setMainFragmentByPreset(CropDemoPreset.RECT);
        }

        context = getApplicationContext();
        activity = this ;
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        Button btnBack = (Button)findViewById(R.id.btn_back);
        final Button btnDelete = (Button)findViewById(R.id.btn_delete);
        final Button btnSave = (Button)findViewById(R.id.btn_image_save);
        LinearLayout guidHead = (LinearLayout)findViewById(R.id.guidline1);
        // An id of 0 hides the delete button and shows the guidline1 layout. For example, id "0"
        // leaves only back, camera and save usable.
        if(Integer.parseInt(id) == 0){
            btnDelete.setVisibility(View.GONE);
            guidHead.setVisibility(View.VISIBLE);
        }
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the activity field, which was set to this just above, as the dialog's
                // parent.
                new AlertDialog.Builder(activity)
                        .setTitle("Delete Photo")
                        .setMessage("Are you sure you want to delete Photo")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                             // deleteImage shows a progress dialog and returns at once; the
                             // activity finishes only after the server answers with status 200.
                             deleteImage(id);
                            }})
                        .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setIcon(R.mipmap.ic_warning_black_48dp).show();
            }
        });

        final Button btnCamera = (Button)findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImage.startPickImageActivity(MyCropImageActivity.this);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment receives the id of the photo being edited and does the saving
                // itself.
                mCurrentFragment.saveImage(id);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so mCurrentFragment must already have been set through
        // setCurrentFragment by this point.
        mCurrentFragment.updateCurrentCropViewOptions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle, when there is one, gets the first chance, then the fragment, then the
        // default handling; the first to return true ends the chain.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
                || (mCurrentFragment != null && mCurrentFragment.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item);
    }

    /**
     * On result of selecting image from gallery/camera, passes the image to the crop fragment.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, intent);
            // The old crop rectangle is cleared before the new image arrives, so a previous
            // selection does not carry over.
            mCurrentFragment.resetCropRect();

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                mCurrentFragment.setImageUri(imageUri);
            }
        }
    }

    /**
     * After result of Allow/Deny permissions, continues picking or loading the image if granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2011 is answered by reopening the image picker on grant. An empty
        // grantResults, as after an interrupted request, counts as a denial.
        if(requestCode == 2011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // The pending URI must also be present; if it is null, the result is treated like a
            // denial and the toast is shown.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCurrentFragment.setImageUri(mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Create the main fragment based on selected demo preset.
     */
    private void setMainFragmentByPreset(CropDemoPreset demoPreset) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out whatever fragment currently sits in crop_act, so only one crop
        // fragment is attached there at a time.
        fragmentTransaction.replace(R.id.crop_act, MainFragment.newInstance(demoPreset));
        fragmentTransaction.commit();
    }

    public void deleteImage(final String id){
        pd = new ProgressDialog(this);
        // The dialog cannot be dismissed by tapping outside, so it stays up until the Handler
        // hears back from the worker thread.
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Loading");
        pd.show();
        // Bound to the main looper, so the dialog, the toasts and finish run on the UI thread even
        // though the message comes from the worker thread. A what of 1 means success; anything
        // else means failure.
        final Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                pd.dismiss();
                if (message.what != 1) {
                    Toast.makeText(MyCropImageActivity.this, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(MyCropImageActivity.this, "Photo Deleted Successfully", Toast.LENGTH_SHORT).show();
                // Result code 1 with no data tells the calling activity that the photo was
                // removed.
                setResult(1,null);
                finish();
            }
        };
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The id is inserted without quotes, so id "42" gives the body {"id":42}.
                String postData1 = "{\"id\":"+ id +"}";
                ServiceHandler sh = new ServiceHandler();
                String response = sh.makeServiceCall(context, "deleteImage", "POST", postData1);
                try {
                    JSONObject result = new JSONObject(response);
                    int status = result.getInt("status");
                    // Any other status, or a response that does not parse, posts a failure: the
                    // progress dialog goes and the activity stays open.
                    if (status == 200) {
                        handler.obtainMessage(1, "success").sendToTarget();
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handler.obtainMessage(0).sendToTarget();
            }
        });
        thread.start();

    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to the views
        // inflated here. This has to happen in attachBaseContext, before any layout is inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
