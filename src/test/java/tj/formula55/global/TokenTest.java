/*
 * Checks what sign-in, sign-up and sign-out send to /api/fcm/ and /api/fid/ on the test server,
 * and what the app records in SharedPref. It also checks that calls the server refused are stored
 * and replayed on the next resume. Preference writes made in OkHttp callbacks are read only after
 * awaitCalls. The delayed installation-id calls are taken only after the main looper has been
 * moved 5 s ahead.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

import tj.formula55.global.pref.SharedPref;

/** The page's sign-in, sign-up and sign-out, reported to the site's API. */
public class TokenTest extends AppTest {

    private static String token() {
        // getResult assumes the token task has already completed.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void signInSendsNewThenLoginThenChangedAndInstallationId() throws Exception {
        launch(null);
        String token = token();

        // With no token stored yet, the first registration goes to /api/fcm/new with the userId,
        // platform 3, version 1 and the current token.
        bridge().registerUserId(42);
        idle();
        HttpUrl url = take("/api/fcm/").getRequestUrl();
        assertEquals("/api/fcm/new", url.encodedPath());
        assertEquals("42", url.queryParameter("userId"));
        assertEquals("3", url.queryParameter("platform"));
        assertEquals("1", url.queryParameter("version"));
        assertEquals(token, url.queryParameter("token"));
        // TOKEN and UID are written in the call's callback, so the test waits for it before
        // reading them.
        awaitCalls();
        assertEquals(token, SharedPref.read("TOKEN", null));
        assertEquals(42, SharedPref.read("UID", 0L));

        // For the same user with an unchanged token, the second registration is a login that
        // carries the stored token as oldToken.
        bridge().registerUserId(42);
        idle();
        url = take("/api/fcm/").getRequestUrl();
        assertEquals("/api/fcm/login", url.encodedPath());
        assertEquals(token, url.queryParameter("oldToken"));

        // Once the token is deleted, the new one differs from TOKEN, so registration reports
        // changed with both tokens.
        FirebaseMessaging.getInstance().deleteToken();
        bridge().registerUserId(42);
        idle();
        url = take("/api/fcm/").getRequestUrl();
        assertEquals("/api/fcm/changed", url.encodedPath());
        assertEquals(token(), url.queryParameter("token"));
        assertEquals(token, url.queryParameter("oldToken"));

        // The installation-id login is posted with a delay, so the main looper is moved 5 s ahead
        // before it is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        url = take("/api/fid/").getRequestUrl();
        assertEquals("/api/fid/login", url.encodedPath());
        assertEquals("42", url.queryParameter("userId"));
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), url.queryParameter("fId"));
    }

    @Test
    public void signUpSendsInstallationIdAfterFiveSeconds() throws Exception {
        launch(null);
        // Sign-up sends only the installation id, as a register call with the new user id, after
        // the same 5 s delay.
        bridge().signUpSuccess(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        HttpUrl url = take("/api/fid/").getRequestUrl();
        assertEquals("/api/fid/register", url.encodedPath());
        assertEquals("7", url.queryParameter("userId"));
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), url.queryParameter("fId"));
    }

    @Test
    public void signOutSendsLogoutAndKeepsARefusedOne() throws Exception {
        // Only /api/fcm/ calls get 503, so the logout is refused while the other calls succeed.
        answer = request -> new MockResponse().setResponseCode(request.getPath().startsWith("/api/fcm/") ? 503 : 200);
        launch(null);
        SharedPref.write("TOKEN", "stored-token");
        bridge().unregisterUserId(42);

        HttpUrl url = take("/api/fcm/").getRequestUrl();
        assertEquals("/api/fcm/logout", url.encodedPath());
        assertEquals("42", url.queryParameter("userId"));
        assertEquals("stored-token", url.queryParameter("oldToken"));
        // USER_LOGGED drops to 0 before the logout call finishes, since the test reads it before
        // awaitCalls.
        assertEquals(0, SharedPref.read("USER_LOGGED", -1));
        awaitCalls();
        // A refused call leaves its kind and full URL behind for a later replay.
        assertEquals("logout", SharedPref.read("FCM_FAILURE", null));
        assertEquals(url.toString(), SharedPref.read("FCM_FAILED_URL", null));
    }

    @Test
    public void failedCallsAreResentOnNextResume() throws Exception {
        // Everything except the update check fails with 500, so both the FCM new call and the
        // installation-id sign-in fail.
        answer = request -> new MockResponse().setResponseCode(request.getPath().startsWith("/api/update") ? 200 : 500);
        launch(null);
        bridge().registerUserId(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A Set, because the two calls may arrive in either order.
        Set<HttpUrl> failed = Set.of(take("/api/f").getRequestUrl(), take("/api/f").getRequestUrl());
        awaitCalls();
        assertEquals("new", SharedPref.read("FCM_FAILURE", null));
        assertEquals("FID_TYPE_SIGN_IN", SharedPref.read("FID_FAILURE", null));

        answer = request -> new MockResponse();
        // The resume replays both failures with the same URLs. Once they succeed, the failure keys
        // are cleared, and TOKEN and UID are stored just as after a first success.
        controller.pause().resume();
        idle();
        assertEquals(failed, Set.of(take("/api/f").getRequestUrl(), take("/api/f").getRequestUrl()));
        awaitCalls();
        assertNull(SharedPref.read("FCM_FAILURE", null));
        assertNull(SharedPref.read("FCM_FAILED_URL", null));
        assertNull(SharedPref.read("FID_FAILURE", null));
        assertEquals(token(), SharedPref.read("TOKEN", null));
        assertEquals(9, SharedPref.read("UID", 0L));
    }

    @Test
    public void replayedTokenChangeStoresTheNewToken() throws Exception {
        answer = request -> new MockResponse().setResponseCode(request.getPath().startsWith("/api/fcm/") ? 500 : 200);
        launch(null);
        // A stored token that differs from the current one, for the same user, makes registration
        // a changed call.
        SharedPref.write("TOKEN", "old-token");
        SharedPref.write("UID", 5L);
        bridge().registerUserId(5);
        idle();
        assertEquals("/api/fcm/changed", take("/api/fcm/").getRequestUrl().encodedPath());
        awaitCalls();

        answer = request -> new MockResponse();
        controller.pause().resume();
        idle();
        // Replaying the changed call must store the new token rather than leave old-token behind.
        take("/api/fcm/changed");
        awaitCalls();
        assertEquals(token(), SharedPref.read("TOKEN", null));
    }
}
