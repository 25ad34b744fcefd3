/*
 * Declares the calls that WebAppBridge forwards one-for-one: the three passcode methods return a
 * boolean to the page, appVersion returns a string, and the rest return nothing.
 */
package tj.formula55.global.bridges;

/** What the page asks of the app through WebAppBridge. */
public interface BridgeListener {

    boolean handlePasscodeOn();

    boolean handlePasscodeOff();

    boolean handleChangePasscode();

    void callback(int available);

    String appVersion();

    void registerUserId(long userId);

    void unregisterUserId(long userId);

    void signUpSuccess(long userId);
}
