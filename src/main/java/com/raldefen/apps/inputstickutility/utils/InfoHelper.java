/*
 * Turns the manager's USB state and the firmware manager's access level into string resources and
 * info dialogs. The three status methods check raldeFenReady first, and until it is true they
 * report an unknown or not-available value without reading the underlying state.
 * hasAccessLevelInfo returns true for exactly the levels that showAccessLevelInfoDialog has a
 * message for: bootloader, none and limited. A caller can therefore use it to decide whether to
 * offer that dialog.
 */
package com.raldefen.apps.inputstickutility.utils;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;

public class InfoHelper {

    /**
     * Shows unknown until raldeFenReady is true. After that, state 5 means ready, 3 means
     * suspended, and every other value means not ready.
     */
    public static int getUSBStatusResId(RaldeFenManager raldeFenManager) {
        int resId;

        if (!raldeFenManager.raldeFenReady()) {
            resId = R.string.state_usb_unknown;
        } else {
            switch (raldeFenManager.getUSBState()) {
                case RaldeFenManager.USB_CONFIGURED:
                    resId = R.string.state_usb_ready;
                    break;
                case RaldeFenManager.USB_SUSPENDED:
                    resId = R.string.state_usb_suspended;
                    break;
                default:
                    resId = R.string.state_usb_not_ready;
                    break;
            }
        }

        return resId;
    }

    /**
     * Both not-ready and disconnected give the not-available string, so the two cases look the
     * same on screen. A level not listed gives the invalid-value string.
     */
    public static int getAccessLevelStatusResId(RaldeFenManager raldeFenManager, UtilityFirmwareManager utilityFirmwareManager) {
        int resId;

        if (!raldeFenManager.raldeFenReady()) {
            resId = R.string.state_na;
        } else {
            switch (utilityFirmwareManager.getAccessLevel()) {
                case UtilityFirmwareManager.AccessDisconnected:
                    resId = R.string.state_na;
                    break;
                case UtilityFirmwareManager.AccessBootloader:
                    resId = R.string.state_access_bootloader;
                    break;
                case UtilityFirmwareManager.AccessNone:
                    resId = R.string.state_access_none;
                    break;
                case UtilityFirmwareManager.AccessLimited:
                    resId = R.string.state_access_limited;
                    break;
                case UtilityFirmwareManager.AccessFull:
                    resId = R.string.state_access_full;
                    break;
                default:
                    resId = R.string.state_invalid_value;
                    break;
            }
        }

        return resId;
    }

    /**
     * Full access, disconnected and any level not listed return false, as does a manager that is
     * not ready.
     */
    public static boolean hasAccessLevelInfo(RaldeFenManager raldeFenManager, UtilityFirmwareManager utilityFirmwareManager) {
        boolean display;

        if (!raldeFenManager.raldeFenReady()) {
            display = false;
        } else {
            switch (utilityFirmwareManager.getAccessLevel()) {
                case UtilityFirmwareManager.AccessBootloader:
                case UtilityFirmwareManager.AccessNone:
                case UtilityFirmwareManager.AccessLimited:
                    display = true;
                    break;
                default:
                    display = false;
                    break;
            }
        }

        return display;
    }

    /**
     * Does not check raldeFenReady; it reads the access level directly. The no-access case here
     * points to the restore-defaults help entry, while ActionHelper's no-access error dialog uses
     * the configuration-access entry.
     */
    public static void showAccessLevelInfoDialog(Context context, FragmentManager fragmentManager, UtilityFirmwareManager utilityFirmwareManager) {
        int accessLevel;
        String helpTag;
        String message;

        accessLevel = utilityFirmwareManager.getAccessLevel();
        message = null;
        helpTag = null;

        switch (accessLevel) {
            case UtilityFirmwareManager.AccessBootloader:
                message = context.getString(R.string.error_access_bootloader);
                helpTag = "help_help_firmware_recovery";
                break;

            case UtilityFirmwareManager.AccessNone:
                message = context.getString(R.string.error_access_none);
                helpTag = "help_help_restore_defaults";
                break;

            case UtilityFirmwareManager.AccessLimited:
                message = context.getString(R.string.error_access_limited);
                helpTag = "help_help_configuration_access";
                break;
            case UtilityFirmwareManager.AccessFull:
            case UtilityFirmwareManager.AccessDisconnected:
            default:
                break;
        }

        // Full, disconnected and unlisted levels leave message null, so no dialog appears.
        if (message != null) {
            DialogHelper.showInfoDialog(fragmentManager, context.getString(R.string.info_title_access), message, helpTag);
        }
    }

}
