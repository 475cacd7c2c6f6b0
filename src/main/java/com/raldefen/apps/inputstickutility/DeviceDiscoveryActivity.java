/*
 * Lists nearby RaldeFen devices from the manager's scan, connects to the one the user picks, and
 * hands over to DeviceManagementActivity once the connection is ready. Scans run through
 * RaldeFenManager. Its local broadcasts and the system Bluetooth broadcasts update the isScanning,
 * isRestarting and delay flags, and every path ends in updateUI, which picks the status text,
 * indicator and toolbar action from the connection state. Saved devices open a management dialog.
 * Unsaved ones connect through DeviceVerificationFirmwareManager, and non-LE devices get a PIN
 * notice first. On READY a CLOSE_DELAY timer opens the device screen and finishes this one; the
 * delay flag carries that timer across pause and recreation.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raldefen.api.FirmwareManager;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.RaldeFenPeripheralInfo;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.ui.RaldeFenAndroidUtils;
import com.raldefen.api.ui.RaldeFenUI;
import com.raldefen.apps.inputstickutility.devicemanagement.DeviceManagementActivity;
import com.raldefen.apps.inputstickutility.scan.ScanData;
import com.raldefen.apps.inputstickutility.scan.ScanListAdapter;
import com.raldefen.apps.inputstickutility.scan.ScanListDeviceItem;
import com.raldefen.apps.inputstickutility.scan.ScanListItem;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;
import com.raldefen.utils.help.HelpUtils;

import java.util.ArrayList;

public class DeviceDiscoveryActivity extends AppCompatActivity {

    /**
     * Milliseconds between the connection reaching READY and the device screen opening, counted by
     * the timer that postDelay posts.
     */
    private static final int CLOSE_DELAY = 500;
    /**
     * Milliseconds restartScan waits after stopping the old scan before startScan asks for a new
     * one.
     */
    private static final int REFRESH_SCAN_TIMEOUT = 500;
    /**
     * Keys for the bundle written in onSaveInstanceState and read back in onCreate; the MAC
     * address uses the literal "mac_address" instead.
     */
    private static final String EXTRA_HARDWARE_TYPE = "hardware_type";
    private static final String EXTRA_DELAY = "delay";

    /**
     * Which action the single toolbar item shows: updateUI sets barButton, updateBarButton renders
     * it and onOptionsItemSelected acts on it. BUTTON_NONE hides the item.
     */
    private static final int BUTTON_NONE = 0;
    private static final int BUTTON_RESTART = 1;
    private static final int BUTTON_CANCEL = 2;
    private static final int BUTTON_DISCONNECT = 3;

    /**
     * Backing list of the ListView, handed to ScanData.updateArrayList after each change; the
     * adapter built on it is refreshed by reloadData.
     */
    private ArrayList<ScanListItem> itemArrayList;
    private ScanListAdapter adapter;

    private ScanData scanData;

    private Handler handler;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * True from a scan request until ACTION_SCAN_FINISHED or stopScan; it selects the scanning
     * branch of updateUI.
     */
    private boolean isScanning;
    /**
     * Set by restartScan so the SCAN_FINISHED caused by its own stopDeviceScan does not clear
     * isScanning; ACTION_SCAN_STARTED clears it.
     */
    private boolean isRestarting;
    /**
     * Taken from the "le_scan" intent extra (default true) and passed to startDeviceScan.
     */
    private boolean leScan;
    /**
     * True while the close timer from postDelay is pending. It blocks restartScan, is cleared on
     * errors, and is saved across recreation.
     */
    private boolean delay;
    /**
     * Set once another activity is started from here, so both receivers ignore broadcasts until
     * onResume clears it.
     */
    private boolean receiverDisabled;
    /**
     * Set to true only on a fresh launch in onCreate and cleared by openDeviceView, so one
     * instance starts the device screen at most once.
     */
    private boolean allowIntent;

    private MenuItem scanMenuItem;

    private SwipeRefreshLayout pullToRefresh;
    private TextView textViewStatusValue;
    private ImageView imageView;
    private ProgressBar progressBar;

    /**
     * Reset on CONNECTING and captured on INITIALIZING, so the 769 error branch of the receiver
     * knows which hardware failed and which address to pass on.
     */
    private int hardwareType;
    private String macAddress;
    /**
     * Starts at 0, which is BUTTON_NONE.
     */
    private int barButton;

    private RaldeFenManager manager;
    private LocalBroadcastManager localBroadcastManager;

    private TextView textViewDeviceDiscoveryLocationTip;

    /**
     * Serves the toolbar action for both the cancel and the disconnect states.
     */
    private void disconnect() {
        manager.disconnect();
    }

    /**
     * Stops any scan, empties the list and starts a new scan after REFRESH_SCAN_TIMEOUT. It does
     * nothing while the close timer runs, while the requirements check fails, or while RaldeFen
     * is not disconnected.
     */
    private void restartScan() {
        if (delay) {  //do not start scan while waiting before closing the window
            updateUI();
            return;
        }

        // When a permission is requested here, onRequestPermissionsResult calls restartScan again
        // once RaldeFenUI reports the result as handled.
        if (RaldeFenUI.checkRequirements(this, getSupportFragmentManager(), manager, true)) {
            if (manager.raldeFenDisconnected()) { //do not scan while RaldeFen is connected
                // Both flags are set before stopDeviceScan, so the SCAN_FINISHED it triggers is
                // ignored and the UI stays in the scanning state.
                isScanning = true;
                isRestarting = true;
                updateUI();
                manager.stopDeviceScan();
                scanData.clear();
                scanData.updateArrayList(this, itemArrayList);
                reloadData();
                // Gives the stopped scan REFRESH_SCAN_TIMEOUT (500 ms) before the new request; if
                // the activity pauses first, stopScan removes this task.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                }, REFRESH_SCAN_TIMEOUT);
            }
        }
    }

    /**
     * Clears the list again so results that came in during the 500 ms wait are dropped, then
     * requests an LE or classic scan according to leScan.
     */
    private void startScan() {
        scanData.clear();
        scanData.updateArrayList(this, itemArrayList);
        manager.startDeviceScan(leScan);
    }

    /**
     * Removes every pending handler task, which includes a queued startScan and the close timer
     * from postDelay; onResume re-posts the latter from the delay flag.
     */
    private void stopScan() {
        isScanning = false;
        handler.removeCallbacksAndMessages(null);
        manager.stopDeviceScan();
    }

    /**
     * There are three indicator states: spinner only (busy), nothing shown (idle), and image only
     * (done, used on READY).
     */
    private void showBusy() {
        imageView.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideBusy() {
        imageView.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showDone() {
        imageView.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Rebuilds ScanData from the manager's full list of discovered peripherals rather than
     * applying changes, so each SCAN_UPDATED replaces the list contents.
     */
    private void prepareData() {
        scanData.clear();
        for (RaldeFenPeripheralInfo item : manager.getDiscoveredPeripherals()) {
            scanData.addDevice(item);
        }
        scanData.updateArrayList(this, itemArrayList);
    }

    private void reloadData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps Bluetooth on/off, the connection state and isScanning to status text, toolbar action
     * and indicator. For example, Bluetooth on, DISCONNECTED, not scanning and zero devices gives
     * the rescan button, no spinner and the no-devices text. With Bluetooth off the list is
     * emptied whatever the connection state.
     */
    private void updateUI() {
        String status = "";
        int connectionState = manager.getConnectionState();

        if (bluetoothAdapter.isEnabled()) {
            switch (connectionState) {
                case RaldeFenManager.STATE_DISCONNECTED:
                    if (isScanning) {
                        barButton = BUTTON_NONE;
                        updateBarButton();
                        showBusy();
                        status = getString(R.string.scan_text_scanning);
                    } else {
                        barButton = BUTTON_RESTART; //rescan button
                        updateBarButton();
                        hideBusy();
                        if (scanData.getCount() == 0) {
                            status  = getString(R.string.scan_text_no_devices);
                        } else {
                            status = getString(R.string.scan_text_select_device);
                        }
                    }
                    break;

                case RaldeFenManager.STATE_CONNECTING:
                    barButton = BUTTON_CANCEL; //cancel button
                    updateBarButton();
                    showBusy();
                    status = getString(R.string.state_raldefen_connecting);
                    break;

                // INITIALIZING leaves the indicator as CONNECTING set it and only changes the
                // text.
                case RaldeFenManager.STATE_INITIALIZING:
                    barButton = BUTTON_CANCEL; //cancel button
                    updateBarButton();
                    status = getString(R.string.state_raldefen_initializing);
                    break;

                case RaldeFenManager.STATE_READY:
                    barButton = BUTTON_DISCONNECT; //disconnect button
                    updateBarButton();
                    showDone();
                    status = getString(R.string.state_raldefen_ready);
                    // postDelay ignores calls while its timer is pending, so repeated READY
                    // updates schedule only one close.
                    postDelay();
                    break;
            }
        } else {
            status = getString(R.string.scan_text_bluetooth_off);

            barButton = BUTTON_RESTART; //rescan button
            updateBarButton();
            hideBusy();
            scanData.clear();
            scanData.updateArrayList(this, itemArrayList); //update ScanData
        }

        textViewStatusValue.setText(status);
    }

    /**
     * Does nothing unless the manager reports RaldeFen ready when the close timer fires.
     */
    private void openDeviceViewForConnectedDevice() {
        if (manager.raldeFenReady()) {
            RaldeFenDeviceData deviceData = manager.getConnectedRaldeFenDeviceData();
            Bundle args = new Bundle();
            // These extras use the same keys as showDeviceManagementDialog, so
            // DeviceManagementActivity gets the same bundle shape from both paths.
            args.putString("mac_address", deviceData.getMacAddress());
            args.putBoolean("bluetooth_le", deviceData.isBluetoothLE());
            openDeviceView(args);
        }
    }

    /**
     * Called from ManageDeviceDialogFragment with the arguments built by
     * showDeviceManagementDialog.
     */
    private void openDeviceViewForStoredDevice(Bundle args) {
        openDeviceView(args);
    }

    /**
     * allowIntent lets only the first call start the screen, whether it comes from the dialog or
     * the close timer. receiverDisabled stops broadcasts from reaching this finishing activity.
     */
    private void openDeviceView(Bundle args) {
        if (allowIntent) {
            Intent i = new Intent(DeviceDiscoveryActivity.this, DeviceManagementActivity.class);
            i.putExtras(args);
            startActivity(i);
            allowIntent = false;
            receiverDisabled = true;
            finish();
        }
    }

    private void postDelay() {
        //close this window in a moment
        if (!delay) {
            // delay is set before posting, so restartScan returns early for the whole CLOSE_DELAY
            // window.
            delay = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the check, so if the device is no longer ready nothing opens
                    // and a later restartScan may scan again.
                    delay = false;
                    openDeviceViewForConnectedDevice();
                }
            }, CLOSE_DELAY);
        }
    }

    /**
     * Local broadcasts from the RaldeFen API. Ignored while receiverDisabled is set, which
     * happens after another screen has been started from here.
     */
    private final BroadcastReceiver mScanAndStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (receiverDisabled) {
                return;
            }
            if ("com.raldefen.api.CONNECTION_STATE_UPDATE".equals(action)) {
                // A missing ERROR_CODE reads as 0, which takes the plain updateUI branch below.
                int error = intent.getIntExtra("ERROR_CODE", 0);
                int state = intent.getIntExtra("CONNECTION_STATE", 0);
                // CONNECTING forgets the previous device, so a failed new attempt never reports an
                // old type or address.
                if (state == RaldeFenManager.STATE_CONNECTING) {
                    hardwareType = RaldeFenManager.HARDWARE_TYPE_UNKNOWN;
                    macAddress = null;
                }
                if (state == RaldeFenManager.STATE_INITIALIZING) {
                    // Read at INITIALIZING, when the connection manager can report the connected
                    // hardware type.
                    hardwareType = manager.getPrivateAccess().getConnectionManager().getConnectedHardwareType();
                    macAddress = manager.getConnectedRaldeFenMacAddress();
                }

                // 769 is the code DeviceVerificationFirmwareManager passes to disconnect when its
                // init timer expires. For the BT40_NRF type this opens NRFUpdateActivity with the
                // captured address instead of rescanning, and receiverDisabled is set first so
                // later broadcasts are ignored.
                if ((error == 769) && (hardwareType == RaldeFenManager.HARDWARE_TYPE_BT40_NRF)) {
                    delay = false;
                    updateUI();

                    Intent i = new Intent(DeviceDiscoveryActivity.this, NRFUpdateActivity.class);
                    i.putExtra("mac_address", macAddress);
                    receiverDisabled = true;
                    startActivity(i);

                } else if (error != 0) {
                    delay = false;
                    // Any other error cancels a pending close and restarts the scan. restartScan
                    // does nothing unless the manager reports RaldeFen disconnected.
                    restartScan();
                } else {
                    updateUI();
                }
            }
            if ("com.raldefen.api.ACTION_SCAN_STARTED".equals(action)) {
                // A started scan ends a restart, so later SCAN_FINISHED broadcasts are honoured
                // again.
                isRestarting = false;
                isScanning = true;
                updateUI();
            }
            if ("com.raldefen.api.ACTION_SCAN_FINISHED".equals(action)) {
                if (!isRestarting) {
                    isScanning = false;
                    updateUI();
                }
            }
            if ("com.raldefen.api.ACTION_SCAN_UPDATED".equals(action)) {
                // The list is rebuilt from the manager on every update and the adapter is then
                // notified.
                prepareData();
                reloadData();
            }
        }
    };

    /**
     * Follows the system adapter: ON restarts the scan, TURNING_OFF stops it, and OFF redraws,
     * which takes updateUI's Bluetooth-off branch and clears the list.
     */
    private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (receiverDisabled) {
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    restartScan();
                }
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    stopScan();
                }
                if (state == BluetoothAdapter.STATE_OFF) {
                    updateUI();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_discovery);

        Toolbar actionToolBar = findViewById(R.id.toolbar);

        setSupportActionBar(actionToolBar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        manager = AndroidHelper.getRaldeFenManager(getApplication());

        itemArrayList = new ArrayList<>();
        adapter = new ScanListAdapter(this, itemArrayList);

        imageView = findViewById(R.id.imageViewDeviceDiscovery);
        progressBar = findViewById(R.id.progressBarDeviceDiscovery);
        textViewStatusValue = findViewById(R.id.textViewDeviceDiscoveryStatusValue);
        textViewDeviceDiscoveryLocationTip = findViewById(R.id.textViewDeviceDiscoveryLocationTip);

        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once; progress is shown by progressBar
                // instead.
                pullToRefresh.setRefreshing(false);
                restartScan();
            }
        });

        Button helpButton = findViewById(R.id.buttonDeviceDiscoveryHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpUtils.showHelpEntry(DeviceDiscoveryActivity.this, "help_help_connection");
            }
        });

        ListView lv = findViewById(R.id.listViewDeviceDiscovery);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Rows marked as sections do nothing on tap; every other row is cast to
                // ScanListDeviceItem.
                ScanListItem item = itemArrayList.get(position);
                if (!item.isSection()) {
                    ScanListDeviceItem sitem = (ScanListDeviceItem) item;
                    RaldeFenPeripheralInfo peripheralInfo = sitem.getPeripheralInfo();
                    // Saved devices are not connected from here; the dialog leads to the
                    // management screen for the stored address.
                    if (sitem.isSaved()) {
                        showDeviceManagementDialog(peripheralInfo.getMacAddress(), peripheralInfo.isBluetoothLE());
                    } else {
                        // The scan is stopped before connecting, since restartScan refuses to scan
                        // unless RaldeFen is disconnected.
                        stopScan();
                        //connect and verify device
                        if (peripheralInfo.isBluetoothLE()) {
                            // BLE devices connect directly. Classic devices first get the PIN
                            // notice, whose OK button calls connectAndVerify.
                            connectAndVerify(peripheralInfo.getMacAddress(), peripheralInfo.isBluetoothLE());
                        } else {
                            showPINDialog(peripheralInfo.getMacAddress(), peripheralInfo.isBluetoothLE());
                        }
                    }
                }
            }
        });

        // Filled from any peripherals the manager already holds, so the list can show devices
        // before the first scan event.
        scanData = new ScanData(manager);
        prepareData();
        handler = new Handler();

        leScan = getIntent().getBooleanExtra("le_scan", true);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //intents
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Filter for the manager's local broadcasts. The receiver is registered here and
        // unregistered in onDestroy, so it lives as long as the activity and receiverDisabled
        // mutes it in between.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.raldefen.api.CONNECTION_STATE_UPDATE");
        intentFilter.addAction("com.raldefen.api.ACTION_SCAN_STARTED");
        intentFilter.addAction("com.raldefen.api.ACTION_SCAN_FINISHED");
        intentFilter.addAction("com.raldefen.api.ACTION_SCAN_TIMEDOUT");
        intentFilter.addAction("com.raldefen.api.ACTION_SCAN_UPDATED");
        localBroadcastManager.registerReceiver(mScanAndStateReceiver, intentFilter);

        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothAdapterReceiver, intentFilter);

        // Restores the values onSaveInstanceState wrote; allowIntent is set only when there is no
        // saved state.
        if (savedInstanceState != null) {
            hardwareType = savedInstanceState.getInt(EXTRA_HARDWARE_TYPE, 0);
            macAddress = savedInstanceState.getString("mac_address");
            delay = savedInstanceState.getBoolean(EXTRA_DELAY);
        } else {
            allowIntent = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_HARDWARE_TYPE, hardwareType);
        // Lets a close that was pending survive recreation; onResume re-arms it with the full
        // CLOSE_DELAY.
        outState.putString("mac_address", macAddress);
        // Lets a close that was pending survive recreation; onResume re-arms it with the full
        // CLOSE_DELAY.
        outState.putBoolean(EXTRA_DELAY, delay);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Stopping the scan also drops handler tasks, including the close timer; onResume re-posts
        // it while delay is still set.
        stopScan();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the receivers, because a screen started from here set receiverDisabled before
        // this activity went to the background.
        receiverDisabled = false;
        // A close that onPause removed, or that was pending before recreation, is posted again.
        if (delay) {
            delay = false;
            postDelay();
        }
        // With Bluetooth off no scan is tried: updateUI shows the off state, and the adapter
        // receiver restarts the scan when it turns on.
        if (bluetoothAdapter.isEnabled()) {
            restartScan();
        } else {
            updateUI();
        }

        // The location tip is shown only while RaldeFenAndroidUtils reports location as disabled.
        if (RaldeFenAndroidUtils.isLocationEnabled(this)) {
            textViewDeviceDiscoveryLocationTip.setVisibility(View.GONE);
        } else {
            textViewDeviceDiscoveryLocationTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers and drops handler tasks, so no delayed startScan or close
        // runs after destruction.
        localBroadcastManager.unregisterReceiver(mScanAndStateReceiver);
        unregisterReceiver(mBluetoothAdapterReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);

        // Only the first menu item is used. updateBarButton is called here because updateUI may
        // have run before the menu existed, and it skips while scanMenuItem is null.
        scanMenuItem = menu.getItem(0);

        updateBarButton();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        // The one toolbar action means rescan, cancel or disconnect depending on barButton;
        // BUTTON_NONE does nothing.
        if (id == R.id.action_scan_rescan) {
            if (barButton == BUTTON_RESTART) {
                restartScan();
            }
            if ((barButton == BUTTON_CANCEL) || (barButton == BUTTON_DISCONNECT)) {
                disconnect();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateBarButton() {
        //show/hide refresh button
        if (scanMenuItem != null) {
            if (barButton == BUTTON_NONE) {
                scanMenuItem.setTitle("");
                scanMenuItem.setVisible(false);
            }
            if (barButton == BUTTON_RESTART) {
                scanMenuItem.setTitle(R.string.scan_action_rescan);
                scanMenuItem.setVisible(true);
            }
            if (barButton == BUTTON_CANCEL) {
                scanMenuItem.setTitle(R.string.action_cancel);
                scanMenuItem.setVisible(true);
            }
            if (barButton == BUTTON_DISCONNECT) {
                scanMenuItem.setTitle(R.string.action_disconnect);
                scanMenuItem.setVisible(true);
            }
        }
    }

    /**
     * A new DeviceVerificationFirmwareManager is installed before connect, so its handshake and
     * timeout apply to this connection and it is the one that sets READY.
     */
    private void connectAndVerify(String macAddress, boolean isBleDevice) {
        FirmwareManager fwManager = new DeviceVerificationFirmwareManager(manager);
        manager.getPrivateAccess().setFirmwareManager(fwManager);
        manager.connect(macAddress, isBleDevice);
    }

    /**
     * Looks up the activity through getActivity at click time rather than holding a reference, so
     * a recreated dialog reaches the current activity; the arguments are passed on unchanged.
     */
    public static class ManageDeviceDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = requireActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.scan_dialog_title_management);
            builder.setMessage(R.string.scan_dialog_text_management);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    DeviceDiscoveryActivity a = (DeviceDiscoveryActivity) getActivity();
                    if (a != null) {
                        a.openDeviceViewForStoredDevice(getArguments());
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    private void showDeviceManagementDialog(String macAddress, boolean isBleDevice) {
        ManageDeviceDialogFragment f = new ManageDeviceDialogFragment();
        Bundle args = new Bundle();
        args.putString("mac_address", macAddress);
        args.putBoolean("bluetooth_le", isBleDevice);
        f.setArguments(args);
        f.show(getSupportFragmentManager(), "ManageDeviceDialogFragment");
    }

    /**
     * Shows the pairing PIN notice. OK calls connectAndVerify with the address and transport type
     * stored in its arguments by showPINDialog.
     */
    public static class PINDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            Bundle args = getArguments();
            String macAddress = args.getString("mac_address");
            boolean isBleDevice = args.getBoolean("bluetooth_le");

            builder.setTitle(R.string.title_info);
            builder.setMessage(R.string.scan_text_pairing_pin_info);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    DeviceDiscoveryActivity a = (DeviceDiscoveryActivity) getActivity();
                    if (a != null) {
                        a.connectAndVerify(macAddress, isBleDevice);
                    }

                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }



    private void showPINDialog(String macAddress, boolean isBleDevice) {
        PINDialogFragment f = new PINDialogFragment();
        Bundle args = new Bundle();
        args.putString("mac_address", macAddress);
        args.putBoolean("bluetooth_le", isBleDevice);
        f.setArguments(args);
        f.show(getSupportFragmentManager(), "PINDialogFragment");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanning resumes only when RaldeFenUI returns true for this permission result.
        if (RaldeFenUI.onRequestPermissionsResult(this, getSupportFragmentManager(), permissions, grantResults, requestCode)) {
            restartScan();
        }
    }

}
