/*
 * Turns firmware manager access and action error codes into feedback for the user.
 * checkUtilityActionAccess asks the UtilityFirmwareManager whether an action may run. When it may
 * not, the access error code goes to showActionAccessErrorDialog, which picks a message string
 * and, for some codes, a help tag for DialogHelper's error dialog. getActionErrorMessage is
 * separate: it maps an action's result code to a localized string and shows nothing. Messages are
 * read from the given Context, and the dialog path also needs a FragmentManager that can still
 * show fragments.
 */
package com.raldefen.apps.inputstickutility.utils;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;

public class ActionHelper {

    /**
     * Returns true only when canExecuteAction gives AccessOK, so callers should treat false as "do
     * not start the action". The error dialog is shown as a side effect. For an access code that
     * showActionAccessErrorDialog does not list, false is returned and no dialog appears.
     */
    public static boolean checkUtilityActionAccess(Context context, UtilityFirmwareManager utilityFirmwareManager, FragmentManager fragmentManager, int action) {
        int accessError;

        accessError = utilityFirmwareManager.canExecuteAction(action);
        if (accessError == UtilityFirmwareManager.AccessOK) {
            return true;
        }

        showActionAccessErrorDialog(context, fragmentManager, accessError);
        return false;
    }

    /**
     * Maps an action result code to its message. ACTION_ERROR_NONE gets a message string of its
     * own rather than null. Any code not listed below falls to the unknown-error string, so a
     * string is always returned.
     */
    public static String getActionErrorMessage(Context context, int errorCode) {
        String message;
        switch (errorCode) {
            case UtilityFirmwareManager.ACTION_ERROR_NONE:
                message = context.getString(R.string.error_action_none);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_TIMEDOUT:
                message = context.getString(R.string.error_action_timedout);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_HOST_NOT_READY:
                message = context.getString(R.string.error_action_host_not_ready);
                break;


            case UtilityFirmwareManager.ACTION_ERROR_FW_UPDATE_UNEXPECTED_RESP:
                message = context.getString(R.string.error_action_flash_unexpected_resp);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_FW_UPDATE_MAX_PAGE:
                message = context.getString(R.string.error_action_flash_max_page);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_FW_UPDATE_READ_FILE_ERROR:
                message = context.getString(R.string.error_action_flash_file_error);
                break;


            case UtilityFirmwareManager.ACTION_ERROR_VERIFY_PASSWORD_INVALID_KEY:
                message = context.getString(R.string.error_action_verify_password_invalid_key);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_SET_BT_PIN_FAILED:
                message = context.getString(R.string.error_action_set_bt_pin_failed);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_SET_BT_NAME_FAILED:
                message = context.getString(R.string.error_action_set_bt_name_failed);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_GET_USB_CONFIG_FAILED:
                message = context.getString(R.string.error_action_get_usb_config);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_SET_USB_CONFIG_FAILED:
                message = context.getString(R.string.error_action_set_usb_config);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_SET_PASSWORD_FAILED:
                message = context.getString(R.string.error_action_set_password_failed);
                break;


            case UtilityFirmwareManager.ACTION_ERROR_KEYGEN_FAILED:
                message = context.getString(R.string.error_action_keygen_failed);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_KEYGEN_INVALID_KEY:
                message = context.getString(R.string.error_action_keygen_invalid_key);
                break;
            case UtilityFirmwareManager.ACTION_ERROR_KEYGEN_INVALID_STATE:
                message = context.getString(R.string.error_action_keygen_invalid_state);
                break;


            default:
                message = context.getString(R.string.error_action_unknown);
                break;

        }
        return message;
    }

    /**
     * Bootloader, limited-access and no-access codes add a help tag, so their dialog gets a Help
     * button. Disconnected and not-supported pass null explicitly. Host not ready and host
     * suspended use the two-argument overload, which also passes a null tag. Codes not listed show
     * nothing.
     */
    private static void showActionAccessErrorDialog(Context context, FragmentManager fragmentManager, int accessError) {
        switch (accessError) {
            case UtilityFirmwareManager.AccessErrorDisconnected:
                DialogHelper.showErrorDialog(fragmentManager, context.getString(R.string.error_access_not_connected), null);
                break;
            case UtilityFirmwareManager.AccessErrorBootloader:
                DialogHelper.showErrorDialog(fragmentManager, context.getString(R.string.error_access_bootloader), "help_help_firmware_recovery");
                break;
            case UtilityFirmwareManager.AccessErrorNotSupported:
                DialogHelper.showErrorDialog(fragmentManager, context.getString(R.string.error_access_not_supported), null);
                break;
            case UtilityFirmwareManager.AccessErrorHostNotReady:
                DialogHelper.showErrorDialog(fragmentManager, context.getString(R.string.error_access_not_ready));
                break;
            case UtilityFirmwareManager.AccessErrorLimitedAccess:
                DialogHelper.showErrorDialog(fragmentManager, context.getString(R.string.error_access_limited), "help_help_configuration_access");
                break;
            case UtilityFirmwareManager.AccessErrorNoAccess:
                DialogHelper.showErrorDialog(fragmentManager, context.getString(R.string.error_access_none), "help_help_configuration_access");
                break;
            case UtilityFirmwareManager.AccessErrorHostSuspended:
                DialogHelper.showErrorDialog(fragmentManager, context.getString(R.string.error_access_suspended));
                break;
            default:
                break;
        }
    }

}
