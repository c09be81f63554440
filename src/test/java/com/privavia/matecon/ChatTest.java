/*
 * Tests ChatActivity's message history, live chat, presence and lifecycle against the server, plus
 * Globals.dateFormat. The nested Socket is a second client that connects as one member to the chat
 * websocket. It encrypts outgoing JSON with AES/CBC under the member's hash1 key and hash2 IV and
 * sends it as hex, and it decrypts incoming base64 frames into a queue. send uses it to seed
 * history and then polls getMessages until the last text is stored. open builds ChatActivity for a
 * partner and waits for its title, while list and row lay out the message list at 1080x1920 and
 * read one row's text.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** A member's own chat socket with a partner, framing as ChatActivity does. */
    static class Socket extends WebSocketClient {
        final Member m;
        /**
         * Frames are decrypted and added here on the socket's thread, and next takes them off in
         * arrival order.
         */
        final LinkedBlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();

        Socket(Member m, Member partner) throws Exception {
            super(new URI(Globals.getInstance().websoc + "?uuid=" + m.uuid + "&user_uuid=" + partner.uuid + "&token=" + m.token));
            this.m = m;
            // Blocks until the handshake completes, and fails the test if that takes longer than
            // 10 seconds.
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        byte[] aes(int mode, byte[] data) throws Exception {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Key and IV are the string bytes of hash1 and hash2; AES needs a 16, 24 or 32-byte
            // key and a 16-byte IV, or init throws.
            c.init(mode, new SecretKeySpec(m.hash1.getBytes(), "AES"), new IvParameterSpec(m.hash2.getBytes()));
            return c.doFinal(data);
        }

        void say(String text) throws Exception {
            // Outgoing frames are the ciphertext as hex text, while incoming ones arrive as
            // base64, and the message body inside is base64 of its UTF-8 text.
            send(HexFormat.of().formatHex(aes(Cipher.ENCRYPT_MODE, new JSONObject().put("type", "txt").put("media", "")
                    .put("status", "1").put("from_uuid", m.uuid).put("message", base64(text)).toString().getBytes())));
        }

        JSONObject next(String type) throws Exception {
            // Skips frames of other types; each wait lasts up to 15 seconds, so it gives up only
            // after a quiet gap, not at an overall deadline.
            for (JSONObject o; (o = got.poll(15, TimeUnit.SECONDS)) != null; )
                if (o.getString("type").equals(type))
                    return o;
            throw new AssertionError("no " + type);
        }

        @Override public void onMessage(String s) {
            try {
                // The MIME decoder ignores line breaks and other characters outside the base64
                // alphabet in the frame.
                got.add(new JSONObject(new String(aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(s)), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // A frame that cannot be decrypted or parsed throws on the socket's thread instead
                // of being queued.
                throw new RuntimeException(e);
            }
        }
        @Override public void onOpen(ServerHandshake h) { }
        @Override public void onClose(int c, String r, boolean remote) { }
        @Override public void onError(Exception e) { }
    }

    static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the texts from one member's socket; returns when the server has stored the last. */
    static void send(Member from, Member to, String... texts) throws Exception {
        Socket s = new Socket(from, to);
        for (String t : texts)
            s.say(t);
        JSONObject q = new JSONObject().put("page", 1).put("user_uuid", to.uuid);
        // The server stores messages asynchronously; the check treats the first entry of page 1 as
        // the newest and waits until it equals the last text sent.
        idleUntil(() -> {
            JSONObject newest = call(from, "getMessages", q).getJSONArray("messages").optJSONObject(0);
            return newest != null && newest.getString("message").equals(base64(texts[texts.length - 1]));
        });
        // The seeding socket is closed before the test goes on.
        s.closeBlocking();
    }

    static ChatActivity open(Member me, Member partner) throws Exception {
        use(me);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(context(), ChatActivity.class)
                .putExtra("user_uuid", partner.uuid)).setup().get();
        // The title shows the partner's name once ChatActivity has loaded, so later steps see a
        // loaded chat.
        idleUntil(() -> partner.name.equals(text(chat.findViewById(R.id.sceenTitle))));
        return chat;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Measuring and laying out again on each call makes the list bind rows for new items or a new
     * scroll position.
     */
    static RecyclerView list(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.message_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String row(ChatActivity chat, int pos) {
        // RecyclerView binds only rows that are in view, so the row is scrolled to before list
        // lays it out again.
        list(chat).scrollToPosition(pos);
        return text(list(chat).findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.fromMessage));
    }

    @Test
    public void historyShowsOldestFirstWithUnreadMarkerAndLoadsOlderPageOnScrollUp() throws Exception {
        Member[] pair = match("Ann", "Ben");
        String[] mine = new String[50];
        for (int i = 0; i < 50; i++)
            mine[i] = "m" + (i + 1);
        send(pair[0], pair[1], mine);
        send(pair[1], pair[0], "p1", "p2");

        ChatActivity chat = open(pair[0], pair[1]);
        RecyclerView list = list(chat);
        // The 52 messages give 50 newest, m3 to m50 at positions 0 to 47 and p1 and p2 at 49 and
        // 50, with the unread marker at 48.
        assertEquals(51, list.getAdapter().getItemCount()); // the newest 50 and the marker
        assertEquals("m50", row(chat, 47));
        assertEquals("Unread Messages", row(chat, 48));
        assertEquals("p1", row(chat, 49));
        assertEquals("p2", row(chat, 50));

        // A large upward scroll from near the top triggers loading of the older page.
        list.scrollToPosition(3);
        list(chat).scrollBy(0, -100000);
        // m1 and m2 are inserted in front, taking 51 rows to 53 and moving m3 to position 2.
        idleUntil(() -> list.getAdapter().getItemCount() == 53);
        assertEquals("m1", row(chat, 0));
        assertEquals("m2", row(chat, 1));
        assertEquals("m3", row(chat, 2));
    }

    @Test
    public void liveChatSendsReceivesShowsPresenceOpensProfileAndGoesBack() throws Exception {
        Member[] pair = match("Cat", "Dan");
        ChatActivity chat = open(pair[0], pair[1]);
        Socket dan = new Socket(pair[1], pair[0]);
        idleUntil(() -> text(chat.findViewById(R.id.sceenStatus)).equals("Online"));

        EditText field = chat.findViewById(R.id.emojicon_edit_text);
        field.setText("Hi Dan");
        // Puts the cursor after the six characters of Hi Dan, so the emoji is added at the end.
        field.setSelection(6);
        chat.findViewById(R.id.emoji_btn).performClick();
        ((GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        // The first emoji in the grid is U+1F600, written here as its UTF-16 surrogate pair.
        assertEquals("Hi Dan\uD83D\uDE00", field.getText().toString());
        chat.findViewById(R.id.button_message_send).performClick();
        assertEquals("", field.getText().toString());
        assertEquals("Hi Dan\uD83D\uDE00", row(chat, 0));
        // Dan's socket receives the message decrypted, with the sender's uuid in from.
        JSONObject got = dan.next("txt");
        assertEquals("Hi Dan\uD83D\uDE00", got.getString("message"));
        assertEquals(pair[0].uuid, got.getString("from"));

        dan.say("Hello Cat");
        idleUntil(() -> list(chat).getAdapter().getItemCount() == 2);
        assertEquals("Hello Cat", row(chat, 1));

        // Closing Dan's socket makes the server report him offline to Cat's chat.
        dan.closeBlocking();
        idleUntil(() -> text(chat.findViewById(R.id.sceenStatus)).equals("Offline"));

        chat.findViewById(R.id.sceenTitle).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(pair[1].uuid, profile.getStringExtra("uuid"));
        assertEquals(2, profile.getIntExtra("type", 0));

        chat.findViewById(R.id.btn_back_chat).performClick();
        assertTrue(chat.isFinishing());
        // 211 is the result code ChatActivity sets when leaving by its back button.
        assertEquals(211, shadowOf(chat).getResultCode());
    }

    @Test
    public void chatClosedWithoutBackClosesItsSocket() throws Exception {
        Member[] pair = match("Eli", "Fay");
        use(pair[0]);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context(), ChatActivity.class).putExtra("user_uuid", pair[1].uuid)).setup();
        // Offline because Fay has no socket yet; once hers connects it receives an online event
        // for Eli's open chat.
        idleUntil(() -> text(chat.get().findViewById(R.id.sceenStatus)).equals("Offline"));
        Socket fay = new Socket(pair[1], pair[0]);
        fay.next("online");
        // Destroying the activity without the back button must still close its socket, which Fay
        // sees as offline.
        chat.pause().stop().destroy();
        fay.next("offline");
    }

    @Test
    public void sentMessageTimeIsReadOnA24HourClockInAnyLanguage() {
        Locale locale = Locale.getDefault();
        // As ChatActivity dates a message it sends: Calendar's time as Date.toString() gives it.
        String noon = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 12, 30).getTime().toString();
        try {
            // dateFormat with mode 2 reads that 24-hour text back and shows 12:30 as 12:30 PM.
            assertEquals("Dec 16, 2026 12:30 PM", Globals.getInstance().dateFormat(noon, 2));
            Locale.setDefault(Locale.GERMANY);
            // Under a German default locale the result must still differ from the input, so the
            // text is still parsed and reformatted rather than returned unchanged.
            assertNotEquals(noon, Globals.getInstance().dateFormat(noon, 2));
        } finally {
            // Restores the default locale so later tests run under their usual locale.
            Locale.setDefault(locale);
        }
    }
}
