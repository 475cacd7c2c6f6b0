/*
 * Turns the extras of its start intent into one ServiceStateDialogFragment subclass, shows it
 * under TAG_DIALOG and passes the same extras to it as arguments. createDialog decides in a fixed
 * order: the reminder flag first, then any state other than disconnected, then the pre-connection
 * state, and for a key request also the request code. Each button or cancel goes through answer,
 * which copies the dialog key from the arguments into a started-service intent and finishes the
 * activity; the reminder instead clears its notification. The receiver is registered only between
 * onResume and onPause and looks the fragment up by tag each time.
 */
package com.raldefen.apps.inputstickutility.service.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.service.ServiceState;
import com.raldefen.apps.inputstickutility.utils.NotificationHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;

/**
 * Shows the dialog that RaldeFenService or one of its notifications asks for, picked from the
 * extras SERVICE_STATE, REQUEST_CODE and REMINDER. The dialog answers the service with
 * serviceAction and closes the activity. While shown, it hears each SERVICE_STATUS_UPDATE.
 */
public class ServiceDialogActivity extends AppCompatActivity {

    private static final String TAG_DIALOG = "service_dialog";

    /**
     * The fragment is looked up by tag on every broadcast instead of being held in a field, so the
     * receiver also reaches a fragment that the fragment manager recreated after a configuration
     * change. A fragment that is missing or of another type simply gets nothing, and a broadcast
     * without the state extra passes null on.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DIALOG);
            if (fragment instanceof ServiceStateDialogFragment) {
                ServiceState state = intent.getParcelableExtra(RaldeFenService.EXTRA_SERVICE_STATE);
                ((ServiceStateDialogFragment) fragment).onServiceStateUpdated(state);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) { //else the dialog is restored by the fragment manager
            Bundle extras = getIntent().getExtras();
            // With no extras there is nothing to decide on, so a null Bundle is handled like a
            // state that has no dialog: the activity finishes without showing anything.
            ServiceStateDialogFragment dialog = (extras == null) ? null : createDialog(extras);
            if (dialog == null) {
                finish();
            } else {
                // The fragments read SERVICE_STATE, REQUEST_CODE and DIALOG_KEY from their
                // arguments, both here and after a restore, so the whole start Bundle is handed
                // over rather than single values.
                dialog.setArguments(extras);
                dialog.show(getSupportFragmentManager(), TAG_DIALOG);
            }
        }
    }

    /**
     * Returns null when there is no state, or when a disconnected state has a pre-connection state
     * without a dialog; onCreate then finishes. Example: a reminder intent gives
     * ReminderDialogFragment even without a state, and a connected state gives
     * DeviceStateDialogFragment whatever its pre-connection state says.
     */
    private static ServiceStateDialogFragment createDialog(Bundle extras) {
        if (extras.getBoolean(RaldeFenService.EXTRA_REMINDER)) {
            return new ReminderDialogFragment();
        }
        ServiceState state = extras.getParcelable(RaldeFenService.EXTRA_SERVICE_STATE);
        if (state == null) {
            return null;
        }
        if (state.getConnectionState() != RaldeFenManager.STATE_DISCONNECTED) {
            return new DeviceStateDialogFragment();
        }
        switch (state.getPreConnectionState()) {
            case RaldeFenService.PRE_CONNECTION_STATE_ENABLE_BT:
                return new EnableBluetoothDialogFragment();
            case RaldeFenService.PRE_CONNECTION_STATE_LOCKED_FW_UPDATE:
            case RaldeFenService.PRE_CONNECTION_STATE_LOCKED_MANAGEMENT:
                return new LockedDialogFragment();
            case RaldeFenService.PRE_CONNECTION_STATE_SELECT_DEVICE:
                return new DeviceSelectionDialogFragment();
            case RaldeFenService.PRE_CONNECTION_STATE_ENCRYPTION_KEY:
                // getInt gives 0 when REQUEST_CODE is absent, so only an explicit
                // KEY_REQUEST_KEY_REMOVED selects this dialog; every other code falls through to
                // the password dialog.
                if (extras.getInt(RaldeFenService.EXTRA_REQUEST_CODE) == RaldeFenManager.KEY_REQUEST_KEY_REMOVED) {
                    return new KeyRemovedDialogFragment();
                }
                return new PasswordDialogFragment();
            default:
                return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is paired with the unregister in onPause so the receiver is never registered twice.
        // Broadcasts sent while the activity is paused are not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(RaldeFenService.SERVICE_STATUS_UPDATE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Called by answer with the action and its extras; a null Bundle just adds no extras.
     */
    public void serviceAction(String action, Bundle extras) {
        Intent intent = new Intent(this, RaldeFenService.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // From Android 8.0 a background app may not start a plain service, so
        // startForegroundService is used there. The platform then expects the service to call
        // startForeground soon after.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        } else {
            startForegroundService(intent);
        }
    }

    /**
     * Sends the action with the dialog key to the service and closes the activity.
     */
    private static void answer(Fragment fragment, String action, Bundle extras) {
        // getActivity is null once the fragment is detached; in that case nothing is sent and the
        // click is lost. The cast holds because these fragments are only shown by this activity.
        ServiceDialogActivity activity = (ServiceDialogActivity) fragment.getActivity();
        if (activity != null) {
            // This puts a value into the caller's Bundle, so callers pass a new Bundle each time.
            // A missing key reads as 0.
            extras.putInt(RaldeFenService.EXTRA_DIALOG_KEY, fragment.requireArguments().getInt(RaldeFenService.EXTRA_DIALOG_KEY));
            activity.serviceAction(action, extras);
            activity.finish();
        }
    }

    /**
     * Password entry for the key requests 1-3 (missing, changed, invalid): OK hands the password
     * and the keep-plain-text choice to the service, Cancel or back cancels the connection.
     */
    public static class PasswordDialogFragment extends ServiceStateDialogFragment {

        /**
         * Indexed by REQUEST_CODE. Example: code 2 shows service_dialog_password_changed. A code
         * above 3 or below 0 throws ArrayIndexOutOfBoundsException in onCreateDialog.
         */
        private static final int[] TEXTS = {0, R.string.password_text_enter_password, R.string.service_dialog_password_changed, R.string.password_text_invalid_retry};

        /**
         * Only back or a programmatic cancel gets here, because touches outside are turned off
         * below. An AlertDialog button dismisses the dialog rather than cancelling it, so Cancel
         * does not answer twice.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            answer(this, RaldeFenService.ACTION_SERVICE_CANCEL, new Bundle());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(requireActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            // The fields are final because the OK listener reads them when it is clicked, after
            // onCreateDialog has returned.
            final EditText editTextPassword = new EditText(requireActivity());
            editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(editTextPassword);
            final CheckBox checkBoxPlainText = new CheckBox(requireActivity());
            checkBoxPlainText.setText(R.string.password_text_store_plaintext);
            layout.addView(checkBoxPlainText);

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.security_button_verify_password);
            builder.setMessage(TEXTS[requireArguments().getInt(RaldeFenService.EXTRA_REQUEST_CODE)]);
            builder.setView(layout);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle extras = new Bundle();
                    // The password goes to the service as a plain String extra of the intent.
                    extras.putString(RaldeFenService.EXTRA_PASSWORD, editTextPassword.getText().toString());
                    extras.putBoolean(RaldeFenService.EXTRA_SAVE_PLAIN_TEXT, checkBoxPlainText.isChecked());
                    answer(PasswordDialogFragment.this, RaldeFenService.ACTION_SERVICE_UPDATE_PASSWORD, extras);
                }
            });
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answer(PasswordDialogFragment.this, RaldeFenService.ACTION_SERVICE_CANCEL, new Bundle());
                }
            });
            AlertDialog dialog = builder.create();
            // A stray tap outside the dialog would otherwise cancel, and so cancel the connection.
            // Back still cancels through onCancel.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * The service waits while a firmware update or the device settings use the device: Retry tries
     * again once they are done, Cancel or back gives up.
     */
    public static class LockedDialogFragment extends ServiceStateDialogFragment {

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            answer(this, RaldeFenService.ACTION_SERVICE_CANCEL, new Bundle());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // createDialog only picks this fragment for a non-null state in one of the two locked
            // states, so the state is present here. After a restore it comes back with the
            // arguments.
            ServiceState state = requireArguments().getParcelable(RaldeFenService.EXTRA_SERVICE_STATE);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.service_dialog_locked_title);
            // Every state other than a firmware update, that is the management lock, gets the
            // management text.
            if (state.getPreConnectionState() == RaldeFenService.PRE_CONNECTION_STATE_LOCKED_FW_UPDATE) {
                builder.setMessage(R.string.service_dialog_locked_text_firmware);
            } else {
                builder.setMessage(R.string.service_dialog_locked_text_management);
            }
            builder.setPositiveButton(R.string.service_dialog_action_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry only asks the service to try again and closes the activity. If the
                    // device is still locked, the service has to start this activity again to show
                    // a new dialog.
                    answer(LockedDialogFragment.this, RaldeFenService.ACTION_SERVICE_RETRY_CONNECTION, new Bundle());
                }
            });
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answer(LockedDialogFragment.this, RaldeFenService.ACTION_SERVICE_CANCEL, new Bundle());
                }
            });
            return builder.create();
        }
    }

    /**
     * Reminds to unplug the device from the USB port; closing it removes the reminder notification.
     */
    public static class ReminderDialogFragment extends ServiceStateDialogFragment {

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Back or a tap outside, which this dialog does not block, clears the reminder the
            // same way OK does.
            close();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.service_dialog_reminder_title);
            builder.setMessage(R.string.service_dialog_reminder_text);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    close();
                }
            });
            return builder.create();
        }

        /**
         * Unlike answer, this sends nothing to the service: it only cancels the reminder
         * notification by its id and finishes. The application context is used so the lookup does
         * not depend on the finishing activity.
         */
        private void close() {
            if (getActivity() != null) {
                NotificationHelper.getNotificationManager(getActivity().getApplicationContext()).cancel(UtilConst.NOTIFICATION_ID_REMINDER);
                getActivity().finish();
            }
        }
    }
}
