/*
 * Covers UserProfileActivity's display and its like and skip buttons for the three type extras
 * used here. Type 3 posts the action to the server itself, type 1 only hands "like" or "skip" back
 * as the activity result, and type 2 hides the buttons. Profiles and likes are set up by direct
 * server calls, and open() shows the screen as the viewer. Outcomes are then read from the views,
 * the started intents and the server's history and matches.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /**
     * The name text filling in marks the profile as loaded, so no check runs against empty views.
     */
    static UserProfileActivity open(Member viewer, Member shown, int type) throws Exception {
        use(viewer);
        Intent intent = new Intent(context(), UserProfileActivity.class).putExtra("uuid", shown.uuid).putExtra("type", type);
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        idleUntil(() -> text(a, R.id.userNameText).length() > 0);
        return a;
    }

    /**
     * Takes any root view, so it also reads the popup's content view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(UserProfileActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Joins each child's text with ';' and a trailing one, e.g. three tags give
     * "Travel;Music;Movies;".
     */
    private static String tags(UserProfileActivity a, int id) {
        ViewGroup g = a.findViewById(id);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++)
            s.append(((TextView) g.getChildAt(i)).getText()).append(';');
        return s.toString();
    }

    /**
     * Fixed field values that the first test checks in the views; the varargs become the interest
     * array.
     */
    private static void saveProfile(Member m, String about, int... tags) throws Exception {
        JSONObject p = new JSONObject().put("uuid", m.uuid).put("status", 1).put("about", about)
                .put("date_of_birth", "15 Mar 1990").put("gender", "female").put("education", "MIT")
                .put("work", "Acme").put("position", "Manager").put("religion", "Buddhist").put("height", 5.7)
                .put("use_location", 1).put("city", "Pune").put("country", "India").put("interest", new JSONArray(tags));
        assertEquals(200, call(m, "saveProfile", p).getInt("status"));
    }

    /**
     * In these tests filter 0 lists the liked members and filter 2 the skipped ones; both come
     * back under "Likes".
     */
    private static JSONArray history(Member m, int filter) throws Exception {
        return call(m, "getHistory", new JSONObject().put("type", "1").put("page", "1").put("filter", filter)).getJSONArray("Likes");
    }

    @Test
    public void profileShowsAllFieldsAndLikeOnMatchOpensChat() throws Exception {
        Member viewer = login("Viewer"), olga = login("Olga");
        // Interests 1,2,3 against the viewer's 2,3,4 share 2 and 3, which show below as the common
        // tags Music and Movies.
        saveProfile(olga, "I like trains", 1, 2, 3);
        saveProfile(viewer, "Hello there", 2, 3, 4);
        // The returned file name, appended to host_public, must be the slider's current image URL.
        String photo = call(olga, "uploadImage", new JSONObject().put("id", 0).put("image", "AQIDBAU=")).getString("name");
        // Olga already likes the viewer, so the viewer's like below makes a match and shows the
        // match popup.
        like(olga, viewer);

        UserProfileActivity a = open(viewer, olga, 3);
        // Counted from the saved 15 Mar 1990 at a fixed +05:30 offset, so near the birthday the
        // expected age follows that zone's date, not the machine's.
        int age = Period.between(LocalDate.of(1990, 3, 15), LocalDate.now(ZoneOffset.ofHoursMinutes(5, 30))).getYears();
        assertEquals("Olga, " + age, text(a, R.id.userNameText));
        // Height 5.7 and city Pune join as "5.7', Pune".
        assertEquals("5.7', Pune", text(a, R.id.locationText));
        assertEquals("I like trains", text(a, R.id.aboutText));
        assertEquals("Manager at Acme", text(a, R.id.workText));
        assertEquals("MIT", text(a, R.id.educationText));
        assertEquals("Buddhist", text(a, R.id.religionText));
        assertEquals("Travel;Music;Movies;", tags(a, R.id.tagsgroup));
        assertEquals("Music;Movies;", tags(a, R.id.commontagsgroup));
        assertEquals(Globals.getInstance().host_public + photo, ((SliderLayout) a.findViewById(R.id.slider)).getCurrentSlider().getUrl());

        a.findViewById(R.id.button_like).performClick();
        PopupWindow[] popup = new PopupWindow[1];
        // Robolectric records the latest popup on the application, so it is polled until the
        // like's answer has shown it.
        idleUntil(() -> (popup[0] = shadowOf((Application) context()).getLatestPopupWindow()) != null);
        View content = popup[0].getContentView();
        assertEquals("Olga", text(content, R.id.userName));
        content.findViewById(R.id.msgBtn).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(olga.uuid, chat.getStringExtra("user_uuid"));
        // Starting the chat also finishes the profile screen.
        assertTrue(a.isFinishing());
        assertEquals(olga.uuid, call(viewer, "getMatches", new JSONObject().put("page", "1"))
                .getJSONArray("matches").getJSONObject(0).getString("uuid"));
    }

    @Test
    public void typeThreeLikeWithoutMatchAndSkipPostAndFinish() throws Exception {
        Member viewer = login("Viewer"), liked = login("Liked"), skipped = login("Skipped");
        UserProfileActivity a = open(viewer, liked, 3);
        a.findViewById(R.id.button_like).performClick();
        // The like's finish is waited for, while skip below finishes at once and only its server
        // post is waited for through the history.
        idleUntil(a::isFinishing);
        assertEquals(liked.uuid, history(viewer, 0).getJSONObject(0).getString("uuid"));

        UserProfileActivity b = open(viewer, skipped, 3);
        b.findViewById(R.id.button_skip).performClick();
        assertTrue(b.isFinishing());
        idleUntil(() -> history(viewer, 2).length() == 1);
        assertEquals(skipped.uuid, history(viewer, 2).getJSONObject(0).getString("uuid"));
        // The skip added nothing to the likes list, which still holds the one like.
        assertEquals(1, history(viewer, 0).length());
    }

    @Test
    public void typeOneHandsResultBackAndTypeTwoHidesButtonsAndEmptyFields() throws Exception {
        Member viewer = login("Viewer"), shown = login("Shown");
        UserProfileActivity a = open(viewer, shown, 1);
        a.findViewById(R.id.button_like).performClick();
        assertTrue(a.isFinishing());
        // Type 1 answers code 1 with data "like" and, below, 12 with "skip".
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("like", shadowOf(a).getResultIntent().getData().toString());

        UserProfileActivity b = open(viewer, shown, 1);
        b.findViewById(R.id.button_skip).performClick();
        assertTrue(b.isFinishing());
        assertEquals(12, shadowOf(b).getResultCode());
        assertEquals("skip", shadowOf(b).getResultIntent().getData().toString());
        // The pause gives any stray post time to land before both history lists are checked to be
        // still empty.
        Thread.sleep(300);
        assertEquals(0, history(viewer, 0).length());
        assertEquals(0, history(viewer, 2).length());

        // Blank work, position and education; with type 2 those fields must then be gone along
        // with the button group.
        call(shown, "saveProfile", new JSONObject().put("work", "").put("position", "").put("education", ""));
        UserProfileActivity c = open(viewer, shown, 2);
        assertEquals(View.GONE, c.findViewById(R.id.buttongroup).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.workText).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.educationText).getVisibility());
    }
}
