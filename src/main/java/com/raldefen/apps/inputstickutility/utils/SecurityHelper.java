/*
 * Turns a device's password-protection status code into a display string, flags for error,
 * recommendation and available action, and a matching action dialog. Every status query first
 * calls raldeFenManager.raldeFenReady(). When the manager is not ready, the string is state_na and
 * all three flags are false. showSecurityActionDialog reads the status from the firmware manager's
 * device data and opens one of four dialog fragments. Each positive-button handler casts the host
 * activity to ManagementAppCompatActivity, so these dialogs only work when hosted by that activity
 * type; otherwise the cast throws.
 */
package com.raldefen.apps.inputstickutility.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.devicemanagement.ManagementAppCompatActivity;
import com.raldefen.apps.inputstickutility.devicemanagement.PasswordActivity;
import com.raldefen.apps.inputstickutility.devicemanagement.PasswordModeActivity;
import com.raldefen.utils.help.HelpUtils;

/**
 * Holds only static helpers and nested dialog classes, so it is never instantiated.
 */
public class SecurityHelper {

    // password protection status: 0 = disabled, 1 = enabled, 2 = disabled but key stored,
    // 3 = enabled but no key stored, 4 = enabled with invalid key
    public static int getSecurityStatusResId(int status, RaldeFenManager raldeFenManager) {
        // Readiness is checked before the status is looked at, so a status left over from a
        // manager that is not ready shows as not available rather than as an error.
        if (!raldeFenManager.raldeFenReady()) {
            return R.string.state_na;
        }
        switch (status) {
            case RaldeFenManager.PasswordProtectionDisabledOK: return R.string.state_disabled;
            case RaldeFenManager.PasswordProtectionEnabledOK: return R.string.state_enabled;
            // The three inconsistent states, where the enabled flag and the stored key disagree or
            // the key is wrong, share one error string.
            case RaldeFenManager.PasswordProtectionDisabledHasKey:
            case RaldeFenManager.PasswordProtectionEnabledNoKey:
            case RaldeFenManager.PasswordProtectionEnabledInvalidKey:
                return R.string.state_error;
            // Any code outside the five handled constants lands here and shows
            // state_invalid_value.
            default: return R.string.state_invalid_value;
        }
    }

    /**
     * True only for the three states that getSecurityStatusResId shows as state_error. The
     * parameters come in the order (manager, status), the reverse of getSecurityStatusResId.
     */
    public static boolean hasSecurityError(RaldeFenManager raldeFenManager, int status) {
        if (!raldeFenManager.raldeFenReady()) {
            return false;
        }
        return ((status == RaldeFenManager.PasswordProtectionDisabledHasKey) || (status == RaldeFenManager.PasswordProtectionEnabledNoKey) || (status == RaldeFenManager.PasswordProtectionEnabledInvalidKey));
    }

    /**
     * Recommends action only when protection is off and no key is stored. The disabled-with-key
     * case counts as an error instead.
     */
    public static boolean hasSecurityRecommendation(RaldeFenManager raldeFenManager, int status) {
        if (!raldeFenManager.raldeFenReady()) {
            return false;
        }
        return (status == RaldeFenManager.PasswordProtectionDisabledOK);
    }

    /**
     * True for the recommendation state plus every error state, which are exactly the four
     * statuses switched on in showSecurityActionDialog. PasswordProtectionEnabledOK and unknown
     * codes give false.
     */
    public static boolean hasSecurityAction(RaldeFenManager raldeFenManager, int status) {
        if (!raldeFenManager.raldeFenReady()) {
            return false;
        }
        return (
               (status == RaldeFenManager.PasswordProtectionDisabledOK)
            || (status == RaldeFenManager.PasswordProtectionDisabledHasKey)
            || (status == RaldeFenManager.PasswordProtectionEnabledNoKey)
            || (status == RaldeFenManager.PasswordProtectionEnabledInvalidKey)
        );
    }

