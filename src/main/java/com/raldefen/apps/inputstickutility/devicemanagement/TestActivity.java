/*
 * Lets the user type test text on the connected device with a chosen keyboard layout and typing
 * speed. onCreate loads both settings from the default shared preferences. Radio-group dialogs
 * change them, with results coming back through onRadioButtonDialogValueSet, and onPause writes
 * them back. The parent's startManagementActivity and stopManagementActivity follow onResume and
 * onPause. Typing goes through type, which needs ActionType access and uses the inherited manager;
 * the utility listener methods ignore every event.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;
import com.raldefen.api.hid.keyboard.KeyboardLayout;
import com.raldefen.api.hid.keyboard.KeyboardUtils;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.MoreHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.utils.other.RadioGroupDialogFragment;

import java.util.Arrays;
import java.util.List;

public class TestActivity extends ManagementAppCompatActivity implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener, RadioGroupDialogFragment.RadioButtonDialogFragmentListener {

    /**
     * Saved-state key for the input field's text, so typed text survives activity recreation.
     */
    private static final String EXTRA_STATE_EDIT_TEXT = "EXTRA_STATE_EDIT_TEXT";

    private SharedPreferences sharedPref;

    private EditText editTextTestInput;
    private Button buttonTestType;

    private TextView textViewTestKeyboardLayout;
    private TextView textViewTestTypingSpeed;

    //layouts
    private KeyboardLayout keyboardLayout;
    /**
     * Index i in this list is the layout code for option i of the layout dialog;
     * onRadioButtonDialogValueSet depends on that order.
     */
    private List<String> layoutCodes;

    //typing speed
    private List<String> typingSpeedNames;
    /**
     * typingSpeedNames and typingSpeedValues are parallel arrays: the name at index i labels the
     * value at index i.
     */
    private List<String> typingSpeedValues;
    private String typingSpeedName;
    /**
     * Kept as a string to match the preference; type parses it with Integer.valueOf, so it must
     * hold an integer.
     */
    private String typingSpeedStringValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupManagementActivity(R.layout.activity_test, this);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        layoutCodes = KeyboardUtils.getKeyboardLayoutCodes();
        // Falls back to "en-US" when no layout preference has been stored yet.
        keyboardLayout = KeyboardUtils.getKeyboardLayout(sharedPref.getString("pref_management_keyboard_layout", "en-US"));

        typingSpeedNames = Arrays.asList(getResources().getStringArray(R.array.more_array_typing_speed_names));
        typingSpeedValues = Arrays.asList(getResources().getStringArray(R.array.more_array_typing_speed_values));
        typingSpeedStringValue = sharedPref.getString("pref_management_typing_speed", "1");
        // For example, a stored "1" is looked up in the values array, and the name at the same
        // index is shown. The stored value must be one of those entries, because indexOf returns
        // -1 otherwise and get(-1) throws.
        int typingSpeedIndex = typingSpeedValues.indexOf(typingSpeedStringValue);
        typingSpeedName = typingSpeedNames.get(typingSpeedIndex);

        textViewTestKeyboardLayout = findViewById(R.id.textViewTestKeyboardLayout);
        Button buttonTestKeyboardLayout = findViewById(R.id.buttonTestKeyboardLayout);
        buttonTestKeyboardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EDIT_ID_LAYOUT tags the dialog so onRadioButtonDialogValueSet can tell its
                // result from the typing-speed dialog's.
                MoreHelper.showKeyboardLayoutDialog(TestActivity.this, fm, UtilConst.EDIT_ID_LAYOUT, keyboardLayout);
            }
        });

        textViewTestTypingSpeed = findViewById(R.id.textViewTestTypingSpeed);
        Button buttonTestTypingSpeed = findViewById(R.id.buttonTestTypingSpeed);
        buttonTestTypingSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreHelper.showTypingSpeedDialog(TestActivity.this, fm, UtilConst.EDIT_ID_TYPING_SPEED, typingSpeedStringValue);
            }
        });

        buttonTestType = findViewById(R.id.buttonTestType);
        buttonTestType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type(editTextTestInput.getText().toString());
            }
        });
        Button buttonTestDemoText = findViewById(R.id.buttonTestDemoText);
        buttonTestDemoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types every uppercase and lowercase letter, every digit and the printable ASCII
                // punctuation, to exercise the chosen layout's key mapping.
                type("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~");
            }
        });

        TextInputLayout textInputLayoutEditText = findViewById(R.id.textInputLayoutTestInput);
        editTextTestInput = textInputLayoutEditText.getEditText();
        editTextTestInput.addTextChangedListener(textWatcher);
        // The watcher only fires on later edits, so it is called once by hand to set the Type
        // button's starting enabled state.
        textWatcher.afterTextChanged(editTextTestInput.getText());

        editTextTestInput.setSingleLine();
        editTextTestInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME Done action types the field like the Type button does; any other action
                // returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    type(editTextTestInput.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // The restored text is set after the watcher is attached, so the Type button's state
        // follows the restored text.
        if (savedInstanceState != null) {
            String editTextStateValue = savedInstanceState.getString(EXTRA_STATE_EDIT_TEXT);
            editTextTestInput.setText(editTextStateValue);
        }

        refreshInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the field text before calling super so it is part of the saved bundle.
        savedInstanceState.putString(EXTRA_STATE_EDIT_TEXT, editTextTestInput.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        stopManagementActivity();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the chosen layout and speed each time the activity pauses, so the next onCreate
        // reloads them.
        MoreHelper.storeKeyboardLayoutCode(sharedPref, keyboardLayout);
        MoreHelper.storeTypingSpeed(sharedPref, typingSpeedStringValue);

        stopManagementActivity();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startManagementActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the toolbar's home button as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //------------------------------------------------------------------------
    // Radio group dialog
    //------------------------------------------------------------------------

    @Override
    public void onRadioButtonDialogValueSet(int dialogId, int index) {
        if (dialogId == UtilConst.EDIT_ID_LAYOUT) {
            // The dialog's index is used directly as a position in layoutCodes.
            String layoutCode = layoutCodes.get(index);
            keyboardLayout = KeyboardUtils.getKeyboardLayout(layoutCode);
        }
        if (dialogId == UtilConst.EDIT_ID_TYPING_SPEED) {
            typingSpeedStringValue = typingSpeedValues.get(index);
            typingSpeedName = typingSpeedNames.get(index);
        }
        // Redraws after either dialog, since each changes a value that refreshInfo shows.
        refreshInfo();
    }

    //------------------------------------------------------------------------
    // private methods
    //------------------------------------------------------------------------

    private void type(String text) {
        // Empty text is ignored before any access check, matching the disabled Type button.
        if (text.length() > 0) {
            if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionType)) {
                // The speed string is parsed on every call; a non-integer value makes
                // Integer.valueOf throw NumberFormatException.
                manager.getRaldeFenKeyboard().typeText(text, keyboardLayout, Integer.valueOf(typingSpeedStringValue));
            }
        }
    }

    private void refreshInfo() {
        textViewTestKeyboardLayout.setText(keyboardLayout.getLayoutFullName());
        textViewTestTypingSpeed.setText(typingSpeedName);
    }

    //------------------------------------------------------------------------
    // Listeners
    //------------------------------------------------------------------------
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field's length instead of s; both refer to the same text at this point.
            boolean enable = (editTextTestInput.length() > 0);
            buttonTestType.setEnabled(enable);
        }
    };

    /**
     * Returns false for every event; none of the utility callbacks change this screen.
     */
    @Override
    public boolean onUtilityStateChanged(int state, int errCode) {
        return false;
    }

    @Override
    public boolean onUtilityActionCompleted(int action, int errCode) {
        return false;
    }

    @Override
    public void onUtilityUSBStateChanged(int state) {
        //not used
    }

    @Override
    public void onUtilityFlashingProgressUpdate(float progress) {
        //not used
    }

    @Override
    public void onUtilityPasswordProtectionStateUpdated(int state) {
        //not used
    }

}
