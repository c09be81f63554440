/*
 * Tests ProfileEdit against the server. The first test loads a stored profile, edits tags, the
 * birth date and a searched city, and saves. The second starts from an empty profile, where each
 * save marks only the first field that fails, until the first full save opens HomeActivity. The
 * third tests tag search suggestions, and the fourth checks that dragging posts a new photo order.
 * The helpers seed the server (profile, photos), read it back (server, ids), and find views (tag,
 * text, tooltip). AnyGeocoder makes every Geocoder in the app return one static answer that the
 * test sets beforehand.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * The activity sets listAdapter once the profile and photos have loaded, so the tests wait for
     * it before looking at any field.
     */
    private static ProfileEdit open(Member m) throws Exception {
        use(m);
        ProfileEdit a = Robolectric.buildActivity(ProfileEdit.class).setup().get();
        idleUntil(() -> a.listAdapter != null);
        return a;
    }

    /** A complete profile with these tags. */
    private static void profile(Member m, int... tags) throws Exception {
        // status 1 and use_location 1 are the stored starting values; the first test checks that
        // use_location becomes 2 after a custom city is saved.
        call(m, "saveProfile", new JSONObject().put("uuid", m.uuid).put("status", 1).put("about", "Sunny days")
                .put("date_of_birth", "23 Apr 1990").put("gender", "male").put("education", "MIT").put("work", "Acme")
                .put("position", "Chef").put("religion", "Hindu").put("height", 6.1).put("use_location", 1)
                .put("interest", new JSONArray(tags)));
    }

    /** Uploads small JPEG photos; returns their ids. */
    private static int[] photos(Member m, int n) throws Exception {
        // ImageIO writes one 8x8 JPEG on the JVM, and the same bytes are uploaded n times, each
        // under a new id.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        int[] ids = new int[n];
        for (int i = 0; i < n; i++)
            ids[i] = call(m, "uploadImage", new JSONObject().put("id", 0)
                    .put("image", Base64.getEncoder().encodeToString(jpeg.toByteArray()))).getInt("id");
        return ids;
    }

    private static JSONObject server(Member m) throws Exception {
        return call(m, "getEditProfile", new JSONObject().put("uuid", m.uuid)).getJSONObject("User");
    }

    /**
     * Appends each id followed by a comma, so ids 2 and 7 give "2,7,". The trailing comma lets
     * startsWith match whole ids, not prefixes of longer ones.
     */
    private static String ids(JSONArray a) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length(); i++) s.append(a.getJSONObject(i).getInt("id")).append(',');
        return s.toString();
    }

    /**
     * Scans tagsgroup1 from the last child, so a tag added at the end is found first. A missing
     * name fails the test with AssertionError.
     */
    private static CheckedTextView tag(ProfileEdit a, String name) {
        ViewGroup g = a.findViewById(R.id.tagsgroup1);
        for (int i = g.getChildCount() - 1; i >= 0; i--)
            if (((TextView) g.getChildAt(i)).getText().toString().equals(name)) return (CheckedTextView) g.getChildAt(i);
        throw new AssertionError("no tag " + name);
    }

    private static String text(ProfileEdit a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click lets validation, and any popup it shows, take place
     * before the test asserts.
     */
    private static void save(ProfileEdit a) {
        a.findViewById(R.id.btn_profile_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Validation messages show in a popup window; this reads the text of the latest one.
     */
    private static String tooltip() {
        return ((TextView) shadowOf((Application) context()).getLatestPopupWindow().getContentView()).getText().toString();
    }

    /** Robolectric's ShadowGeocoder keeps its answer per instance; the app makes a new Geocoder each time. */
    @Implements(Geocoder.class)
    public static class AnyGeocoder {
        /**
         * A static answer shared by every Geocoder instance; each test that uses the shadow sets
         * it before the lookup happens.
         */
        static List<Address> answer;

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            listener.onGeocode(answer);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }
    }

    @Test
    @Config(shadows = AnyGeocoder.class)
    public void loadsEditsSearchesCityAndSaves() throws Throwable {
        Member m = login("Edna");
        profile(m, 1, 2, 3, 4, 5);
        int[] photo = photos(m, 1);
        ProfileEdit a = open(m);
        assertEquals("Sunny days", text(a, R.id.aboutMeText));
        assertEquals("MIT", text(a, R.id.education));
        assertEquals("Acme", text(a, R.id.work));
        assertEquals("Chef", text(a, R.id.position));
        assertEquals("Hindu", ((Spinner) a.findViewById(R.id.religionSpinner)).getSelectedItem());
        assertEquals("male", ((Spinner) a.findViewById(R.id.genderSpinner)).getSelectedItem());
        assertEquals("23 Apr 1990", text(a, R.id.birthDay));
        assertEquals(6.1, ((RangeSeekBar<?>) a.findViewById(R.id.heightRange)).getSelectedMaxValue().doubleValue(), 0.001);
        // Seeded tags 1 to 5 include Travel and Cooking; Yoga is not among them.
        assertTrue(tag(a, "Cooking").isChecked());
        assertFalse(tag(a, "Yoga").isChecked());
        // One photo plus the add tile; the tile's id is 0.
        assertEquals(2, a.listAdapter.getItemCount());
        assertEquals(photo[0], (int) a.listAdapter.getItemList().get(0).first);
        assertNotNull(a.listAdapter.getItemList().get(0).second);
        assertEquals(0, (int) a.listAdapter.getItemList().get(1).first);

        tag(a, "Travel").performClick();
        tag(a, "Yoga").performClick();
        assertFalse(tag(a, "Travel").isChecked());
        assertTrue(tag(a, "Yoga").isChecked());

        a.findViewById(R.id.birthDay).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so the stored "23 Apr 1990" opens on month 3.
        assertEquals(3, picker.getDatePicker().getMonth());
        // Month 0, day 5 is shown as "05 Jan 1991" and sent to the server as "1991-01-05".
        picker.updateDate(1991, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05 Jan 1991", text(a, R.id.birthDay));

        Address lisbon = new Address(Locale.US);
        lisbon.setLocality("Lisbon");
        lisbon.setCountryName("Portugal");
        lisbon.setLatitude(38.72);
        lisbon.setLongitude(-9.14);
        AnyGeocoder.answer = Collections.singletonList(lisbon);
        a.findViewById(R.id.useCustomLocation).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.customLocationText).getVisibility());
        a.placeInput.setText("lisbon");
        // The search action geocodes the typed text, and placeInput is then replaced with the
        // answer's locality.
        a.placeInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> a.placeInput.getText().toString().equals("Lisbon"));

        ((EditText) a.findViewById(R.id.aboutMeText)).setText("Loves the sea");
        // The save tried inside failsWithEndedSession leaves the screen open. The next save
        // finishes it without starting another activity, as this profile was already complete.
        failsWithEndedSession(m, () -> save(a));
        assertFalse(a.isFinishing());
        save(a);
        idleUntil(a::isFinishing);
        assertNull(shadowOf(a).getNextStartedActivity());
        JSONObject u = server(m);
        assertEquals("Loves the sea", u.getString("about"));
        assertEquals("1991-01-05", u.getString("date_of_birth"));
        assertEquals("male", u.getString("gender"));
        assertEquals("Hindu", u.getString("religion"));
        assertEquals("Chef", u.getString("position"));
        assertEquals(6.1, u.getDouble("height"), 0.001);
        // A searched city switches use_location from the seeded 1 to 2, with the place's name and
        // coordinates stored in the custom fields.
        assertEquals(2, u.getInt("use_location"));
        assertEquals("Lisbon", u.getString("location_custom"));
        assertEquals(-9.14, u.getDouble("longitude_custom"), 0.001);
        assertEquals("Lisbon", u.getString("city"));
        assertEquals("Portugal", u.getString("country"));
        // Seeded 1 to 5, minus Travel (1), plus Yoga (7), gives "2,3,4,5,7,".
        assertEquals("2,3,4,5,7,", ids(u.getJSONArray("tags")));
    }

    @Test
    public void incompleteSaveMarksFirstFailingFieldThenFirstSaveOpensHome() throws Exception {
        Member m = login("Nova");
        ProfileEdit a = open(m);
        assertEquals("Complete Your Profile", text(a, R.id.sceenTitle));
        // Each save marks only the first failing field, in this order: photo, about, birth date,
        // gender, city, interests. The next marker stays GONE until its turn comes.
        save(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.validation3).getVisibility());
        assertEquals("Upload atleast one photo", tooltip());

        photos(m, 1);
        // Result 1 makes the screen reload its photos, as after the crop screen saves.
        a.onActivityResult(1, 1, null);
        idleUntil(() -> a.listAdapter.getItemCount() == 2);
        save(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.validation1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.validationB).getVisibility());
        assertEquals("Write someting about you (Atleast 5 characters)", tooltip());

        ((EditText) a.findViewById(R.id.aboutMeText)).setText("Hi there all");
        // "Hi there all" passes the five-character minimum, so the birth date is the next check to
        // fail.
        save(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.validationB).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.validationG).getVisibility());
        assertEquals("Select your date of birth", tooltip());

        ((EditText) a.findViewById(R.id.birthDay)).setText("05 Jan 1991");
        save(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.validationG).getVisibility());
        assertEquals("Select your gender", tooltip());

        ((Spinner) a.findViewById(R.id.genderSpinner)).setSelection(2);
        // Choosing a custom location without searching for a city fails the city check.
        a.findViewById(R.id.useCustomLocation).performClick();
        save(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.validation2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.validation4).getVisibility());
        assertEquals("Search and select your city", tooltip());

        // Switching back to the current location clears the city check, leaving only the
        // interests.
        a.findViewById(R.id.useCurrentLocation).performClick();
        save(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.validation4).getVisibility());
        assertEquals("Select atleast 5 interests", tooltip());

        for (String t : new String[] {"Travel", "Music", "Movies", "Reading", "Cooking"})
            tag(a, t).performClick();
        // The interests marker hides as soon as five tags are checked, before any save.
        assertEquals(View.GONE, a.findViewById(R.id.validation4).getVisibility());
        save(a);
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        // The first complete save opens HomeActivity, while the first test's save only finishes
        // the screen.
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        JSONObject u = server(m);
        assertEquals(1, u.getInt("status"));
        assertEquals("female", u.getString("gender"));
        // Spinner position 2 is saved as "female", and the five tags clicked have ids 1 to 5.
        assertEquals("1,2,3,4,5,", ids(u.getJSONArray("tags")));
    }

    @Test
    public void tagSearchSuggestsCatalogueTagsAndTapAddsIt() throws Exception {
        Member m = login("Tess");
        profile(m, 1, 2, 3, 4);
        photos(m, 1);
        ProfileEdit a = open(m);
        DelayAutoCompleteTextView search = a.findViewById(R.id.et_book_title);
        // The typed text goes to the server whole: no catalogue tag holds "Art & Music".
        search.setText("Art & Music");
        // Advancing the clock 800 ms lets the delayed search request start; the test then waits
        // for the loading indicator to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        idleUntil(() -> a.findViewById(R.id.pb_loading_indicator).getVisibility() == View.GONE);
        assertEquals(0, search.getAdapter().getCount());
        search.setText("Yo");
        shadowOf(Looper.getMainLooper()).idle();
        // The indicator shows as soon as text is typed, before any results arrive.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb_loading_indicator).getVisibility());
        assertEquals(0, search.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        idleUntil(() -> search.getAdapter().getCount() > 0);
        assertEquals(View.GONE, a.findViewById(R.id.pb_loading_indicator).getVisibility());
        // "Yo" matches one catalogue tag.
        assertEquals(1, search.getAdapter().getCount());
        View row = ((TagFilterAdapter) search.getAdapter()).getView(0, null, (ViewGroup) search.getParent());
        CheckedTextView suggestion = row.findViewById(R.id.checkListNew);
        assertEquals("Yoga", suggestion.getText().toString());
        // Tapping the suggestion adds the tag, checked, as the last child of tagsgroup1.
        suggestion.performClick();
        ViewGroup group = a.findViewById(R.id.tagsgroup1);
        CheckedTextView added = (CheckedTextView) group.getChildAt(group.getChildCount() - 1);
        assertEquals("Yoga", added.getText().toString());
        assertTrue(added.isChecked());
        // After 1100 ms the tapped row is hidden. Passing that same row back to getView shows it
        // again, so a recycled row does not stay hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, suggestion.getVisibility());
        ((TagFilterAdapter) search.getAdapter()).getView(0, row, (ViewGroup) search.getParent());
        assertEquals("a recycled row shows again", View.VISIBLE, suggestion.getVisibility());
        save(a);
        idleUntil(a::isFinishing);
        // Seeded 1 to 4, plus Yoga (7), gives "1,2,3,4,7,".
        assertEquals("1,2,3,4,7,", ids(server(m).getJSONArray("tags")));
    }

    @Test
    public void dragToNewPositionPostsImageOrderAlsoWithEightPhotos() throws Exception {
        Member m = login("Dora");
        profile(m, 1, 2, 3, 4, 5);
        int[] p = photos(m, 8);
        ProfileEdit a = open(m);
        DragListView list = a.findViewById(R.id.drag_list_view);
        RecyclerView grid = list.getRecyclerView();
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // The list must be laid out at full size first. A long click on item_layout starts the
        // drag.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_layout).performLongClick();
        assertTrue(list.isDragging());
        // The drag listener is held in the private field mDragListListener, read by reflection so
        // the test can report the start and end of a drag that no touch moves.
        Field f = DragListView.class.getDeclaredField("mDragListListener");
        f.setAccessible(true);
        DragListView.DragListListener listener = (DragListView.DragListListener) f.get(list);
        listener.onItemDragStarted(0);
        // Moving index 0 to index 2 turns p0, p1, p2, p3 into p1, p2, p0, p3, the prefix awaited
        // below.
        a.listAdapter.changeItemPosition(0, 2);
        listener.onItemDragEnded(0, 2);
        // The new order is sent only when the drag ends at a new position, so the test waits until
        // the server's pictures start with it.
        idleUntil(() -> ids(server(m).getJSONArray("pictures")).startsWith(p[1] + "," + p[2] + "," + p[0] + "," + p[3] + ","));
    }
}
