/*
 * Drives HistoryActivity with a member who likes eleven others and is liked by one. On the first
 * tab the test checks paging in tens, and that a page whose request failed is requested again on
 * the next scroll. It then switches to the second filter, which lists the one admirer, and opens
 * that admirer's profile from the card thumbnail. The list is given a fixed 1080x300 size through
 * layout, so holders exist and a large scroll reaches the end and asks for the next page.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void likedTabPagesAndLikedMeTabLoadsItsListAndCardOpensProfile() throws Exception {
        Member me = login("Hana");
        // Eleven likes are one more than a first page of ten, so a second page is needed.
        for (int i = 0; i < 11; i++)
            like(me, login("Liked" + i));
        Member admirer = login("Admirer");
        like(admirer, me);
        use(me);

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.profile_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        layout(list);
        // The member liked last is listed first.
        assertEquals("Liked10", title(list, 0));
        // With the session ended, the scroll that asks for page two fails, and the test waits
        // until the progress dialog has been replaced by the error dialog.
        endSession();
        list.scrollBy(0, 5000);
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); // Connection Error
        use(me);
        // Scrolling up and then down again asks for the same page once the session is back, which
        // brings the count to 11.
        list.scrollBy(0, -100);
        list.scrollBy(0, 5000); // the failed page is asked for again
        idleUntil(() -> list.getAdapter().getItemCount() == 11);

        // The request runs as execute() is called, so it must see the new filter already checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.filterOption2).performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The second filter lists only the one member who liked this user.
        assertEquals(1, list.getAdapter().getItemCount());
        layout(list);
        assertEquals("Admirer", title(list, 0));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(admirer.uuid, next.getStringExtra("uuid"));
        // The profile is opened with the admirer's uuid and type 3.
        assertEquals(3, next.getIntExtra("type", 0));
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Only a few rows fit in 300 pixels, so scrollBy(0, 5000) always reaches the bottom and
     * triggers the next page.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
    }
}
