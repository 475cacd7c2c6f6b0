/*
 * Manages one process-wide session with a RaldeFen device: it starts connection attempts, tracks
 * connection and USB state, routes received packets and tells listeners by local broadcast and by
 * callbacks. ConnectionManager does the link work and reports back through
 * RaldeFenManagerPrivateAccess. Each state change and packet flows through that inner class into
 * the firmware manager, the HID buffers and local broadcasts. Connection state, error code, timers
 * and last-attempt data live in static fields, so all callers share them through the instance that
 * getInstance creates. A Handler loop polls for inactivity while a connection is initializing or
 * active.
 */
package com.raldefen.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.raldefen.api.connection.ConnectionManager;
import com.raldefen.api.connection.DeviceScanner;
import com.raldefen.api.connection.RaldeFenPeripheralInfo;
import com.raldefen.api.connection.packet.FirmwareInfo;
import com.raldefen.api.connection.packet.RaldeFenStatusUpdate;
import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.api.hid.HIDBuffersManager;
import com.raldefen.api.hid.RaldeFenConsumer;
import com.raldefen.api.hid.RaldeFenGamepad;
import com.raldefen.api.hid.RaldeFenKeyboard;
import com.raldefen.api.hid.RaldeFenMouse;
import com.raldefen.api.hid.RaldeFenTouchScreen;
import com.raldefen.api.security.EncryptionManager;

import java.util.List;

public class RaldeFenManager {

    //HID interfaces
    public static final int HID_INTERFACE_KEYBOARD = 1;
    /**
     * Each interface constant is a distinct single bit (1, 2, 4).
     */
    public static final int HID_INTERFACE_MOUSE = 2;
    public static final int HID_INTERFACE_CONSUMER = 4;
    //custom HID reports:
    public static final byte HID_REPORT_ID_CONSUMER = 0x01;
    public static final byte HID_REPORT_ID_SYSTEM = 0x02;
    public static final byte HID_REPORT_ID_GAMEPAD = 0x03;
    public static final byte HID_REPORT_ID_TOUCH_SCREEN = 0x04;

    //RaldeFen units states
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Connection states; setConnectionState sends each new value in the EXTRA_CONNECTION_STATE
     * extra of ACTION_CONNECTION_STATE_UPDATE.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_INITIALIZING = 2;
    public static final int STATE_USB_NOT_READY = 3;
    public static final int STATE_USB_SUSPENDED = 4;
    public static final int STATE_READY = 5;

    /**
     * Disconnect reasons; didDisconnect stores one as mLastErrorCode, which goes out with every
     * state broadcast, and hands any value other than DISC_REASON_UNKNOWN to the listener's
     * showErrorMessage.
     */
    public static final int DISC_REASON_UNKNOWN = 0x00;
    public static final int DISC_REASON_ERROR = 0x01;
    public static final int DISC_REASON_APP_DISCONNECTED = 0x10;
    public static final int DISC_REASON_UTILITY_DISCONNECTED = 0x21;
    public static final int DISC_REASON_UTILITY_CANCELLED = 0x22;
    public static final int DISC_REASON_UTILITY_FORCED = 0x23;
    public static final int DISC_REASON_UTILITY_BROADCAST = 0x24;

    public static final int KEY_REQUEST_KEY_REMOVED = 0;
    public static final int KEY_REQUEST_KEY_CHANGED = 2;
    public static final int KEY_REQUEST_KEY_MISSING = 1;
    public static final int KEY_REQUEST_KEY_INVALID = 3;

    public static final int PasswordProtectionDisabledOK =   0x00;
    public static final int PasswordProtectionEnabledOK =    0x01;
    public static final int PasswordProtectionDisabledHasKey=0x02;
    public static final int PasswordProtectionEnabledNoKey = 0x03;
    public static final int PasswordProtectionEnabledInvalidKey = 0x04;

    public static final int HARDWARE_TYPE_UNKNOWN = 0x00;
    public static final int HARDWARE_TYPE_SOFT = 0x01;
    public static final int HARDWARE_TYPE_BT20_HC = 0x02;
    public static final int HARDWARE_TYPE_BT40_HM = 0x03;
    public static final int HARDWARE_TYPE_BT40_NRF = 0x04;

