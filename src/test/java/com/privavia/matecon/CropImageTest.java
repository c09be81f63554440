/*
 * Exercises the photo crop screen against the server, either opened from the empty tile in
 * ProfileEdit or opened directly with an existing picture id. The helpers keep the steps in order.
 * upload seeds pictures, crop builds the activity, pick answers the picker with a 40x20 PNG, and
 * delete confirms the dialog. served then downloads the stored file so its pixel size can be
 * checked, not just the JSON. The first test adds a photo from the add tile; the second replaces a
 * photo, deletes one, and saves with no image picked.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    /**
     * Uploads one picture with id 0 and returns the id from the reply. The tests compare these ids
     * with the order in pictures to see where each photo ended up.
     */
    private static int upload(Member m) throws Exception {
        return call(m, "uploadImage", new JSONObject().put("id", 0).put("image", "AQIDBAU=")).getInt("id");
    }

    /**
     * Reads the picture list as the server now holds it, in the order it returns, so index 0 is
     * the first photo in the profile grid.
     */
    private static JSONArray pictures(Member m) throws Exception {
        return call(m, "getEditProfile", new JSONObject().put("uuid", m.uuid)).getJSONObject("User").getJSONArray("pictures");
    }

    /**
     * setup() takes the activity through create, start and resume, so its buttons exist and
     * respond before the test clicks them.
     */
    private static MyCropImageActivity crop(Intent intent) {
        return Robolectric.buildActivity(MyCropImageActivity.class, intent).setup().get();
    }

    /**
     * The id goes in as a string, matching the started intent in the first test, which carries "0"
     * for a new tile.
     */
    private static MyCropImageActivity crop(int id) {
        return crop(new Intent(context(), MyCropImageActivity.class).putExtra("id", String.valueOf(id)));
    }

    /** Camera button, then the picker answers a 40x20 image file. */
    private static void pick(MyCropImageActivity a) throws Exception {
        a.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The picker must be started with request code 200; receiveResult below is matched to this
        // same started intent.
        assertEquals(200, picker.requestCode);
        // nanoTime keeps the file name distinct when one test picks more than once.
        File file = new File(context().getCacheDir(), "pick" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with the file Uri hands the image to the activity as though the picker had
        // returned it.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The delete button only opens a confirmation AlertDialog; the picture is removed only after
     * its positive button is clicked.
     */
    private static void delete(MyCropImageActivity a) {
        a.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Joins Globals host_public with the stored picture name and loads that URL as a Bitmap, so
     * the check is on the file the server actually serves.
     */
    private static Bitmap served(JSONObject picture) throws Exception {
        return new getImageBitmap().getImageBitmapFromUrl(Globals.getInstance().host_public + picture.getString("name"));
    }

    @Test
    public void addTileOpensCropAndSaveUploadsSquarePhotoThenProfileReloads() throws Exception {
        Member m = login("Cara");
        // With one picture already stored, the grid holds that photo at position 0 and the add
        // tile at position 1.
        int first = upload(m);
        use(m);
        ProfileEdit edit = Robolectric.buildActivity(ProfileEdit.class).setup().get();
        idleUntil(() -> edit.listAdapter != null);
        RecyclerView grid = ((DragListView) edit.findViewById(R.id.drag_list_view)).getRecyclerView();
        // The RecyclerView has no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MyCropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The add tile asks for a new photo with id "0".
        assertEquals("0", started.intent.getStringExtra("id"));

        MyCropImageActivity a = crop(started.intent);
        // A new photo hides delete and shows guidline1; the second test asserts the reverse for an
        // existing id.
        assertEquals(View.GONE, a.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.guidline1).getVisibility());
        pick(a);
        // The crop view is the first child of crop_act. Cropping the 40x20 pick gives 20x20, a
        // square the size of the shorter side.
        Bitmap shown = ((com.theartofdev.edmodo.cropper.CropImageView)
                ((android.view.ViewGroup) a.findViewById(R.id.crop_act)).getChildAt(0)).getCroppedImage();
        assertEquals(20, shown.getWidth());
        assertEquals(20, shown.getHeight());

        a.findViewById(R.id.btn_image_save).performClick();
        idleUntil(a::isFinishing);
        // Saving finishes the activity with result code 1, which is the code ProfileEdit is handed
        // below.
        assertEquals(1, shadowOf(a).getResultCode());
        JSONArray pics = pictures(m);
        // The new picture is added after the existing one, so the first id keeps index 0.
        assertEquals(2, pics.length());
        assertEquals(first, pics.getJSONObject(0).getInt("id"));
        Bitmap saved = served(pics.getJSONObject(1));
        assertEquals(20, saved.getWidth());
        assertEquals(20, saved.getHeight());

        // Result 1 makes ProfileEdit reload its grid. It then holds three items (two photos plus
        // the add tile), with the new picture's id at position 1.
        shadowOf(edit).receiveResult(started.intent, 1, null);
        idleUntil(() -> edit.listAdapter.getItemCount() == 3);
        assertEquals(pics.getJSONObject(1).getInt("id"), (int) edit.listAdapter.getItemList().get(1).first);
    }

    @Test
    public void existingPhotoIsReplacedOrDeletedAndSaveWithoutImageDoesNothing() throws Throwable {
        Member m = login("Pia");
        int one = upload(m), two = upload(m);
        String oldName = pictures(m).getJSONObject(0).getString("name");
        use(m);
        MyCropImageActivity a = crop(one);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.guidline1).getVisibility());
        // The home item in the options menu reports false when clicked here.
        assertFalse(shadowOf(a).clickMenuItem(android.R.id.home));
        // Save with nothing picked must do nothing: the activity stays open and no dialog is
        // shown.
        a.findViewById(R.id.btn_image_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        pick(a);
        a.findViewById(R.id.btn_image_save).performClick();
        idleUntil(a::isFinishing);
        JSONArray pics = pictures(m);
        assertEquals(2, pics.length());
        assertEquals(one, pics.getJSONObject(0).getInt("id"));
        // Replacing keeps the picture's id and its first place, but the stored name changes and
        // the served file is the new 20-pixel-wide crop.
        assertNotEquals(oldName, pics.getJSONObject(0).getString("name"));
        assertEquals(20, served(pics.getJSONObject(0)).getWidth());

        MyCropImageActivity b = crop(two);
        // The delete tried inside failsWithEndedSession must leave the screen open. The next
        // delete, outside it, goes through and finishes with result 1.
        failsWithEndedSession(m, () -> delete(b));
        assertFalse(b.isFinishing());
        delete(b);
        idleUntil(b::isFinishing);
        assertEquals(1, shadowOf(b).getResultCode());
        pics = pictures(m);
        assertEquals(1, pics.length());
        // Only the replaced first picture remains.
        assertEquals(one, pics.getJSONObject(0).getInt("id"));
    }
}
