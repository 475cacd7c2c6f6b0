/*
 * Lets the user find a Bluetooth device and add it to the device database, either by picking it
 * from a scan list or by typing a MAC address in the advanced options dialog. A scan is either
 * classic discovery, whose results arrive through the broadcast receiver, or an LE scan on
 * Lollipop and later, whose results arrive through the scan callback. Both paths build the same
 * list label from the MAC, any stored name and the BT type. Before scanning, startScan asks for
 * coarse location permission and turns Bluetooth on, and both the permission result and the
 * Bluetooth-on broadcast call startScan again. Picking a device hands it to addDevice, which
 * either opens verification or stores it directly and then finishes.
 */
package com.raldefen.apps.inputstickutility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.apps.inputstickutility.adapters.DiscoveryListAdapter;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

    private BluetoothAdapter mBluetoothAdapter;
    private DiscoveryListAdapter adapter;
    private Handler mHandler;
    private Button buttonAdvanced, refreshButton;
    private TextView textViewUnknownDeviceNameNote;
    private ProgressBar progressBar;
    private ListView listViewDiscovered;

    /**
     * Created anew each time the options dialog opens; rbMacListener shows and hides it, so it is
     * only valid once the dialog has been built.
     */
    private EditText editTextMac;

    /**
     * Also rebuilt by showOptionsDialog on each opening, and reached by the shared listeners
     * through these fields.
     */
    private RadioButton rbAuto, rb21, rb40;
    private CheckBox cbLEMode;

    /**
     * Choices saved by the options dialog when no manual MAC is given; deviceClickListener reads
     * them only while useAdvanced is true. advancedBTMode true means BT4.0 and false means BT2.1.
     */
    private boolean advancedBTModeOverride, advancedVerify, advancedBTMode; //remember settings

    /**
     * Set when startScan had to turn Bluetooth on. The receiver clears it on STATE_ON and restarts
     * the scan, so a Bluetooth state change this activity did not cause starts nothing.
     */
    private boolean turnBluetoothOn;

    /**
     * Read from preferences: true turns Bluetooth on with enable() instead of showing the system
     * request screen.
     */
    private boolean silentEnable;

    /**
     * leScanMode selects the LE scanner over classic discovery. leScanInProgress tracks the LE
     * scan, because unlike discovery its state cannot be queried from the adapter.
     */
    private boolean leScanMode, leScanInProgress;

    private static final int LE_SCAN_TIMEOUT = 30000; //30 sec
    private static final int REFRESH_SCAN_TIMEOUT = 1000; //1 sec

    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    /**
     * Only created on Lollipop and later; refreshPrefs forces leScanMode false below that, so the
     * LE code never runs with it null.
     */
    @SuppressLint("NewApi") private ScanCallback mScanCallback = null;

    private boolean useAdvanced; //always use custom BT mode/MAC addr/verify settings if true

    /**
     * Suffixes appended to each list label to show the device type; BT_40 is also searched for in
     * the label when a device is picked.
     */
    private static final String BT_40 = " [BT4.0]";
    private static final String BT_21 = " [BT2.1]";
    private static final String BT_DEFAULT = " [BT2.1??]";


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        // The caller gets RESULT_CANCELED; no other result is set anywhere in this class.
        setResult(RESULT_CANCELED);

        textViewUnknownDeviceNameNote = (TextView)findViewById(R.id.textViewUnknownDeviceNameNote);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        listViewDiscovered = (ListView)findViewById(R.id.listViewDiscovered);

        buttonAdvanced = (Button)findViewById(R.id.buttonAdvanced);
        buttonAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog();
            }
        });
        refreshButton = (Button)findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no adapter the button does nothing. Classic discovery state comes from the
                // adapter, while LE scan state comes from leScanInProgress, so a tap toggles
                // whichever scan leScanMode selects.
                if (mBluetoothAdapter != null) {
                    if (leScanMode) {
                        if (leScanInProgress) {
                            stopScan();
                        } else {
                            startScan();
                        }
                    } else {
                        if (mBluetoothAdapter.isDiscovering()) {
                            stopScan();
                        } else {
                            startScan();
                        }
                    }
                }
            }
        });




        // Registered before the first scan so that ACTION_FOUND results are not missed. It also
        // catches the end of discovery, which resets the UI, and Bluetooth turning on, which
        // restarts a scan.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);



        // Both single and batched LE results go through addResult; a scan failure only shows its
        // error code in a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    addResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult sr : results) {
                        addResult(sr);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    String text = "LE Scan error code: " + errorCode;
                    Toast.makeText(AddDeviceActivity.this, text, Toast.LENGTH_LONG).show();
                }
            };
        }
        adapter = new DiscoveryListAdapter(this);
        listViewDiscovered.setAdapter(adapter);
        listViewDiscovered.setOnItemClickListener(deviceClickListener);

        mHandler = new Handler();

        // Preferences must be loaded before startScan, which depends on leScanMode and
        // silentEnable.
        refreshPrefs();

        leScanInProgress = false;
        turnBluetoothOn = false;
        // Without an adapter only a toast is shown and no scan starts; the other methods check
        // mBluetoothAdapter for null before using it.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(AddDeviceActivity.this, R.string.adddevice_text_bt_not_supported, Toast.LENGTH_LONG).show();
        } else {
            startScan();
        }
    }

    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        // Preferences are read again because the settings screen can change them while this
        // activity is in the background; the note text is rebuilt to match.
        refreshPrefs();
        refreshTextView();
    }

    /**
     * LE scanning is forced off below Lollipop because BluetoothLeScanner and ScanCallback need
     * API 21.
     */
    private void refreshPrefs() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        silentEnable = sharedPref.getBoolean("settings_bt_silent_enable", false);
        leScanMode = sharedPref.getBoolean("settings_bt_use_le_scanning", false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanMode = false;
        }

    }

    /**
     * Rebuilds the note from scratch with setText before appending, so repeated calls do not stack
     * lines. It adds a BT4.0 support line based on API 18 and the LE system feature, and a warning
     * while LE scanning is in use.
     */
    private void refreshTextView() {
        textViewUnknownDeviceNameNote.setText(R.string.adddevice_text_note);
        textViewUnknownDeviceNameNote.append("\n");
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            textViewUnknownDeviceNameNote.append(getString(R.string.adddevice_text_bt40_ok));
        } else {
            textViewUnknownDeviceNameNote.append(getString(R.string.adddevice_text_bt40_not_supported));
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (leScanMode)) {
            textViewUnknownDeviceNameNote.append("\n" + getString(R.string.adddevice_text_le_mode_warning));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending LE timeout or delayed restart so neither runs after the activity is
        // gone, and ends a running LE scan, which that timeout would have stopped.
        mHandler.removeCallbacksAndMessages(null);
        if (leScanInProgress) {
            stopScan();
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);

        useAdvanced = false;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        useAdvanced = false;
        super.onBackPressed();
    }

    /**
     * Builds the list label for an LE scan result: the MAC, then " (name)" when the database
     * already knows that MAC, then a type suffix. For example, 00:11:22:AA:BB:CC stored as Desk
     * and reported as LE becomes "00:11:22:AA:BB:CC (Desk) [BT4.0]". The device's own advertised
     * name is passed to the adapter separately.
     */
    @SuppressLint("NewApi")
    private void addResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String mac = device.getAddress();
        String name = DeviceDatabase.getNameByMac(this, mac);
        if (name != null) {
            mac += " (" + name + ")";
        }
        // getType needs API 18; before that the type cannot be read, so BT_DEFAULT is appended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                mac += BT_40;
            } else {
                mac += BT_21;
            }
        } else {
            mac += BT_DEFAULT;
        }
        adapter.add(device.getName(), mac);
        adapter.notifyDataSetChanged();

    }

    /**
     * Only one permission is requested, so only the first grant result is checked. A null or empty
     * array counts as a refusal and shows a warning. A grant calls startScan again, which had
     * returned early while the permission was missing.
     */
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case REQUEST_CODE_ASK_PERMISSIONS:
                    boolean failedToAcquirePermission = true;
                    if (grantResults != null) {
                        if (grantResults.length > 0) {
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                failedToAcquirePermission = false;
                                startScan();
                            }
                        }
                    }
                    if (failedToAcquirePermission) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setTitle(R.string.adddevice_text_permission_warning_title);
                        dialog.setMessage(R.string.adddevice_text_permission_warning_text);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
            }
        }
    }

    /**
     * Has three outcomes. Without coarse location permission it only requests it and returns, and
     * the permission callback calls it again. With Bluetooth off it only turns Bluetooth on and
     * sets turnBluetoothOn, and the STATE_ON broadcast calls it again. Otherwise it starts the
     * scan selected by leScanMode and switches the UI to searching.
     */
    @SuppressLint("NewApi")
    private void startScan() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // If the user refused before, an explanation is shown first. The request fires on
            // dismiss, so closing the dialog in any way still triggers it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.adddevice_text_permission_request_title);
                alert.setMessage(R.string.adddevice_text_permission_request_text);
                alert.setPositiveButton(android.R.string.ok, null);
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                    }
                });
                alert.show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
            }
            return;
        }


        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) { //Make sure that BT is enabled
                if (silentEnable) {
                    BluetoothAdapter.getDefaultAdapter().enable();
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(enableBtIntent);
                }
                // Set in both branches, so the receiver restarts the scan once the adapter reports
                // STATE_ON.
                turnBluetoothOn = true;
            } else {
                if (leScanMode) {
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    // An empty filter list reports advertisers without filtering, and low-latency
                    // mode scans at the fastest rate.
                    filters = new ArrayList<ScanFilter>();
                    mLEScanner.startScan(filters, settings, mScanCallback);
                    leScanInProgress = true;
                    // An LE scan does not end on its own, so it is stopped after 30 s unless the
                    // user already stopped it. A timeout left from an earlier scan is dropped first.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (leScanInProgress) {
                                stopScan();
                            }
                        }
                    }, LE_SCAN_TIMEOUT);
                } else {
                    mBluetoothAdapter.startDiscovery();
                }
                // The list is cleared only when a scan actually starts, so an early return for
                // permission or Bluetooth leaves the old results on screen.
                adapter.clear();
                setTitle(R.string.adddevice_title_searching);
                progressBar.setIndeterminate(true);
                refreshButton(true);
            }
        }
    }

    /**
     * Reads leScanMode to choose what to stop, so it must run while leScanMode still holds the
     * mode the running scan was started in. LE scans send no end broadcast, so the UI is reset
     * here. Cancelling classic discovery leads to ACTION_DISCOVERY_FINISHED, whose handler resets
     * the UI instead.
     */
    @SuppressLint("NewApi")
    private void stopScan() {
        if (mBluetoothAdapter != null) {
            if (leScanMode) {
                // mLEScanner stays null until the first LE scan starts.
                if (mLEScanner != null) {
                    mLEScanner.stopScan(mScanCallback);
                }
                leScanInProgress = false;
                uiStopScan();
            } else {
                mBluetoothAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * Picks the title from the adapter's count at the moment the scan ends, and stops the progress
     * animation.
     */
    private void uiStopScan() {
        if (adapter.getCount() > 0) {
            setTitle(R.string.adddevice_title_select);
        } else {
            setTitle(R.string.adddevice_title_no_devices);
        }
        progressBar.setIndeterminate(false);
        refreshButton(false);
    }

    /**
     * Turns the refresh button into a cancel button while scanning and back afterwards; with no
     * adapter the button is left unchanged.
     */
    private void refreshButton(boolean scanning) {
        if (mBluetoothAdapter != null) {
            if (scanning) {
                refreshButton.setText(R.string.cancel);
                refreshButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_clear), null);
            } else {
                refreshButton.setText(R.string.adddevice_button_refresh);
                refreshButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_refresh), null);
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Same label format as addResult, so deviceClickListener can parse labels from
                // either scan path.
                String mac = device.getAddress();
                String name = DeviceDatabase.getNameByMac(AddDeviceActivity.this, mac);
                if (name != null) {
                    mac += " (" + name + ")";
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        mac += BT_40;
                    } else {
                        mac += BT_21;
                    }
                } else {
                    mac += BT_DEFAULT;
                }
                adapter.add(device.getName(), mac);
                adapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Reached when discovery ends by itself or after cancelDiscovery; in both cases
                // the UI leaves the searching state.
                uiStopScan();
            }

            // Checked separately from the chain above. Only a switch to STATE_ON after startScan
            // enabled Bluetooth has any effect.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    if (turnBluetoothOn) { //refresh device list after enabling BT
                        turnBluetoothOn = false;
                        // Starts the scan again 1 s after the adapter reports on. A restart that
                        // is still pending is dropped by removeCallbacksAndMessages in onDestroy.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                startScan();
                            }
                        }, REFRESH_SCAN_TIMEOUT);
                    }
                }
            }

        }
    };

    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The label begins with the 17-character MAC. An appended " (name)" marks a device
            // already in the database, because that part is added only when getNameByMac found a
            // name.
            String mac = (String) adapter.getItem(pos);
            if (mac.contains("(")) { //this device is already on the list
                Toast.makeText(AddDeviceActivity.this, R.string.adddevice_text_already_added, Toast.LENGTH_LONG).show();
            } else {
                stopScan();
                boolean ble = false;
                // Example: "00:11:22:AA:BB:CC [BT4.0]" gives ble true and the MAC
                // "00:11:22:AA:BB:CC". A " [BT2.1]" or " [BT2.1??]" suffix gives ble false.
                if (mac.contains(BT_40)) {
                    ble = true;
                }
                mac = mac.substring(0, 17); //cut mac address

                // Verification is on by default. Saved advanced settings replace it, and they
                // replace the detected type only when a fixed mode rather than auto was chosen.
                boolean verify = true;
                if (useAdvanced) {
                    verify = advancedVerify;
                    if (advancedBTModeOverride) {
                        ble = advancedBTMode;
                    }
                }
                addDevice(verify, mac, ble);
            }
        }
    };

    /**
     * The checkbox caption shows yes or no for the current leScanMode instead of a fixed label.
     */
    private void setCbLEModeText() {
        if (leScanMode) {
            cbLEMode.setText(R.string.yes);
        } else {
            cbLEMode.setText(R.string.no);
        }
    }
    /**
     * Builds a fresh dialog each time and stores its widgets in fields so the shared listeners can
     * reach them. On OK, a manual MAC is added at once with the dialog's choices. Otherwise the
     * choices are saved in the advanced fields and apply to the next tap on a scanned device.
     */
    private void showOptionsDialog() {

        boolean bt40 = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)));

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.adddevice_text_advanced_options);

        LinearLayout lin = new LinearLayout(this);
        lin.setOrientation(LinearLayout.VERTICAL);

        final CheckBox cbVerify = new CheckBox(this);
        cbVerify.setText(R.string.adddevice_text_load);
        cbVerify.setChecked(true);

        TextView textViewBTModeInfo = new TextView(this);
        textViewBTModeInfo.setText("\n" + getString(R.string.adddevice_text_change_bt_info));

        editTextMac = new EditText(this);
        editTextMac.setVisibility(View.GONE);

        final CheckBox cbManualMac = new CheckBox(this);
        cbManualMac.setText(R.string.adddevice_text_manual_mac);
        cbManualMac.setChecked(false);
        cbManualMac.setOnCheckedChangeListener(rbMacListener);

        // The three mode buttons sit in a plain LinearLayout, not a RadioGroup, so rbModeListener
        // is what keeps only one of them checked.
        rbAuto = new RadioButton(this);
        rbAuto.setText(R.string.adddevice_text_auto_detect);
        rbAuto.setChecked(true);
        rbAuto.setOnCheckedChangeListener(rbModeListener);

        rb21 = new RadioButton(this);
        rb21.setText("BT2.1"); //not translated
        rb21.setChecked(false);
        rb21.setOnCheckedChangeListener(rbModeListener);

        rb40 = new RadioButton(this);
        rb40.setText("BT4.0"); //not translated
        rb40.setChecked(false);
        rb40.setOnCheckedChangeListener(rbModeListener);

        // Without BT4.0 support the BT4.0 option stays visible but cannot be chosen.
        if (!bt40) {
            textViewBTModeInfo.append("\n" + getString(R.string.adddevice_text_bt_40_warning));
            rb40.setEnabled(false);
        }

        TextView textViewLEScanTitle = new TextView(this);
        textViewLEScanTitle.setText("\n" + getString(R.string.settings_use_le_scanning_title));

        cbLEMode = new CheckBox(this);
        // The initial state is set before the listener is attached, so opening the dialog neither
        // stops a scan nor writes the preference.
        if (leScanMode) {
            cbLEMode.setChecked(true);
        } else {
            cbLEMode.setChecked(false);
        }
        setCbLEModeText();
        cbLEMode.setOnCheckedChangeListener(cbLEModeListener);


        lin.addView(cbManualMac);
        lin.addView(editTextMac);
        lin.addView(textViewBTModeInfo);
        lin.addView(rbAuto);
        lin.addView(rb21);
        lin.addView(rb40);
        lin.addView(cbVerify);
        // The LE scan toggle is only offered on Lollipop and later, matching the restriction in
        // refreshPrefs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lin.addView(textViewLEScanTitle);
            lin.addView(cbLEMode);
        }

        alert.setView(lin);

        // Reopening the dialog after a save restores the saved choices; advancedBTMode true checks
        // BT4.0 and false checks BT2.1.
        if (useAdvanced) {
            if (advancedBTModeOverride) {
                rbAuto.setChecked(false);
                rb21.setChecked(!advancedBTMode);
                rb40.setChecked(advancedBTMode);
            } else {
                rbAuto.setChecked(true);
                rb21.setChecked(false);
                rb40.setChecked(false);
            }
            cbVerify.setChecked(advancedVerify);
        }

        // The empty listener still makes the builder add an OK button. Its click handling is
        // replaced after show() so the dialog can stay open when the MAC is invalid.
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = alert.show();
        // getButton returns the button only after show(). Replacing its listener removes the
        // automatic dismiss, so dismiss is called explicitly at the end.
        Button buttonOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto and BT2.1 both leave btMode false; only BT4.0 sets it true.
                boolean btMode = false;
                if (rb21.isChecked()) {
                    btMode = false;
                }
                if (rb40.isChecked()) {
                    btMode = true;
                }

                if (cbManualMac.isChecked()) {
                    String macToAdd = editTextMac.getText().toString();
                    // checkBluetoothAddress accepts six uppercase hex pairs separated by colons,
                    // as in the hint. On failure a toast is shown and the dialog stays open for
                    // correction.
                    if (!BluetoothAdapter.checkBluetoothAddress(macToAdd)) {
                        Toast.makeText(alertDialog.getContext(), R.string.adddevice_text_invalid_mac, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    addDevice(cbVerify.isChecked(), macToAdd, btMode);
                } else {
                    // The first save turns useAdvanced on; it is cleared again in addDevice,
                    // onBackPressed and onDestroy.
                    if (!useAdvanced) {
                        useAdvanced = true;
                        refreshTextView();
                    }
                    // Auto checked means no override, so the type detected from the scan label is
                    // kept.
                    advancedBTModeOverride = !rbAuto.isChecked();
                    advancedBTMode = btMode;
                    advancedVerify = cbVerify.isChecked();
                }

                alertDialog.dismiss();
            }
        });
    }

    /**
     * With verification, the MAC and LE flag go to VerifyActivity. Without it, a DeviceData record
     * is stored directly with verification status -1 and a free name made from a fixed prefix. The
     * static DeviceDatabase.skipVerification flag forces this direct path and then opens
     * FirmwareUpgradeActivity with the value returned by addItem as "id". In every case the
     * activity finishes.
     */
    private void addDevice(boolean verifyDevice, String mac, boolean ble) {
        if (DeviceDatabase.skipVerification) {
            verifyDevice = false; //block verification
        }

        if (verifyDevice) {
            Intent intent = new Intent(AddDeviceActivity.this, VerifyActivity.class);
            intent.putExtra("mac", mac);
            intent.putExtra("le", ble);
            startActivity(intent);
        } else {
            DeviceData device = new DeviceData();
            device.setName(DeviceDatabase.getAvailableName(AddDeviceActivity.this, "RaldeFen-"));
            device.setMacAddress(mac);
            device.setVerificationStatus(-1);
            device.setLowEnergy(ble);
            int pos = DeviceDatabase.addItem(this, device);
            if (DeviceDatabase.skipVerification) {
                Intent intent = new Intent(AddDeviceActivity.this, FirmwareUpgradeActivity.class);
                intent.putExtra("id", pos);
                startActivity(intent);
            }
        }
        useAdvanced = false;
        finish();
    }

    /**
     * Reacts only when a button becomes checked, and then unchecks the other two. The unchecked
     * events this causes are ignored, so the listener does not loop.
     */
    private final CompoundButton.OnCheckedChangeListener rbModeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (rbAuto != buttonView) {
                    rbAuto.setChecked(false);
                }
                if (rb21 != buttonView) {
                    rb21.setChecked(false);
                }
                if (rb40 != buttonView) {
                    rb40.setChecked(false);
                }
            }
        }
    };

    /**
     * Checking manual MAC entry shows the text field, disables auto-detect and selects BT2.1 by
     * default. Unchecking it hides the field and returns to auto.
     */
    private final CompoundButton.OnCheckedChangeListener rbMacListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.isChecked()) {
                editTextMac.setVisibility(View.VISIBLE);
                editTextMac.setHint("00:11:22:AA:BB:CC");
                rbAuto.setChecked(false);
                rbAuto.setEnabled(false);
                rb21.setChecked(true);
                rb40.setChecked(false);
            } else {
                editTextMac.setVisibility(View.GONE);
                rbAuto.setChecked(true);
                rbAuto.setEnabled(true);
                rb21.setChecked(false);
                rb40.setChecked(false);
            }
        }
    };

    /**
     * stopScan runs before leScanMode changes, so it stops a scan of the old mode. The new mode is
     * written to the same preference that refreshPrefs reads, and no new scan starts until the
     * user taps refresh.
     */
    private final CompoundButton.OnCheckedChangeListener cbLEModeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            stopScan();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddDeviceActivity.this);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("settings_bt_use_le_scanning", buttonView.isChecked());
            leScanMode = buttonView.isChecked();
            editor.apply();
            setCbLEModeText();
            refreshTextView();
        }
    };

}