    /**
     * Every dialog is shown under the shared tag SecurityActionDialogFragment by calling
     * DialogFragment.show directly, so the per-class show(FragmentManager) checks are bypassed.
     * This method does not check readiness itself, and for any other status it shows nothing.
     */
    public static void showSecurityActionDialog(FragmentManager fragmentManager, UtilityFirmwareManager firmwareManager) {
        switch (firmwareManager.getDeviceData().getPasswordProtectionStatus()) {
            case RaldeFenManager.PasswordProtectionDisabledOK: {
                new SecurityDisabledOkActionDialogFragment().show(fragmentManager, "SecurityActionDialogFragment");
                break;
            }
            case RaldeFenManager.PasswordProtectionDisabledHasKey: {
                new SecurityDisabledHasKeyActionDialogFragment().show(fragmentManager, "SecurityActionDialogFragment");
                break;
            }
            case RaldeFenManager.PasswordProtectionEnabledNoKey: {
                new SecurityEnabledNoKeyActionDialogFragment().show(fragmentManager, "SecurityActionDialogFragment");
                break;
            }
            case RaldeFenManager.PasswordProtectionEnabledInvalidKey: {
                new SecurityEnabledInvalidKeyActionDialogFragment().show(fragmentManager, "SecurityActionDialogFragment");
                break;
            }
        }
    }

