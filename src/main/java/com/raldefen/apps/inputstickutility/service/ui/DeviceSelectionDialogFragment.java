/*
 * Lists the devices in the device database and reports the user's choice back to the service
 * through ServiceDialogActivity.serviceAction, then finishes the activity. Picking a row sends
 * SERVICE_DEVICE_SELECTED with the dialog key and the device's MAC; Cancel or a back press sends
 * SERVICE_CANCEL instead. The most recently connected device, read from the default shared
 * preferences, is drawn in the primary color. A panel leading to the overlay permission screen
 * appears when the dialog was not opened by the service, the app cannot draw overlays and the
 * warning preference is on.
 */
package com.raldefen.apps.inputstickutility.service.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;

import java.util.List;

public class DeviceSelectionDialogFragment extends ServiceStateDialogFragment {

    /**
     * A back press cancels the dialog and arrives here; the Cancel button reaches cancel() through
     * its own listener.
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

        View view = layoutInflater.inflate(R.layout.dialog_device_selection, null);

        // Key supplied by whoever opened the dialog; it is echoed back unchanged in the extras of
        // the selection.
        final int key = getArguments().getInt("DIALOG_KEY");
        final RaldeFenDeviceDatabase database = AndroidHelper.getRaldeFenManager(activity.getApplication()).getPrivateAccess().getDeviceDatabase();

        // Stays true unless all of these hold: API 23 or later, not launched from the service,
        // overlay drawing not granted, and settings_overlay_permission_warning on (it defaults to
        // true). Example: API 26, opened from an app screen, no permission, preference never set,
        // gives false and the permission panel stays visible.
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
                        startActivity(intent);
                        // The pending request is cancelled before leaving, since the user goes to
                        // system settings instead of choosing a device.
                        activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_CANCEL", null);
                        activity.finish();
                    }
                }
            });
        } else {
            LinearLayout linearLayoutPermissionInfo = (LinearLayout) view.findViewById(R.id.linearLayoutPermissionInfo);
            linearLayoutPermissionInfo.setVisibility(View.GONE);
        }

        ListView listViewDevices = (ListView) view.findViewById(R.id.listViewDeviceSelectionDevices);
        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
                // The click position is used directly as a database index, so the rows must stay
                // in the same order as the list from database.getDevices() below.
                RaldeFenDeviceData deviceData = database.getDeviceData(position);
                if ((activity != null) && (deviceData != null)) {
                    Bundle extras = new Bundle();
                    extras.putInt("DIALOG_KEY", key);
                    extras.putString("MAC", deviceData.getMacAddress());
                    activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_DEVICE_SELECTED", extras);
                    activity.finish();
                }
            }
        });
        List<RaldeFenDeviceData> devices = database.getDevices();
        String[] deviceNames = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            deviceNames[i] = "\u25B6\t" + devices.get(i).getName();
        }

        RaldeFenDeviceData lastSelectedDevice = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String lastMacused = preferences.getString("raldefen_most_recently_connected_device", null);
        // -1 matches no row position, so nothing is highlighted when no MAC is stored or the
        // stored MAC is not in the database.
        int lastSelectedDeviceId = -1;
        lastSelectedDevice = database.getDeviceData(lastMacused); //can be null
        if (lastSelectedDevice != null) {
            for (int i = 0; i < devices.size(); i++) {
                RaldeFenDeviceData device = devices.get(i);
                // MACs are compared ignoring case. Example: devices A, B, C with B's MAC stored as
                // the last one gives index 1, and row 1 is drawn in the primary color.
                if (device.getMacAddress().equalsIgnoreCase(lastSelectedDevice.getMacAddress())) {
                    lastSelectedDeviceId = i;
                    break;
                }
            }
        }

        final int finalLastSelectedDeviceId = lastSelectedDeviceId;

        listViewDevices.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, deviceNames) {
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Every row sets its color explicitly because ArrayAdapter reuses row views; a
                // recycled highlighted row would otherwise keep the primary color.
                if (position == finalLastSelectedDeviceId) {
                    textView.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                return textView;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_device_selection);
        builder.setView(view);
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        AlertDialog dialog = builder.create();
        // An outside touch cannot close the dialog, so it ends through a row click, Cancel, back
        // press or the permission button, each of which calls serviceAction.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Sends SERVICE_CANCEL and finishes; does nothing when the fragment is detached and
     * getActivity returns null.
     */
    private void cancel() {
        ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
        if (activity != null) {
            activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_CANCEL", null);
            activity.finish();
        }
    }
}
