/*
 * Collects the string keys, integer IDs, length limits and firmware version numbers shared across
 * the app, plus one helper that picks the latest firmware version by hardware type. The class is
 * abstract and every member is static, so it is used only through static references. Groups cover
 * widget extras and preferences, broadcast actions, intent extras, preference keys per screen,
 * edit dialog IDs, notification channels and IDs, request codes, help tags and reminder modes.
 * Integer values within each group are distinct.
 */
package com.raldefen.apps.inputstickutility.utils;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;

public abstract class UtilConst {
    /**
     * WIDGET_KEY_SOURCE carries one of the two WIDGET_SOURCE_ values, telling the receiver which
     * entry point sent the request.
     */
    public static final String WIDGET_KEY_MAC = "WIDGET_MAC";
    public static final String WIDGET_KEY_SOURCE = "WIDGET_SOURCE";
    public static final String WIDGET_SOURCE_WIDGET = "widget";
    public static final String WIDGET_SOURCE_TASKER = "tasker";
    public static final String WIDGET_MAC_REMOVE_DEFAULT = "00:00:00:00:00:00";
    public static final String WIDGET_PREF_MAC_PREFIX = "widget_mac_";
    public static final String WIDGET_PREFS_NAME = "com.raldefen.apps.inputstickutility.widget.DefaultDeviceWidgetProvider";

    /**
     * Broadcast action strings are prefixed with the app package, which keeps them apart from
     * actions defined by other apps.
     */
    public static final String ACTION_DEFAULT_DEVICE_CHANGED = "com.raldefen.apps.inputstickutility.DEFAULT_DEVICE_CHANGED";
    public static final String ACTION_SET_DEFAULT_DEVICE = "com.raldefen.apps.inputstickutility.DEFAULT_DEVICE";

    public static final String EXTRA_DEVICE_NAME = "name";
    public static final String EXTRA_MAC_ADDRESS = "mac_address";
    public static final String EXTRA_UTILITY_ACTION = "utility_action";
    public static final String EXTRA_FIRMWARE_VERSION = "firmware_version";
    public static final String EXTRA_SET_AS_DEFAULT = "set_as_default";
    public static final String EXTRA_ADD_DEVICE = "add_device";
    public static final String EXTRA_LE_SCAN = "le_scan";
    public static final String EXTRA_BLUETOOTH_LE = "bluetooth_le";
    public static final String EXTRA_MAC_ADDRESS_NEW_API = "inputstickapi_mac_address";

    public static final int UTILITY_ACTION_DEFAULT = 0;
    public static final int UTILITY_ACTION_FW_UPDATE = 1;


    /**
     * BT PIN and hex parameter use an exact length of 4. Bluetooth name, database name and
     * password use upper bounds of 12, 32 and 64.
     */
    public static final int VALIDATION_LENGTH_BT_PIN = 4;
    public static final int VALIDATION_MAX_LENGTH_BT_NAME = 12;
    public static final int VALIDATION_MAX_LENGTH_DB_NAME = 32;
    public static final int VALIDATION_MAX_LENGTH_PASSWORD = 64;
    public static final int VALIDATION_LENGTH_HEX_PARAM = 4;


    /**
     * 5 * 60 * 1000 = 300000 milliseconds, well within int range.
     */
    public static final int UTILITY_MAX_INACTIVITY_PERIOD = 5 * 60 * 1000; // in milliseconds - 5 minutes

    /**
     * Version thresholds are compared as plain ints. getLatestFirmwareVersion chooses between the
     * two latest values.
     */
    public static final int UTILITY_MIN_RECOMMENDED_FIRMWARE_VERSION = 100;
    public static final int UTILITY_LATEST_FIRMWARE_VERSION_STM = 110;
    public static final int UTILITY_LATEST_FIRMWARE_VERSION_NRF = 112;

    //management
    public static final String PREF_MANAGEMENT_KEYBOARD_LAYOUT = "pref_management_keyboard_layout";
    public static final String PREF_MANAGEMENT_TYPING_SPEED = "pref_management_typing_speed";
    /**
     * Edit IDs fall into groups of ten: 1001-1003, 1011-1013, 1021-1023 and 1031-1032. They are
     * declared out of numeric order here, and any new ID must differ from all existing ones.
     */
    public static final int EDIT_ID_BT_NAME = 1002;
    public static final int EDIT_ID_BT_PIN = 1003;
    public static final int EDIT_ID_DB_NAME = 1001;


    //intentapi
    public static final String PREF_INTENTAPI_USAGE = "intentapi_usage_205chk";
    public static final String PREF_INTENTAPI_ENABLED = "settings_intentapi_enable";
    public static final String PREF_INTENTAPI_MAX_INACTIVITY = "settings_intentapi_idle";
    public static final String PREF_INTENTAPI_KEYBOARD_LAYOUT = "settings_intentapi_layout";
    public static final String PREF_INTENTAPI_TYPING_SPEED = "settings_intentapi_typing_speed";

    //key generator
    public static final String PREF_KEYGEN_LENGTH = "pref_keygen_length";
    public static final String PREF_KEYGEN_CHARSET = "pref_keygen_charset";
    public static final String PREF_KEYGEN_ADD_SPACES = "pref_keygen_add_spaced";
    public static final String PREF_KEYGEN_TYPING_METHOD = "pref_keygen_typing_method";


