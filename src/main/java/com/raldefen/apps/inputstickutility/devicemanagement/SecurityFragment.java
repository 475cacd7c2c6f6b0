/*
 * Shows the device's password-protection status and offers only the security actions that fit it.
 * It also shows a card for a stored plain-text value, which the user can view, copy or delete.
 * onCreate takes the shared fragment manager, device data, manager and firmware manager from the
 * host DeviceManagementActivity, so the fragment can only run inside that activity. While the
 * fragment is resumed, a local broadcast receiver passes utility events to the listener methods,
 * and these call refreshContent to redraw from the device data. Clicks go through executeAction,
 * which either drops a leftover key locally or checks access before it starts an activity, a
 * confirmation dialog or a firmware-manager action.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.SecurityHelper;

/**
 * Implements the receiver listener so UtilityBroadcastReceiver can pass state, action and
 * password-protection events into this fragment, where they end in refreshContent.
 */
public class SecurityFragment extends Fragment implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener {

    /**
     * Bundle key for the plain text handed to DisplayPlainTextDialogFragment; the caller and the
     * dialog both use this one constant.
     */
    private static final String EXTRA_PLAIN_TEXT = "plain_text";

    private DeviceManagementActivity deviceManagementActivity;
    private FragmentManager fm;

    private TextView textViewSecurityStatus;
    private CardView cardViewSecurityPlainText;
    private Button buttonSecurityStatusInfo;
    private Button buttonSecurityVerifyPassword;
    private Button buttonSecuritySetPassword;

    private Button buttonSecurityChangePassword;
    private Button buttonSecurityRemovePassword;
    private Button buttonSecurityRemoveEncryptionKey;

    private Button buttonSecurityShowPlainText;
    private Button buttonSecurityDeletePlainText;


    //Broadcasts
    private LocalBroadcastManager localBroadcastManager;
    private UtilityBroadcastReceiver utilityBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws when the fragment is not attached, and the cast throws for any
        // other host activity; every later use of fm, manager, firmwareManager and deviceData
        // depends on this field.
        deviceManagementActivity = (DeviceManagementActivity) requireActivity();

        fm = deviceManagementActivity.fm;

        localBroadcastManager = LocalBroadcastManager.getInstance(deviceManagementActivity);
        // The receiver is built once here but only registered between onResume and onPause, so
        // events sent while the fragment is paused never reach it.
        utilityBroadcastReceiver = new UtilityBroadcastReceiver(deviceManagementActivity.manager, fm, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_security, container, false);

        textViewSecurityStatus = view.findViewById(R.id.textViewSecurityStatus);
        cardViewSecurityPlainText = view.findViewById(R.id.cardViewSecurityPlainText);