    public static final int REMIND_TO_UNPLUG_DISABLED = 0x00;
    public static final int REMIND_TO_UNPLUG_ON_FAILURE = 0x01;
    public static final int REMIND_TO_UNPLUG_ALWAYS = 0x02;

    /**
     * USB states are stored through setUSBState, and setConnectionState resets them to
     * USB_DISCONNECTED when the state changes to connecting, initializing or disconnected.
     */
    public static final int USB_DISCONNECTED = 0; //no device connected
    public static final int USB_ATTACHED = 1; //device attached
    public static final int USB_POWERED = 2; //host present
    public static final int USB_SUSPENDED = 3; //host asleep
    public static final int USB_ADDRESSED = 4; //enumeration has started
    public static final int USB_CONFIGURED = 5; //HID device is configured

    /**
     * Stored in lastConnectionAttemptMode by each connect entry point so that
     * retryConnectionAttempt can repeat the same kind of attempt.
     */
    public static final int CONNECTION_MODE_NONE = 0;
    public static final int CONNECTION_MODE_CUSTOM_DEVICE = 1;
    public static final int CONNECTION_MODE_LAST_DEVICE = 2;
    public static final int CONNECTION_MODE_AUTO_CONNECT_LAST_DEVICE = 3;
    public static final int CONNECTION_MODE_NEAREST_DEVICE = 4;

    //broadcast
    public static final String ACTION_PACKET_RECEIVED = "com.raldefen.api.PACKET_RECEIVED";

    //broadcast extras

    public static final String EXTRA_RX_PACKET = "RX_PACKET";

    public static final String ACTION_BUFFER_EMPTY = "com.raldefen.api.ACTION_BUFFER_EMPTY";
    public static final String ACTION_LOCAL_BUFFER_EMPTY = "com.raldefen.api.ACTION_LOCAL_BUFFER_EMPTY";
    public static final String ACTION_KEYBOARD_LEDS_UPDATED = "com.raldefen.api.ACTION_KEYBOARD_LEDS_UPDATED";
    public static final String EXTRA_KEYBOARD_LEDS = "KEYBOARD_LEDS";

    /**
     * The EXTRA_ERROR_CODE value in this broadcast is the last error code, which stays
     * DISC_REASON_UNKNOWN from resetConnection until a disconnect records a reason.
     */
    public static final String ACTION_CONNECTION_STATE_UPDATE = "com.raldefen.api.CONNECTION_STATE_UPDATE";
    public static final String EXTRA_CONNECTION_STATE = "CONNECTION_STATE";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_HID_INTERFACE = "HID_INTERFACE";

    public static final String ACTION_SCAN_UPDATED = "com.raldefen.api.ACTION_SCAN_UPDATED";
    public static final String ACTION_SCAN_TIMEDOUT = "com.raldefen.api.ACTION_SCAN_TIMEDOUT";
    public static final String ACTION_SCAN_FINISHED = "com.raldefen.api.ACTION_SCAN_FINISHED";
    public static final String ACTION_SCAN_STARTED = "com.raldefen.api.ACTION_SCAN_STARTED";

    /**
     * Interval in milliseconds between inactivity checks.
     */
    private static final int INACTIVITY_CHECK_INTERVAL = 1000;

    /**
     * Set by the constructor and read by the static inactivity task; while it is null the task
     * stops rescheduling itself.
     */
    private static RaldeFenManager mInstance = null;
    private RaldeFenManagerPrivateAccess mPrivateAccess;
    private RaldeFenManagerListener mListener;

    private Application mApp;
    private Context mCtx;
    private LocalBroadcastManager mLocalBroadcastManager;

    private SharedPreferences mPrefs;
    private RaldeFenDeviceDatabase mDeviceDatabase;

    private EncryptionManager mEncryptionManager;
    private ConnectionManager mConnectionManager;
    private FirmwareManager mFirmwareManager;
    private DeviceScanner mDeviceScanner;

    private HIDBuffersManager mBuffersManager;

    /**
     * Stays at 0 from resetConnection until a valid firmware info packet arrives.
     */
    private static int mFirmwareVersion;

    private static int mConnectionState;
    private static boolean encryptionEnabled;

