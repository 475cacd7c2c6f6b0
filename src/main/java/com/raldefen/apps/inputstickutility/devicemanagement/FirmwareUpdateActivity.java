package com.raldefen.apps.inputstickutility.devicemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.ui.RaldeFenUI;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.DialogHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;

/**
 * Updates the firmware of the device at mac_address with the bundled image for firmware_version
 * (extras of FirmwareHelper's dialog, whose OK is the user's consent, so the update starts at
 * once). Connects first when the link is down, shows the progress, blocks back while busy and
 * ends with the success dialog or the error's message. An STM device starts the new image and
 * reports its version over the same link; an nRF device is disconnected to restart.
 */
public class FirmwareUpdateActivity extends ManagementAppCompatActivity implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener {

    private static final String EXTRA_CONNECTING = "connecting";
    private static final String EXTRA_FLASHING = "flashing";

    private TextView textViewStatus;
    private ProgressBar progressBar;

    private String macAddress;
    private int firmwareVersion;

    private boolean mConnecting;
    private boolean mFlashing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupManagementActivity(R.layout.activity_firmware_update, this);

        textViewStatus = findViewById(R.id.textViewFirmwareStatus);
        progressBar = findViewById(R.id.progressBarFirmware);
        macAddress = getIntent().getStringExtra(UtilConst.EXTRA_MAC_ADDRESS);
        firmwareVersion = getIntent().getIntExtra(UtilConst.EXTRA_FIRMWARE_VERSION, 0);

        startManagementActivity();
        if (savedInstanceState == null) {
            update();
        } else {
            mConnecting = savedInstanceState.getBoolean(EXTRA_CONNECTING);
            mFlashing = savedInstanceState.getBoolean(EXTRA_FLASHING);
            updateUI();
        }
    }

    @Override
    protected void onDestroy() {
        stopManagementActivity();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_CONNECTING, mConnecting);
        outState.putBoolean(EXTRA_FLASHING, mFlashing);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //back arrow
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!mConnecting && !mFlashing) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (RaldeFenUI.onRequestPermissionsResult(this, fm, permissions, grantResults, requestCode)) {
            update();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == UtilConst.REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_OK)) { //Bluetooth enabled
            update();
        }
    }

    /**
     * Flashes over the current link, or connects first; the update goes on once the connection's
     * initialization has completed.
     */
    private void update() {
        if (manager.getConnectionState() != RaldeFenManager.STATE_DISCONNECTED) {
            flash();
        } else if (RaldeFenUI.checkRequirements(this, fm, manager, false)) {
            mConnecting = true;
            updateUI();
            textViewStatus.setText(R.string.firmware_text_status_connecting);
            manager.connect(macAddress, manager.getPrivateAccess().getDeviceDatabase().getDeviceData(macAddress).isBluetoothLE());
        }
    }

    private void flash() {
        if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionFlash)) {
            mFlashing = true;
            updateUI();
            onUtilityFlashingProgressUpdate(0);
            firmwareManager.actionFlash(this, getFirmwareImage());
        }
    }

    /**
     * The bundled image of the requested version: 0.99 and 1.00 have their own, any other version
     * gets the newest image for the device's hardware: 1.10 (STM) or 1.13, the only nRF image.
     */
    private int getFirmwareImage() {
        if (firmwareManager.getDeviceData().getHardwareType() == RaldeFenManager.HARDWARE_TYPE_BT40_NRF) {
            return R.raw.fw_nrf_113;
        }
        switch (firmwareVersion) {
            case 99:
                return R.raw.fw099c1;
            case 100:
                return R.raw.fw100v1;
            default:
                return R.raw.fw110v1;
        }
    }

    private void updateUI() {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!mConnecting && !mFlashing);
        }
    }

    @Override
    public boolean onUtilityStateChanged(int state, int error) {
        if ((state == RaldeFenManager.STATE_DISCONNECTED) && (mConnecting || mFlashing)) { //link lost or attempt failed
            mConnecting = false;
            mFlashing = false;
            updateUI();
            textViewStatus.setText(R.string.firmware_text_status_error_flashing);
        }
        return false; //the receiver shows the error
    }

    @Override
    public boolean onUtilityActionCompleted(int action, int error) {
        if (mConnecting && ((action == UtilityFirmwareManager.ActionInit) || (action == UtilityFirmwareManager.ActionSafeMode))) {
            mConnecting = false;
            updateUI();
            if (error == 0) {
                flash();
                return true;
            }
        } else if (action == UtilityFirmwareManager.ActionFlash) {
            mFlashing = false;
            updateUI();
            if (error == 0) {
                textViewStatus.setText(R.string.firmwareupgrade_text_success);
                DialogHelper.showSuccessDialog(fm, getString(R.string.firmwareupgrade_text_success), true);
            } else {
                textViewStatus.setText(R.string.firmware_text_status_error_flashing);
                DialogHelper.showErrorDialog(fm, ActionHelper.getActionErrorMessage(this, error), "help_help_firmware_recovery");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onUtilityFlashingProgressUpdate(float progress) {
        progressBar.setProgress((int) (100 * progress));
        textViewStatus.setText("" + progressBar.getProgress() + "%");
    }

    @Override
    public void onUtilityUSBStateChanged(int state) {
    }

    @Override
    public void onUtilityPasswordProtectionStateUpdated(int state) {
    }
}
