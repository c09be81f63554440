/*
 * Helpers the tests share. login() creates members through a plain call, use() writes a member's
 * session into the "User" preferences, and call() does that before every encrypted request, so
 * whoever was called last stays the app's member. idleUntil() pumps the main looper, which
 * Robolectric runs only when asked, until a condition holds. failsWithEndedSession() pairs a
 * spoiled token with that wait.
 */
package com.privavia.matecon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Members on the server replacement and waiting for the app's background work. A member's session
 * is put into the "User" preferences, where the app's own ServiceHandler reads it.
 */
class TestSupport {

    static class Member {
        /**
         * Values from the login answer; tests may overwrite token locally to get refused calls.
         */
        String uuid, token, hash1, hash2, name;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs a new member in through ServiceHandler's plain login call. */
    static Member login(String name) throws Exception {
        // nanoTime makes every email new, so each login creates a fresh member even when the name
        // repeats across tests.
        String email = name.toLowerCase() + System.nanoTime() + "@test.example";
        JSONObject res = new JSONObject(new ServiceHandler().makeServiceCall(context(), "login", "POST",
                new JSONObject().put("name", name).put("email", email).toString()));
        Member m = new Member();
        m.name = name;
        m.uuid = res.getString("uuid");
        m.token = res.getString("token");
        m.hash1 = res.getString("hash1");
        m.hash2 = res.getString("hash2");
        return m;
    }

    /** Makes the member the app's signed-in member. */
    static void use(Member m) {
        // commit() writes synchronously, so the very next ServiceHandler call already reads this
        // session.
        context().getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("uuid", m.uuid)
                .putString("token", m.token).putString("hash1", m.hash1).putString("hash2", m.hash2).commit();
    }

    /** An encrypted call made as the member; the app's member is left as that member. */
    static JSONObject call(Member m, String url, Object data) throws Exception {
        use(m);
        return new JSONObject(new ServiceHandler().makeServiceCall(context(), url, "POST", data.toString()));
    }

    static void like(Member from, Member to) throws Exception {
        call(from, "userAction", new JSONObject().put("match_uuid", to.uuid).put("action", "2").put("count", "2"));
    }

    /** Two new members who like each other; the first is left as the app's member. */
    static Member[] match(String a, String b) throws Exception {
        Member[] pair = {login(a), login(b)};
        // b likes a first, then a likes b; after both, each appears in the other's matches, and
        // since a called last, a is the app's member.
        like(pair[1], pair[0]);
        like(pair[0], pair[1]);
        return pair;
    }

    /** The app's stored session is refused from now on (status 401), as after a login elsewhere. */
    static void endSession() {
        context().getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("token", "ended").commit();
    }

    /**
     * Does the step while the app's stored session is refused (as after a login elsewhere), waits
     * for the failure message with the loading dialog gone, then gives the member's session back.
     */
    static void failsWithEndedSession(Member m, ThrowingRunnable step) throws Throwable {
        endSession();
        // Cleared first so an older toast with the same text cannot satisfy the wait below.
        ShadowToast.reset();
        step.run();
        idleUntil(() -> "Unable to connect to the server. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Restores the member's full session, since endSession only overwrote the token.
        use(m);
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // The condition is checked after each idle and before the deadline, so one met on the
            // last round still passes; after 15 s the test fails.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The short sleep lets worker threads progress before the next idle.
            Thread.sleep(20);
        }
    }
}
