package com.raldefen.apps.inputstickutility.service.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// TODO skeleton: written by its work package
public class ServiceDialogActivity extends AppCompatActivity {

    public void serviceAction(String action, Bundle extras) {
        throw new UnsupportedOperationException("not written yet");
    }
}
