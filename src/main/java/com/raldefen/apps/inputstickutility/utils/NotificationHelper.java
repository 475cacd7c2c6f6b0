/*
 * Builds the Android notifications that the utility's background service shows, along with an
 * add-device prompt and a reminder. getPreConnectionStatusNotification (before a link exists) and
 * getConnectionStatusNotification (once connecting or connected) turn the service state into a
 * title, text, icon, button set and an optional tap target. Both then hand off to
 * getStatusNotification, which picks the channel, adds buttons that start RaldeFenService and
 * decides whether the notification is ongoing. The channel IDs used by every builder here are
 * created in getNotificationManager, so on Android 8+ it has to run before any of these
 * notifications is posted.
 */
package com.raldefen.apps.inputstickutility.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.apps.inputstickutility.MainActivity;
import com.raldefen.apps.inputstickutility.PermissionsActivity;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.service.ServiceState;
import com.raldefen.apps.inputstickutility.service.ui.ServiceDialogActivity;

/**
 * Static-only helper that keeps no state; each call builds a new Notification from its arguments.
 */
public class NotificationHelper {

    /*********************************************

     ids have to be unique! ([pre-]connection status + different action)

     *********************************************/

    private static final int REQUEST_CODE_INFO = 1200;

    /**
     * Codes 121x are for pre-connection tap targets and 122x for connection-state ones. Activity
     * PendingIntents that differ only in extras count as the same, so a separate request code
     * keeps one slot per case, and the two locked states, which share 1213, share one slot.
     */
    private static final int REQUEST_CODE_PRE_CONNECTION_ENABLE_BT = 1211; //bluetooth not enabled -> action: enable BT
    private static final int REQUEST_CODE_PRE_CONNECTION_SELECT_DEVICE = 1212; //device selection
    private static final int REQUEST_CODE_PRE_CONNECTION_MANAGEMENT = 1213; //service is locked, management required
    private static final int REQUEST_CODE_PRE_CONNECTION_ENCRYPTION_KEY = 1214; //encryption key issues
    private static final int REQUEST_CODE_PRE_CONNECTION_MISSING_PERMISSION = 1215;


    private static final int REQUEST_CODE_ADD_DEVICE = 1102;


    private static final int REQUEST_CODE_CONNECTION_STATE_USB_READY = 1221; //CONNECTED - ready
    private static final int REQUEST_CODE_CONNECTION_STATE_USB_SUSPENDED = 1222; //CONNECTED - USB suspended -> action: resume USB
    private static final int REQUEST_CODE_CONNECTION_STATE_USB_UNKNOWN = 1223; //CONNECTED - USB not ready

    private static final int REQUEST_CODE_CONNECTION_STATE_INITIALIZING = 1224; //CONNECTED - initializing
    private static final int REQUEST_CODE_CONNECTION_STATE_CONNECTING = 1225; //connecting


