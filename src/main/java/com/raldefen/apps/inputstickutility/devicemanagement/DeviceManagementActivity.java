package com.raldefen.apps.inputstickutility.devicemanagement;

import com.raldefen.api.database.RaldeFenDeviceData;

// TODO skeleton: written by its work package
public class DeviceManagementActivity extends ManagementAppCompatActivity {

    RaldeFenDeviceData deviceData;
}
