/*
 * Asks the user to enable Bluetooth on the service's behalf and reports the answer through
 * ServiceDialogActivity.serviceAction. OK sends SERVICE_ENABLE_BLUETOOTH with the dialog key;
 * Cancel or a back press sends SERVICE_CANCEL; each of these paths finishes the activity. The same
 * overlay-permission panel as in the device selection dialog appears when the dialog was not
 * opened by the service, overlays are not allowed and the warning preference is on.
 */
package com.raldefen.apps.inputstickutility.service.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.raldefen.apps.inputstickutility.R;

public class EnableBluetoothDialogFragment extends ServiceStateDialogFragment {

    /**
     * A back press reaches cancel() here; the Cancel button reaches it through its listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ServiceDialogActivity activity = ((ServiceDialogActivity) requireActivity());
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        View view = layoutInflater.inflate(R.layout.dialog_enable_bluetooth, null);

        // Echoed back unchanged in the extras when the user taps OK.
        final int key = getArguments().getInt("DIALOG_KEY");

        // Stays true unless API 23 or later, not launched from the service, overlay drawing denied
        // and settings_overlay_permission_warning on, which it is by default. Example: when
        // launched from the service the check is skipped and the panel is hidden whatever the
        // permission.
        boolean canDrawOverlays = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //>=23
            if (!getArguments().getBoolean("LAUNCHED_FROM_SERVICE") && !Settings.canDrawOverlays(activity)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                canDrawOverlays = !preferences.getBoolean("settings_overlay_permission_warning", true);
            }
        }
        if (!canDrawOverlays) {
            Button buttonPermissionManage = (Button) view.findViewById(R.id.buttonPermissionManage);
            buttonPermissionManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //>=23
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        // Going to the settings screen abandons this request, so the service is
                        // told to cancel before the activity finishes.
                        startActivity(intent);
                        activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_CANCEL", null);
                        activity.finish();
                    }
                }
            });
        } else {
            LinearLayout linearLayoutPermissionInfo = (LinearLayout) view.findViewById(R.id.linearLayoutPermissionInfo);
            linearLayoutPermissionInfo.setVisibility(View.GONE);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_bluetooth_enable_title);
        builder.setMessage(R.string.dialog_bluetooth_enable_text);
        builder.setView(view);
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getActivity can be null once the fragment is detached; then nothing is sent.
                ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
                if (activity != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("DIALOG_KEY", key);
                    activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_ENABLE_BLUETOOTH" ,extras);
                    activity.finish();
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Ignoring outside touches keeps the user from closing the dialog without choosing OK or
        // Cancel or pressing back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Sends SERVICE_CANCEL and finishes, or does nothing when the fragment has no activity.
     */
    private void cancel() {
        ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
        if (activity != null) {
            activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_CANCEL", null);
            activity.finish();
        }
    }
}