    /**
     * Creates the status, alert and updates channels on every call and returns the manager, which
     * may be null. Creating a channel that already exists keeps the user's importance choice, so
     * calling this repeatedly is harmless. Below Android 8 no channels are made.
     */
    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager != null) {
                // Low importance shows the status notification without sound.
                NotificationChannel channelStatus = new NotificationChannel(
                        "RaldeFenUtilityStatus", UtilConst.NOTIFICATION_CHANNEL_STATUS_NAME, NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channelStatus);

                NotificationChannel channelAlerts = new NotificationChannel(
                        "RaldeFenUtilityAlert", UtilConst.NOTIFICATION_CHANNEL_ALERTS_NAME, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channelAlerts);

                NotificationChannel channelUpdates = new NotificationChannel(
                        "RaldeFenUtilityUpdates", UtilConst.NOTIFICATION_CHANNEL_UPDATES_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channelUpdates);
            }
        }
        return manager;
    }

    public static Notification getAddRaldeFenNotification(Context context) {
        // On Android 8+ sound and importance come from the alert channel, so setPriority and
        // setSound below only matter on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "RaldeFenUtilityAlert");
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_notification_action);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentText(context.getString(R.string.service_notification_text_tap_to_add));
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent intent = new Intent(context, MainActivity.class);
        // The boolean extra marks this launch as a request to add a device.
        intent.putExtra("add_device", true);
        // NEW_TASK together with CLEAR_TASK clears any existing task, so MainActivity starts at
        // the root of a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent;
        // FLAG_IMMUTABLE only exists from API 23, so older versions pass FLAG_UPDATE_CURRENT
        // alone. FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent with the same
        // request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getActivity(context, REQUEST_CODE_ADD_DEVICE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, REQUEST_CODE_ADD_DEVICE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        return builder.build();
    }

    /**
     * Has no content intent and no auto-cancel, so tapping it does nothing and it stays until it
     * is dismissed or replaced.
     */
    public static Notification getReminderNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "RaldeFenUtilityAlert");
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_notification_action);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentText(context.getString(R.string.service_notification_text_remove_reminder));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        return builder.build();
    }

    /**
     * errorCode only chooses the wording in the encryption-key state, but it is always passed on
     * to the dialog. dialogRequestCode is forwarded as the DIALOG_KEY extra. A tap target exists
     * only in states that set intent.
     */
    public static Notification getPreConnectionStatusNotification(Context context, ServiceState serviceState, int errorCode, int dialogRequestCode) {
        PendingIntent pIntent = null;
        Intent intent = null;
        String title;
        String text = null;
        boolean alert = false;
        // Defaults for branches that don't override them. The encryption-key branch keeps the
        // disconnect button and the default action icon.
        int actionType = UtilConst.NOTIFICATION_BUTTON_DISCONNECT;
        int requestCode = 0;
        int icon = R.drawable.ic_notification_action;

        String raldefenPrefix = context.getString(R.string.service_notification_text_raldefen);
        switch (serviceState.getPreConnectionState()) {
            // States that are still working get no tap target, only a cancel button and the busy
            // icon.
            case RaldeFenService.PRE_CONNECTION_STATE_NONE:
            case RaldeFenService.PRE_CONNECTION_STATE_WAITING_FOR_CALLBACK:
                title = raldefenPrefix + context.getString(R.string.service_notification_title_idle);
                alert = false;
                actionType = UtilConst.NOTIFICATION_BUTTON_CANCEL;
                icon = R.drawable.ic_notification_busy;
                break;

            case RaldeFenService.PRE_CONNECTION_STATE_ENABLE_BT:
                requestCode = REQUEST_CODE_PRE_CONNECTION_ENABLE_BT;
                intent = new Intent(context, ServiceDialogActivity.class);
                title = raldefenPrefix + context.getString(R.string.service_notification_title_bt_not_enabled);
                text = context.getString(R.string.service_notification_text_tap_to_enable_bt);
                alert = false;
                actionType = UtilConst.NOTIFICATION_BUTTON_CANCEL;
                break;

            // Same title as ENABLE_BT, but there is nothing to tap while waiting, so intent stays
            // null.
            case RaldeFenService.PRE_CONNECTION_STATE_WAIT_FOR_BT:
                title = raldefenPrefix + context.getString(R.string.service_notification_title_bt_not_enabled);
                text = context.getString(R.string.service_notification_text_waiting_for_bt);
                alert = false;
                actionType = UtilConst.NOTIFICATION_BUTTON_CANCEL;
                icon = R.drawable.ic_notification_busy;
                break;


            // Both locked states open the same dialog under one request code, with the error icon.
            case RaldeFenService.PRE_CONNECTION_STATE_LOCKED_FW_UPDATE:
            case RaldeFenService.PRE_CONNECTION_STATE_LOCKED_MANAGEMENT:
                requestCode = REQUEST_CODE_PRE_CONNECTION_MANAGEMENT;
                intent = new Intent(context, ServiceDialogActivity.class);
                title = raldefenPrefix + context.getString(R.string.service_notification_title_locked);
                text = context.getString(R.string.service_notification_text_tap_to_unlock);
                alert = false;
                icon = R.drawable.ic_notification_error;
                actionType = UtilConst.NOTIFICATION_BUTTON_CANCEL;
                break;

            case RaldeFenService.PRE_CONNECTION_STATE_SELECT_DEVICE:
                requestCode = REQUEST_CODE_PRE_CONNECTION_SELECT_DEVICE;
                intent = new Intent(context, ServiceDialogActivity.class);
                title = raldefenPrefix + context.getString(R.string.service_notification_title_select);
                text = context.getString(R.string.service_notification_text_tap_to_select);
                // Whether selection goes to the alert channel is left to AndroidHelper rather than
                // being fixed.
                alert = AndroidHelper.shouldForceAlertNotification(context);
                actionType = UtilConst.NOTIFICATION_BUTTON_CANCEL;
                break;

            // Always an alert, because connecting cannot go on without user input.
            case RaldeFenService.PRE_CONNECTION_STATE_ENCRYPTION_KEY:
                requestCode = REQUEST_CODE_PRE_CONNECTION_ENCRYPTION_KEY;
                intent = new Intent(context, ServiceDialogActivity.class);
                alert = true;
                //keys removed: confirm only; other cases: password has to be entered
                if (errorCode == RaldeFenManager.KEY_REQUEST_KEY_REMOVED) {
                    title = raldefenPrefix + context.getString(R.string.service_notification_title_encryption_removed);
                    text = context.getString(R.string.service_notification_text_tap_to_confirm);
                } else if (errorCode == RaldeFenManager.KEY_REQUEST_KEY_MISSING) {
                    title = raldefenPrefix + context.getString(R.string.service_notification_title_encryption_missing);
                    text = context.getString(R.string.service_notification_text_tap_to_enter_password);
                } else if (errorCode == RaldeFenManager.KEY_REQUEST_KEY_CHANGED) {
                    title = raldefenPrefix + context.getString(R.string.service_notification_title_encryption_changed);
                    text = context.getString(R.string.service_notification_text_tap_to_enter_password);
                } else if (errorCode == RaldeFenManager.KEY_REQUEST_KEY_INVALID) {
                    title = raldefenPrefix + context.getString(R.string.service_notification_title_encryption_invalid);
                    text = context.getString(R.string.service_notification_text_tap_to_enter_password);
                } else {
                    title = context.getString(R.string.service_notification_text_fatal_error);
                }
                break;

            case RaldeFenService.PRE_CONNECTION_STATE_PERMISSION_BLUETOOTH:
                requestCode = REQUEST_CODE_PRE_CONNECTION_MISSING_PERMISSION;
                intent = new Intent(context, PermissionsActivity.class);
                title = raldefenPrefix + context.getString(R.string.service_notification_title_permission);
                text = context.getString(R.string.service_notification_text_permission_bluetooth);
                alert = true;
                actionType = UtilConst.NOTIFICATION_BUTTON_CANCEL;
                break;

            // Unknown states offer only a stop button and have no tap target.
            default: //fatal error
                title = context.getString(R.string.service_notification_text_fatal_error);
                actionType = UtilConst.NOTIFICATION_BUTTON_STOP;
                icon = R.drawable.ic_notification_default;
                break;
        }

        // Only states that set intent get a content intent, so idle, waiting-for-BT and
        // fatal-error notifications have none.
        if (intent != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("SERVICE_STATE", serviceState);
            bundle.putInt("DIALOG_KEY", dialogRequestCode);
            // The REQUEST_CODE key carries errorCode, not the PendingIntent request code.
            bundle.putInt("REQUEST_CODE", errorCode);
            intent.putExtras(bundle);
            // NEW_TASK is needed to start an activity from outside an activity. The other flags
            // replace any existing task with a single instance of the target activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        return getStatusNotification(context, pIntent, title, text, icon, actionType, alert);
    }

    /**
     * manager is only read in STATE_READY, so it must not be null when the state is ready. alert
     * is taken from the caller here, unlike the pre-connection path, which decides it per state.
     */
    public static Notification getConnectionStatusNotification(Context context, ServiceState serviceState, RaldeFenManager manager, int dialogRequestCode, boolean alert) {
        PendingIntent pIntent = null;
        String title;
        String text = null;
        // Default of two buttons, disconnect plus USB resume. Only the suspended state keeps it.
        int actionType = UtilConst.NOTIFICATION_BUTTON_DISCONNECT_RESUME;
        int requestCode = 0;
        int icon = R.drawable.ic_notification_default;


        int connectionState = serviceState.getConnectionState();
        int errorCode = serviceState.getErrorCode();

        String raldefenPrefix = context.getString(R.string.service_notification_text_raldefen);
        switch (connectionState) {
            case RaldeFenManager.STATE_READY:
                requestCode = REQUEST_CODE_CONNECTION_STATE_USB_READY;
                title = raldefenPrefix + context.getString(R.string.state_bluetooth_connected);
                text = context.getString(R.string.state_raldefen_ready);
                // Example: an encrypted ready link shows the ready text followed by the encrypted
                // suffix.
                if (manager.isEncryptionEnabled()) {
                    text += context.getString(R.string.service_notification_text_encrypted);
                }
                icon = R.drawable.ic_notification_ready;
                actionType = UtilConst.NOTIFICATION_BUTTON_DISCONNECT;
                break;
            case RaldeFenManager.STATE_USB_NOT_READY:
                requestCode = REQUEST_CODE_CONNECTION_STATE_USB_UNKNOWN;
                title = raldefenPrefix + context.getString(R.string.state_bluetooth_connected);
                text = context.getString(R.string.state_raldefen_usb_not_ready);
                icon = R.drawable.ic_notification_busy;
                actionType = UtilConst.NOTIFICATION_BUTTON_DISCONNECT;
                break;
            // actionType is not overridden, so a suspended link gets both disconnect and resume
            // buttons.
            case RaldeFenManager.STATE_USB_SUSPENDED:
                requestCode = REQUEST_CODE_CONNECTION_STATE_USB_SUSPENDED;
                title = raldefenPrefix + context.getString(R.string.state_bluetooth_connected);
                text = context.getString(R.string.state_raldefen_usb_suspended);
                icon = R.drawable.ic_notification_busy;
                break;
            case RaldeFenManager.STATE_INITIALIZING:
                requestCode = REQUEST_CODE_CONNECTION_STATE_INITIALIZING;
                title = raldefenPrefix + context.getString(R.string.state_bluetooth_connected);
                text = context.getString(R.string.state_raldefen_initializing);
                icon = R.drawable.ic_notification_busy;
                actionType = UtilConst.NOTIFICATION_BUTTON_CANCEL;
                break;
            // requestCode stays 0, so there is no tap target. BUTTON_NONE also makes
            // getStatusNotification drop ongoing and set the one-minute timeout.
            case RaldeFenManager.STATE_DISCONNECTED:
                title = raldefenPrefix + context.getString(R.string.state_raldefen_disconnected);
                // With errorCode 0 the text stays null and the default icon remains. Otherwise the
                // error icon and the full error message are shown.
                if (errorCode != 0) {
                    icon = R.drawable.ic_notification_error;
                    text = RaldeFenError.getFullErrorMessage(errorCode);
                }
                actionType = UtilConst.NOTIFICATION_BUTTON_NONE;
                break;
            case RaldeFenManager.STATE_CONNECTING:
                requestCode = REQUEST_CODE_CONNECTION_STATE_CONNECTING;
                title = raldefenPrefix + context.getString(R.string.state_raldefen_connecting);
                text = null;
                icon = R.drawable.ic_notification_busy;
                actionType = UtilConst.NOTIFICATION_BUTTON_CANCEL;
                break;
            // An unknown state gets the fatal-error title and only a stop button, with no tap
            // target.
            default:
                title = context.getString(R.string.service_notification_text_fatal_error);
                actionType = UtilConst.NOTIFICATION_BUTTON_STOP;
                break;
        }

        // A nonzero request code is the sign that a dialog is wanted. Unlike the pre-connection
        // path, no REQUEST_CODE extra is added.
        if (requestCode > 0) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("SERVICE_STATE", serviceState);
            bundle.putInt("DIALOG_KEY", dialogRequestCode);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        return getStatusNotification(context, pIntent, title, text, icon, actionType, alert);
    }

    /**
     * pIntent may be null, and then tapping does nothing. actionType picks zero, one or two
     * service buttons. alert picks the channel and raises priority and sound.
     */
    public static Notification getStatusNotification(Context context, PendingIntent pIntent, String title, String text, int icon, int actionType, boolean alert) {
        NotificationCompat.Builder builder;
        if (alert) {
            builder = new NotificationCompat.Builder(context, "RaldeFenUtilityAlert");
        } else {
            builder = new NotificationCompat.Builder(context, "RaldeFenUtilityStatus");
        }

        builder.setContentTitle(title);
        // A null text shows only the title.
        builder.setContentText(text); //optional (more detailed information)
        builder.setSmallIcon(icon); //status
        // Starts at default and is raised at the alert step further down. Priority only matters
        // below Android 8, where there are no channels.
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);


        String action = null;
        int text_id = 0;
        String action2 = null;
        int text_id2 = 0;
        // An actionType outside these four cases, such as NOTIFICATION_BUTTON_NONE, leaves text_id
        // at 0, so the notification has no buttons.
        switch (actionType) {
            case UtilConst.NOTIFICATION_BUTTON_STOP:
                action = "com.raldefen.apps.inputstickutility.SERVICE_DISMISS";
                text_id = R.string.action_stop;
                break;
            case UtilConst.NOTIFICATION_BUTTON_CANCEL:
                action = "com.raldefen.apps.inputstickutility.SERVICE_CANCEL";
                text_id = R.string.action_cancel;
                break;
            case UtilConst.NOTIFICATION_BUTTON_DISCONNECT:
                action = "com.raldefen.apps.inputstickutility.SERVICE_DISCONNECT";
                text_id = R.string.action_disconnect;
                break;
            case UtilConst.NOTIFICATION_BUTTON_DISCONNECT_RESUME:
                action = "com.raldefen.apps.inputstickutility.SERVICE_DISCONNECT";
                text_id = R.string.action_disconnect;
                action2 = "com.raldefen.apps.inputstickutility.SERVICE_USB_RESUME";
                text_id2 = R.string.action_usb_resume;
                break;
        }

        // Buttons are only built when there is a first one. A second button is never added on its
        // own.
        if (text_id != 0) {
            // Buttons start RaldeFenService directly with the action string. They do not go
            // through the content intent.
            Intent actionIntent = new Intent(context, RaldeFenService.class);
            actionIntent.setAction(action);
            PendingIntent pendingAction;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both buttons use request code 0, but their action strings differ. Intent
                // equality compares the action, so they stay two separate PendingIntents.
                pendingAction = PendingIntent.getService(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingAction = PendingIntent.getService(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.addAction(0, context.getString(text_id), pendingAction);

            if (text_id2 != 0) {
                Intent actionIntent2 = new Intent(context, RaldeFenService.class);
                actionIntent2.setAction(action2);
                PendingIntent pendingAction2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingAction2 = PendingIntent.getService(context, 0, actionIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingAction2 = PendingIntent.getService(context, 0, actionIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                builder.addAction(0, context.getString(text_id2), pendingAction2);
            }

            // A notification with buttons is ongoing, so the user cannot swipe it away while it
            // still offers control.
            builder.setOngoing(true);
        } else {
            // With no buttons the notification can be dismissed and is removed after 60000 ms, one
            // minute. NotificationCompat applies the timeout only on Android 8+.
            builder.setTimeoutAfter(60000);
            builder.setOngoing(false);
        }

        // On Android 8+ the alert channel already sets importance and sound, so these two calls
        // only affect older versions.
        if (alert) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // The content intent is only set when the state called for a dialog, so a notification
        // without one does nothing when tapped.
        if (pIntent != null) {
            builder.setContentIntent(pIntent);
        }
        return builder.build();
    }

    public static void firmwareUpdate11() {
    }

}
