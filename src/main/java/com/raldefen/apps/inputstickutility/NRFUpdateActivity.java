/*
 * Screen that writes a bundled firmware image to a device reached at a stored MAC address, and
 * shows the progress and the result. A tap on the action button calls flashAction. If the device
 * is disconnected it connects first. When the manager then reports ready while mReconnecting is
 * set, flashing starts. Progress, completion and state changes arrive through the receiver
 * listener callbacks. The flags mReconnecting, mFlashing and mSuccess drive updateUI and back
 * navigation; they, the progress, the status text and the MAC address are saved across recreation.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.ui.RaldeFenUI;
import com.raldefen.apps.inputstickutility.devicemanagement.ManagementAppCompatActivity;
import com.raldefen.apps.inputstickutility.devicemanagement.UtilityBroadcastReceiver;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;
import com.raldefen.apps.inputstickutility.utils.DialogHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.utils.text.FormattedText;

public class NRFUpdateActivity extends ManagementAppCompatActivity implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener {

    private static final String EXTRA_RECONNECTING = "reconnecting";
    private static final String EXTRA_FLASHING = "flashing";
    private static final String EXTRA_SUCCESS = "success";
    private static final String EXTRA_PROGRESS = "progress";
    private static final String EXTRA_STATUS_TEXT = "status_text";

    private ProgressBar progressBarFlash;
    private TextView textViewFlashStatus;
    private TextView buttonFlashAction;

    private String macAddress;
    /**
     * Raw resource holding the image to flash; updateUI treats 0 as having no image and disables
     * the button.
     */
    private int firmwareResId;

    /**
     * True from the connect request until the manager reports ready or disconnected; a ready state
     * while this is set continues into flashing.
     */
    private boolean mReconnecting;
    private boolean mFlashing;
    /**
     * Set only when the flash action reports error 0; after that a disconnect counts as expected
     * and shows no error.
     */
    private boolean mSuccess;
    /**
     * Last progress in percent, 0 to 100, kept here so it can be saved with the instance state.
     */
    private int mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         setupNRFManagementActivity(R.layout.activity_nrfupdate, this);

        WebView webView = findViewById(R.id.webViewNrfFlash);
        webView.setBackgroundColor(Color.TRANSPARENT);

        textViewFlashStatus = findViewById(R.id.textViewNrfFlashStatus);
        progressBarFlash = findViewById(R.id.progressBarNrfFlash);
        progressBarFlash.setMax(100);

        buttonFlashAction = findViewById(R.id.buttonNrfFlashAction);
        buttonFlashAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashAction();
            }
        });

        // The image is one fixed raw resource; the firmware manager holds back its first 8 bytes
        // and splits the rest into packets.
        firmwareResId = R.raw.fw_nrf_113;

        FormattedText nrfFixText = new FormattedText("fw_nrf_fix");
        nrfFixText.load(this);

        webView.loadDataWithBaseURL(null, nrfFixText.getContent(), "text/html", "UTF-8", null);

        if (savedInstanceState != null) {
            mFlashing = savedInstanceState.getBoolean(EXTRA_FLASHING);
            mSuccess = savedInstanceState.getBoolean(EXTRA_SUCCESS);
            mReconnecting = savedInstanceState.getBoolean(EXTRA_RECONNECTING);
            // Progress is restored before the status text because setFlashingProgress overwrites
            // the status with a percentage, and the saved text must replace it.
            setFlashingProgress(savedInstanceState.getInt(EXTRA_PROGRESS));
            textViewFlashStatus.setText(savedInstanceState.getString(EXTRA_STATUS_TEXT));
            macAddress = savedInstanceState.getString("mac_address");
        } else {
            mFlashing = false;
            mSuccess = false;
            mReconnecting = false;
            textViewFlashStatus.setText(R.string.firmware_text_status_ready);
            // A fresh launch requires the launching intent to carry a mac_address extra, since
            // getExtras is null when the intent has no extras at all.
            macAddress = getIntent().getExtras().getString("mac_address");
        }
        // updateUI runs after the flags are set, so a restored connecting or flashing state shows
        // the progress bar instead of the button.
        updateUI();
        startManagementActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidHelper.runServiceTest(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Management is stopped before super.onDestroy, the reverse of its start at the end of
        // onCreate.
        stopManagementActivity();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_RECONNECTING, mReconnecting);
        outState.putBoolean(EXTRA_FLASHING, mFlashing);
        outState.putBoolean(EXTRA_SUCCESS, mSuccess);
        outState.putInt(EXTRA_PROGRESS, mProgress);
        // The status is saved as plain text so that percentages and error messages survive
        // recreation.
        outState.putString(EXTRA_STATUS_TEXT, textViewFlashStatus.getText().toString());
        outState.putString("mac_address", macAddress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //back arrow
            // Routed through onBackPressed so the up arrow is ignored under the same rule as the
            // back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a connection attempt or an upload is running, so the screen cannot
        // be left partway through an update.
        if (!mReconnecting && !mFlashing) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (RaldeFenUI.onRequestPermissionsResult(this, getSupportFragmentManager(), permissions, grantResults, requestCode)) {
            flashActionConnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the Bluetooth enable request returns RESULT_OK, retry the connection.
        if ((requestCode == UtilConst.REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_OK)) {
            flashActionConnect();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onUtilityStateChanged(int state, int extra) {       
        boolean consumed = false;

        if (state == RaldeFenManager.STATE_DISCONNECTED) {
            // After a successful flash the firmware manager drops the link 2 s later, so that
            // disconnect is consumed without an error.
            if (!mSuccess) {
                if (mReconnecting) {
                    textViewFlashStatus.setText("Connection attempt failed");
                }
                // When both flags are set, the upload failure text wins because it is written
                // last.
                if (mFlashing) {
                    textViewFlashStatus.setText("Firmware upload failed");
                }
                // Both flags are cleared before updateUI so the action button comes back for a
                // retry.
                mReconnecting = false;
                mFlashing = false;
                updateUI();
                // The extra value from the state change is passed on as the error that the dialog
                // shows.
                RaldeFenUI.showErrorDialogFragment(manager, fm, extra, false);
            }
            consumed = true;
        } else if (state == RaldeFenManager.STATE_READY) {
            // READY while reconnecting means the connection requested by flashActionConnect has
            // come up; flashAction then sees READY and starts the upload.
            if (mReconnecting) {
                mReconnecting = false;
                flashAction();
            }
            consumed = true;
        }
        // Only DISCONNECTED and READY are reported as consumed; every other state returns false.
        return consumed;
    }

    @Override
    public boolean onUtilityActionCompleted(int action, int error) {       
        boolean consumed = false; 
        // Only the flash action is handled; any other action returns false.
        if (action == UtilityFirmwareManager.ActionFlash) {
            mFlashing = false;
            if (error == 0) {
                // mSuccess is set before updateUI so that a good flash hides both the button and
                // the progress bar.
                mSuccess = true;                
            }             
            updateUI();
            if (error == 0) {
                String msg = getString(R.string.success_action_flash_nrf);                
                DialogHelper.showSuccessDialog(fm, msg, true);
            } else {
                // The error code is appended; a timeout, for example, gives the message followed
                // by " (34)".
                String msg = getString(R.string.error_action_flash_failed) + " (" + error + ")"; 
                DialogHelper.showErrorDialog(fm, msg, "help_help_firmware_recovery");
                textViewFlashStatus.setText(R.string.firmware_text_status_error_flashing);
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onUtilityFlashingProgressUpdate(float progress) {
        // Progress arrives as a fraction from 0 to 1 and is truncated to percent, so 0.5 gives 50
        // and 0.999 gives 99.
        setFlashingProgress((int) (100 * progress));
    }

    private void setFlashingProgress(int progress) {
        mProgress = progress;
        progressBarFlash.setProgress(mProgress);
        // Overwrites the status text, so a caller that wants another message must set it after
        // this call.
        textViewFlashStatus.setText("" + mProgress + "%");      
    }

    private void updateUI() {
        // With no image the button is only disabled; visibility and the up arrow stay as they
        // were.
        if (firmwareResId == 0) {
            buttonFlashAction.setEnabled(false);
        } else {
            // While connecting or flashing the up arrow is hidden as well, in line with the
            // back-press block.
            if (mReconnecting || mFlashing) {
                progressBarFlash.setVisibility(View.VISIBLE);
                buttonFlashAction.setVisibility(View.INVISIBLE);
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                } 
                
            } else {
                if (mSuccess) { //flashing completed
                    progressBarFlash.setVisibility(View.INVISIBLE);
                    buttonFlashAction.setVisibility(View.INVISIBLE);
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true); 
                    }
                } else {
                    progressBarFlash.setVisibility(View.INVISIBLE);
                    buttonFlashAction.setVisibility(View.VISIBLE);
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                }
            }
        }
    } 

    private void flashAction() {
        // States other than DISCONNECTED and READY fall through, and the tap does nothing.
        int state = manager.getConnectionState();
        if (state == RaldeFenManager.STATE_DISCONNECTED) {
            flashActionConnect();
        } else if (state == RaldeFenManager.STATE_READY) {
            flashActionStartUpdate();
        }
    }

    private void flashActionConnect() {

        // Proceeds only when RaldeFenUI reports the requirements met. The permission and
        // activity-result callbacks call this again afterwards.
        if (RaldeFenUI.checkRequirements(this, getSupportFragmentManager(), manager, false)) {        
            // The flag is set before connecting so that the later READY state continues into
            // flashing.
            mReconnecting = true;
            updateUI();
            setFlashingProgress(0);
            // Set after setFlashingProgress(0), which would otherwise leave "0%" as the status.
            textViewFlashStatus.setText(R.string.firmware_text_status_connecting);

            manager.setListener(null);
            manager.setConnectionOptions(0, 300000);
            manager.connect(macAddress, true);
        }
    }

    private void flashActionStartUpdate() {        
        // The busy state and zero progress are in place before the upload starts, so the busy
        // layout is already shown when progress updates arrive.
        mFlashing = true;
        updateUI();
        setFlashingProgress(0);
        nrfFirmwareManager.actionFlashNRF(this, firmwareResId);
    }

    /**
     * USB and password events do not affect this screen.
     */
    @Override
    public void onUtilityUSBStateChanged(int mode) {
        
    }

    @Override
    public void onUtilityPasswordProtectionStateUpdated(int result) {

    }
}
