/*
 * Gives each test a MockWebServer on port 8055, whose replies come from the swappable answer
 * function, and launches MainActivity through Robolectric. It exposes the activity's WebView and
 * AndroidBridge to the tests. Tests advance the main looper with idle, read requests with take,
 * and wait for the shared OkHttp dispatcher with awaitCalls. The After step waits for that
 * dispatcher before shutting the server down, so no call from one test lands in the next.
 */
package tj.formula55.global;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tj.formula55.global.bridges.WebAppBridge;
import tj.formula55.global.web.OkHttpSingleton;

/** Starts MainActivity as Robolectric hosts it, against a test server for the site on port 8055. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final MockWebServer server = new MockWebServer();
    /**
     * volatile because the server's dispatch runs on its own threads while a test may swap the
     * function mid-test. The default reply is 200 with an empty body.
     */
    protected volatile Function<RecordedRequest, MockResponse> answer = request -> new MockResponse();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // answer is read on every request, so a reassignment affects only requests that
                // arrive after it.
                return answer.apply(request);
            }
        });
        // A fixed port, because the app's site URLs point at localhost:8055, as the deep-link test
        // expects.
        server.start(8055);
    }

    @After
    public void stopServer() throws Exception {
        awaitCalls();
        server.shutdown();
    }

    protected MainActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, in that order.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    protected WebAppBridge bridge() {
        // The name under which MainActivity registered the bridge; the cast fails if some other
        // object was registered under it.
        return (WebAppBridge) shadowOf(webView()).getJavascriptInterface("AndroidBridge");
    }

    protected static void idle() {
        // Runs the tasks that are already due on the main looper; Robolectric's paused looper runs
        // posted work only when told to, and tasks posted with a delay still need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next request whose path starts with prefix; others are passed over. */
    protected RecordedRequest take(String prefix) throws InterruptedException {
        while (true) {
            // Each wait lasts up to 5 s. A request that does not match is consumed and cannot be
            // taken again.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull("no request to " + prefix, request);
            if (request.getPath().startsWith(prefix)) {
                return request;
            }
        }
    }

    /** Waits until the app's HTTP calls and their callbacks have finished. */
    protected static void awaitCalls() throws InterruptedException {
        // 200 checks 25 ms apart make up the 5 s in the failure message; an enqueued call counts
        // as running until its callback returns.
        for (int i = 0; i < 200; i++) {
            if (OkHttpSingleton.getInstance().getClient().dispatcher().runningCallsCount() == 0) {
                return;
            }
            Thread.sleep(25);
        }
        fail("HTTP calls still running after 5 s");
    }
}
