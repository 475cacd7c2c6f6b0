/*
 * Shows the name and live connection state of the device named in the SERVICE_STATE argument, and
 * lets the user dismiss, disconnect or cancel, or resume a suspended USB host. manageUI maps a
 * ServiceState onto the state label, progress bar, info text, resume button and neutral button; it
 * runs once when the dialog is shown and again on each onServiceStateUpdated call, replacing
 * mState each time. The button listeners read mState when clicked, so they act on the latest state
 * rather than the one the dialog opened with. Each action goes to the service through
 * ServiceDialogActivity.serviceAction, and then the activity finishes.
 */
package com.raldefen.apps.inputstickutility.service.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.service.ServiceState;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;

public class DeviceStateDialogFragment extends ServiceStateDialogFragment {

    /**
     * View references taken in onCreateDialog and updated by manageUI.
     */
    private TextView textViewDeviceStatusNameValue;
    private TextView textViewDeviceStatusConnectionStateValue;
    private TextView textViewDeviceStatusInfoValue;
    private ProgressBar progressBarDeviceStatusBusy;
    private Button buttonDeviceStatusHostResume;
    /**
     * Neutral button, assigned in onShow; manageUI skips it while it is still null.
     */
    private Button actionButton;

    /**
     * Latest state shown; replaced by every manageUI call and read by all three button listeners.
     */
    private ServiceState mState;

    @Override
    public void onServiceStateUpdated(ServiceState state) {
        manageUI(state);
    }

