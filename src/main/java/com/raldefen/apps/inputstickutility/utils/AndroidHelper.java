/*
 * Holds app-wide Android helpers. It obtains the RaldeFenManager singleton, the first time also
 * moving devices from the older DeviceDatabase into the manager's device database. It sets the
 * default device and tells listeners, decides whether to force an alert notification when overlays
 * are not allowed, and guards actions behind a check that RaldeFenService is idle. When the
 * service is busy, runServiceTest shows ForceStopServiceDialogFragment. Its OK button asks the
 * service to disconnect, and its cancel paths can close the calling activity.
 */
package com.raldefen.apps.inputstickutility.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.widget.DefaultDeviceWidgetProvider;

import java.util.List;

public abstract class AndroidHelper {

    /**
     * Set once the migration block below has finished, so later calls in the same process skip it.
     * It is static and not saved, so a new process looks for the old database file again, and
     * finds nothing once that file has been deleted.
     */
    private static boolean migrationCheck;

    /**
     * Bundle key shared by runServiceTest and the dialog fragment. The flag travels in fragment
     * arguments, so it survives the fragment being recreated.
     */
    private final static String EXTRA_FINISH_ON_CANCEL = "finish_on_cancel";

    public static RaldeFenManager getRaldeFenManager(Application application) {
        RaldeFenManager raldeFenManager = RaldeFenManager.getInstance(application);
        RaldeFenDeviceDatabase db = raldeFenManager.getPrivateAccess().getDeviceDatabase();
        // Every device in the old database is copied into the manager's database, then the old
        // file is deleted, so hasDatabaseFile is false on later runs. If copying throws, the file
        // is left in place and migrationCheck stays false, so the next call tries again.
        if (!migrationCheck) {
            if (DeviceDatabase.hasDatabaseFile(application)) {
                DeviceDatabase.getInstance();
                List<DeviceData> devices = DeviceDatabase.getDevices(application);
                RaldeFenDeviceData currentDevice;
                int modeBitmap;
                boolean keyAvailable;
                for (DeviceData device : devices) {
                    // The mode bitmap is 3 for low-energy devices and 2 otherwise. The
                    // availability flag passed below is 1 when the old record has a key and 0 when
                    // the key is null.
                    modeBitmap = (device.isLowEnergy() ? 3 : 2);
                    keyAvailable = (device.getKey() != null);
                    currentDevice = new RaldeFenDeviceData(device.getName(), device.getMacAddress(), modeBitmap, device.getFirmwareVersion(), device.getKey(), device.getPlainText(), keyAvailable ? 1 : 0, device.getPairingPin());
                    db.addDeviceData(currentDevice);
                }
                DeviceDatabase.deleteDatabaseFile(application);
            }
            migrationCheck = true;
        }
        return raldeFenManager;
    }

    /**
     * A null device clears the default and produces the "removed" toast. Otherwise the %p
     * placeholder in the success string is replaced with the device name: a device named Desk
     * yields a message containing Desk. The broadcast and widget refresh run after the database
     * write, so anything that reacts to them reads the new default.
     */
    public static void setDefaultDevice(Context context, RaldeFenDeviceDatabase db, RaldeFenDeviceData device) {
        db.setDefaultDevice(device);

        Intent intent = new Intent("com.raldefen.apps.inputstickutility.DEFAULT_DEVICE_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        DefaultDeviceWidgetProvider.updateAllWidgets(context);

        String toastMsg;
        if (device != null) {
            toastMsg = context.getString(R.string.configuration_success_default_device_set).replace("%p", device.getName());
        } else {
            toastMsg = context.getString(R.string.configuration_success_default_device_removed);
        }
        Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * On Android 9 and later without overlay permission, the stored flag defaults to true and is
     * written false on each such call. The first such call therefore returns true and every later
     * one returns false, until the app data is cleared. With the permission granted, or below
     * Android 9, the method returns false and leaves the flag untouched.
     */
    public static boolean shouldForceAlertNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (Settings.canDrawOverlays(context)) {
                return false;
            }
            //force the alert only the first time
            final String KEY_FORCE_ALERT = "pref_overlay_force_alert";
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean result = preferences.getBoolean(KEY_FORCE_ALERT, true);
            preferences.edit().putBoolean(KEY_FORCE_ALERT, false).apply();
            return result;
        }
        return false;
    }

    public static void showToast(Context context, String resultString) {
        Toast.makeText(context, resultString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when RaldeFenService is not in use, meaning the caller may go ahead. Otherwise
     * it shows the force-stop dialog and returns false, and the caller should stop. finishOnCancel
     * decides whether cancelling that dialog also finishes the activity.
     */
    public static boolean runServiceTest(AppCompatActivity activity, boolean finishOnCancel) {
        if (RaldeFenService.isInUse()) {
            ForceStopServiceDialogFragment serviceDialog = new ForceStopServiceDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean(EXTRA_FINISH_ON_CANCEL, finishOnCancel);
            serviceDialog.setArguments(args);
            serviceDialog.show(activity.getSupportFragmentManager(), ForceStopServiceDialogFragment.class.getSimpleName());
            return false;
        }
        return true;
    }






    /**
     * Must stay a public static class with a no-argument constructor so the FragmentManager can
     * recreate it. That is why its setting comes from arguments rather than a field.
     */
    public static class ForceStopServiceDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = requireActivity();
            final AlertDialog.Builder builder;
            final boolean finishOnCancel;
            final AlertDialog alertDialog;

            builder = new AlertDialog.Builder(activity);
            // Read here into a final local for the button listener. onCancel reads the arguments
            // again because it is a separate callback.
            finishOnCancel = getArguments().getBoolean(EXTRA_FINISH_ON_CANCEL);

            builder.setTitle(R.string.service_dialog_busy_title);
            builder.setMessage(R.string.service_dialog_busy_text);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent;
                    Activity activity = getActivity();
                    // The service state is checked again because the service may have gone idle
                    // while the dialog was open. In that case no intent is sent.
                    if ((activity != null) && (RaldeFenService.isInUse())) {
                        intent = new Intent(activity, RaldeFenService.class);
                        intent.setAction("com.raldefen.apps.inputstickutility.SERVICE_FORCE_DISCONNECT");
                        // From Android 8 on, startForegroundService is used, because background
                        // starts through startService are restricted there.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            activity.startService(intent);
                        } else {
                            activity.startForegroundService(intent);
                        }

                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Pressing a button dismisses the dialog rather than cancelling it, so
                    // onCancel does not run for this path and the finish has to happen in this
                    // listener.
                    if (finishOnCancel) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }
            });
            alertDialog = builder.create();
            // Touching outside does not dismiss the dialog. A back press still cancels it, and
            // onCancel applies finishOnCancel as the negative button does.
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Activity activity = getActivity();
            if ((activity != null) && getArguments().getBoolean(EXTRA_FINISH_ON_CANCEL)) {
                activity.finish();
            }
        }
    }

}
