/*
 * Reads the mode from the launching intent, shows a prompt, and passes each completed four-digit
 * entry to onEntry. onEntry steps through a small state machine held in oldPasscodeChecked and
 * firstEntry. Turning the passcode off and changing it both start by comparing the entry with the
 * passcode stored under PASSCODE in SharedPref. Turning it on and changing it then need the same
 * new code twice before it is stored and the screen finishes with RESULT_OK.
 */
package tj.formula55.global.passcodelock;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tj.formula55.global.R;
import tj.formula55.global.pref.SharedPref;

/**
 * Turns the passcode on (type 0), off (type 1) or changes it (type 2). Each step ends when the
 * fourth digit is typed; Back leaves with RESULT_CANCELED and changes nothing.
 */
public class PasscodeManagePasswordActivity extends AppCompatActivity {

    /**
     * Preference key that holds the current passcode as a plain string; when the key is absent, no
     * passcode is set.
     */
    private static final String PASSCODE = "PASSCODE";
    private static final int LENGTH = 4;

    private TextView prompt;
    private EditText field;
    private int type;
    private boolean oldPasscodeChecked;
    private String firstEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutHelper.checkDisplaySize(this, getResources().getConfiguration());
        setContentView(R.layout.passcode_manage);
        // SharedPref is initialised here too, because its static handle must be set before onEntry
        // reads it, whichever activity the process created first.
        SharedPref.init(getApplicationContext());

        // A missing extra gives 0, which turns the passcode on.
        type = getIntent().getIntExtra("type", 0);
        prompt = findViewById(R.id.passcode_prompt);
        field = findViewById(R.id.passcode_field);
        if (type == 0) {
            prompt.setText(R.string.passcode_enter_new_passcode);
        } else if (type == 1) {
            prompt.setText(R.string.passcode_enter_passcode);
        } else {
            // Type 2, and any other value, shows the caller's message, so the first prompt of the
            // change flow comes from the intent.
            prompt.setText(getIntent().getStringExtra("message"));
        }

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher fires on every keystroke, but only the exact length starts a step.
                // The text is copied before the field is cleared, because s is that same Editable.
                // Clearing fires afterTextChanged again with length 0, which does nothing.
                if (s.length() == LENGTH) {
                    String entry = s.toString();
                    field.setText("");
                    onEntry(entry);
                }
            }
        });
    }

    private void onEntry(String entry) {
        // Turning off and changing must first match the stored passcode; until one entry does,
        // every entry is checked against it.
        if (type != 0 && !oldPasscodeChecked) {
            // With no passcode stored, the read gives null, equals fails, and every entry counts
            // as wrong.
            if (!entry.equals(SharedPref.read(PASSCODE, null))) {
                prompt.setText(R.string.passcode_wrong);
            } else if (type == 1) {
                // Writing null removes the key.
                SharedPref.write(PASSCODE, null);
                setResult(RESULT_OK);
                finish();
            } else {
                // A change moves on to the set-new steps, and the old code is not asked for again
                // even after a later mismatch.
                oldPasscodeChecked = true;
                prompt.setText(R.string.passcode_enter_new_passcode);
            }
        } else if (firstEntry == null) {
            firstEntry = entry;
            prompt.setText(R.string.passcode_reenter_new_passcode);
        } else if (firstEntry.equals(entry)) {
            SharedPref.write(PASSCODE, entry);
            setResult(RESULT_OK);
            finish();
        } else {
            // A different second entry discards the first; e.g. 1234 then 5678 goes back to asking
            // for a new code, not for the re-entry.
            firstEntry = null;
            prompt.setText(R.string.passcode_mismatch);
        }
    }
}