    private static long mLastActionTime; //holds time of last sent packet or action (used to check for inactivity)
    /**
     * Both values come from setConnectionOptions. The timeout is handed to ConnectionManager at
     * the start of each attempt. The inactivity limit is in milliseconds, and 0 or less turns the
     * inactivity check off.
     */
    private static int mConnectionTimeout;
    private static int mConnectionMaxInactivity;
    private static int mUSBState;
    private static byte mKeyboardLEDs;
    //timestamp and value for last error that occurred:
    private static long mLastErrorTime;
    private static int mLastErrorCode;

    /**
     * Remembers the last attempt so retryConnectionAttempt can repeat it. The MAC and BLE flag are
     * written by every connect entry point, not just the custom-device one.
     */
    private static int lastConnectionAttemptMode = CONNECTION_MODE_NONE;
    private static String lastConnectionAttemptRaldeFenMacAddress;
    private static boolean lastConnectionAttemptRaldeFenIsBluetoothLE;

    //interfaces
    private RaldeFenKeyboard raldeFenKeyboard;
    private RaldeFenMouse raldeFenMouse;
    private RaldeFenConsumer raldeFenConsumer;
    private RaldeFenTouchScreen raldeFenTouchScreen;
    private RaldeFenGamepad raldeFenGamepad;

    //handling connection. Check last action time etc.
    private static Handler mConnectionInactivityHandler = new Handler();
    /**
     * new Handler() with no argument binds to the looper of the thread that first loads this
     * class, so that thread needs a looper.
     */
    private static Runnable mConnectionInactivityTask = new Runnable() {
        public void run() {
            if (mInstance != null) {
                // The task reposts itself before it checks. If checkInactivity disconnects, the
                // move to STATE_DISCONNECTED calls removeCallbacksAndMessages(null), which removes
                // this just-posted run and ends the loop. Posting after the check would keep the
                // loop running after the disconnect.
                mConnectionInactivityHandler.postDelayed(mConnectionInactivityTask, INACTIVITY_CHECK_INTERVAL);
                mInstance.checkInactivity();
            }
        }
    };

    //public methods
    private RaldeFenManager(Application app) {
        // Assigned before the collaborators below are built, each of which receives this instance.
        mInstance = this;
        mPrivateAccess = new RaldeFenManagerPrivateAccess();
        mApp = app;
        mCtx = mApp.getApplicationContext();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mCtx);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        mDeviceDatabase = new RaldeFenDeviceDatabase(mCtx);
        mEncryptionManager = new EncryptionManager();
        mConnectionManager = new ConnectionManager(mCtx, this);
        mFirmwareManager = new HIDFirmwareManager(this); //firmware manager will not run until connection is established
        mDeviceScanner = new DeviceScanner(mCtx);
        mConnectionState = STATE_DISCONNECTED;

        mBuffersManager = new HIDBuffersManager(mLocalBroadcastManager, this);

