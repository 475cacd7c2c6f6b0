/*
 * Shows a confirmation about a key and returns the user's answer to the service. OK sends
 * SERVICE_CONFIRM_KEY_REMOVAL with the dialog key; the Disconnect button and a back press both run
 * disconnect(), which sends SERVICE_CANCEL; each path finishes the activity.
 */
package com.raldefen.apps.inputstickutility.service.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.raldefen.apps.inputstickutility.R;

public class KeyRemovedDialogFragment extends ServiceStateDialogFragment {

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        disconnect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A plain FragmentActivity is enough to build the dialog; the listeners cast to
        // ServiceDialogActivity when they need serviceAction.
        FragmentActivity activity = requireActivity();

        // Echoed back unchanged with the confirmation.
        final int key = getArguments().getInt("DIALOG_KEY");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_key_action);
        builder.setMessage(R.string.dialog_text_key_action_disabled_has_key);
        builder.setNegativeButton(R.string.action_disconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disconnect();
            }
        });
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
                if (activity != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("DIALOG_KEY", key);
                    activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_CONFIRM_KEY_REMOVAL" ,extras);
                    activity.finish();
                }
            }
        });
        AlertDialog dialog = builder.create();
        // An outside touch cannot dismiss the dialog without an answer.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    /**
     * Sends SERVICE_CANCEL rather than a separate disconnect action, then finishes; skipped when
     * getActivity returns null.
     */
    private void disconnect() {
        ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
        if (activity != null) {
            activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_CANCEL", null);
            activity.finish();
        }
    }
}
