/*
 * Follows a chat photo from the attachment button through the picker result, the crop view,
 * sending with a caption, storage on the server, local caching and ImageZoomActivity. It also
 * tests MessageAdapter's choice of row type and how it loads images. png makes a 40x30 image whose
 * different sides let each stage be checked, media names the app-private file a message image is
 * expected to be cached in, and layout gives a RecyclerView a fixed size so its view holders are
 * created. The second test also checks that a download finishing late does not overwrite a row
 * that has since been rebound.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatPhotoTest {

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Width and height differ, so the assertions can tell them apart after cropping, uploading
        // and decoding.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static File media(String name) {
        // getDir creates the directory if it is missing.
        return new File(context().getDir("media", Context.MODE_PRIVATE), name);
    }

    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void pickedPhotoIsCroppedSentShownZoomedAndServed() throws Exception {
        Member[] pair = match("Eve", "Fin");
        ChatActivity chat = ChatTest.open(pair[0], pair[1]);
        chat.findViewById(R.id.button_attachment).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // 200 is the request code ChatActivity starts the image pick with.
        assertEquals(200, pick.requestCode);

        File file = new File(chat.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        // Sending back the picker result with a file URI opens the crop block instead of sending
        // at once.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.crop_act_block).getVisibility());
        CropImageView crop = (CropImageView) ((ViewGroup) chat.findViewById(R.id.crop_act)).getChildAt(0);
        // The untouched crop keeps the full 40-pixel width.
        assertEquals(40, crop.getCroppedImage().getWidth());

        ((EditText) chat.findViewById(R.id.emojicon_edit_img_text)).setText("Look");
        chat.findViewById(R.id.button_message_send2).performClick();
        // Sending hides the crop block, and the list then gets the caption row.
        assertEquals(View.GONE, chat.findViewById(R.id.crop_act_block).getVisibility());
        idleUntil(() -> ChatTest.list(chat).getAdapter().getItemCount() == 1);
        assertEquals("Look", ChatTest.row(chat, 0));

        // Reads the stored message from the receiver's side to learn the name the server gave the
        // upload.
        JSONObject sent = call(pair[1], "getMessages", new JSONObject().put("page", 1).put("user_uuid", pair[0].uuid))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals("txtimg", sent.getString("type"));
        String name = sent.getString("media_url");
        // Downloads the upload from the public host's uploads/messages path to confirm the server
        // kept the 30-pixel height.
        HttpURLConnection con = (HttpURLConnection) new URL(Globals.getInstance().host_public + "/uploads/messages/" + name).openConnection();
        assertEquals(30, BitmapFactory.decodeStream(con.getInputStream()).getHeight());
        use(pair[0]);

        // The sent row has no cached file yet: it downloads and caches it.
        idleUntil(() -> media(name).exists());
        ChatTest.list(chat).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mediaImage).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(name, zoom.getStringExtra("image"));
        ImageZoomActivity zoomed = Robolectric.buildActivity(ImageZoomActivity.class, zoom).setup().get();
        // A drawable width of 40 shows ImageZoomActivity loaded the image at full size from the
        // name it was given.
        assertEquals(40, ((TouchImageView) zoomed.findViewById(R.id.zoomImage)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void adapterPicksRowTypeBySenderAndShowsCachedImageOrDownloadsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<MessageData> rows = new ArrayList<>();
        // Eight rows cover each type from each sender, so one assertion checks every pairing.
        for (String type : new String[]{"unread", "txt", "img", "txtimg"})
            for (String from : new String[]{"me", "you"})
                rows.add(new MessageData("x", 1, type, from, "", "", false));
        MessageAdapter adapter = new MessageAdapter(activity, rows, "me");
        int[] types = new int[rows.size()];
        for (int i = 0; i < types.length; i++)
            types[i] = adapter.getItemViewType(i);
        // Pairs run (me, you) per type: unread gives 7 from either sender, txt gives 1 and 2, img
        // gives 3 and 5, and txtimg gives 4 and 6.
        assertArrayEquals(new int[]{7, 7, 1, 2, 3, 5, 4, 6}, types);

        // A unique name keeps leftovers from earlier runs from matching it.
        String cached = "c" + System.nanoTime() + ".png";
        try (FileOutputStream out = new FileOutputStream(media(cached))) {
            out.write(png());
        }
        // The server's name for this upload has no local file yet, so its row has to download it.
        String uploaded = call(login("Gus"), "uploadMedia", new JSONObject().put("image", Base64.encodeToString(png(), Base64.NO_WRAP)))
                .getString("media_url");
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new MessageAdapter(activity, Arrays.asList(new MessageData("", 1, "img", "you", "", cached, false),
                new MessageData("", 1, "img", "you", "", uploaded, false)), "me"));
        layout(list);
        View cachedProgress = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.loadingProgress);
        View loadProgress = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.loadingProgress);
        // The cached row shows its image at once, while the downloading row keeps its progress
        // spinner until the file has arrived.
        assertEquals(View.GONE, cachedProgress.getVisibility());
        assertEquals(View.VISIBLE, loadProgress.getVisibility());
        idleUntil(() -> loadProgress.getVisibility() == View.GONE);
        assertTrue(media(uploaded).exists());

        // A row bound to another message while its download runs keeps showing that message.
        String late = call(login("Hal"), "uploadMedia", new JSONObject().put("image", Base64.encodeToString(png(), Base64.NO_WRAP)))
                .getString("media_url");
        // A mutable list, so the row's message can be replaced in place.
        List<MessageData> one = new ArrayList<>(Arrays.asList(new MessageData("", 1, "img", "you", "", late, false)));
        // With no animator, notifyItemChanged rebinds the same view holder instead of creating a
        // separate change holder.
        list.setItemAnimator(null);
        list.setAdapter(new MessageAdapter(activity, one, "me"));
        layout(list);
        // Rebinds row 0 to the cached image while the download for late is still running.
        one.set(0, new MessageData("", 1, "img", "you", "", cached, false));
        list.getAdapter().notifyItemChanged(0);
        layout(list);
        // Waits until the late file is written, then gives its completion time to post to the main
        // thread and drains that thread.
        idleUntil(() -> media(late).length() > 0);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Reads the private model field of the request by reflection to learn which source the
        // view finally loaded.
        Object request = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mediaImage).getTag(); // Glide's
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        // The cached file's URI shows the finished download for late did not replace the rebound
        // image.
        assertEquals(Uri.fromFile(media(cached)), model.get(request));
    }
}
