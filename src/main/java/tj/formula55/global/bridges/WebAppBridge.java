/*
 * Exposes eight methods to page JavaScript and passes each one straight to a BridgeListener,
 * returning whatever the listener returns. The class keeps no state besides the listener.
 */
package tj.formula55.global.bridges;

import android.content.Context;
import android.webkit.JavascriptInterface;

/** The object that the page calls as AndroidBridge; each call goes on to the listener. */
public class WebAppBridge {

    private final BridgeListener listener;

    /**
     * The context is accepted but not kept; only the listener is stored.
     */
    public WebAppBridge(Context context, BridgeListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public boolean handlePasscodeOn() {
        return listener.handlePasscodeOn();
    }

    @JavascriptInterface
    public boolean handlePasscodeOff() {
        return listener.handlePasscodeOff();
    }

    @JavascriptInterface
    public boolean handleChangePasscode() {
        return listener.handleChangePasscode();
    }

    @JavascriptInterface
    public void callback(int available) {
        listener.callback(available);
    }

    @JavascriptInterface
    public String appVersion() {
        return listener.appVersion();
    }

    @JavascriptInterface
    public void registerUserId(long userId) {
        listener.registerUserId(userId);
    }

    @JavascriptInterface
    public void unregisterUserId(long userId) {
        listener.unregisterUserId(userId);
    }

    @JavascriptInterface
    public void signUpSuccess(long userId) {
        listener.signUpSuccess(userId);
    }
}
