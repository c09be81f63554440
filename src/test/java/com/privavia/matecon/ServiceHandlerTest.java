/*
 * Checks ServiceHandler's encrypted calls against the server. A signed-in member reads another
 * member's profile, and the decrypted JSON holds it while the captured console output shows none
 * of it. A wrong token and an unreachable host then each come back as a JSON status (401, 500)
 * rather than as an exception.
 */
package com.privavia.matecon;

import static com.privavia.matecon.TestSupport.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class ServiceHandlerTest {

    @Test
    public void encryptedCallAnswersDecryptedJsonAndRefusedCallsAnswerTheirStatus() throws Exception {
        Member me = login("Sam"), other = login("Tia");
        // The server reads the encrypted request's user_uuid, and its encrypted answer comes back as
        // JSON; that answer, the members' own data, stays out of the log.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        JSONObject profile;
        try {
            profile = call(me, "getUserProfile", new JSONObject().put("user_uuid", other.uuid));
        } finally {
            System.setOut(out);
        }
        assertEquals(200, profile.getInt("status"));
        assertEquals("Tia", profile.getJSONObject("User").getString("name"));
        assertFalse(log.toString().contains("Tia"));

        // Only the local Member copy changes, but call() writes it into the stored session, so the
        // server gets a token it refuses.
        me.token = "not-the-token";
        assertEquals(401, call(me, "getMatches", new JSONObject().put("page", 1)).getInt("status"));

        Globals globals = Globals.getInstance();
        String host = globals.host;
        // Globals is one shared instance, so the finally below must put the host back or every
        // later call in the run would go to this address.
        globals.host = "http://127.0.0.1:1/api/";
        try {
            assertEquals(500, call(other, "getMatches", new JSONObject().put("page", 1)).getInt("status"));
        } finally {
            globals.host = host;
        }
    }
}
