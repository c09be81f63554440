package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void newMemberLogsInToProfileEditAndEmptyFieldIsRefused() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginName)).setText("Dana");
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals("Please enter your name and e-mail", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.loginEmail)).setText("dana" + System.nanoTime() + "@test.example");
        activity.findViewById(R.id.loginButton).performClick();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ProfileEdit.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNotNull(context().getSharedPreferences("User", Context.MODE_PRIVATE).getString("hash1", null));
    }
}
