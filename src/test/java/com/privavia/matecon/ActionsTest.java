/*
 * Drives the report, block and unmatch actions through the real screens of ChatActivity,
 * UserProfileActivity, HistoryActivity and MyMatchAdapter, then checks the outcome in the server's
 * own lists. The helpers pick an item from the profile menu, confirm the alert dialog it raised,
 * fetch the latest popup window and wait for a toast text. Members come from TestSupport's login,
 * like and match. matched and assertBlocked use call to ask the server whether one member still
 * shows in another's matches or like history.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * Robolectric records popup windows on the application's shadow, so the latest one is the
     * popup opened by the last click.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * performIdentifierAction runs the item's handler just as a tap on the menu entry would.
     */
    static void menu(Activity a, int item) {
        a.findViewById(R.id.btn_profile_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Block and unmatch first ask for confirmation, so this taps the positive button of the dialog
     * that the menu item opened.
     */
    static void confirm(Activity a, int item) {
        menu(a, item);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The actions finish in the background, so the toast is polled for with idleUntil rather than
     * checked right after the click.
     */
    static void awaitToast(String text) throws Exception {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Linear scan of one array in a server answer for a row carrying the member's uuid; an empty
     * array gives false.
     */
    static boolean lists(JSONObject answer, String array, Member m) throws Exception {
        JSONArray rows = answer.getJSONArray(array);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("uuid").equals(m.uuid))
                return true;
        return false;
    }

    static boolean matched(Member me, Member other) throws Exception {
        return lists(call(me, "getMatches", new JSONObject().put("page", 1)), "matches", other);
    }

    /**
     * A block shows as the match being gone while the other member stays in the history list
     * requested with type 2, under Likes.
     */
    static void assertBlocked(Member me, Member other) throws Exception {
        assertFalse(matched(me, other));
        assertTrue(lists(call(me, "getHistory", new JSONObject().put("type", "2").put("page", 1).put("filter", 0)), "Likes", other));
    }

    @Test
    public void chatMenuReportsWithListedReasonBlocksAndUnmatches() throws Exception {
        Member hal = login("Hal"), ivy = login("Ivy"), jo = login("Jo");
        // Mutual likes give Hal a match with both Ivy and Jo.
        for (Member m : new Member[]{ivy, jo}) {
            like(m, hal);
            like(hal, m);
        }
        ChatActivity chat = ChatTest.open(hal, ivy);
        menu(chat, R.id.report);
        PopupWindow report = popup();
        // Tapping a listed reason sends the report at once, and success closes the popup.
        report.getContentView().findViewById(R.id.actionList31).performClick();
        awaitToast("User reported Successfully");
        assertFalse(report.isShowing());

        confirm(chat, R.id.block);
        awaitToast("User Successfully Blocked");
        assertBlocked(hal, ivy);

        // Jo still matches, which shows the block touched only Ivy, before the unmatch is tried
        // from Jo's chat.
        assertTrue(matched(hal, jo));
        confirm(ChatTest.open(hal, jo), R.id.unmatch);
        awaitToast("User Unmatched Successfully");
        assertFalse(matched(hal, jo));
    }

    @Test
    public void profileMenuReportWithOtherReasonSendsTheText() throws Exception {
        Member kim = login("Kim"), lou = login("Lou");
        use(kim);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(context(), UserProfileActivity.class).putExtra("uuid", lou.uuid).putExtra("type", 2)).setup().get();
        // Waits for the profile to load so the menu acts on a loaded member.
        idleUntil(() -> "Lou".equals(ChatTest.text(profile.findViewById(R.id.userNameText))));
        menu(profile, R.id.report);
        PopupWindow report = popup();
        View v = report.getContentView();
        // The last reason swaps the reason list for a free-text block instead of sending a report.
        v.findViewById(R.id.actionList33).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.reportOptionBlock).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.reportOtherOptionsBlock).getVisibility());
        assertEquals("Help us to understand the problem", ChatTest.text(v.findViewById(R.id.SubTitleText)));
        ((EditText) v.findViewById(R.id.other_option_text)).setText("Asks for money");
        v.findViewById(R.id.submitOterOption).performClick();
        awaitToast("User reported Successfully");
        assertFalse(report.isShowing());
    }

    /** History's list, laid out, once its one card is in. */
    static RecyclerView historyWithOneCard() throws Exception {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.profile_list);
        // Callers create exactly one match first, and the loop waits until the card has loaded.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // A fixed size makes RecyclerView create view holders, so callers can click the card.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void historyCardMenuBlocks() throws Exception {
        Member[] pair = match("Max", "Ned");
        RecyclerView list = historyWithOneCard();
        // The overflow button opens a list popup, and its first item is performed directly.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overflow).performClick();
        ((AdapterView<?>) popup().getContentView()).performItemClick(null, 0, 0); // Block
        awaitToast("User Successfully Blocked");
        assertBlocked(pair[0], pair[1]);
    }

    @Test
    public void refusedActionClosesTheLoadingDialogAndSaysSo() throws Throwable {
        Member[] pair = match("Oda", "Pia");
        Member me = pair[0], other = pair[1];
        ChatActivity chat = ChatTest.open(me, other);
        // Each attempt runs inside TestSupport's failsWithEndedSession, and the final assertion
        // requires that none of the four attempts changed the match.
        failsWithEndedSession(me, () -> confirm(chat, R.id.block));

        UserProfileActivity profile = UserProfileTest.open(me, other, 2);
        failsWithEndedSession(me, () -> {
            menu(profile, R.id.report);
            popup().getContentView().findViewById(R.id.actionList31).performClick();
        });
        // After a refused report the reason popup stays open.
        assertTrue("the reasons stay open for another try", popup().isShowing());

        // Reaches the adapter's action directly, without going through its UI.
        failsWithEndedSession(me, () -> new MyMatchAdapter(chat, new ArrayList<>()).performAction(1, other.uuid));

        RecyclerView list = historyWithOneCard();
        failsWithEndedSession(me, () -> {
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overflow).performClick();
            ((AdapterView<?>) popup().getContentView()).performItemClick(null, 0, 0); // Block
        });
        assertTrue(matched(me, other));
    }
}
