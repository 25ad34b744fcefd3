/*
 * A compile-time flag read by the WebView app; Java inlines a static final constant at each place
 * it is used.
 */
package tj.formula55.global;

public class ConstWebView {

    // Whether the app asks for the device's location and lets the page use it.
    public static final boolean ASWP_LOCATION = true;
}
