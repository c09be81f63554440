/*
 * Drives SettingActivity under Robolectric against the server: loading and saving the notification
 * flags and the sound preference, opening the policy, terms and blocked-profile screens and the
 * offered-by link, and deactivating and deleting an account. Each test seeds state with
 * TestSupport's direct server calls or the "User" preferences, then builds the activity. It uses
 * idleUntil to wait for the loading dialog to go or for the next screen, and then reads the
 * server's data back with call(). Save and deactivate are each tried first with a refused session
 * through failsWithEndedSession, and only then for real.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void loadsFlagsAndVersionThenSavesNewFlags() throws Throwable {
        Member me = login("Sam");
        // Saved flags like 1, crush 0, match 1, msg 0 are what the first four switches must show
        // below; the fifth, sound, comes from the local preferences set next, not from the server.
        call(me, "saveFilters", new JSONObject().put("uuid", me.uuid).put("nf_like", 1).put("nf_crush", 0)
                .put("nf_match", 1).put("nf_msg", 0).put("setting", 1));
        context().getSharedPreferences("User", Context.MODE_PRIVATE).edit().putInt("sound", 1).commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Waits until the loading dialog is dismissed, so the switches already hold the loaded
        // flags when they are read.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        SwitchCompat like = activity.findViewById(R.id.notification1), crush = activity.findViewById(R.id.notification2),
                match = activity.findViewById(R.id.notification3), msg = activity.findViewById(R.id.notification4),
                sound = activity.findViewById(R.id.notification61);
        assertArrayEquals(new boolean[]{true, false, true, false, true},
                new boolean[]{like.isChecked(), crush.isChecked(), match.isChecked(), msg.isChecked(), sound.isChecked()});
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.aboutText1)).getText().toString());

        // Toggling like, crush and sound turns like 1/crush 0 into 0/1 and sound 1 into 0, with
        // match 1 and msg 0 untouched, which the end checks as "0110" and 0.
        like.performClick();
        crush.performClick();
        sound.performClick();
        // With the session refused, the save must show the failure toast, dismiss its dialog and
        // open no screen; the second save below then succeeds from the same switch state.
        failsWithEndedSession(me, () -> activity.findViewById(R.id.btn_setting_save).performClick());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btn_setting_save).performClick();
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found, because getNextStartedActivity
        // removes it from Robolectric's queue and a later call would not see it again.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Filters Updated Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject flags = call(me, "getFilters", new JSONObject()).getJSONObject("Filters");
        assertEquals("0110", "" + flags.getInt("nf_like") + flags.getInt("nf_crush") + flags.getInt("nf_match") + flags.getInt("nf_msg"));
        // The -1 default tells a missing key apart from a stored 0.
        assertEquals(0, context().getSharedPreferences("User", Context.MODE_PRIVATE).getInt("sound", -1));
    }

    @Test
    public void opensPagesBlockedProfilesAndOfferedByLink() throws Exception {
        use(login("Pia"));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // clicked() returns the intent the option started, and that intent builds the page, so
        // whatever it carries reaches the page activity.
        assertPage(Robolectric.buildActivity(PrivacyPloicyActivity.class, clicked(activity, R.id.other_option4)).setup().get(),
                "Privacy Policy", "Matecon keeps your profile");
        assertPage(Robolectric.buildActivity(TermsOfUseActivity.class, clicked(activity, R.id.other_option5)).setup().get(),
                "Terms of Use", "You must be 18 or older");
        // Only the target class is checked here; the blocked-profile screen is not built.
        assertEquals(BlockedProfileActivity.class.getName(), clicked(activity, R.id.other_option1).getComponent().getClassName());

        TextView offered = activity.findViewById(R.id.aboutText2);
        assertEquals("Offered by studio.example", offered.getText().toString());
        ((Spanned) offered.getText()).getSpans(0, offered.length(), ClickableSpan.class)[0].onClick(offered);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.studio.example", browser.getDataString());
    }

    @Test
    public void deactivateHidesFromPartnersMatchesAndDeleteEndsSession() throws Throwable {
        Member[] pair = match("Dee", "Partner");
        // match() makes the two like each other, so the partner sees exactly one match before the
        // deactivation.
        assertEquals(1, call(pair[1], "getMatches", new JSONObject().put("page", 1)).getJSONArray("matches").length());
        use(pair[0]);
        SettingActivity refused = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A refused deactivation must show the failure, close its dialog and leave Settings open,
        // which the next line checks.
        failsWithEndedSession(pair[0], () -> {
            refused.findViewById(R.id.other_option2).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        assertFalse(refused.isFinishing());
        Intent home = confirm(R.id.other_option2);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Account Deactivated Successfully", ShadowToast.getTextOfLatestToast());
        HomeActivity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The home screen opened after deactivation must reach its noData view before the
        // partner's matches are checked.
        idleUntil(() -> homeScreen.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        // The deactivated member no longer appears in the partner's matches: the count drops from
        // 1 to 0.
        assertEquals(0, call(pair[1], "getMatches", new JSONObject().put("page", 1)).getJSONArray("matches").length());

        Member gone = login("Gone");
        use(gone);
        assertEquals(LoginActivity.class.getName(), confirm(R.id.other_option3).getComponent().getClassName());
        assertEquals("Account Deleted Successfully", ShadowToast.getTextOfLatestToast());
        // After deletion the member's own token is refused by the server.
        assertEquals(401, call(gone, "getMatches", new JSONObject().put("page", 1)).getInt("status"));
        // The deleted member's session is stored again, and LoginActivity started with it must
        // still end up showing its login form.
        use(gone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> login.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE);
    }

    /** Opens Settings, taps the option and Ok in its dialog; returns the screen it then opens. */
    private static Intent confirm(int option) throws Exception {
        // A fresh Settings screen for each option, so the latest alert dialog is the one this
        // option opened.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(option).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Both deactivate and delete must finish Settings after starting the next screen.
        assertTrue(activity.isFinishing());
        return next[0];
    }

    /**
     * Returns null when the option starts no activity.
     */
    private static Intent clicked(SettingActivity activity, int option) {
        activity.findViewById(option).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * TermsOfUseActivity is passed here too, so it must be a PrivacyPloicyActivity or a subclass
     * of it.
     */
    private static void assertPage(PrivacyPloicyActivity page, String title, String text) throws Exception {
        TextView pageText = page.findViewById(R.id.pageText);
        // Waits for the expected phrase, since the page text may be filled after setup, and only
        // then checks the title.
        idleUntil(() -> pageText.getText().toString().contains(text));
        assertEquals(title, ((TextView) page.findViewById(R.id.pageTitle)).getText().toString());
    }
}