        raldeFenKeyboard = new RaldeFenKeyboard(this);
        raldeFenMouse = new RaldeFenMouse(this);
        raldeFenConsumer = new RaldeFenConsumer(this);
        raldeFenTouchScreen = new RaldeFenTouchScreen(this);
        raldeFenGamepad = new RaldeFenGamepad(this);
    }

    /**
     * The Application from the first call builds the instance, and later calls get that same
     * instance whatever argument they pass.
     */
    public static synchronized RaldeFenManager getInstance(Application app) {
        if (mInstance == null) {
            mInstance = new RaldeFenManager(app);
        }
        return mInstance;
    }

    public HIDBuffersManager getBuffersManager() {
        return mBuffersManager;
    }

    /**
     * Gives collaborators such as ConnectionManager and the firmware manager the callbacks that
     * change internal state.
     */
    public synchronized RaldeFenManagerPrivateAccess getPrivateAccess() {
        return mPrivateAccess;
    }

    public void setListener(RaldeFenManagerListener listener) {
        mListener = listener;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public int getUSBState() {
        return mUSBState;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public int getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * Inner class, so every method here reads and writes the outer manager's fields and the shared
     * static state.
     */
    public class RaldeFenManagerPrivateAccess {
        private RaldeFenManagerPrivateAccess() {}

        //used with connection manager:
        public void disconnect(int reason) {
            // Closes the link first and then records the reason. Passing a non-zero reason forces
            // a broadcast and an error callback even when the state is already disconnected.
            mConnectionManager.disconnect();
            didDisconnect(reason);
        }

        /**
         * The error code is set before setConnectionState so the broadcast carries it and the
         * same-state check is bypassed. For example, didDisconnect(DISC_REASON_ERROR) while
         * already disconnected still broadcasts and shows the error.
         */
        public void didDisconnect(int errorCode) {
            mLastErrorCode = errorCode;
            mLastErrorTime = System.currentTimeMillis();
            setConnectionState(STATE_DISCONNECTED);
            if (mLastErrorCode != DISC_REASON_UNKNOWN) {
                showErrorDialog(mLastErrorCode);
            }
        }

        public void setConnectionState(int connectionState) {
            // A repeated state is broadcast only while an error code is set. For example, with
            // mLastErrorCode at 0, STATE_CONNECTING twice in a row broadcasts once. After a
            // disconnect with reason 0x01, every call broadcasts until resetConnection clears the
            // code.
            if ( (mConnectionState != connectionState) || (mLastErrorCode != DISC_REASON_UNKNOWN) ) { //error code is always broadcasted when disconnect is called
                mConnectionState = connectionState;

                switch (mConnectionState) {
                    case STATE_INITIALIZING:
                        // Starting the inactivity clock here gives the device the full
                        // mConnectionMaxInactivity before the first check can disconnect.
                        mLastActionTime = System.currentTimeMillis();
                        // Removes any earlier loop so that only one inactivity task is ever
                        // pending.
                        mConnectionInactivityHandler.removeCallbacksAndMessages(null);
                        if (mConnectionMaxInactivity > 0) {
                            mConnectionInactivityHandler.postDelayed(mConnectionInactivityTask, INACTIVITY_CHECK_INTERVAL);
                        }
                        mUSBState = USB_DISCONNECTED;
                        // The firmware manager takes over the device handshake from this point on.
                        mFirmwareManager.startInitialization();

                        // Clearing the failed flag and storing the MAC is what later allows
                        // autoConnectLastRaldeFen and connectToLastRaldeFen to reach this
                        // device.
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putBoolean("raldefen_auto_connect_failed", false);
                        editor.putString("raldefen_most_recently_connected_device", mConnectionManager.getMacAddress());
                        editor.apply();
                        break;
                    case STATE_DISCONNECTED:
                        // STATE_USB_NOT_READY, STATE_USB_SUSPENDED and STATE_READY fall through
                        // this switch and only store the state and broadcast it.
                        mFirmwareManager.reset();
                        mConnectionInactivityHandler.removeCallbacksAndMessages(null);
                        mUSBState = USB_DISCONNECTED;
                        break;
                    case STATE_CONNECTING:
                        mUSBState = USB_DISCONNECTED;
                        break;
                }

                Intent i = new Intent();
                i.setAction(ACTION_CONNECTION_STATE_UPDATE);
                i.putExtra(EXTRA_CONNECTION_STATE, mConnectionState);
                i.putExtra(EXTRA_ERROR_CODE, mLastErrorCode);
                mLocalBroadcastManager.sendBroadcast(i);
            }
        }

        public void setUSBState(int usbState) {
            mUSBState = usbState;
        }

        public void setEncryptionStatus(boolean status) {
            encryptionEnabled = status;
        }

        /**
         * Handles each packet that ConnectionManager receives. The order is state and LED updates,
         * then firmware info, then the firmware manager, then the broadcasts, so any receiver sees
         * state already updated.
         */
        public void processPacket(RxPacket packet) {
            byte cmd = packet.getCmd();

            boolean ledsUpdated = false;
            if (cmd == 47) { //status update
                RaldeFenStatusUpdate statusUpdate = new RaldeFenStatusUpdate(packet);
                // Buffers learn the device-side state from every status packet, whether or not the
                // LEDs changed.
                mBuffersManager.updateState(statusUpdate);
                // LEDs are reported only when they change. Since resetConnection sets them to 0, a
                // first status packet with LEDs 0 sends no LED broadcast.
                if (mKeyboardLEDs != statusUpdate.getKeyboardLEDs()) {
                    mKeyboardLEDs = statusUpdate.getKeyboardLEDs();
                    raldeFenKeyboard.setLEDs(mKeyboardLEDs);
                    ledsUpdated = true;
                }
            }

            if (cmd == 16) { //firmware info
                FirmwareInfo info = new FirmwareInfo(packet);
                if (info.isValid()) {
                    mFirmwareVersion = info.getFirmwareVersion();
                }
                // Runs even when the info is invalid, and then it reuses the previous version,
                // which is 0 right after resetConnection.
                mBuffersManager.setup(mFirmwareVersion);
            }
            // Every packet, status and firmware info included, also reaches the firmware manager.
            mFirmwareManager.processPacket(packet);

            if (ledsUpdated) {
                Intent ledsIntent = new Intent();
                ledsIntent.setAction(ACTION_KEYBOARD_LEDS_UPDATED);
                ledsIntent.putExtra(EXTRA_KEYBOARD_LEDS, mKeyboardLEDs);
                mLocalBroadcastManager.sendBroadcast(ledsIntent);
            }

            // Every packet is broadcast whole under EXTRA_RX_PACKET after any LED broadcast.
            Intent i = new Intent();
            i.setAction(ACTION_PACKET_RECEIVED);
            i.putExtra(EXTRA_RX_PACKET, packet);
            mLocalBroadcastManager.sendBroadcast(i);
        }

        /**
         * Returns null when not connected. An unknown MAC gets a new entry named from
         * getNextAvailableName("RaldeFen"). A known entry is returned unchanged.
         */
        public RaldeFenDeviceData addConectedDeviceToDatabase() {
            RaldeFenDeviceData device = null;
            if (mConnectionManager.isConnected()) {
                device = mDeviceDatabase.getDeviceData(mConnectionManager.getMacAddress());
                if (device == null) {
                    String name = mDeviceDatabase.getNextAvailableName("RaldeFen");
                    // Hardware type comes from the live connection, not from any stored record.
                    device = new RaldeFenDeviceData(name, mConnectionManager.getMacAddress(), mConnectionManager.getConnectedHardwareType());
                    mDeviceDatabase.addDeviceData(device);
                }
            }
            return device;
        }

        public RaldeFenDeviceDatabase getDeviceDatabase() {
            return mDeviceDatabase;
        }

        public void setDeviceDatabase(RaldeFenDeviceDatabase database) {
            mDeviceDatabase = database;
        }

        public ConnectionManager getConnectionManager() {
            return mConnectionManager;
        }

        public EncryptionManager getEncryptionManager() {
            return mEncryptionManager;
        }

        public void setFirmwareManager(FirmwareManager manager) {
            mFirmwareManager = manager;
            // If the device is not ready yet, initialization of the new manager starts on the next
            // move to STATE_INITIALIZING.
            if (raldeFenReady()) { //if already connected
                mFirmwareManager.startInitialization();
            }
        }

        public FirmwareManager getFirmwareManager() {
            return mFirmwareManager;
        }

        public void dummyAction() {
            /*
            call when calling sendPacket manually with ConnectionManager
            in order to avoid disconnection on inactivity
            */
            mLastActionTime = System.currentTimeMillis();
        }

        /**
         * The show methods call the listener only when one is set, and otherwise the request is
         * dropped.
         */
        void showErrorDialog(int errorCode) {
            if (mListener != null) {
                mListener.showErrorMessage(errorCode);
            }
        }

        void showEncryptionKeyDialog(RaldeFenDeviceData device, int reason) {
            if (mListener != null) {
                mListener.showEncryptionKeyDialog(device, reason);
            }
        }

        void showFirmwareUpdateDialog(RaldeFenDeviceData device) {
            if (mListener != null) {
                mListener.showFirmwareUpdateDialog(device);
            }
        }

        void showUSBHostResumeDialog() {
            if (mListener != null) {
                mListener.showUSBHostResumeDialog();
            }
        }
    }

    /**
     * Runs before each new attempt so that state from the previous session does not leak into it.
     * Buffers go back to version 0 until firmware info arrives, and the error code goes back to
     * DISC_REASON_UNKNOWN.
     */
    private void resetConnection() {
        mBuffersManager.setup(0);
        mLastErrorCode = DISC_REASON_UNKNOWN;
        mLastErrorTime = 0;
        mUSBState = USB_DISCONNECTED;
        mKeyboardLEDs = 0;
        raldeFenKeyboard.setLEDs(mKeyboardLEDs);
        encryptionEnabled = false;
        mFirmwareVersion = 0;
    }

    /**
     * Call this before connecting. The timeout is read when an attempt starts, and the inactivity
     * limit is read when the state moves to initializing and again on every check.
     */
    public void setConnectionOptions(int connectionTimeout, int connectionMaxInactivity) {
        mConnectionTimeout = connectionTimeout;
        mConnectionMaxInactivity = connectionMaxInactivity;
    }

    private void checkInactivity() {
        // For example, with a limit of 30000 ms and the last action at t=100000, a check at
        // t=130001 disconnects and a check at t=130000 does not.
        if ((mConnectionMaxInactivity > 0) && (System.currentTimeMillis() > mLastActionTime + mConnectionMaxInactivity)) {
            // The disconnect here goes through the error path, so a broadcast and an error
            // callback follow.
            getPrivateAccess().disconnect(2);
        }
    }


    /**
     * Connects to the given address no matter what the database holds, and records it as a
     * custom-device attempt.
     */
    public void connect(String mac, boolean ble) {
        resetConnection();
        lastConnectionAttemptMode = CONNECTION_MODE_CUSTOM_DEVICE;
        lastConnectionAttemptRaldeFenMacAddress = mac;
        lastConnectionAttemptRaldeFenIsBluetoothLE = ble;
        mConnectionManager.setConnectionOptions(mConnectionTimeout);
        mConnectionManager.connect(mac, ble);
    }

    /**
     * Reads the MAC saved by the last move to STATE_INITIALIZING and needs a matching database
     * entry. If either is absent, the listener gets an error code and no attempt starts.
     */
    public void connectToLastRaldeFen() {
        if (hasStoredDeviceIdentifier()) {
            String mac = mPrefs.getString("raldefen_most_recently_connected_device", null);
            RaldeFenDeviceData device = mDeviceDatabase.getDeviceData(mac);
            if (device != null) {
                resetConnection();
                lastConnectionAttemptMode = CONNECTION_MODE_LAST_DEVICE;
                lastConnectionAttemptRaldeFenMacAddress = mac;
                lastConnectionAttemptRaldeFenIsBluetoothLE = device.isBluetoothLE();
                mConnectionManager.setConnectionOptions(mConnectionTimeout);
                mConnectionManager.connect(device.getMacAddress(), device.isBluetoothLE());
            } else { //previously connected device is missing
                getPrivateAccess().showErrorDialog(1794);
            }
        } else { //no known device
            getPrivateAccess().showErrorDialog(1793);
        }
    }

    /**
     * Returns true only if an attempt was started. The failed flag defaults to true, so
     * auto-connect works only after some connection has reached STATE_INITIALIZING and cleared it.
     */
    public boolean autoConnectLastRaldeFen() {
        if (hasStoredDeviceIdentifier() && !mPrefs.getBoolean("raldefen_auto_connect_failed", true)) {
            String mac = mPrefs.getString("raldefen_most_recently_connected_device", null);
            RaldeFenDeviceData device = mDeviceDatabase.getDeviceData(mac);
            if (device != null) {
                // The flag is set before connecting and cleared only on reaching
                // STATE_INITIALIZING. An attempt that never gets that far therefore blocks the
                // next auto-connect until a later connection succeeds.
                mPrefs.edit().putBoolean("raldefen_auto_connect_failed", true).apply();
                resetConnection();
                lastConnectionAttemptMode = CONNECTION_MODE_AUTO_CONNECT_LAST_DEVICE;
                lastConnectionAttemptRaldeFenMacAddress = mac;
                lastConnectionAttemptRaldeFenIsBluetoothLE = device.isBluetoothLE();
                mConnectionManager.setConnectionOptions(mConnectionTimeout);
                mConnectionManager.connect(device.getMacAddress(), device.isBluetoothLE());
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats the earlier entry point with all its checks. For example, retrying a failed
     * auto-connect returns without connecting because its failed flag is still set.
     * CONNECTION_MODE_NONE and CONNECTION_MODE_NEAREST_DEVICE do nothing.
     */
    public void retryConnectionAttempt() {
        switch (lastConnectionAttemptMode) {
            case CONNECTION_MODE_NONE:
                break;
            case CONNECTION_MODE_AUTO_CONNECT_LAST_DEVICE:
                autoConnectLastRaldeFen();
                break;
            case CONNECTION_MODE_NEAREST_DEVICE:
                break;
            case CONNECTION_MODE_LAST_DEVICE:
                connectToLastRaldeFen();
                break;
            case CONNECTION_MODE_CUSTOM_DEVICE:
                connect(lastConnectionAttemptRaldeFenMacAddress, lastConnectionAttemptRaldeFenIsBluetoothLE);
                break;
        }
    }

    /**
     * A disconnect made by the user: it keeps the current error code and shows no error dialog,
     * unlike PrivateAccess.disconnect.
     */
    public void disconnect() {
        if (mConnectionState != STATE_DISCONNECTED) {
            mConnectionManager.disconnect();
            getPrivateAccess().setConnectionState(STATE_DISCONNECTED);
        }
    }

    /**
     * True when the database has any entry, even if it is not the one stored as most recently
     * connected.
     */
    public boolean hasStoredDeviceIdentifier() {
        return (mDeviceDatabase.getCount() > 0);
    }

    /**
     * Ignored unless connected and a firmware manager is set.
     */
    public void updateDevicePassword(String password, boolean keepPlainText) {
        if (mConnectionManager.isConnected()) {
            if (mFirmwareManager != null) {
                mFirmwareManager.updateDevicePassword(password, keepPlainText);
            }
        }
    }

    public boolean raldeFenReady() {
        return (mConnectionState == STATE_READY);
    }

    public boolean raldeFenDisconnected() {
        return (mConnectionState == STATE_DISCONNECTED);
    }


    public void startDeviceScan(boolean bluetoothLE) {
        mDeviceScanner.startScan(bluetoothLE);
    }

    public void stopDeviceScan() {
        mDeviceScanner.stopScan();
    }

    public List<RaldeFenPeripheralInfo> getDiscoveredPeripherals() {
        return mDeviceScanner.getDiscoveredPeripherals();
    }



    public boolean isBluetoothSupported() {
        return mConnectionManager.isBluetoothSupported();
    }

    public boolean isBluetoothEnabled() {
        return mConnectionManager.isBluetoothEnabled();
    }

    public boolean isBluetoothOn() {
        return true;
    }


    public void usbResume() {
        // This check runs before sendPacket, which also drops the packet when not connected.
        if (getConnectionState() == STATE_USB_SUSPENDED) {
            //resume USB host
            sendPacket(new TxPacket((byte) 25, (byte) 0));
        }
    }

    public RaldeFenKeyboard getRaldeFenKeyboard() {
        return raldeFenKeyboard;
    }

    public RaldeFenMouse getRaldeFenMouse() {
        return raldeFenMouse;
    }

    public RaldeFenConsumer getRaldeFenConsumer() {
        return raldeFenConsumer;
    }

    public RaldeFenTouchScreen getRaldeFenTouchScreen() {
        return raldeFenTouchScreen;
    }

    public RaldeFenGamepad getRaldeFenGamepad() {
        return raldeFenGamepad;
    }

    /**
     * Packets are dropped silently when not connected. Each packet sent resets the inactivity
     * clock.
     */
    public void sendPacket(TxPacket packet) {
        if (mConnectionManager.isConnected()) {
            mLastActionTime = System.currentTimeMillis();
            mConnectionManager.sendPacket(packet);
        }
    }

    /**
     * Returns null when not connected or when the connected MAC has no database entry.
     */
    public RaldeFenDeviceData getConnectedRaldeFenDeviceData() {
        if (mConnectionManager.isConnected()) {
            return mDeviceDatabase.getDeviceData(mConnectionManager.getMacAddress());
        } else {
            return null;
        }
    }

    public String getConnectedRaldeFenMacAddress() {
        if (mConnectionManager.isConnected()) {
            return mConnectionManager.getMacAddress();
        } else {
            return null;
        }
    }

    /**
     * Filled in by the app. Its methods run only through the show methods of
     * RaldeFenManagerPrivateAccess, and each one runs only while a listener is set.
     */
    public interface RaldeFenManagerListener {

        void showErrorMessage(int errorCode);
        void showEncryptionKeyDialog(RaldeFenDeviceData device, int status);
        void showFirmwareUpdateDialog(RaldeFenDeviceData device);
        void showUSBHostResumeDialog();

    }
}
