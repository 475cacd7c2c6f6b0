package com.raldefen.apps.inputstickutility.devicemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.raldefen.apps.inputstickutility.R;

/**
 * For devices that support keygen: the new password is either typed by the user (PasswordActivity
 * mode 3) or generated on the device (GeneratePasswordActivity). Finishes once the chosen screen
 * reports RESULT_OK.
 */
public class PasswordModeActivity extends ManagementAppCompatActivity implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupManagementActivity(R.layout.activity_password_mode, this);

        findViewById(R.id.buttonPasswordModeType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PasswordModeActivity.this, PasswordActivity.class);
                intent.putExtra("mode", 3);
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.buttonPasswordModeGenerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PasswordModeActivity.this, GeneratePasswordActivity.class), 2);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startManagementActivity();
    }

    @Override
    protected void onPause() {
        stopManagementActivity();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopManagementActivity();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onUtilityStateChanged(int state, int errCode) {
        return false;
    }

    @Override
    public boolean onUtilityActionCompleted(int action, int errCode) {
        return false;
    }

    @Override
    public void onUtilityUSBStateChanged(int state) {
    }

    @Override
    public void onUtilityPasswordProtectionStateUpdated(int state) {
    }

    @Override
    public void onUtilityFlashingProgressUpdate(float progress) {
    }
}