    /**
     * Unlike the other service dialogs here, a back press only finishes the activity and sends no
     * service action.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final ServiceDialogActivity activity = (ServiceDialogActivity) requireActivity();
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_device_state, null);

        // SERVICE_STATE is expected in the arguments. Its MAC must resolve in the database,
        // because deviceData.getName() is called without a null check.
        mState = getArguments().getParcelable("SERVICE_STATE");

        // The state's MAC is resolved through the manager's private device database to get the
        // name shown at the top.
        RaldeFenDeviceDatabase database = AndroidHelper.getRaldeFenManager(activity.getApplication()).getPrivateAccess().getDeviceDatabase();
        RaldeFenDeviceData deviceData = database.getDeviceData(mState.getMac());

        textViewDeviceStatusNameValue = (TextView) view.findViewById(R.id.textViewDeviceStatusNameValue);
        textViewDeviceStatusConnectionStateValue = (TextView) view.findViewById(R.id.textViewDeviceStatusConnectionStateValue);
        textViewDeviceStatusInfoValue = (TextView) view.findViewById(R.id.textViewDeviceStatusInfoValue);
        progressBarDeviceStatusBusy = (ProgressBar) view.findViewById(R.id.progressBarDeviceStatusBusy);
        buttonDeviceStatusHostResume = (Button) view.findViewById(R.id.buttonDeviceStatusHostResume);
        buttonDeviceStatusHostResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
                if (activity != null) {
                    // The resume request is sent only while the state is USB_SUSPENDED; in any
                    // other state the click just closes the activity.
                    if (mState.getConnectionState() == RaldeFenManager.STATE_USB_SUSPENDED) {
                        activity.serviceAction("com.raldefen.apps.inputstickutility.SERVICE_USB_RESUME", null);
                    }
                    activity.finish();
                }
            }
        });

        textViewDeviceStatusNameValue.setText(deviceData.getName());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setNegativeButton(R.string.action_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
                if (activity != null) {
                    // Only when the state holds an error (nonzero code) does dismissing also
                    // cancel the NOTIFICATION_ID_SERVICE_STATE notification.
                    if (mState.getErrorCode() != 0) {
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(UtilConst.NOTIFICATION_ID_SERVICE_STATE);
                        }
                    }
                    activity.finish();
                }
            }
        });
        
         builder.setNeutralButton(R.string.action_disconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServiceDialogActivity activity = (ServiceDialogActivity) getActivity();
                if (activity != null) {
                    String action = null;

                    // USB_NOT_READY, USB_SUSPENDED and READY disconnect, CONNECTING and
                    // INITIALIZING cancel the attempt, and any other state, such as DISCONNECTED,
                    // sends nothing but still finishes. This matches the Disconnect and Cancel
                    // labels manageUI puts on the button, which it hides when no label applies.
                    switch(mState.getConnectionState()){
                        case RaldeFenManager.STATE_USB_NOT_READY:
                        case RaldeFenManager.STATE_USB_SUSPENDED:
                        case RaldeFenManager.STATE_READY:
                            action = "com.raldefen.apps.inputstickutility.SERVICE_DISCONNECT";
                            break;

                        case RaldeFenManager.STATE_CONNECTING:
                        case RaldeFenManager.STATE_INITIALIZING:
                            action = "com.raldefen.apps.inputstickutility.SERVICE_CANCEL";
                            break;
                    }

                    if (null != action) {
                        activity.serviceAction(action, null);
                    }
                    activity.finish();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //button is not available when dialog is created...
                actionButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEUTRAL);
                // The first manageUI call happens here so the neutral button gets its label and
                // visibility together with the other views.
                manageUI(mState);
            }
        });

        return dialog;
    }


    /**
     * Works out every view setting from the state first, then applies them; the flags start false
     * and buttonText null, so each case sets only what it shows. Example: USB_SUSPENDED gives the
     * label Disconnect, the suspended state text, the suspended info text, a visible progress bar
     * and a visible resume button.
     */
    private void manageUI(ServiceState state) {
        mState = state;

        String buttonText = null;
        String infoValueText = null;
        String connectionStateText;
        boolean showInfoText = false;
        boolean showProgressBar = false;
        boolean showHostResumeButton = false;

        // Case order does not matter because every case ends with break; default, though placed in
        // the middle, still catches only values no case names.
        switch(mState.getConnectionState()){

            case RaldeFenManager.STATE_DISCONNECTED:
                showInfoText = false;
                connectionStateText = getString(R.string.state_raldefen_disconnected);

                // Disconnected with a nonzero error code shows the full error message; with code 0
                // the info line stays hidden.
                if (mState.getErrorCode() != 0) {
                    infoValueText = RaldeFenError.getFullErrorMessage(mState.getErrorCode());
                    showInfoText = true;
                }
                break;

            case RaldeFenManager.STATE_CONNECTING:
                buttonText = getString(R.string.action_cancel);
                connectionStateText = getString(R.string.state_raldefen_connecting);
                showInfoText = false;
                showProgressBar = true;
                break;

            case RaldeFenManager.STATE_INITIALIZING:
                buttonText = getString(R.string.action_cancel);
                connectionStateText = getString(R.string.state_raldefen_initializing);
                showInfoText = false;
                showProgressBar = true;
                break;

            case RaldeFenManager.STATE_READY:
                buttonText = getString(R.string.action_disconnect);
                connectionStateText = getString(R.string.state_raldefen_ready);
                showInfoText = false;
                break;

            default:
                connectionStateText = getString(R.string.state_invalid_value); //should never happen...
                showInfoText = false;
                break;

            case RaldeFenManager.STATE_USB_NOT_READY:
                buttonText = getString(R.string.action_disconnect);
                connectionStateText = getString(R.string.state_raldefen_usb_not_ready);
                showInfoText = false;
                showProgressBar = true;
                break;

            case RaldeFenManager.STATE_USB_SUSPENDED:
                buttonText = getString(R.string.action_disconnect);
                connectionStateText = getString(R.string.state_raldefen_usb_suspended);
                infoValueText = getString(R.string.service_dialog_device_state_suspended_text);
                showInfoText = true;
                showProgressBar = true;
                showHostResumeButton = true;
                break;
        }

        // buttonText is null for DISCONNECTED and unknown states, which hides the neutral button
        // with INVISIBLE so it keeps its place in the button bar.
        if (actionButton != null) {
            if (buttonText == null) {
                actionButton.setVisibility(View.INVISIBLE);
            } else {
                actionButton.setText(buttonText);
                actionButton.setVisibility(View.VISIBLE);
            }
        }

        textViewDeviceStatusConnectionStateValue.setText(connectionStateText);

        if (showProgressBar) {
            // Busy states (connecting, initializing, USB not ready, USB suspended) show an
            // indeterminate bar; the others hide it and switch the indeterminate mode off.
            progressBarDeviceStatusBusy.setIndeterminate(true);
            progressBarDeviceStatusBusy.setVisibility(View.VISIBLE);
        } else {
            progressBarDeviceStatusBusy.setIndeterminate(false);
            progressBarDeviceStatusBusy.setVisibility(View.INVISIBLE);
        }

        if (showInfoText) {
            textViewDeviceStatusInfoValue.setText(infoValueText);
            textViewDeviceStatusInfoValue.setVisibility(View.VISIBLE);
        } else {
            textViewDeviceStatusInfoValue.setVisibility(View.INVISIBLE);
        }

        if (showHostResumeButton) {
            buttonDeviceStatusHostResume.setVisibility(View.VISIBLE);
        } else {
            // GONE, unlike the INVISIBLE used for the other views, takes the resume button out of
            // the layout when the state is not suspended.
            buttonDeviceStatusHostResume.setVisibility(View.GONE);
        }
    }

}
