/*
 * Lets the user choose key generation options (length index, character set, typing method, spaces)
 * and asks the device's firmware manager to generate or test with them. Choices are read from
 * default shared preferences in onCreate and written back in onPause. Each action runs as button,
 * access check, confirmation dialog fragment, then the firmware call, with the controls locked
 * until onUtilityActionCompleted or a disconnect. A successful generate opens a verify dialog that
 * starts PasswordActivity; only its RESULT_OK makes this activity return RESULT_OK and finish. The
 * pending action is kept across recreation through the saved instance state.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.DialogHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.utils.other.RadioGroupDialogFragment;

public class GeneratePasswordActivity extends ManagementAppCompatActivity implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener, RadioGroupDialogFragment.RadioButtonDialogFragmentListener {

    private Button buttonGeneratePasswordGenerate;
    private Button buttonGeneratePasswordTest;
    private CheckBox checkBoxGeneratePasswordAddSpaces;
    private TextView textViewGeneratePasswordLength;
    private TextView textViewGeneratePasswordCharset;
    private TextView textViewGeneratePasswordTypingMethod;
    private Button buttonGeneratePasswordLengthEdit;
    private Button buttonGeneratePasswordCharsetEdit;
    private Button buttonGeneratePasswordTypingMethodEdit;
    private ProgressBar progressBarGeneratePasswordGenerate;
    private ProgressBar progressBarGeneratePasswordTest;

    /**
     * Indices into the matching display arrays; refreshInfo uses them directly as array positions,
     * and the editor dialogs return positions in the same arrays.
     */
    private int passwordLength;
    private int passwordCharset;
    private int passwordTypingMethod;
    private boolean passwordAddSpaces;
    
    private String[] lengthDisplayValues;
    private String[] charsetDisplayValues;
    private String[] typingMethodDisplayValues;
    
    private SharedPreferences sharedPref;

    /**
     * Holds the KEYGEN_ACTION_* value currently shown as running; it is saved in
     * onSaveInstanceState so a recreated activity restores the locked state.
     */
    private int mKeygenAction;
    private static final int KEYGEN_ACTION_NONE = 0;
    private static final int KEYGEN_ACTION_GENERATE = 1;
    private static final int KEYGEN_ACTION_TEST = 2;

    private static final String EXTRA_KEYGEN_ACTION = "keygen_action";
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this activity to the base class, which implements the utility listener callbacks
        // further down.
        setupManagementActivity(R.layout.activity_generate_password, this);
        
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        lengthDisplayValues = getResources().getStringArray(R.array.security_display_values_length);
        charsetDisplayValues = getResources().getStringArray(R.array.security_display_values_charset);
        typingMethodDisplayValues = getResources().getStringArray(R.array.security_display_values_typing_method);

        
        // Both bars start GONE; once any action ends they are reset to INVISIBLE, which keeps
        // their layout space.
        progressBarGeneratePasswordGenerate = (ProgressBar) findViewById(R.id.progressBarGeneratePasswordGenerate);
        progressBarGeneratePasswordGenerate.setVisibility(View.GONE);
        progressBarGeneratePasswordTest = (ProgressBar) findViewById(R.id.progressBarGeneratePasswordTest);
        progressBarGeneratePasswordTest.setVisibility(View.GONE);

        buttonGeneratePasswordGenerate = (Button) findViewById(R.id.buttonGeneratePasswordGenerate);        
        buttonGeneratePasswordGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	executeAction(UtilityFirmwareManager.ActionKeygenGenerate);            	
            }
        });
        buttonGeneratePasswordTest = (Button) findViewById(R.id.buttonGeneratePasswordTest);        
        buttonGeneratePasswordTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	executeAction(UtilityFirmwareManager.ActionKeygenTest);            	
            }
        });

        textViewGeneratePasswordLength = (TextView) findViewById(R.id.textViewGeneratePasswordLength);
        textViewGeneratePasswordCharset = (TextView) findViewById(R.id.textViewGeneratePasswordCharset);
        textViewGeneratePasswordTypingMethod = (TextView) findViewById(R.id.textViewGeneratePasswordTypingMethod);
        
        buttonGeneratePasswordLengthEdit = (Button) findViewById(R.id.buttonGeneratePasswordLengthEdit);
        buttonGeneratePasswordLengthEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current index is sent as the preselected item, and the chosen index comes
                // back through onRadioButtonDialogValueSet under the same edit id.
                editParam(UtilConst.EDIT_ID_LENGTH, lengthDisplayValues, passwordLength, getString(R.string.security_text_length));
            }
        });
        buttonGeneratePasswordCharsetEdit = (Button) findViewById(R.id.buttonGeneratePasswordCharsetEdit);
        buttonGeneratePasswordCharsetEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editParam(UtilConst.EDIT_ID_CHARSET, charsetDisplayValues, passwordCharset, getString(R.string.security_text_charset));
            }
        });
        buttonGeneratePasswordTypingMethodEdit = (Button) findViewById(R.id.buttonGeneratePasswordTypingMethodEdit);
        buttonGeneratePasswordTypingMethodEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editParam(UtilConst.EDIT_ID_TYPING_METHOD, typingMethodDisplayValues, passwordTypingMethod, getString(R.string.security_text_typing_mode));
            }
        });

        checkBoxGeneratePasswordAddSpaces = (CheckBox) findViewById(R.id.checkBoxGeneratePasswordAddSpaces);
        checkBoxGeneratePasswordAddSpaces.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps the field in step with the box; refreshInfo's setChecked also fires this
				// listener, which just stores the same value again.
				passwordAddSpaces = isChecked;
			}
		});
        
        // Defaults on first run: no spaces, length index 1, charset index 1, typing method index
        // 0.
        passwordAddSpaces = sharedPref.getBoolean("pref_keygen_add_spaced", false);
        passwordLength = sharedPref.getInt("pref_keygen_length", 1);
        passwordCharset = sharedPref.getInt("pref_keygen_charset", 1);
        passwordTypingMethod = sharedPref.getInt("pref_keygen_typing_method", 0);
        
        // Must run after the views are found and the preferences are loaded, because it indexes
        // the display arrays with the loaded values.
        refreshInfo();
        
        if (savedInstanceState != null) {
            // A missing key reads as 0, which is KEYGEN_ACTION_NONE, so a bundle without it simply
            // unlocks the controls.
            setKeygenActionInProgress(savedInstanceState.getInt(EXTRA_KEYGEN_ACTION));
        } else {
        	setKeygenActionInProgress(KEYGEN_ACTION_NONE);
        }
        
        // Stays canceled unless password verification succeeds in onActivityResult.
        setResult(RESULT_CANCELED);
    }
    
    @Override
    protected void onDestroy() {
    	stopManagementActivity();
        super.onDestroy();
    }
    
    
    @Override
    protected void onPause() {
    	SharedPreferences.Editor editor = sharedPref.edit();
        // The spaces flag is taken from the checkbox view, while the other three values come from
        // the fields.
        editor.putBoolean("pref_keygen_add_spaced", checkBoxGeneratePasswordAddSpaces.isChecked());
        editor.putInt("pref_keygen_length", passwordLength);
        editor.putInt("pref_keygen_charset", passwordCharset);
        editor.putInt("pref_keygen_typing_method", passwordTypingMethod);
        editor.apply();
    	// Paired with startManagementActivity in onResume; it is also called again from onDestroy.
    	stopManagementActivity();
    	super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startManagementActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_KEYGEN_ACTION, mKeygenAction);
        super.onSaveInstanceState(outState);
    }    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 9001 is the request code used by verifyPassword when it launches PasswordActivity.
        if (requestCode == 9001) {
	        if (resultCode == RESULT_OK) {
	        	//password correct!
	        	setResult(RESULT_OK);
	            finish();
	        }
        }
        
    }
    
    @Override
    public boolean onUtilityStateChanged(int state, int error) {
    	// Clears the running state on disconnect so the buttons and progress bars are reset.
    	if (state == RaldeFenManager.STATE_DISCONNECTED) {
    		setKeygenActionInProgress(KEYGEN_ACTION_NONE);
    	}
        return false;
	}
    
    @Override
	public boolean onUtilityActionCompleted(int action, int error) {
    	// Any completion unlocks the controls, including failures and other action codes; nonzero
    	// errors get no dialog here.
    	setKeygenActionInProgress(KEYGEN_ACTION_NONE);
    	if (action == UtilityFirmwareManager.ActionKeygenGenerate) {
	    	if (error == 0) {
		    	VerifyDialogFragment verifyFragment = new VerifyDialogFragment();
		    	// A clean generate leads straight into the verify step, whose OK button calls
		    	// verifyPassword.
		    	verifyFragment.show(fm);
	    	}
    	}
    	if (action == UtilityFirmwareManager.ActionKeygenTest) {
	    	if (error == 0) {
	    		DialogHelper.showSuccessDialog(fm, getString(R.string.success_action_keygen_test), false);
	    	}
    	}
		return false;
	}
    
    @Override
    public void onUtilityPasswordProtectionStateUpdated(int state) {}  
    
    @Override
    public void onUtilityFlashingProgressUpdate(float progress) {}

    @Override
	public void onUtilityUSBStateChanged(int state) {}   
    
    
    
    // length index in the low bits, option flags in the high bits
    private byte getPasswordParams() {
    	// Worked example: length index 3, spaces on, charset 1, typing method 2 gives
    	// 0x03|0x10|0x20|0x40 = 0x73. Typing method 1 sets 0x80 instead, which makes the byte
    	// negative as a Java value, though the bits are the same. A length index of 16 or more
    	// would overlap the flag bits.
    	byte params = (byte) passwordLength; 
    	if (passwordAddSpaces) {
    		params |= 0x10;
    	}
    	if (passwordCharset == 1) {
    		params |= 0x20;    		
    	}
    	if (passwordTypingMethod == 1)  {
            params |= 0x80;    		    		
    	}
    	if (passwordTypingMethod == 2)  {
    		params |= 0x40;      		
    	}
    	return params;
    }
    
    
    
    private void executeAction(int action) {
    	// Access is checked before the confirmation dialog and again when it is confirmed, so a
    	// change while the dialog is open is caught.
    	if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, action)) {
	    	if (action == UtilityFirmwareManager.ActionKeygenGenerate) {
	    		GenerateDialogFragment confirmDialog = new GenerateDialogFragment();
	    		confirmDialog.show(fm);
	    	}
	    	if (action == UtilityFirmwareManager.ActionKeygenTest) {
	    		TestDialogFragment confirmDialog = new TestDialogFragment();
	    		confirmDialog.show(fm);
	    	}
    	}
    }    
    
    private void refreshInfo() {
    	// A stored index outside an array's range would throw here, so preferences must hold valid
    	// positions.
    	textViewGeneratePasswordLength.setText(lengthDisplayValues[passwordLength]);
    	textViewGeneratePasswordCharset.setText(charsetDisplayValues[passwordCharset]);
    	textViewGeneratePasswordTypingMethod.setText(typingMethodDisplayValues[passwordTypingMethod]);
    	
    	checkBoxGeneratePasswordAddSpaces.setChecked(passwordAddSpaces);
    }
    
    private void setKeygenActionInProgress(int action) {
    	mKeygenAction = action;
    	boolean enabled = true;
    	// GENERATE or TEST shows that action's spinning bar and disables every control; any other
    	// value, including NONE, hides both bars and enables everything.
    	switch (action) {
    		case KEYGEN_ACTION_GENERATE:
    			enabled = false;
    			progressBarGeneratePasswordGenerate.setVisibility(View.VISIBLE);
    			progressBarGeneratePasswordGenerate.setIndeterminate(true);
    			break;
    		case KEYGEN_ACTION_TEST:
    			enabled = false;
    			progressBarGeneratePasswordTest.setVisibility(View.VISIBLE);
    			progressBarGeneratePasswordTest.setIndeterminate(true);
    			break;
    		default:
    			progressBarGeneratePasswordGenerate.setVisibility(View.INVISIBLE);
    			progressBarGeneratePasswordGenerate.setIndeterminate(false);
    			progressBarGeneratePasswordTest.setVisibility(View.INVISIBLE);
    			progressBarGeneratePasswordTest.setIndeterminate(false);
    	}
    	buttonGeneratePasswordGenerate.setEnabled(enabled);
    	buttonGeneratePasswordTest.setEnabled(enabled);
    	checkBoxGeneratePasswordAddSpaces.setEnabled(enabled);
        buttonGeneratePasswordLengthEdit.setEnabled(enabled);
        buttonGeneratePasswordCharsetEdit.setEnabled(enabled);
        buttonGeneratePasswordTypingMethodEdit.setEnabled(enabled);
    }
    
    private void generatePassword() {
        if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionKeygenGenerate)) {
	    	// The firmware request is sent before the UI is locked; the unlock comes from
	    	// onUtilityActionCompleted or a disconnect.
	    	firmwareManager.keygenGenerateAction(getPasswordParams());
	    	setKeygenActionInProgress(KEYGEN_ACTION_GENERATE);
        }
    }
    
    private void verifyPassword() {
        if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionKeygenVerify)) {
	    	// Converts the length index into a maximum length of (index + 1) * 8, so index 1 gives
	    	// 16 and index 0 gives 8.
	    	int passwordLength = this.passwordLength+1;    	
	    	passwordLength *= 8;
	    	String charset;
	    	// Charset index 1 allows digits plus a subset of letters, and any other index allows
	    	// digits only.
	    	if (this.passwordCharset == 1) {
	    		charset = "0123456789bcdefghijklmnoprstuvxBCDEFGHIJKLMNOPRSTUVX";
	    	} else {
	    		charset = "0123456789"; 
	    	}
	        Intent intent = new Intent(this, PasswordActivity.class);
	        // The mode value 2 and the extra keys are passed unchanged to PasswordActivity, which
	        // reads them.
	        intent.putExtra("mode", 2);
	        intent.putExtra("max_length", passwordLength);
	        // Uses the checkbox state, as onPause does, rather than the field read by
	        // getPasswordParams.
	        intent.putExtra("add_spaces", checkBoxGeneratePasswordAddSpaces.isChecked());
	        intent.putExtra("charset", charset);
	        startActivityForResult(intent, 9001);
        }
    }
    
    private void testKeygen() {
    	if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionKeygenTest)) {
	    	firmwareManager.keygenTestAction(getPasswordParams());
	    	setKeygenActionInProgress(KEYGEN_ACTION_TEST);
    	}
    }
    
    private void editParam(int id, String[] items, int selection, String title) {
    	// The bundle keys id, title, items and selected_index are the arguments
    	// RadioGroupDialogFragment reads; the id lets one callback tell the three editors apart.
    	RadioGroupDialogFragment newFragment = new RadioGroupDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putInt("selected_index", selection);
        newFragment.setArguments(args);
        newFragment.show(fm);
    }
    
	@Override
	public void onRadioButtonDialogValueSet(int id, int value) {
		// Ids other than the three edit ids change nothing, but the display is still refreshed.
		if (id == UtilConst.EDIT_ID_LENGTH) {
			passwordLength = value;
		}
		if (id == UtilConst.EDIT_ID_CHARSET) {
			passwordCharset = value;
		}
		if (id == UtilConst.EDIT_ID_TYPING_METHOD) {
			passwordTypingMethod = value;			
		}
		
		refreshInfo();
	}
        
    /**
     * Static so the fragment manager can recreate it after a configuration change without a
     * reference to an old activity.
     */
    public static class GenerateDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity parentActivity = requireActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setTitle(R.string.security_dialog_title_generate);
            builder.setMessage(R.string.security_dialog_text_generate);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// The activity is looked up at click time because the fragment may have been
                	// reattached to a new instance; a null result means it is detached and the
                	// click does nothing.
                	GeneratePasswordActivity parentActivity = (GeneratePasswordActivity) getActivity();
                    if (parentActivity != null) {
                    	parentActivity.generatePassword();
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            return builder.create();
        }
        
        public void show(FragmentManager fm) {
        	String tag = getClass().getSimpleName();
            // Using the class name as the tag stops a second copy from opening when the button is
            // tapped again while the dialog is showing.
            if (fm.findFragmentByTag(tag) == null) {
            	show(fm, tag);
            }
        }
    }
    
    /**
     * Same pattern as GenerateDialogFragment, but confirming runs testKeygen.
     */
    public static class TestDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity parentActivity = requireActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setTitle(R.string.security_dialog_title_test);
            builder.setMessage(R.string.security_dialog_text_test);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Looked up at click time, as in the generate dialog, so a recreated activity
                	// receives the call.
                	GeneratePasswordActivity parentActivity = (GeneratePasswordActivity) getActivity();
                    if (parentActivity != null) {
                    	parentActivity.testKeygen();
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            return builder.create();
        }
        
        public void show(FragmentManager fm) {
        	String tag = getClass().getSimpleName();
            // A duplicate is skipped if a dialog with this class name is already registered.
            if (fm.findFragmentByTag(tag) == null) {
            	show(fm, tag);
            }
        }
    }
    
    /**
     * Shown after a clean generate; confirming runs verifyPassword, which opens the password entry
     * screen.
     */
    public static class VerifyDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity parentActivity = requireActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setTitle(R.string.security_dialog_title_verify);
            builder.setMessage(R.string.security_dialog_text_verify);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// A null activity means the fragment has been detached, and the confirmation
                	// is dropped.
                	GeneratePasswordActivity parentActivity = (GeneratePasswordActivity) getActivity();
                    if (parentActivity != null) {
                    	parentActivity.verifyPassword();
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            return builder.create();
        }
        
        public void show(FragmentManager fm) {
        	String tag = getClass().getSimpleName();
            // Prevents a second verify dialog if another completion arrives while one is still
            // open.
            if (fm.findFragmentByTag(tag) == null) {
            	show(fm, tag);
            }
        }
    }

}
