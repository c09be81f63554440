/*
 * Checks HomeActivity's list of mutual matches through four tests. The first covers paging in tens
 * with the city and unread badge, and retries a page that failed. The second covers the header
 * buttons and reloads the list when a chat returns 211. The third shows the empty panel until a
 * reload brings a match. The fourth destroys the screen before a failing answer arrives, and no
 * dialog may follow. Several tests replace the AsyncTask executor so that requests can be counted,
 * run on a thread, or held until the test runs them.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest {

    @Test
    public void matchesShowCityAndUnreadBadgeAndPageUntilLoadMoreIsZero() throws Exception {
        Member me = login("Mia");
        // Eleven mutual likes are one more than a page of ten, so a second page is needed.
        Member[] p = new Member[11];
        for (int i = 0; i < p.length; i++) {
            p[i] = login("Partner" + i);
            like(p[i], me);
            like(me, p[i]);
        }
        // Only the last partner gets a city and two messages, so only its row shows a city and a
        // badge.
        call(p[10], "saveProfile", new JSONObject().put("city", "Lyon"));
        ChatTest.send(p[10], me, "hi", "there");
        use(me);
        AtomicInteger requests = new AtomicInteger();
        // Counts every task handed to the executor and runs each on its own thread; the counts
        // below are checked against this.
        ShadowPausedAsyncTask.overrideExecutor(r -> { requests.incrementAndGet(); new Thread(r).start(); });

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.profile_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        layout(list);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Partner10", text(first, R.id.title));
        assertEquals("Lyon", text(first, R.id.city));
        assertEquals(View.VISIBLE, first.findViewById(R.id.messageCount).getVisibility());
        // The badge shows the number of unread messages, 2 from the two sent above, and rows
        // without unread messages hide it.
        assertEquals("2", text(first, R.id.messageCount));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.messageCount).getVisibility());

        endSession();
        list.scrollBy(0, 5000);
        // Two requests so far: the first page, plus the next page asked for by this scroll.
        assertEquals(2, requests.get());
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // Connection Error
        use(me);
        list.scrollBy(0, -100);
        list.scrollBy(0, 5000);
        // After the session is restored, scrolling up and then down again sends the third request
        // for the same page.
        assertEquals("the failed page is asked for again", 3, requests.get());
        idleUntil(() -> list.getAdapter().getItemCount() == 11);
        layout(list);
        // The answer holding the eleventh match ends paging, so this further scroll sends no
        // fourth request.
        list.scrollBy(0, 5000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("load_more 0 stops paging", 3, requests.get());
        assertEquals(View.GONE, activity.findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void cardOpensChatAndResult211ReloadsWithNewMatch() throws Exception {
        Member[] pair = match("Noa", "Ben");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Each header button starts its own screen; opened reads the next started activity for
        // each one.
        assertEquals(SettingActivity.class.getName(), opened(activity, R.id.homeSettings));
        assertEquals(HistoryActivity.class.getName(), opened(activity, R.id.homeHistory));
        assertEquals(ProfileEdit.class.getName(), opened(activity, R.id.homeProfile));

        RecyclerView list = activity.findViewById(R.id.profile_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardLaout1).performClick();
        ShadowActivity.IntentForResult chat = shadow.getNextStartedActivityForResult();
        assertEquals(ChatActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(pair[1].uuid, chat.intent.getStringExtra("user_uuid"));
        // Chat is started for result with request code 211, so its result comes back to this
        // activity.
        assertEquals(211, chat.requestCode);

        Member eve = login("Eve");
        like(eve, pair[0]);
        like(pair[0], eve);
        // Returning 211 from chat reloads the list; the match made meanwhile appears in row 0.
        shadow.receiveResult(chat.intent, 211, new Intent());
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        layout(list);
        assertEquals("Eve", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.title));
    }

    @Test
    public void memberWithoutMatchesSeesNoDataPanelUntilAReloadBringsOne() throws Exception {
        Member solo = login("Solo");
        use(solo);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil(() -> activity.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        RecyclerView list = activity.findViewById(R.id.profile_list);
        assertEquals(0, list.getAdapter().getItemCount());

        Member late = login("Late");
        like(late, solo);
        like(solo, late);
        // Calling onActivityResult directly with 211 reloads just as a closed chat does, and the
        // panel hides once a match arrives.
        activity.onActivityResult(211, 211, new Intent()); // a chat closes
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void homeLeftBeforeAFailedAnswerStaysQuiet() throws Exception {
        use(login("Quin"));
        endSession();
        List<Runnable> held = new ArrayList<>();
        // held collects tasks without running them, so the answer arrives only after the activity
        // has been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().stop().destroy();
        // Exactly one request, the first load, was queued during setup.
        assertEquals(1, held.size());
        // Running it now, with the session ended, makes the request fail; no AlertDialog may
        // appear for the destroyed activity.
        held.get(0).run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Clicks a header button and returns the class name of the activity it started.
     */
    private static String opened(HomeActivity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
    }
}
