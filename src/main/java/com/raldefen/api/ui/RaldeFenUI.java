/*
 * Walks a device connection through its prerequisites and shows the dialogs that go with them.
 * checkRequirements tests them in a fixed order (Bluetooth support, Bluetooth permission,
 * optionally location permission and location services, then Bluetooth being switched on) and
 * stops at the first one missing, showing the matching dialog fragment. Permission requests
 * started there come back through the host activity, which should pass the results to
 * onRequestPermissionsResult so that a refusal is explained and a grant can lead to a fresh check.
 * Each nested DialogFragment keeps its inputs in its arguments Bundle under the EXTRA_ keys and
 * takes the RaldeFenManager singleton from the application when it needs one, so a dialog rebuilt
 * by the fragment manager still works. The four prerequisite dialogs and the permission error
 * dialog add themselves only when no fragment with the same tag is already attached. Two lookups
 * turn connection state codes into a display color and a label.
 */
package com.raldefen.api.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.apps.inputstickutility.PermissionsActivity;
import com.raldefen.apps.inputstickutility.R;

/**
 * Holds only static methods, constants and static nested classes, so callers use it without
 * creating an instance.
 */
public abstract class RaldeFenUI {

    /**
     * Bundle keys shared by the static show methods and the onCreateDialog methods that read them
     * back, so both sides must use the same constant.
     */
    private final static String EXTRA_ALLOW_RECONNECTING = "ALLOW_RECONNECTING";
    private final static String EXTRA_ERROR_CODE = "ERROR_CODE";
    private final static String EXTRA_MESSAGE = "MESSAGE";
    private final static String EXTRA_MAC = "MAC";
    private final static String EXTRA_REQUEST_CODE = "REQUEST_CODE";

    /**
     * Returns true only when every prerequisite passes. On the first failure it shows at most one
     * dialog or permission request and returns false. Passing a null fm turns this into a silent
     * check with no UI.
     */
    public static boolean checkRequirements(Activity activity, FragmentManager fm, RaldeFenManager manager, boolean verifyLocationPermission) {
        if (!manager.isBluetoothSupported()) {
            if (fm != null) {
                // With the two-argument overload allowReconnecting is true, but 260 is neither 257
                // nor 258, so the error dialog shows only an OK button.
                showErrorDialogFragment(manager, fm, 260);
            }
            return false;
        }

        if (!RaldeFenAndroidUtils.hasBluetoothPermission(activity)) {
            if (fm != null) {
                // When the rationale flag is true, a dialog explains the need first and its OK
                // button issues the request. Otherwise the system request is issued directly.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT);
                if (showRationale) {
                    showBluetoothPermissionDialogFragment(fm);
                } else {
                    RaldeFenAndroidUtils.requestBluetoothPermission(activity);
                }
            }
            return false; //Error will be delivered to activity.onRequestPermissionsResult
        }

        // Location checks run only when the caller asks for them. Permission is checked before the
        // location switch, so the enable dialog never appears while permission is still missing.
        if (verifyLocationPermission) {
            if (!RaldeFenAndroidUtils.hasLocationPermission(activity)) {
                if (fm != null) {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (showRationale) {
                        showLocationPermissionDialogFragment(fm);
                    } else {
                        RaldeFenAndroidUtils.requestLocationPermission(activity);
                    }
                }
                return false; //Error will be delivered to activity.onRequestPermissionsResult
            }
            if (!RaldeFenAndroidUtils.isLocationEnabled(activity)) {
                if (fm != null) {
                    showLocationEnableDialogFragment(fm);
                }
                return false;
            }
        }

        // Checked last, so the enable dialog appears only after every permission above has been
        // granted.
        if (!manager.isBluetoothEnabled()) {
            if (fm != null) {
                showBluetoothEnableDialogFragment(fm);
            }
            return false;
        }
        return true; //all OK
    }

