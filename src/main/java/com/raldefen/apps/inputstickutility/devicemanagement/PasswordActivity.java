package com.raldefen.apps.inputstickutility.devicemanagement;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputLayout;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;

/**
 * Password entry for the managed device, by the int extra "mode": 1 verifies the device's
 * password, 2 verifies a password the device generated and typed (extras "max_length",
 * "add_spaces", "charset"; the spaces are left out), 3 sets a new one, entered twice. The result is
 * RESULT_OK once the device took the password. Action errors are shown by the
 * UtilityBroadcastReceiver.
 */
public class PasswordActivity extends ManagementAppCompatActivity implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener {

    //the action of each mode (1..3)
    private static final int[] ACTIONS = {UtilityFirmwareManager.ActionVerifyPassword, UtilityFirmwareManager.ActionKeygenVerify, UtilityFirmwareManager.ActionSetPassword};
    private static final int[] TITLES = {R.string.security_button_verify_password, R.string.security_dialog_title_verify, R.string.security_button_set_password};

    private int mode;
    private int maxLength;
    private String charset;
    private boolean addSpaces;

    private TextInputLayout textInputLayoutPassword;
    private TextInputLayout textInputLayoutPasswordRepeat;
    private CheckBox checkBoxPasswordKeepPlainText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupManagementActivity(R.layout.activity_device_password, this);

        mode = getIntent().getIntExtra("mode", 1);
        maxLength = (mode == 2) ? getIntent().getIntExtra("max_length", 0) : UtilConst.VALIDATION_MAX_LENGTH_PASSWORD;
        charset = getIntent().getStringExtra("charset");
        addSpaces = getIntent().getBooleanExtra("add_spaces", false);
        actionBar.setTitle(TITLES[mode - 1]);

        textInputLayoutPassword = findViewById(R.id.textInputLayoutPassword);
        textInputLayoutPasswordRepeat = findViewById(R.id.textInputLayoutPasswordRepeat);
        checkBoxPasswordKeepPlainText = findViewById(R.id.checkBoxPasswordKeepPlainText);
        textInputLayoutPasswordRepeat.setVisibility((mode == 3) ? View.VISIBLE : View.GONE);
        checkBoxPasswordKeepPlainText.setVisibility((mode == 2) ? View.GONE : View.VISIBLE);

        findViewById(R.id.buttonPasswordOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private static String text(TextInputLayout layout) {
        return layout.getEditText().getText().toString();
    }

    private void submit() {
        String password = text(textInputLayoutPassword);
        if (addSpaces) {
            password = password.replace(" ", "");
        }
        String error = null;
        if (password.isEmpty() || (password.length() > maxLength)) {
            error = getString(R.string.password_error_length, maxLength);
        } else if (charset != null) {
            for (char c : password.toCharArray()) {
                if (charset.indexOf(c) < 0) {
                    error = getString(R.string.password_error_charset, charset);
                }
            }
        }
        String repeatError = ((error == null) && (mode == 3) && !password.equals(text(textInputLayoutPasswordRepeat))) ? getString(R.string.password_error_match) : null;
        textInputLayoutPassword.setError(error);
        textInputLayoutPasswordRepeat.setError(repeatError);
        if ((error != null) || (repeatError != null) || !ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, ACTIONS[mode - 1])) {
            return;
        }
        boolean keepPlainText = checkBoxPasswordKeepPlainText.isChecked();
        if (mode == 1) {
            firmwareManager.verifyPasswordAction(password, keepPlainText);
        } else if (mode == 2) {
            firmwareManager.keygenVerifyAction(password);
        } else {
            firmwareManager.setPasswordAction(password, keepPlainText);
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
        if ((action == ACTIONS[mode - 1]) && (errCode == 0)) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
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
