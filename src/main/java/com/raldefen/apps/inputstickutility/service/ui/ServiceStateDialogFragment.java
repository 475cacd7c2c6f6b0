package com.raldefen.apps.inputstickutility.service.ui;

import androidx.fragment.app.DialogFragment;

import com.raldefen.apps.inputstickutility.service.ServiceState;

// TODO skeleton: written by its work package
public class ServiceStateDialogFragment extends DialogFragment {

    public void onServiceStateUpdated(ServiceState state) {
    }
}
