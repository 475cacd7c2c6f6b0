/*
 * Passes device broadcasts to a listener and shows its own dialogs when the listener does not
 * handle an error. onReceive compares the intent action with the five names that getIntentFilter
 * registers. It reads the int or float extras, which default to 0 or ActionNone when absent, and
 * calls the matching listener method. For connection-state and action-completed events, the
 * listener's boolean result decides the next step: false makes the receiver show a default dialog
 * through the stored FragmentManager. The manager, fragment manager and listener are set once in
 * the constructor and used by every later call.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.ui.RaldeFenUI;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.DialogHelper;

public class UtilityBroadcastReceiver extends BroadcastReceiver {

    private RaldeFenManager raldeFenManager;

    private FragmentManager fragmentManager;

    private UtilityBroadcastReceiverListener listener;

    public UtilityBroadcastReceiver(RaldeFenManager raldeFenManager, FragmentManager fragmentManager, UtilityBroadcastReceiverListener listener) {
        this.raldeFenManager = raldeFenManager;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Every branch below compares this string, so an intent without an action is dropped here.
        if (action == null) {
            return;
        }

        if (action.equals("com.raldefen.api.CONNECTION_STATE_UPDATE")) {
            int state = intent.getIntExtra("CONNECTION_STATE", 0);
            int err = intent.getIntExtra("ERROR_CODE", 0);
            // A false result means the listener left the error alone, so processConnectionState
            // may show the default error dialog.
            boolean handled = listener.onUtilityStateChanged(state, err);
            if (!handled) {
                processConnectionState(state, err);
            }
        }
        if (action.equals("ACTION_ACTION_COMPLETED")) {
            int finishedAction = intent.getIntExtra("ACTION", UtilityFirmwareManager.ActionNone);
            int err = intent.getIntExtra("ERROR_CODE", 0);
            boolean handled = listener.onUtilityActionCompleted(finishedAction, err);
            if (!handled) {
                processAction(context, finishedAction, err);
            }
        }
        if (action.equals("ACTION_USB_STATE_UPDATE")) {
            int state = intent.getIntExtra("USB_STATE", 0);
            listener.onUtilityUSBStateChanged(state);
        }
        if (action.equals("ACTION_PASSWORD_PROTECTION_STATE_UPDATE")) {
            int state = intent.getIntExtra("PASSWORD_PROTECTION_STATE", 0);
            listener.onUtilityPasswordProtectionStateUpdated(state);
        }
        if (action.equals("ACTION_FLASHING_PROGRESS_UPDATE")) {
            float progress = intent.getFloatExtra("UPDATE_PROGRESS", 0f);
            listener.onUtilityFlashingProgressUpdate(progress);
        }
    }

    /**
     * A dialog appears only for a disconnect that carries a nonzero error code. Other states, or a
     * zero code, do nothing.
     */
    private void processConnectionState(int state, int errorCode) {
        if (state == RaldeFenManager.STATE_DISCONNECTED) {
            if (errorCode != 0) {
                RaldeFenUI.showErrorDialogFragment(raldeFenManager, fragmentManager, errorCode);
            }
        }
    }

    /**
     * On success, only the safe-mode action shows an info dialog. Any nonzero error shows the text
     * from ActionHelper, whatever the action was.
     */
    private void processAction(Context context, int action, int errorCode) {
        if (errorCode == 0) {
            if (action == UtilityFirmwareManager.ActionSafeMode) {
                DialogHelper.showInfoDialog(fragmentManager,
                        context.getString(R.string.management_dialog_title_safe_mode),
                        context.getString(R.string.management_dialog_text_safe_mode),
                        "help_help_firmware_recovery");
            }
        } else {
            String errMsg = ActionHelper.getActionErrorMessage(context, errorCode);
            DialogHelper.showErrorDialog(fragmentManager, errMsg);
        }
    }

    /**
     * These action strings must match the ones tested in onReceive. An action left out here is
     * never delivered to this receiver.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raldefen.api.CONNECTION_STATE_UPDATE");
        filter.addAction("ACTION_ACTION_COMPLETED");
        filter.addAction("ACTION_USB_STATE_UPDATE");
        filter.addAction("ACTION_PASSWORD_PROTECTION_STATE_UPDATE");
        filter.addAction("ACTION_FLASHING_PROGRESS_UPDATE");
        return filter;
    }

    /**
     * The two boolean callbacks gate processConnectionState and processAction. The other three
     * only pass values on and trigger no default handling.
     */
    public interface UtilityBroadcastReceiverListener {
        boolean onUtilityStateChanged(int state, int errCode); //return true if errors are handled outside
        boolean onUtilityActionCompleted(int action, int errCode); //return true if errors are handled outside

        void onUtilityUSBStateChanged(int state);
        void onUtilityPasswordProtectionStateUpdated(int state);
        void onUtilityFlashingProgressUpdate(float progress);
    }
}
