/*
 * Checks BlockedProfileActivity twice: with nothing blocked it shows its noData view, and after
 * two blocks made straight through the server's userProfileAction call it lists both members, the
 * last blocked first, and hides noData. The list is laid out at a fixed size so that view holders
 * exist and their titles can be read.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockedProfileTest {

    @Test
    public void listsBothBlockedMembersAndShowsNoDataWhenNoneBlocked() throws Exception {
        Member me = login("Bea");
        use(me);
        BlockedProfileActivity empty = Robolectric.buildActivity(BlockedProfileActivity.class).setup().get();
        idleUntil(() -> empty.findViewById(R.id.noData).getVisibility() == View.VISIBLE);

        for (String name : new String[]{"Rude", "Spammer"})
            call(me, "userProfileAction", new JSONObject().put("user_uuid", login(name).uuid).put("action", 4));
        // A new activity is built so that its list is loaded after both blocks exist.
        BlockedProfileActivity activity = Robolectric.buildActivity(BlockedProfileActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.profile_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Spammer, blocked last, comes first.
        assertEquals("Spammer", title(list, 0));
        assertEquals("Rude", title(list, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.noData).getVisibility());
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }
}