    //use this method from Activity.onRequestPermissionsResult(), should be maintained to reflect permissions required by checkRequirements()
    //returns true if permission was granted
    //returns false if permission was denied
    public static boolean onRequestPermissionsResult(Activity activity, FragmentManager fm, String[] permissions, int[] grantResults, int requestCode) {
        // Only the first result is examined, whatever the permissions array holds. A null or empty
        // array, as from a cancelled request, counts as a denial.
        if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            //permission granted, try again
            return true;
        } else {
            //permission NOT granted, show info about it
            if ((fm != null) && (activity != null)) {
                // Any other request code, or a null activity or fm, shows nothing but still
                // returns false.
                if (requestCode == 9003) { //location permission request
                    PermissionErrorDialogFragment.showDialog(fm, activity.getString(R.string.error_bluetooth_no_location_permission));
                }
                if (requestCode == 9004) { //bluetooth permission request
                    PermissionErrorDialogFragment.showDialog(fm, activity.getString(R.string.error_bluetooth_no_bluetooth_permission));
                }
            }
        }
        // Reached only on denial; the caller should call checkRequirements again only after a true
        // result.
        return false;
    }

    /**
     * Each of these four wrappers delegates to the nested fragment's showDialog, so a call made
     * while the same dialog is attached does nothing.
     */
    public static void showBluetoothPermissionDialogFragment(FragmentManager fm) {
        BluetoothPermissionDialogFragment.showDialog(fm);
    }

    public static void showBluetoothEnableDialogFragment(FragmentManager fm) {
        BluetoothEnableDialogFragment.showDialog(fm);
    }

    public static void showLocationPermissionDialogFragment(FragmentManager fm) {
        LocationPermissionDialogFragment.showDialog(fm);
    }

    public static void showLocationEnableDialogFragment(FragmentManager fm) {
        LocationEnableDialogFragment.showDialog(fm);
    }

    /**
     * Convenience overload that allows the Reconnect or Retry button when the error code calls for
     * one.
     */
    public static void showErrorDialogFragment(RaldeFenManager manager, FragmentManager fm, int errorCode) {
        showErrorDialogFragment(manager, fm, errorCode, true);
    }

    /**
     * The manager goes to the constructor rather than the Bundle. If the fragment is re-created it
     * loses that reference and falls back to the application singleton.
     */
    public static void showErrorDialogFragment(RaldeFenManager manager, FragmentManager fm, int errorCode, boolean allowReconnecting) {
        RaldeFenErrorDialogFragment f = new RaldeFenErrorDialogFragment(manager);
        Bundle args = new Bundle();
        args.putInt(EXTRA_ERROR_CODE, errorCode);
        args.putBoolean(EXTRA_ALLOW_RECONNECTING, allowReconnecting);
        f.setArguments(args);
        f.show(fm, "RaldeFenErrorDialogFragment");
    }

    /**
     * requestCode is expected to be one of the KEY_REQUEST_ constants; it selects the text, the
     * password box and the disconnect code used by the dialog.
     */
    public static void showEncryptionKeyDialogFragment(FragmentManager fm, int requestCode) {
        RaldeFenEncryptionKeyDialogFragment f = new RaldeFenEncryptionKeyDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_REQUEST_CODE, requestCode);
        f.setArguments(args);
        f.show(fm, "RaldeFenEncryptionKeyDialogFragment");
    }

    public static void showFirmwareUpdateDialogFragment(FragmentManager fm, RaldeFenDeviceData deviceData) {
        RaldeFenFirmwareUpdateDialogFragment f = new RaldeFenFirmwareUpdateDialogFragment();
        Bundle args = new Bundle();
        // deviceData must not be null. Only its MAC address is passed, and the dialog looks the device
        // up again in the database when it is built.
        args.putString(EXTRA_MAC, deviceData.getMacAddress());
        f.setArguments(args);
        f.show(fm, "RaldeFenFirmwareUpdateDialogFragment");
    }


    /**
     * Unknown states fall through to black, the same as 0. States 1 and 2 share one orange, and 3
     * and 4 share another. Keep the case values in step with getNameForRaldeFenConnectionState.
     */
    public static int getColorForRaldeFenConnectionState(int state) {
        int color = Color.rgb(0, 0, 0);
        // For example STATE_CONNECTING yields rgb(247, 152, 98), the same color used for
        // STATE_INITIALIZING.
        switch (state) {
            case RaldeFenManager.STATE_USB_NOT_READY: {
                color = Color.rgb(255, 128, 0);
                break;
            }
            case RaldeFenManager.STATE_USB_SUSPENDED: {
                color = Color.rgb(255, 128, 0);
                break;
            }
            case RaldeFenManager.STATE_CONNECTING: {
                color = Color.rgb(247, 152, 98);
                break;
            }
            case RaldeFenManager.STATE_READY: {
                color = Color.rgb(62, 146, 241);
                break;
            }
            case RaldeFenManager.STATE_DISCONNECTED: {
                color = Color.rgb(0, 0, 0);
                break;
            }
            case RaldeFenManager.STATE_INITIALIZING: {
                color = Color.rgb(247, 152, 98);
                break;
            }
        }
        return color;
    }

    /**
     * Uses the same state codes as getColorForRaldeFenConnectionState; any other value yields
     * "Unknown".
     */
    public static String getNameForRaldeFenConnectionState(int state) {
        String name = "Unknown";
        switch (state) {
            case RaldeFenManager.STATE_USB_NOT_READY: {
                name = "USB NOT ready";
                break;
            }
            case RaldeFenManager.STATE_USB_SUSPENDED: {
                name = "USB suspended";
                break;
            }
            case RaldeFenManager.STATE_CONNECTING: {
                name = "Connecting";
                break;
            }
            case RaldeFenManager.STATE_READY: {
                name = "Ready";
                break;
            }
            case RaldeFenManager.STATE_DISCONNECTED: {
                name = "Disconnected";
                break;
            }
            case RaldeFenManager.STATE_INITIALIZING: {
                name = "Initializing";
                break;
            }
        }
        return name;
    }

    /**
     * Explains a refused permission and offers a way to the app's PermissionsActivity.
     */
    public static class PermissionErrorDialogFragment extends DialogFragment {

        public static void showDialog(FragmentManager fm, String message) {
            String tag = PermissionErrorDialogFragment.class.getSimpleName();
            Fragment f = fm.findFragmentByTag(tag);
            // Because the tag is fixed, a second call with a different message while the first
            // dialog is attached is dropped and its message is not shown.
            if (f == null) { //show only once
                DialogFragment df = new PermissionErrorDialogFragment();
                Bundle args = new Bundle();
                // Keeping the message in the arguments lets it survive the dialog being
                // re-created.
                args.putString(EXTRA_MESSAGE, message);
                df.setArguments(args);
                df.show(fm, tag);
            }
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            String message = getArguments().getString(EXTRA_MESSAGE);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("RaldeFen Error");
            builder.setMessage(message);
            // The positive button opens PermissionsActivity. The negative button has no listener
            // and only closes the dialog.
            builder.setPositiveButton(R.string.action_manage_permissions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent(activity, PermissionsActivity.class);
                    activity.startActivity(i);
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            return builder.create();
        }
    }

    /**
     * Asks for the device password. The OK and Cancel actions either pass a password to the
     * manager or disconnect with a code tied to the request.
     */
    public static class RaldeFenEncryptionKeyDialogFragment extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = requireActivity();
            // Bundle.getInt returns 0 when the key is missing, which lands in the default branch.
            final int requestCode = getArguments().getInt(EXTRA_REQUEST_CODE);
            String title = null,  message = null;
            // Assigned exactly once in every branch so the anonymous listeners below can capture
            // it.
            final int errorCode;
            boolean needPasswordInput = true;

            switch (requestCode) {
                case RaldeFenManager.KEY_REQUEST_KEY_MISSING:
                    title = "Provide password";
                    message = "RaldeFen is password protected. Enter password";
                    errorCode = 1283;
                    break;
                case RaldeFenManager.KEY_REQUEST_KEY_CHANGED:
                    title = "Provide password";
                    message = "RaldeFen password was changed. Enter new password";
                    errorCode = 1284;
                    break;
                case RaldeFenManager.KEY_REQUEST_KEY_INVALID:
                    title = "Provide password";
                    message = "Invalid passowrd. Enter password";
                    errorCode = 1284;
                    break;
                case RaldeFenManager.KEY_REQUEST_KEY_REMOVED:
                    title = "Key removed";
                    message = "RaldeFen is password protected. Enter password";
                    needPasswordInput = false; //do not show password box
                    errorCode = 1285;
                    break;
                // Any other code leaves title and message null and errorCode 0, yet the dialog is
                // still built with a password box.
                default:
                    errorCode = 0;
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            if (needPasswordInput) {
                final EditText edittext = new EditText(activity);
                builder.setView(edittext);
                builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity is fetched again at click time; if the fragment is no
                        // longer attached it is null and the click does nothing.
                        Activity activity = getActivity();
                        if (activity != null) {
                            RaldeFenManager manager = RaldeFenManager.getInstance(activity.getApplication());
                            String pass = edittext.getText().toString();
                            // An empty entry is handled like Cancel. For example,
                            // KEY_REQUEST_KEY_MISSING with nothing typed calls disconnect(1283).
                            if (pass.length() == 0) {
                                manager.getPrivateAccess().disconnect(errorCode);
                            } else {
                                manager.updateDevicePassword(pass, true);
                            }
                        }
                    }
                });
            } else {
                builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            RaldeFenManager manager = RaldeFenManager.getInstance(activity.getApplication());
                            // In the KEY_REQUEST_KEY_REMOVED case there is no text box, and OK
                            // passes null instead of a password.
                            manager.updateDevicePassword(null, true);
                        }
                    }
                });
            }
            // Cancel always disconnects with the code chosen above: 1285 for a removed key, 0 for
            // an unknown request code.
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        RaldeFenManager manager = RaldeFenManager.getInstance(activity.getApplication());
                        manager.getPrivateAccess().disconnect(errorCode);
                    }
                }
            });

            return builder.create();
        }
    }

    /**
     * Shows the full text for an error code and, for some codes, a button that starts a new
     * connection attempt.
     */
    public static class RaldeFenErrorDialogFragment extends DialogFragment {

        /**
         * Set by the one-argument constructor; null after the framework re-creates the fragment,
         * until onCreateDialog fills it.
         */
        RaldeFenManager raldeFenManager;

        public RaldeFenErrorDialogFragment(RaldeFenManager manager) {
            this.raldeFenManager = manager;
        }

        /**
         * Used by the fragment manager when it re-creates the dialog; the manager is then taken
         * from the application.
         */
        public RaldeFenErrorDialogFragment() {
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = requireActivity();
            // Fills the manager when the no-argument constructor was used, so the Reconnect and
            // Retry listeners never see a null field.
            if (raldeFenManager == null) {
                raldeFenManager = RaldeFenManager.getInstance(activity.getApplication());
            }
            int errorCode = getArguments().getInt(EXTRA_ERROR_CODE);
            boolean allowReconnecting = getArguments().getBoolean(EXTRA_ALLOW_RECONNECTING);

            String message = RaldeFenError.getFullErrorMessage(errorCode);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("RaldeFen Error");
            builder.setMessage(message);
            builder.setPositiveButton(R.string.action_ok, null);
            // For example, code 257 with allowReconnecting true adds "Reconnect", which calls
            // connectToLastRaldeFen. Code 258 adds "Retry". Any other code, or allowReconnecting
            // false, leaves only OK.
            if (allowReconnecting) {
                if (errorCode == 257) { //connection lost
                    builder.setNeutralButton("Reconnect", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            raldeFenManager.connectToLastRaldeFen();
                        }
                    });
                } else if (errorCode == 258) { //connection failed
                    builder.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            raldeFenManager.retryConnectionAttempt();
                        }
                    });
                }
            }
            return builder.create();
        }
    }

    /**
     * Offers to open or download the utility app, to postpone the reminder, or to turn it off for
     * one device identified by the MAC address in the arguments.
     */
    public static class RaldeFenFirmwareUpdateDialogFragment extends DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            String mac = getArguments().getString(EXTRA_MAC);
            // The device is looked up by MAC address on every build. It may be null if the
            // database has no entry, so both reminder buttons check before using it.
            final RaldeFenDeviceData deviceData = RaldeFenManager.getInstance(activity.getApplication()).getPrivateAccess().getDeviceDatabase().getDeviceData(mac);

            boolean utilityInstalled;
            PackageManager pm =  activity.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent. Catching
            // Exception counts any failure as not installed, which shows the download button.
            try {
                pm.getPackageInfo("com.raldefen.apps.inputstickutility", PackageManager.GET_META_DATA);
                utilityInstalled = true;
            } catch (Exception e) {
                utilityInstalled = false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("RaldeFen Firmware Update");
            builder.setMessage("Firmware update available. You can update using RaldeFenUtility app");

            // The choices go into a vertical layout set as the dialog's view because there are
            // more of them than the standard dialog buttons. buttonBarButtonStyle makes them look
            // like dialog buttons.
            LinearLayout v  = new LinearLayout(activity);
            v.setOrientation(LinearLayout.VERTICAL);

            Button b1 = new Button(activity, null, android.R.attr.buttonBarButtonStyle);
            if (utilityInstalled) {
                b1.setText("Open RaldeFenUtility & Update");
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = getActivity();
                        if (activity != null) {
                        PackageManager pm = activity.getPackageManager();
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher activity. Nothing starts then, but the dialog is still
                            // dismissed.
                            Intent intent = pm.getLaunchIntentForPackage("com.raldefen.apps.inputstickutility");
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                            dismiss();
                        }
                    }
                });
            } else {
                b1.setText("Download RaldeFenUtility");
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The market scheme opens a store app. If no activity handles it,
                            // ActivityNotFoundException falls back to the store's web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.raldefen.apps.inputstickutility")));
                        } catch (android.content.ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.raldefen.apps.inputstickutility")));
                        }
                        dismiss();
                    }
                });
            }
            v.addView(b1);

            Button b = new Button(activity, null, android.R.attr.buttonBarButtonStyle);
            b.setText("Remind me later (24h)");
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deviceData != null) {
                        // 24 * 60 * 60 = 86400, one day counted in seconds, matching the 24h
                        // label.
                        deviceData.postponeFirmwareUpdateReminder(24 * 60 * 60);
                    }
                    dismiss();
                }
            });
            v.addView(b);

            b = new Button(activity, null, android.R.attr.buttonBarButtonStyle);
            b.setText("Do not remind");
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deviceData != null) {
                        deviceData.disableFirmwareUpdateReminder();
                    }
                    dismiss();
                }
            });
            v.addView(b);

            builder.setView(v);
            // Cancel only closes the dialog and leaves the device's reminder settings as they are.
            builder.setNegativeButton(R.string.action_cancel, null);
            return builder.create();
        }
    }


    /**
     * Shown when the rationale flag is set for BLUETOOTH_CONNECT. Its OK button issues the
     * request, whose result comes back through the activity's onRequestPermissionsResult.
     */
    public static class BluetoothPermissionDialogFragment extends DialogFragment {
        public static void showDialog(FragmentManager fm) {
            String tag = BluetoothPermissionDialogFragment.class.getSimpleName();
            Fragment f = fm.findFragmentByTag(tag);
            if (f == null) { //show only once
                DialogFragment df = new BluetoothPermissionDialogFragment();
                df.show(fm, tag);
            }
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_bluetooth_permission_title);
            builder.setMessage(R.string.dialog_bluetooth_permission_text);
            // There is no negative button; closing the dialog any other way leaves the permission
            // ungranted, so the next checkRequirements fails at the same step.
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog,
                        int id) {
                    RaldeFenAndroidUtils.requestBluetoothPermission(requireActivity());
                }
            });
            return builder.create();
        }
    }

    /**
     * Counterpart of BluetoothPermissionDialogFragment for ACCESS_FINE_LOCATION, shown only when
     * checkRequirements was asked to verify location.
     */
    public static class LocationPermissionDialogFragment extends DialogFragment {
        public static void showDialog(FragmentManager fm) {
            String tag = LocationPermissionDialogFragment.class.getSimpleName();
            Fragment f = fm.findFragmentByTag(tag);
            if (f == null) { //show only once
                DialogFragment df = new LocationPermissionDialogFragment();
                df.show(fm, tag);
            }
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_location_permission_title);
            builder.setMessage(R.string.dialog_location_permission_text);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog,
                        int id) {
                    RaldeFenAndroidUtils.requestLocationPermission(requireActivity());
                }
            });
            return builder.create();
        }
    }

    /**
     * Shown when Bluetooth is supported and permitted but switched off.
     */
    public static class BluetoothEnableDialogFragment extends DialogFragment {
        public static void showDialog(FragmentManager fm) {
            String tag = BluetoothEnableDialogFragment.class.getSimpleName();
            Fragment f = fm.findFragmentByTag(tag);
            if (f == null) { //show only once
                DialogFragment df = new BluetoothEnableDialogFragment();
                df.show(fm, tag);
            }
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_bluetooth_enable_title);
            builder.setMessage(R.string.dialog_bluetooth_enable_text);
            builder.setPositiveButton(R.string.action_enable,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            // The dialog does not re-run checkRequirements; the caller has to
                            // check again once Bluetooth is on.
                            RaldeFenAndroidUtils.enableBluetooth();
                        }
                    });
            builder.setNegativeButton(R.string.action_cancel, null);
            return builder.create();
        }
    }

    /**
     * Shown when location permission is granted but location services are turned off.
     */
    public static class LocationEnableDialogFragment extends DialogFragment {
        public static void showDialog(FragmentManager fm) {
            String tag = LocationEnableDialogFragment.class.getSimpleName();
            Fragment f = fm.findFragmentByTag(tag);
            if (f == null) { //show only once
                DialogFragment df = new LocationEnableDialogFragment();
                df.show(fm, tag);
            }
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_location_enable_title);
            builder.setMessage(R.string.dialog_location_enable_text);
            builder.setPositiveButton(R.string.action_enable,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            // As with Bluetooth, checkRequirements must be called again once
                            // location is switched on.
                            RaldeFenAndroidUtils.enableLocation(requireActivity());
                        }
                    });
            builder.setNegativeButton(R.string.action_cancel, null);
            return builder.create();
        }
    }

}