    public static final int EDIT_ID_LENGTH = 1021;
    public static final int EDIT_ID_CHARSET = 1022;
    public static final int EDIT_ID_TYPING_METHOD = 1023;


    //connection
    public static final String PREF_CONNECTION_REBOOT_ON_DISCONNECT = "settings_reboot_on_disconnect";
    public static final String PREF_CONNECTION_AUTO_ENABLE = "settings_bt_auto_enable";
    public static final String PREF_CONNECTION_MAX_INACTIVITY = "settings_bt_idle_timeout";
    public static final String PREF_CONNECTION_REMIND = "settings_bt_remind";
    public static final String PREF_CONNECTION_AUTO_RECONNECT = "settings_bt_auto_recover_lost";
    public static final String PREF_CONNECTION_CONNECTION_TIMEOUT = "settings_bt_timeout";
    public static final String PREF_HAS_CONNECTED = "pref_has_connected";
    public static final String PREF_PERMISSION_WARNING = "settings_overlay_permission_warning";

    //main screen
    public static final String PREF_MAIN_DEFAULT_DEVICE_INFO = "pref_default_device_info";
    public static final String PREF_MAIN_HIDE_CRASH_INFO = "pref_hide_crash_info";

    //overlay
    public static final String PREF_OVERLAY_FORCE_ALERT = "pref_overlay_force_alert";


    /**
     * 1011 to 1013 form the VID, PID and release group of edit IDs.
     */
    public static final int EDIT_ID_VID = 1011;
    public static final int EDIT_ID_PID = 1012;
    public static final int EDIT_ID_RELEASE = 1013;


    /**
     * 1031 and 1032 form the layout and typing speed group of edit IDs.
     */
    public static final int EDIT_ID_LAYOUT = 1031;
    public static final int EDIT_ID_TYPING_SPEED = 1032;


    /**
     * Android replaces a posted notification that has the same ID, so these two values keep the
     * service-state and reminder notifications separate.
     */
    public static final int NOTIFICATION_ID_SERVICE_STATE = 1;
    public static final int NOTIFICATION_ID_REMINDER = 2;

    /**
     * Channel names are the text users see. The system keys each channel by its ID, so changing an
     * ID string creates a separate channel.
     */
    public static final CharSequence NOTIFICATION_CHANNEL_STATUS_NAME = "Connection state";
    public static final String NOTIFICATION_CHANNEL_STATUS_ID = "RaldeFenUtilityStatus";

    public static final CharSequence NOTIFICATION_CHANNEL_UPDATES_NAME = "Update messages";
    public static final String NOTIFICATION_CHANNEL_UPDATES_ID = "RaldeFenUtilityUpdates";

    public static final CharSequence NOTIFICATION_CHANNEL_ALERTS_NAME = "Alerts, reminders";
    public static final String NOTIFICATION_CHANNEL_ALERTS_ID = "RaldeFenUtilityAlert";

    /**
     * Button choices for a notification, where 0 means no button.
     */
    public static final int NOTIFICATION_BUTTON_NONE = 0;
    public static final int NOTIFICATION_BUTTON_STOP = 1;
    public static final int NOTIFICATION_BUTTON_CANCEL = 2;
    public static final int NOTIFICATION_BUTTON_DISCONNECT = 3;
    public static final int NOTIFICATION_BUTTON_DISCONNECT_RESUME = 4;

    /**
     * Request codes 9001 to 9004 are distinct from every other integer ID in this class, including
     * the edit IDs, which top out at 1032.
     */
    public static final int REQUEST_BACKSTACK = 9001;
    public static final int REQUEST_ENABLE_BT = 9002;
    public static final int REQUEST_PERMISSION_LOCATION = 9003;
    public static final int REQUEST_PERMISSION_BLUETOOTH = 9004;

    /**
     * Tags passed to HelpUtils.showHelpEntry. SecurityHelper uses HELP_TAG_PASSWORD and
     * HELP_TAG_RESTORE.
     */
    public static final String HELP_TAG_CONNECTION = "help_help_connection";
    public static final String HELP_TAG_PASSWORD = "help_info_password_protection";
    public static final String HELP_TAG_RESTORE = "help_help_restore_defaults";
    public static final String HELP_TAG_RECOVERY = "help_help_firmware_recovery";
    public static final String HELP_TAG_ACCESS = "help_help_configuration_access";

    /**
     * Reminder modes numbered 0 to 2, with 0 meaning reminders are off.
     */
    public static final int REMIND_TO_REMOVE_DISABLED = 0;
    public static final int REMIND_TO_UNPLUG_ON_FAILURE = 1;
    public static final int REMIND_TO_UNPLUG_ALWAYS = 2;

    /**
     * Returns 112 when the hardware type is HARDWARE_TYPE_BT40_NRF and 110 for any other type,
     * including unrecognised ones. deviceData must be non-null, since its hardware type is read
     * without a check.
     */
    public static int getLatestFirmwareVersion(RaldeFenDeviceData deviceData) {
        if (deviceData.getHardwareType() == RaldeFenManager.HARDWARE_TYPE_BT40_NRF) {
            return UtilConst.UTILITY_LATEST_FIRMWARE_VERSION_NRF;
        } else {
            return UtilConst.UTILITY_LATEST_FIRMWARE_VERSION_STM;
        }
    }



}
