package com.raldefen.apps.inputstickutility;

import androidx.appcompat.app.AppCompatActivity;

import com.raldefen.api.database.RaldeFenDeviceData;

// TODO skeleton: written by its work package
public class MainActivity extends AppCompatActivity {

    public void showDefaultDeviceInfoDialog(String deviceName, boolean isDefault) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showEditNameDialog(RaldeFenDeviceData device) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showRemoveDeviceDialog(RaldeFenDeviceData device) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void openDeviceManagement(RaldeFenDeviceData device, int utilityAction) {
        throw new UnsupportedOperationException("not written yet");
    }
}