        buttonSecurityStatusInfo = view.findViewById(R.id.buttonSecurityStatusInfo);
        buttonSecurityStatusInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This info button is only visible when SecurityHelper.hasSecurityAction is true,
                // as set by refreshContent.
                SecurityHelper.showSecurityActionDialog(fm, deviceManagementActivity.firmwareManager);
            }
        });

        buttonSecurityVerifyPassword = view.findViewById(R.id.buttonSecurityVerifyPassword);
        buttonSecurityVerifyPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeAction(UtilityFirmwareManager.ActionVerifyPassword);
            }
        });

        buttonSecuritySetPassword = view.findViewById(R.id.buttonSecuritySetPassword);
        buttonSecuritySetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeAction(UtilityFirmwareManager.ActionSetPassword);
            }
        });

        buttonSecurityChangePassword = view.findViewById(R.id.buttonSecurityChangePassword);
        buttonSecurityChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change Password sends the same ActionSetPassword as Set Password; the two
                // buttons differ only in which status shows them, EnabledOK for this one and
                // DisabledOK for the other.
                executeAction(UtilityFirmwareManager.ActionSetPassword);
            }
        });
        buttonSecurityRemovePassword = view.findViewById(R.id.buttonSecurityRemovePassword);
        buttonSecurityRemovePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeAction(UtilityFirmwareManager.ActionRemovePassword);
            }
        });
        buttonSecurityRemoveEncryptionKey = view.findViewById(R.id.buttonSecurityRemoveEncryptionKey);
        buttonSecurityRemoveEncryptionKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeAction(UtilityFirmwareManager.ActionRemoveEncryptionKey);
            }
        });

        buttonSecurityShowPlainText = view.findViewById(R.id.buttonSecurityShowPlainText);
        buttonSecurityShowPlainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayPlainTextDialogFragment dialogFragment = new DisplayPlainTextDialogFragment();
                Bundle args = new Bundle();
                // The plain text is copied into the dialog's arguments at click time, so the
                // dialog shows that value even if deviceData changes later, and the arguments
                // survive recreation of the dialog.
                args.putString(EXTRA_PLAIN_TEXT, deviceManagementActivity.deviceData.getPlainText());
                dialogFragment.setArguments(args);
                dialogFragment.show(fm);
            }
        });
        buttonSecurityDeletePlainText = view.findViewById(R.id.buttonSecurityDeletePlainText);
        buttonSecurityDeletePlainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeletePlainTextDialogFragment dialogFragment = new DeletePlainTextDialogFragment();
                // The target fragment lets the dialog reach this fragment through
                // getTargetFragment and call its private deletePlainText.
                dialogFragment.setTargetFragment(SecurityFragment.this, 1);
                dialogFragment.show(fm);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before redrawing because changes made while the fragment was paused were not
        // delivered, so refreshContent must catch up from deviceData.
        localBroadcastManager.registerReceiver(utilityBroadcastReceiver, UtilityBroadcastReceiver.getIntentFilter());

        refreshContent();
    }

    @Override
    public void onPause() {
        // Unregisters here to pair with the registration in onResume, so the receiver is never
        // registered twice.
        localBroadcastManager.unregisterReceiver(utilityBroadcastReceiver);
        super.onPause();
    }



    //------------------------------------------------------------------------
    // Utility Broadcast Receiver
    //------------------------------------------------------------------------

    @Override
    public boolean onUtilityStateChanged(int state, int errCode) {
        // Every state change redraws, whatever the state or errCode. This fragment returns true
        // for each event, while TestActivity returns false.
        refreshContent();
        return true;
    }

    @Override
    public boolean onUtilityActionCompleted(int action, int errCode) {
        // Only the completion of init, re-authenticate and verify-password triggers a redraw.
        // Changes to protection status reach this fragment through
        // onUtilityPasswordProtectionStateUpdated.
        if ( (action == UtilityFirmwareManager.ActionInit) || (action == UtilityFirmwareManager.ActionReAuthenticate) || (action == UtilityFirmwareManager.ActionVerifyPassword) ) {
            refreshContent();
        }
        return true;
    }

    @Override
    public void onUtilityUSBStateChanged(int state) {
        //not used
    }

    @Override
    public void onUtilityFlashingProgressUpdate(float progress) {
        //not used
    }

    @Override
    public void onUtilityPasswordProtectionStateUpdated(int state) {
        refreshContent();
    }



    /**
     * Shows the buttons that fit the current status, sets the status text and its colour, and
     * shows or hides the plain-text card. For example, PasswordProtectionDisabledHasKey shows only
     * Remove Password and Remove Encryption Key. A status that matches no case leaves the buttons
     * as the previous call or the layout left them.
     */
    private void refreshContent() {
        int status = deviceManagementActivity.deviceData.getPasswordProtectionStatus();
        //show only the buttons that apply to the current password protection status
        switch (status) {
            case RaldeFenManager.PasswordProtectionDisabledOK:
                buttonSecurityVerifyPassword.setVisibility(View.GONE);
                buttonSecuritySetPassword.setVisibility(View.VISIBLE);
                buttonSecurityChangePassword.setVisibility(View.GONE);
                buttonSecurityRemovePassword.setVisibility(View.GONE);
                buttonSecurityRemoveEncryptionKey.setVisibility(View.GONE);
                break;
            case RaldeFenManager.PasswordProtectionEnabledOK:
                buttonSecurityVerifyPassword.setVisibility(View.GONE);
                buttonSecuritySetPassword.setVisibility(View.GONE);
                buttonSecurityChangePassword.setVisibility(View.VISIBLE);
                buttonSecurityRemovePassword.setVisibility(View.VISIBLE);
                buttonSecurityRemoveEncryptionKey.setVisibility(View.GONE);
                break;
            case RaldeFenManager.PasswordProtectionDisabledHasKey:
                buttonSecurityVerifyPassword.setVisibility(View.GONE);
                buttonSecuritySetPassword.setVisibility(View.GONE);
                buttonSecurityChangePassword.setVisibility(View.GONE);
                buttonSecurityRemovePassword.setVisibility(View.VISIBLE);
                buttonSecurityRemoveEncryptionKey.setVisibility(View.VISIBLE);
                break;
            case RaldeFenManager.PasswordProtectionEnabledNoKey:
                buttonSecurityVerifyPassword.setVisibility(View.VISIBLE);
                buttonSecuritySetPassword.setVisibility(View.GONE);
                buttonSecurityChangePassword.setVisibility(View.GONE);
                buttonSecurityRemovePassword.setVisibility(View.GONE);
                buttonSecurityRemoveEncryptionKey.setVisibility(View.GONE);
                break;
            case RaldeFenManager.PasswordProtectionEnabledInvalidKey:
                buttonSecurityVerifyPassword.setVisibility(View.VISIBLE);
                buttonSecuritySetPassword.setVisibility(View.GONE);
                buttonSecurityChangePassword.setVisibility(View.GONE);
                buttonSecurityRemovePassword.setVisibility(View.GONE);
                buttonSecurityRemoveEncryptionKey.setVisibility(View.GONE);
                break;
        }

        // The status text is picked from both the status and the manager, so the same status can
        // read differently depending on the manager's state.
        int statusTextResId = SecurityHelper.getSecurityStatusResId(status, deviceManagementActivity.manager);
        textViewSecurityStatus.setText(statusTextResId);

        // The three helpers read the status again rather than using status, but they see the same
        // value within this call.
        boolean hasAction = SecurityHelper.hasSecurityAction(deviceManagementActivity.manager, deviceManagementActivity.deviceData.getPasswordProtectionStatus());
        boolean hasError = SecurityHelper.hasSecurityError(deviceManagementActivity.manager, deviceManagementActivity.deviceData.getPasswordProtectionStatus());
        boolean hasRecommendation = SecurityHelper.hasSecurityRecommendation(deviceManagementActivity.manager, deviceManagementActivity.deviceData.getPasswordProtectionStatus());

        if (hasAction) {
            buttonSecurityStatusInfo.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout when there is no
            // action to show.
            buttonSecurityStatusInfo.setVisibility(View.INVISIBLE);
        }
        // An error takes priority over a recommendation: if both are true, the error colour is
        // used.
        if (hasError) {
            textViewSecurityStatus.setTextColor(getResources().getColor(R.color.colorError));
        } else if (hasRecommendation) {
            textViewSecurityStatus.setTextColor(getResources().getColor(R.color.colorRecommendation));
        } else {
            textViewSecurityStatus.setTextColor(getResources().getColor(R.color.colorSecondaryText));
        }

        // The card shows only while a plain text is stored; deletePlainText sets it to null and
        // calls this method, which hides the card.
        if (deviceManagementActivity.deviceData.getPlainText() != null) {
            cardViewSecurityPlainText.setVisibility(View.VISIBLE);
        } else {
            cardViewSecurityPlainText.setVisibility(View.GONE);
        }
    }

    /**
     * Removing the password while the status is DisabledHasKey skips the access check and only
     * drops the locally stored key. If the manager is ready, a re-authenticate is started, and its
     * ActionReAuthenticate completion later triggers refreshContent. Otherwise the status is set
     * straight to DisabledOK and the screen is redrawn. Every other action must first pass
     * ActionHelper.checkUtilityActionAccess.
     */
    private void executeAction(int action) {
        if ( (action == UtilityFirmwareManager.ActionRemovePassword) && (deviceManagementActivity.deviceData.getPasswordProtectionStatus() == RaldeFenManager.PasswordProtectionDisabledHasKey) ) {
            //drop the stored key
            deviceManagementActivity.deviceData.setKey(null, null);
            if (deviceManagementActivity.manager.raldeFenReady()) {
                deviceManagementActivity.firmwareManager.actionReAuthenticate();
            } else {
                deviceManagementActivity.deviceData.setPasswordProtectionStatus(RaldeFenManager.PasswordProtectionDisabledOK);
                refreshContent();
            }
        } else if (ActionHelper.checkUtilityActionAccess(getContext(), deviceManagementActivity.firmwareManager, fm, action)) {
            switch (action) {
                case UtilityFirmwareManager.ActionVerifyPassword:
                    verifyPassword();
                    break;
                case UtilityFirmwareManager.ActionSetPassword:
                    // A device that supports keygen opens PasswordModeActivity. Otherwise
                    // PasswordActivity opens with mode 3 after another access check.
                    if (deviceManagementActivity.deviceData.supportsKeygen()) {
                        startActivity(new Intent(getActivity(), PasswordModeActivity.class));
                    } else if (ActionHelper.checkUtilityActionAccess(getContext(), deviceManagementActivity.firmwareManager, fm, UtilityFirmwareManager.ActionSetPassword)){
                        Intent intent = new Intent(getActivity(), PasswordActivity.class);
                        intent.putExtra("mode", 3);
                        startActivity(intent);
                    }
                    break;
                case UtilityFirmwareManager.ActionRemovePassword:
                    // Outside the DisabledHasKey case, removing the password first asks for
                    // confirmation; the dialog's positive button calls removePassword.
                    RemovePasswordDialogFragment dialogFragment = new RemovePasswordDialogFragment();
                    dialogFragment.setTargetFragment(SecurityFragment.this, 1);
                    dialogFragment.show(fm);
                    break;
                case UtilityFirmwareManager.ActionRemoveEncryptionKey:
                    // Removing the encryption key goes straight to the firmware manager, with no
                    // confirmation dialog.
                    deviceManagementActivity.firmwareManager.removeEncryptionKeyAction();
                    break;
            }
        }
    }

    /**
     * Opens PasswordActivity with mode 1 once access for ActionVerifyPassword is granted.
     */
    private void verifyPassword() {
        if (ActionHelper.checkUtilityActionAccess(getContext(), deviceManagementActivity.firmwareManager, fm, UtilityFirmwareManager.ActionVerifyPassword)) {
            Intent intent = new Intent(getActivity(), PasswordActivity.class);
            intent.putExtra("mode", 1);
            startActivity(intent);
        }
    }

    /**
     * Runs when the user confirms in RemovePasswordDialogFragment. Access is checked again at that
     * moment before the firmware manager is asked to remove the password.
     */
    private void removePassword() {
        if (ActionHelper.checkUtilityActionAccess(getContext(), deviceManagementActivity.firmwareManager, fm, UtilityFirmwareManager.ActionRemovePassword)) {
            deviceManagementActivity.firmwareManager.removePasswordAction();
        }
    }

    /**
     * Clears only the copy held in deviceData; nothing is sent to the firmware manager. The redraw
     * then hides the plain-text card.
     */
    private void deletePlainText() {
        deviceManagementActivity.deviceData.setPlainText(null);
        refreshContent();
    }

    //------------------------------------------------------------------------
    // Remove Password Dialog
    //------------------------------------------------------------------------
    public static class RemovePasswordDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.security_dialog_title_remove_password);
            builder.setMessage(R.string.security_dialog_text_remove_password);
            builder.setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cast assumes the target set by SecurityFragment. If no target fragment
                    // is set, the click does nothing.
                    SecurityFragment f = (SecurityFragment) getTargetFragment();
                    if (f != null) {
                        f.removePassword();
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            final AlertDialog dialog = builder.create();
            // The colour is set in an OnShowListener because AlertDialog creates its buttons only
            // when the dialog is shown; before that, getButton has nothing to return.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                }
            });

            return dialog;
        }

        /**
         * The tag is the simple class name, so a second tap while this dialog is already added
         * finds the existing fragment and adds no duplicate.
         */
        public void show(FragmentManager fragmentManager) {
            String tag = this.getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(tag) == null) {
                show(fragmentManager, tag);
            }
        }

    }

    //------------------------------------------------------------------------
    // Display/Delete Plain Text Dialog
    //------------------------------------------------------------------------
    public static class DisplayPlainTextDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = requireActivity();
            // The dialog relies on arguments set by SecurityFragment, and plainText must be
            // non-null because String.replace does not accept a null replacement.
            final String plainText = getArguments().getString(EXTRA_PLAIN_TEXT);

            String message = getString(R.string.security_dialog_text_show_plain_text);
            // This is a literal text replacement of every "%p" in the resource string, not
            // format-specifier handling. For example, "Password: %p" with "abc" becomes "Password:
            // abc".
            message = message.replace("%p", plainText);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.security_dialog_title_show_plain_text);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.action_ok, null);
            // The negative button copies the text to the clipboard; the dialog closes afterwards,
            // as it does for OK.
            builder.setNegativeButton(R.string.security_action_clipboard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getActivity returns null once the dialog is detached, and then nothing is
                    // copied.
                    Context context = getActivity();
                    if (context != null) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The first argument is the clip's user-visible label; the clip's content
                        // is plainText.
                        ClipData clip = ClipData.newPlainText("RaldeFen password", plainText);
                        clipboard.setPrimaryClip(clip);
                    }
                }
            });
            return builder.create();
        }

        public void show(FragmentManager fragmentManager) {
            String tag = this.getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(tag) == null) {
                show(fragmentManager, tag);
            }
        }
    }


    public static class DeletePlainTextDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.security_dialog_title_remove_plain_text);
            builder.setMessage(R.string.security_dialog_text_remove_plain_text);
            builder.setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same target-fragment callback as in the remove-password dialog, but it calls
                    // deletePlainText instead.
                    SecurityFragment f = (SecurityFragment) getTargetFragment();
                    if (f != null) {
                        f.deletePlainText();
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            final AlertDialog dialog = builder.create();
            // Colours the destructive Remove button red once the dialog's buttons exist.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                }
            });

            return dialog;
        }

        /**
         * Shows the dialog only when no fragment with this class's simple name is already added,
         * which stops repeated taps from stacking copies.
         */
        public void show(FragmentManager fragmentManager) {
            String tag = this.getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(tag) == null) {
                show(fragmentManager, tag);
            }
        }

    }

}
