package com.raldefen.apps.inputstickutility.devicemanagement;

// TODO skeleton: written by its work package
public class FirmwareUpdateActivity extends ManagementAppCompatActivity {
}
