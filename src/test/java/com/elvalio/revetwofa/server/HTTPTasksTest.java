/*
 * This test exercises HTTPCookieTask and HTTPGetTask against StubServer, reached through
 * AppHost.server. It runs through a password user's login check, a password match that needs the
 * check's session sent as a cookie, a sync upload, a token fetch that returns the upload, and a
 * sync after the server ends all sessions. The post helper runs the main looper until the task's
 * callback fires and parses the reply as JSON.
 */
package com.elvalio.revetwofa.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elvalio.revetwofa.AppHost;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HTTPTasksTest {
    /**
     * The base URL; each call appends the endpoint path.
     */
    private static final String REST = "https://auth.example/R2faREST/rest/";
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // The AppHost instance is not kept; building it makes AppHost.server available.
        new AppHost();
        server = AppHost.server;
    }

    /** Posts through HTTPCookieTask and runs the main looper until its callback has the reply. */
    private JSONObject post(String body, String sessionId, String path) throws Exception {
        final String[] reply = new String[1];
        // A separate flag tells "no callback yet" apart from a callback that delivered a null
        // reply.
        final boolean[] called = {false};
        HTTPCookieTask.executeTask(RuntimeEnvironment.getApplication(), (networkError, response) -> {
            called[0] = true;
            reply[0] = response;
        }, null, body, sessionId, REST + path);
        // Polls for up to ten seconds, idling every 20 ms, since the callback is delivered on the
        // main looper; a reply still null afterwards makes the JSONObject constructor throw.
        for (long end = System.currentTimeMillis() + 10000; !called[0] && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new JSONObject(reply[0]);
    }

    @Test
    public void theSessionGoesAsACookieAndAnEndedOneGetsSessionExpired() throws Exception {
        server.addPasswordUser(91, "9811111111", "pw", new JSONArray());
        JSONObject check = post("q={\"deviceId\":\"d1\",\"CountryCode\":91,\"Number\":\"9811111111\"}", null, "v4/login/check");
        // For a number with a password user, the check answers with code 8 and a sessionId.
        assertEquals(8, check.getInt("code"));
        // Only the login/check session in the cookie lets this device's first password match.
        JSONObject match = post("q={\"deviceId\":\"d1\",\"password\":\"pw\"}", check.getString("sessionId"), "v4/login/matchDetails");
        assertEquals(0, match.getInt("code"));
        // Later calls send the session the password match returned.
        String session = match.getString("sessionId");

        // The data contains +, / and =, which form encoding can alter; the token fetch must return
        // them unchanged.
        post("q=[{\"EncAccountData\":\"a+b/c=\",\"CreationTime\":\"1\"}]", session, "v3/user/data/sync");
        JSONObject tokens = new JSONObject(HTTPGetTask.httpConnection(RuntimeEnvironment.getApplication(), REST + "v3/user/tokens", session));
        assertEquals("a+b/c=", tokens.getJSONArray("Accounts").getJSONObject(0).getString("EncAccountData"));

        // Ends every session, so the next sync must answer code 10, status failure and "Session
        // Expired".
        server.expireSessions();
        JSONObject expired = post("q=[]", session, "v3/user/data/sync");
        assertEquals(10, expired.getInt("code"));
        assertEquals("failure", expired.getString("status"));
        assertEquals("Session Expired", expired.getString("message"));
    }
}
