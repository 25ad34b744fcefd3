/*
 * Drives the passcode flows the way the page does. A bridge call makes MainActivity start
 * PasscodeManagePasswordActivity for a result, and the test builds that screen from the started
 * intent. It types digits one at a time, then checks the PASSCODE preference and the result code.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import tj.formula55.global.passcodelock.PasscodeManagePasswordActivity;
import tj.formula55.global.pref.SharedPref;

/** The page turns the passcode on, off or changes it. */
public class PasscodeTest extends AppTest {

    @Before
    public void start() {
        launch(null);
    }

    /** The passcode screen that MainActivity started. */
    private Activity passcodeScreen() {
        // Robolectric records the start instead of performing it, so the screen is built by hand
        // from the recorded intent, extras included.
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    private static void type(Activity screen, String digits) {
        EditText field = screen.findViewById(R.id.passcode_field);
        for (char digit : digits.toCharArray()) {
            // One character per append, so afterTextChanged sees lengths 1 to 4 and acts only on
            // the fourth, as it would with a keyboard.
            field.append(String.valueOf(digit));
        }
    }

    private static String passcode() {
        return SharedPref.read("PASSCODE", null);
    }

    @Test
    public void turnOnNeedsTwoMatchingEntries() {
        assertTrue(bridge().handlePasscodeOn());
        Activity screen = passcodeScreen();
        // Two different entries reset the flow: nothing is stored, and the screen stays open for a
        // new first entry.
        type(screen, "1234");
        type(screen, "5678");
        assertNull(passcode());
        assertFalse(screen.isFinishing());

        type(screen, "2468");
        type(screen, "2468");
        assertEquals("2468", passcode());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void turnOffNeedsTheStoredPasscode() {
        SharedPref.write("PASSCODE", "1234");
        bridge().handlePasscodeOff();
        Activity screen = passcodeScreen();
        // A wrong code leaves the stored passcode in place and clears the field for another try.
        type(screen, "0000");
        assertEquals("1234", passcode());
        assertEquals("", ((EditText) screen.findViewById(R.id.passcode_field)).getText().toString());

        type(screen, "1234");
        assertNull(passcode());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void changeNeedsOldThenNewTwice() {
        SharedPref.write("PASSCODE", "1234");
        bridge().handleChangePasscode();
        Activity screen = passcodeScreen();
        // For a change, the prompt arrives in the intent's message extra and asks for the old
        // code.
        assertEquals(activity.getString(R.string.passcode_enter_old_passcode),
                ((TextView) screen.findViewById(R.id.passcode_prompt)).getText().toString());
        // The old code comes first, then the new one twice.
        type(screen, "1234");
        type(screen, "4321");
        type(screen, "4321");
        assertEquals("4321", passcode());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
