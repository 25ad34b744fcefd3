/*
 * Tests the update check by having the fake server offer a chosen version code. offer must run
 * before launch so the reply is in place when the app asks. A newer offer must open one install
 * session for this app, and an equal offer must open none.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** On launch the app asks the server for a newer version and installs it. */
public class UpdaterTest extends AppTest {

    /**
     * Sets the fake server's reply: the update path gets JSON with the given versionCode and a url
     * for /app.apk on localhost port 8055.
     */
    private void offer(int versionCode) {
        answer = request -> {
            if (request.getPath().equals("/api/update")) {
                return new MockResponse().setBody("{\"versionCode\": " + versionCode
                        + ", \"url\": \"http://localhost:8055/app.apk\"}");
            }
            // Every other path, the APK download included, gets a short placeholder body.
            return new MockResponse().setBody("APK bytes");
        };
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        offer(2);
        launch(null);
        take("/app.apk");
        awaitCalls();

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(activity.getPackageName(), sessions.get(0).getAppPackageName());
        // Robolectric leaves the session open until it is marked as succeeded, and only then is
        // the success toast expected.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        idle();
        assertEquals("Приложение успешно обновлено.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionIsNotInstalled() throws Exception {
        offer(1);
        launch(null);
        // Only the update request is awaited here, since no download should follow an equal
        // version.
        take("/api/update");
        awaitCalls();

        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