    /**
     * Offered when protection is off. OK leads to setting a password, Help opens the
     * password-protection help entry, and Cancel only dismisses.
     */
    public static class SecurityDisabledOkActionDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.security_dialog_title_action);
            builder.setMessage(R.string.security_dialog_text_action_disabled_ok);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {
                // The activity is looked up at click time rather than reused from onCreateDialog.
                // A null result means the fragment is no longer attached, and the click does
                // nothing.
                ManagementAppCompatActivity activity = (ManagementAppCompatActivity)getActivity();
                FragmentManager fragmentManager = getFragmentManager();
                if (activity != null) {
                    // checkUtilityActionAccess gates the request for ActionSetPassword. When it
                    // returns false, no screen is launched.
                    if (ActionHelper.checkUtilityActionAccess(getContext(), activity.getFirmwareManager(), fragmentManager, UtilityFirmwareManager.ActionSetPassword)) {
                        // Devices that support key generation go to PasswordModeActivity. Other
                        // devices open PasswordActivity directly with mode 3.
                        if (activity.getFirmwareManager().getDeviceData().supportsKeygen()) {
                            Intent intent = new Intent(getActivity(), PasswordModeActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), PasswordActivity.class);
                            intent.putExtra("mode", 3);
                            startActivity(intent);
                        }
                    }
                }
            }});
            builder.setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {
                HelpUtils.showHelpEntry(activity, UtilConst.HELP_TAG_PASSWORD);
            }});
            builder.setNegativeButton(R.string.action_cancel, null);

            return builder.create();
        }

        /**
         * The tag is the simple class name, so this check only stops a second copy of the same
         * dialog class. It does not see dialogs added under the shared tag used by
         * showSecurityActionDialog.
         */
        public void show(FragmentManager fragmentManager) {
            final String TAG = this.getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(TAG) == null) { //prevent adding multiple dialogs
                show(fragmentManager, TAG);
            }
        }

    }

    /**
     * Offered when protection is off but a key is still stored. OK resolves the mismatch by
     * dropping the key, with no access check, unlike the other dialogs.
     */
    public static class SecurityDisabledHasKeyActionDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.security_dialog_title_action);
            builder.setMessage(R.string.security_dialog_text_action_disabled_has_key);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {
                ManagementAppCompatActivity managementActivity = (ManagementAppCompatActivity)getActivity();
                FragmentManager fragmentManager = getFragmentManager();
                if (managementActivity != null) {
                    RaldeFenDeviceData deviceData = managementActivity.getFirmwareManager().getDeviceData();
                    // The key is cleared first, then the status is set to
                    // PasswordProtectionDisabledOK, then that status is broadcast locally so
                    // listeners can refresh their display.
                    deviceData.setKey(null, null);
                    deviceData.setPasswordProtectionStatus(RaldeFenManager.PasswordProtectionDisabledOK);
                    // The broadcast manager is obtained with the activity captured in
                    // onCreateDialog, not with managementActivity.
                    UtilityFirmwareManager.sendPasswordProtectionStatusBroadcast(LocalBroadcastManager.getInstance(activity), RaldeFenManager.PasswordProtectionDisabledOK);
                }
            }});
            builder.setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {
                HelpUtils.showHelpEntry(activity, UtilConst.HELP_TAG_PASSWORD);
            }});
            builder.setNegativeButton(R.string.action_cancel, null);

            return builder.create();
        }

        public void show(FragmentManager fragmentManager) {
            final String TAG = this.getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(TAG) == null) { //prevent adding multiple dialogs
                show(fragmentManager, TAG);
            }
        }

    }

    /**
     * Offered when protection is on but the stored key is invalid. Help opens the restore-defaults
     * entry rather than the password entry.
     */
    public static class SecurityEnabledInvalidKeyActionDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();

            // The two strings are joined with no separator, so any spacing between them must come
            // from the resources.
            String msg = getString(R.string.security_dialog_text_action_enabled_invalid_key) + getString(R.string.security_dialog_text_action_restore);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.security_dialog_title_action);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {
                ManagementAppCompatActivity activity = (ManagementAppCompatActivity)getActivity();
                FragmentManager fragmentManager = getFragmentManager();
                if (activity != null) {
                    // Access is checked for ActionVerifyPassword. PasswordActivity then opens with
                    // mode 1, the same path as the no-key dialog.
                    if (ActionHelper.checkUtilityActionAccess(getContext(), activity.getFirmwareManager(), fragmentManager, UtilityFirmwareManager.ActionVerifyPassword)) {
                        Intent intent = new Intent(getActivity(), PasswordActivity.class);
                        intent.putExtra("mode", 1);
                        startActivity(intent);
                    }
                }
            }});
            builder.setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {
                HelpUtils.showHelpEntry(activity, UtilConst.HELP_TAG_RESTORE);
            }});
            builder.setNegativeButton(R.string.action_cancel, null);

            return builder.create();
        }

        public void show(FragmentManager fragmentManager) {
            final String TAG = this.getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(TAG) == null) { //prevent adding multiple dialogs
                show(fragmentManager, TAG);
            }
        }

    }

    /**
     * Offered when protection is on but no key is stored. It behaves like the invalid-key dialog
     * apart from its first message string, and it is shown only through the inherited
     * DialogFragment.show.
     */
    public static class SecurityEnabledNoKeyActionDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();

            // The no-key text is followed directly by the shared restore text, with no separator
            // added here.
            String msg = getString(R.string.security_dialog_text_action_enabled_no_key) + getString(R.string.security_dialog_text_action_restore);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.security_dialog_title_action);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {
                ManagementAppCompatActivity activity = (ManagementAppCompatActivity)getActivity();
                FragmentManager fragmentManager = getFragmentManager();
                if (activity != null) {
                    if (ActionHelper.checkUtilityActionAccess(getContext(), activity.getFirmwareManager(), fragmentManager, UtilityFirmwareManager.ActionVerifyPassword)) {
                        Intent intent = new Intent(getActivity(), PasswordActivity.class);
                        intent.putExtra("mode", 1);
                        startActivity(intent);
                    }
                }
            }});
            builder.setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {
                HelpUtils.showHelpEntry(activity, UtilConst.HELP_TAG_RESTORE);
            }});
            builder.setNegativeButton(R.string.action_cancel, null);

            return builder.create();
        }

    }

}
