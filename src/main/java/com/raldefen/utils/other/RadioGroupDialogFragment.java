/*
 * A single-choice list dialog built from arguments: a title, item labels and a preselected index.
 * Tapping an item reports its position, with the dialog's id, to the host activity, or to the
 * target fragment in fragment mode, and then closes. Cancel closes without reporting.
 */
package com.raldefen.utils.other;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raldefen.apps.inputstickutility.R;

public class RadioGroupDialogFragment extends DialogFragment {
	public static final String EXTRA_FRAGMENT_MODE = "fragment_mode";
	public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ITEMS = "items";
    public static final String EXTRA_SELECTED_INDEX = "selected_index";	
    
	public interface RadioButtonDialogFragmentListener {
        void onRadioButtonDialogValueSet(int id, int index);
	}

	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final FragmentActivity activity = requireActivity();

		Bundle args = getArguments();		
		// Final so that the click listener below can read these values.
		final boolean fragmentMode = args.getBoolean(EXTRA_FRAGMENT_MODE);
		final int id = args.getInt(EXTRA_ID);
        String[] items = args.getStringArray(EXTRA_ITEMS);
		// A missing index reads as 0, so the first item is preselected; -1 would preselect
		// nothing.
		int index = args.getInt(EXTRA_SELECTED_INDEX);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);        
        builder.setTitle(args.getString(EXTRA_TITLE));
		          
        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {            	
            	Object host = getActivity();
            	if (fragmentMode) {
                	host = getTargetFragment();
            	}
            	// A host that is not a listener, or a null target fragment, is skipped, but the
            	// dialog still closes.
            	if (RadioButtonDialogFragmentListener.class.isInstance(host)) {
            		((RadioButtonDialogFragmentListener) host).onRadioButtonDialogValueSet(id, which);
            	}                            
            	dismiss();
            }
        });                       
        builder.setNegativeButton(R.string.action_cancel, null);
        return builder.create();
    }
	
    /**
     * Shows the dialog tagged with the class name only if no fragment with that tag is attached,
     * so a repeated call adds no second copy.
     */
    public void show(FragmentManager fragmentManager) {
        String tag = getClass().getSimpleName();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            this.show(fragmentManager, tag);
        }        
    }        
}
