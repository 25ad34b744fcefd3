/*
 * Launches MainActivity against the test server and checks one behaviour per test. The behaviours
 * are the initial load and push setup, deep links, bridge calls, the file chooser and camera
 * permission, full-screen video, Back, and load failures. Each test reads state through
 * Robolectric shadows rather than from a rendered page.
 */
package tj.formula55.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

    @Test
    public void launchLoadsSiteAndSetsUpPush() {
        // Cleared so that the containsAll check sees only the subscriptions made by this launch;
        // the field is read by reflection from the FirebaseMessaging instance.
        Set<String> topics = ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
        topics.clear();
        launch(null);

        assertEquals(activity.getString(R.string.web_url), shadowOf(webView()).getLastLoadedUrl());
        // The default Robolectric screen is not large, so LayoutHelper locks it to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The default notification channel must exist right after launch, before any message
        // arrives.
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
        assertTrue(topics.containsAll(Arrays.asList(activity.getResources().getStringArray(R.array.topics))));
        // The splash stays up until the page reports that it has finished loading.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
        // Called by hand because Robolectric's WebView never loads anything.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), activity.getString(R.string.web_url));
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
    }

    @Test
    public void deepLinkPutsPathBeforeQuery() {
        launch(new Intent().putExtra(MainActivity.REDIRECT_URL, "news/5"));

        assertEquals("http://localhost:8055/news/5?app=android", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void pageReadsVersionAndTogglesPullToRefresh() {
        launch(null);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeLayout);

        // The app's version name, as the page reads it.
        assertEquals("1.0", bridge().appVersion());
        // 0 turns pull-to-refresh off, and 1 turns it back on.
        bridge().callback(0);
        assertFalse(refresh.isEnabled());
        bridge().callback(1);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void fileChooserAsksPermissionThenReturnsPickedFile() {
        launch(null);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        Uri[][] picked = new Uri[1][];

        // Without the permissions, the chooser is refused and the three permissions are requested
        // instead; false means the callback will not be called for this request.
        assertFalse(chrome.onShowFileChooser(webView(), uris -> picked[0] = uris, null));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // Granting all three lets the second call go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The public Pictures directory is made to exist before the second call.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        assertTrue(chrome.onShowFileChooser(webView(), uris -> picked[0] = uris, null));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent chooser = started.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Parcelable[] camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) camera[0]).getAction());

        Uri file = Uri.parse("content://media/external/images/1");
        // Delivering the result to the activity passes the picked URI on to the page's callback as
        // a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }

    @Test
    public void cameraIsGrantedToTheSiteAlone() {
        launch(null);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The site's own origin gets the camera and any other origin is denied; the answers come
        // back in request order.
        for (String origin : new String[]{"http://localhost:8055/", "https://elsewhere.example/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add(origin + " " + resources[0]); }
                public void deny() { answers.add(origin + " denied"); }
            });
        }
        assertEquals(Arrays.asList("http://localhost:8055/ " + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                "https://elsewhere.example/ denied"), answers);
    }

    @Test
    public void fullScreenVideoShowsAndHides() {
        launch(null);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View video = new View(activity);
        boolean[] hidden = {false};

        // The video view takes the WebView's place in the full-screen container until it is
        // hidden.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));
        assertEquals(View.GONE, webView().getVisibility());

        chrome.onHideCustomView();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView().getVisibility());
        // Hiding also calls the callback that was passed at show time, so the page learns that the
        // video has left full screen.
        assertTrue(hidden[0]);
    }

    @Test
    public void backGoesBackInPageHistoryThenLeaves() {
        launch(null);
        shadowOf(webView()).setCanGoBack(true);
        // While the WebView has history, Back goes back in it once and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView()).setCanGoBack(false);
        // With no history left, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedPageLoadShowsConnectionDialog() {
        launch(null);
        String url = activity.getString(R.string.web_url);
        shadowOf(webView()).getWebViewClient()
                .onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "down", url);

        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(dialog.isShowing());
    }
}
