package com.raldefen.apps.inputstickutility.devicemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.DialogHelper;
import com.raldefen.apps.inputstickutility.utils.FirmwareHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.utils.other.EditDialogFragment;

/**
 * Manages the device given by the mac_address and bluetooth_le extras: connects to it, shows its
 * InfoFragment and SecurityFragment, and reaches its tools through the Toolbar menu. Action
 * errors and safe mode are shown by the UtilityBroadcastReceiver, because this listener leaves
 * them unhandled.
 */
public class DeviceManagementActivity extends ManagementAppCompatActivity implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener, EditDialogFragment.EditDialogFragmentListener {

    RaldeFenDeviceData deviceData;

    private int utilityAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String mac = intent.getStringExtra(UtilConst.EXTRA_MAC_ADDRESS);
        utilityAction = intent.getIntExtra(UtilConst.EXTRA_UTILITY_ACTION, UtilConst.UTILITY_ACTION_DEFAULT);

        setupManagementActivity(R.layout.activity_device_management, this);
        deviceData = manager.getPrivateAccess().getDeviceDatabase().getDeviceData(mac);
        actionBar.setTitle(deviceData.getName());

        // Added after the setup, every time: fragments restored by super.onCreate would have read
        // the activity's fields before they were set.
        fm.beginTransaction()
                .replace(R.id.frameLayoutManagementInfo, new InfoFragment())
                .replace(R.id.frameLayoutManagementSecurity, new SecurityFragment())
                .commitNow();

        if ((savedInstanceState == null) && (!manager.raldeFenReady() || !mac.equals(manager.getConnectedRaldeFenMacAddress()))) {
            manager.connect(mac, intent.getBooleanExtra(UtilConst.EXTRA_BLUETOOTH_LE, false));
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
        // Leaving the screen for good ends its link, unless the service is using the device.
        if (isFinishing() && !RaldeFenService.isInUse()) {
            manager.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopManagementActivity();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_management, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_management_bt_name) {
            if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionSetBTName)) {
                showEditDialog(UtilConst.EDIT_ID_BT_NAME, null, getString(R.string.bt_name_title_set), getString(R.string.bt_name_text_info_2), 1, UtilConst.VALIDATION_MAX_LENGTH_BT_NAME);
            }
        } else if (id == R.id.action_management_bt_pin) {
            if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionSetBTPIN)) {
                showEditDialog(UtilConst.EDIT_ID_BT_PIN, "0123456789", getString(R.string.pin_title_set), getString(R.string.pin_text_info_1), UtilConst.VALIDATION_LENGTH_BT_PIN, UtilConst.VALIDATION_LENGTH_BT_PIN);
            }
        } else if (id == R.id.action_management_usb_config) {
            // USBConfigActivity opens once the read completes (onUtilityActionCompleted).
            if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionGetUSBConfiguration)) {
                firmwareManager.getUSBConfigurationAction();
            }
        } else if (id == R.id.action_management_test) {
            startActivity(new Intent(this, TestActivity.class));
        } else if (id == R.id.action_management_mac_setup) {
            startActivity(new Intent(this, MacSetupActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showEditDialog(int id, String charset, String title, String tip, int minLength, int maxLength) {
        EditDialogFragment editDialog = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EditDialogFragment.EXTRA_ID, id);
        args.putString(EditDialogFragment.EXTRA_CHARSET, charset);
        args.putString(EditDialogFragment.EXTRA_TITLE, title);
        args.putString(EditDialogFragment.EXTRA_TIP, tip);
        args.putInt(EditDialogFragment.EXTRA_MIN_LENGTH, minLength);
        args.putInt(EditDialogFragment.EXTRA_MAX_LENGTH, maxLength);
        editDialog.setArguments(args);
        editDialog.show(fm);
    }

    @Override
    public boolean onEditDialogValueSet(int id, String newValue, String oldValue) {
        if (id == UtilConst.EDIT_ID_BT_NAME) {
            firmwareManager.setBTNameAction(newValue);
        } else if (id == UtilConst.EDIT_ID_BT_PIN) {
            firmwareManager.setBTNPINAction(newValue);
        }
        return true;
    }

    @Override
    public boolean onUtilityStateChanged(int state, int errCode) {
        return false;
    }

    @Override
    public boolean onUtilityActionCompleted(int action, int errCode) {
        if (errCode != 0) {
            return false;
        }
        switch (action) {
            case UtilityFirmwareManager.ActionInit:
                // utility_action 1 offers the update once, when the connection is initialized.
                if (utilityAction == UtilConst.UTILITY_ACTION_FW_UPDATE) {
                    utilityAction = UtilConst.UTILITY_ACTION_DEFAULT;
                    FirmwareHelper.showFirmwareUpdateDialog(fm, deviceData);
                }
                break;
            case UtilityFirmwareManager.ActionSetBTName:
                DialogHelper.showSuccessDialog(fm, getString(R.string.bt_name_text_success), false);
                break;
            case UtilityFirmwareManager.ActionSetBTPIN:
                DialogHelper.showSuccessDialog(fm, getString(R.string.pin_text_success), false);
                break;
            case UtilityFirmwareManager.ActionGetUSBConfiguration:
                // USBConfigActivity reads the configuration from the same UtilityFirmwareManager,
                // which its setup takes from the shared RaldeFenManager.
                startActivity(new Intent(this, USBConfigActivity.class));
                break;
            default:
                return false;
        }
        return true;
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
