/*
 * A text-entry dialog set up entirely from arguments: initial value, title, hint, tip, prefix,
 * allowed charset, forced capitals and length limits. OK is enabled only while the text length is
 * within limits. OK, or the keyboard's done action, sends the text to a listener, which is the
 * host activity or, in fragment mode, the target fragment. The listener's answer decides whether
 * the dialog closes, and without a listener it just closes. Typed text is kept across recreation
 * through saved state.
 */
package com.raldefen.utils.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.raldefen.apps.inputstickutility.R;

import java.util.ArrayList;
import java.util.List;

public class EditDialogFragment extends DialogFragment {
	public static final String EXTRA_FRAGMENT_MODE = "fragment_mode";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_VALUE = "value";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_HINT = "hint";
	public static final String EXTRA_CAPS = "caps";	
	public static final String EXTRA_CHARSET = "charset";	
	public static final String EXTRA_MAX_LENGTH = "max_length";
	public static final String EXTRA_MIN_LENGTH = "min_length";
	
	public static final String EXTRA_TIP = "tip";
	public static final String EXTRA_PREFIX = "prefix";
	
	/**
	 * Key for the current text in saved state, kept apart from the argument keys.
	 */
	private static final String EXTRA_STATE_EDIT_TEXT = "EXTRA_STATE_EDIT_TEXT";
	
	private EditText editText;
	
	
	/**
	 * Returning false keeps the dialog open, so a listener can reject a value; oldValue is the
	 * EXTRA_VALUE argument as given.
	 */
	public interface EditDialogFragmentListener {
		boolean onEditDialogValueSet(int id, String newValue, String oldValue);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Saves what the user typed, so a recreated dialog shows it instead of the initial value.
		outState.putString(EXTRA_STATE_EDIT_TEXT, editText.getText().toString());
		
		super.onSaveInstanceState(outState);
    }
	
	@SuppressLint("InflateParams")
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {				
		final Activity activity = requireActivity();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_edit_text, null);

		final Bundle arguments = getArguments();		
		// Missing keys read as null, false or 0: a null charset adds no charset filter, minLength
		// 0 allows empty text, and maxLength 0 means no upper limit.
		final String charset = arguments.getString(EXTRA_CHARSET);
		final boolean caps = arguments.getBoolean(EXTRA_CAPS);		
		final int minLength = arguments.getInt(EXTRA_MIN_LENGTH);
		final int maxLength = arguments.getInt(EXTRA_MAX_LENGTH);

		final TextInputLayout inputLayout = view.findViewById(R.id.textInputLayoutEditTextDialogInput);
		TextView headerTextView = view.findViewById(R.id.textViewEditTextTip);
		TextView prefixTextView = view.findViewById(R.id.textViewEditTextDialogPrefix);

		headerTextView.setText(arguments.getString(EXTRA_TIP));
		prefixTextView.setText(arguments.getString(EXTRA_PREFIX));

		editText = inputLayout.getEditText();
		
		if (savedInstanceState == null) {
			editText.setText(arguments.getString(EXTRA_VALUE));
		} else {
			editText.setText(savedInstanceState.getString(EXTRA_STATE_EDIT_TEXT));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

		String title = arguments.getString(EXTRA_TITLE);
		// A trailing colon, as on a form label, is dropped: "Name:" becomes "Name".
		if (title.endsWith(":")) {
			title = title.substring(0, title.length() - 1);
		}

		builder.setTitle(title);

        // No listener here, because a builder listener always dismisses the dialog; the real OK
        // handler is attached in onShow so that a click can leave the dialog open.
        builder.setPositiveButton(R.string.action_ok, null);
        builder.setNegativeButton(R.string.action_cancel, null);
        final AlertDialog dialog = builder.create();


		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface di) {
				// Dialog buttons exist only once the dialog is shown, which is why all of the
				// wiring happens in this listener.
				final Button button = ((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE);

				TextInputLayout inputLayout = view.findViewById(R.id.textInputLayoutEditTextDialogInput);
				LengthTextWatcher lengthTextWatcher = new LengthTextWatcher(button, minLength, maxLength);

				editText = inputLayout.getEditText();
				editText.setHint(arguments.getString(EXTRA_HINT));
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				
				List<InputFilter> filtersList = new ArrayList<>();

				// Filters run in list order. With caps and CHARSET_MAC_ADDRESS, a typed "a" is
				// first turned to "A" and then passes the charset check.
				if (caps) {
					filtersList.add(new InputFilter.AllCaps());
				}

				if (maxLength > 0) {
					filtersList.add(new InputFilter.LengthFilter(maxLength));
				}

				if (charset != null) {
					filtersList.add(new CharsetInputFilter(charset));
				}

				InputFilter[] filters = filtersList.toArray(new InputFilter[filtersList.size()]);

				editText.setFilters(filters);
				editText.addTextChangedListener(lengthTextWatcher);
				// Called once by hand so that the button state matches the initial text before any
				// typing.
				lengthTextWatcher.afterTextChanged(editText.getText());
				// Puts the cursor after the existing text.
				editText.setSelection(editText.getText().length());					
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// Done submits only while OK is enabled; otherwise it returns false
							// and the keyboard handles the action itself.
							if (button.isEnabled() == true) {
								onDone(editText.getText().toString(), dialog);
								return true;
							}
						}
						return false;
					}
				});
				// Replaces the default click handling, so the dialog closes only when onDone
				// dismisses it.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onDone(editText.getText().toString(), dialog);
					}});
		    }
		});
		
    	return dialog;	
    }
    
    
    private void onDone(String txt, AlertDialog dialog) {    	
    	Object host = getActivity(); 
    	Bundle args = getArguments();
    	boolean fragmentMode = args.getBoolean(EXTRA_FRAGMENT_MODE);
    	int id = args.getInt(EXTRA_ID);
    	String oldValue = args.getString(EXTRA_VALUE);
    	if (fragmentMode) {
        	// In fragment mode the target fragment takes the activity's place as listener.
        	host = getTargetFragment();
    	}
    	// isInstance is false for null, so a missing target fragment is treated as having no
    	// listener and the dialog just closes.
    	if (EditDialogFragmentListener.class.isInstance(host)) {
    		if (((EditDialogFragmentListener) host).onEditDialogValueSet(id, txt, oldValue)) {
    			dialog.dismiss();
    		}    			
    	} else {
    		dialog.dismiss();
    	}    	    	    	
    }

    /**
     * Uses the class name as tag and does nothing if a fragment with that tag is already attached,
     * so a second call while one is showing adds no copy.
     */
    public void show(FragmentManager fragmentManager) {
        String tag = getClass().getSimpleName();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            this.show(fragmentManager, tag);
        }
    }
}
