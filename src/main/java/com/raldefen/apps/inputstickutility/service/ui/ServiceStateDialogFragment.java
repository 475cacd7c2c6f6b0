package com.raldefen.apps.inputstickutility.service.ui;

import androidx.fragment.app.DialogFragment;

import com.raldefen.apps.inputstickutility.service.ServiceState;

/**
 * Base of the dialogs that ServiceDialogActivity shows for a state of RaldeFenService. Their
 * arguments are the extras the activity was started with (DIALOG_KEY, SERVICE_STATE,
 * REQUEST_CODE, LAUNCHED_FROM_SERVICE, REMINDER).
 */
public class ServiceStateDialogFragment extends DialogFragment {

    /**
     * Called with each state the service broadcasts while the dialog is shown. Does nothing
     * unless a dialog shows the state.
     */
    public void onServiceStateUpdated(ServiceState state) {
    }
}
