/*
 * Runs a foreground Android service that connects a stored RaldeFen device for other apps and
 * reports its state back to them. Bound clients send connect, disconnect and raw-packet messages
 * to IncomingHandler. Started intents carry HID actions for HIDQueue and the replies of the
 * service's own dialogs, and those replies must echo mDialogKey. Both paths go through
 * checkAndConnect, which may ask the user through notifications or ServiceDialogActivity before
 * doConnect hands off to the shared RaldeFenManager. State changes come back as local broadcasts
 * into onStateChanged, which drives the notification, a SERVICE_STATUS_UPDATE broadcast and what 4
 * messages to the last client's replyTo; disconnect undoes all of it and can stop the service.
 */
package com.raldefen.apps.inputstickutility.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.raldefen.api.BTConnectionManager;
import com.raldefen.api.HIDFirmwareManager;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.Util;
import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.api.ui.RaldeFenAndroidUtils;
import com.raldefen.apps.inputstickutility.DialogActivity;
import com.raldefen.apps.inputstickutility.MainActivity;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.service.ui.ServiceDialogActivity;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;
import com.raldefen.apps.inputstickutility.utils.NotificationHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Random;

/** Service that works in background, receives HID actions and IPC commands from other apps
 * and forwards them to RaldeFen.
 */
public class RaldeFenService extends Service implements RaldeFenManager.RaldeFenManagerListener {
    /**
     * Intent actions handled in onStartCommand. The retry, device selection, enable Bluetooth,
     * password update and key removal actions only act when the intent carries the current
     * EXTRA_DIALOG_KEY.
     */
    public static final String ACTION_SERVICE_ENABLE_BLUETOOTH =            "com.raldefen.apps.inputstickutility.SERVICE_ENABLE_BLUETOOTH";
    public static final String ACTION_SERVICE_DEVICE_SELECTED =             "com.raldefen.apps.inputstickutility.SERVICE_DEVICE_SELECTED";
    public static final String ACTION_SERVICE_USB_RESUME =                  "com.raldefen.apps.inputstickutility.SERVICE_USB_RESUME";
    public static final String ACTION_SERVICE_RETRY_CONNECTION =            "com.raldefen.apps.inputstickutility.SERVICE_RETRY_CONNECTION";
    public static final String ACTION_SERVICE_CONFIRM_KEY_REMOVAL =         "com.raldefen.apps.inputstickutility.SERVICE_CONFIRM_KEY_REMOVAL";
    public static final String ACTION_SERVICE_UPDATE_PASSWORD =             "com.raldefen.apps.inputstickutility.SERVICE_UPDATE_PASSWORD";
    public static final String ACTION_SERVICE_CANCEL =                      "com.raldefen.apps.inputstickutility.SERVICE_CANCEL";
    public static final String ACTION_SERVICE_DISCONNECT =                  "com.raldefen.apps.inputstickutility.SERVICE_DISCONNECT";
    public static final String ACTION_SERVICE_FORCE_DISCONNECT =            "com.raldefen.apps.inputstickutility.SERVICE_FORCE_DISCONNECT";
    public static final String ACTION_SERVICE_STOP =                        "com.raldefen.apps.inputstickutility.SERVICE_DISMISS";

    /**
     * Extra keys shared by the dialog intents this service starts and the intents sent back to it.
     * EXTRA_TIME is read from a bound client's connect message, and a value more than 5000 ms old
     * makes that command ignored.
     */
    public static final String EXTRA_LAUNCHED_FROM_SERVICE =                "LAUNCHED_FROM_SERVICE";
    public static final String EXTRA_SERVICE_STATE =                        "SERVICE_STATE";
    public static final String EXTRA_DIALOG_KEY =                           "DIALOG_KEY";
    public static final String EXTRA_MAC =                                  "MAC";
    public static final String EXTRA_PASSWORD =                             "PASSWORD";
    public static final String EXTRA_SAVE_PLAIN_TEXT =                      "SAVE_PLAIN_TEXT";
    public static final String EXTRA_REMINDER =                             "REMINDER";
    public static final String EXTRA_REQUEST_CODE =                         "REQUEST_CODE";
    public static final String EXTRA_TIME =                                 "TIME";

    /**
     * Local broadcast action sent by sendStatusUpdateBroadcast, with the current ServiceState
     * under EXTRA_SERVICE_STATE.
     */
    public static final String SERVICE_STATUS_UPDATE =                      "com.raldefen.apps.inputstickutility.SERVICE_STATUS_UPDATE";

    /**
     * Steps before a connection exists. sendPreConnectionStateUpdate stores one of them in a
     * ServiceState whose connection state is DISCONNECTED, and NONE is used whenever a real
     * connection state is stored.
     */
    public static final int PRE_CONNECTION_STATE_NONE = 0;
    public static final int PRE_CONNECTION_STATE_WAITING_FOR_CALLBACK = 1;
    public static final int PRE_CONNECTION_STATE_ENABLE_BT = 2;
    public static final int PRE_CONNECTION_STATE_WAIT_FOR_BT = 3;
    public static final int PRE_CONNECTION_STATE_LOCKED_FW_UPDATE = 4;
    public static final int PRE_CONNECTION_STATE_LOCKED_MANAGEMENT = 5;
    public static final int PRE_CONNECTION_STATE_SELECT_DEVICE = 6;
    public static final int PRE_CONNECTION_STATE_ENCRYPTION_KEY = 7;
    public static final int PRE_CONNECTION_STATE_PERMISSION_BLUETOOTH = 8;

    /**
     * NONE after every disconnect, IPC when a bound connect message has arg1 == 2, IPC_LEGACY for
     * any other arg1, and BROADCAST once an HID intent is accepted.
     */
    public static final int CLIENT_MODE_NONE = 0;
    public static final int CLIENT_MODE_IPC = 1;
    public static final int CLIENT_MODE_IPC_LEGACY = 2;
    public static final int CLIENT_MODE_BROADCAST = 3;

    /**
     * In milliseconds: how long the service waits for Bluetooth to turn on before stopping, and
     * how long after STATE_ON it waits before retrying the connection.
     */
    private static final int BT_ENABLE_TIMEOUT = 10000;
    private static final int BT_ENABLE_DELAY = 500;

    /**
     * Milliseconds between STATE_READY and the ready notification and status broadcast; the bound
     * client gets its ready message at once.
     */
    private static final int ON_CONNECTED_DELAY = 250;
    /**
     * Results of isTaskInProgress. FW_UPDATE or MANAGEMENT makes checkAndConnect show a locked
     * dialog instead of connecting.
     */
    private static final int TASK_NONE = 0;
    private static final int TASK_FW_UPDATE = 1;
    private static final int TASK_MANAGEMENT = 2;

    private NotificationManager mNotificationManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    private SharedPreferences mSharedPrefs;
    private ServicePrefs mServicePrefs;
    private HIDQueue mHIDQueue;
    private RaldeFenDeviceData mDev;
    private ServiceState mState;

    /**
     * Tells whether both receivers are registered, so that setupReceiver and disconnect register
     * and unregister them only once.
     */
    private boolean mRegisteredRecieiver;
    /**
     * Set while Bluetooth is being turned on for a connection; the adapter receiver only acts on
     * STATE_ON while this is true.
     */
    private boolean mEnablingBluetooth;
    /**
     * True while a connection started by auto-reconnect runs, so that onStateChanged can report
     * error 258 from that attempt as 257.
     */
    private boolean mAutoReconnecting;
    /**
     * Allows a single auto-reconnect attempt. It is cleared when the attempt is considered and set
     * again when a connection reaches STATE_INITIALIZING.
     */
    private boolean mCanAutoReconnect;
    /**
     * Set when a connection reaches CONNECTING or INITIALIZING. disconnect shows at most one
     * unplug reminder per such connection, then clears it.
     */
    private boolean canRemindToUnplug;

    /**
     * One of the CLIENT_MODE values. onStartCommand reads it to tell a bound client that HID
     * intents have taken over.
     */
    private int mClientMode;
    /**
     * Last error code from a CONNECTION_STATE_UPDATE broadcast, where 0 means no error. It is
     * copied into every new ServiceState and is not reset by disconnect.
     */
    private int mErrorCode;
    /**
     * Random key handed to dialogs and notifications; checkDialogKey accepts only intents that
     * carry it.
     */
    private int mDialogKey;

    /**
     * Static, so isStarted works without an instance. It is true from doStart until
     * stopRaldeFenService or onDestroy.
     */
    private static boolean mStarted = false;
    /**
     * True from doConnect until the next disconnect; read through isInUse.
     */
    private static boolean mInUse = false;

    //for the static calls of the older screens: the running service, the app, their dialog
    private static RaldeFenService sService;
    static Context sAppContext;
    private static DialogActivity sDialog;

    /**
     * Wall-clock time of the last in-progress report, or 0 once the task reported itself finished.
     * isTaskInProgress treats a report older than 3000 ms as expired.
     */
    private static long mFirmwareUpdateReportTime;
    private static long mManagementReportTime;

    /**
     * True during the ON_CONNECTED_DELAY window after STATE_READY. Packets received in that window
     * are not forwarded to the bound client.
     */
    private boolean delayedNotificationPending;

    /**
     * Handles the Messenger commands of bound clients. It holds the service weakly, so a pending
     * message does not keep the service alive, and it drops messages once the service is gone.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<RaldeFenService> ref;
        private int id;
        private long lastCommandTime;

        /** avoid accidental quick bursts of messages NOTE: different apps might send similar messages; */
        private synchronized boolean runCheck() {
            boolean skip;

            long now = System.currentTimeMillis();

            skip = false;
            // The first call passes. After that, a call within 100 ms of the last accepted one
            // returns true (skip) and does not move the window: accepted at 1000, skipped at 1099,
            // accepted at 1100.
            if (lastCommandTime > 0) {
                if (System.currentTimeMillis() < lastCommandTime + 100) {
                    skip = true;
                }
            }
            if (!skip) {
                lastCommandTime = System.currentTimeMillis();
            }

            return skip;
        }

        IncomingHandler(RaldeFenService s) {
            id = new Random().nextInt();
            ref = new WeakReference<RaldeFenService>(s);
        }
        @Override
        public void handleMessage(Message msg) {
            final RaldeFenService s = ref.get();
            if (s == null) {
                return;
            }

            Bundle data = msg.getData();

            switch (msg.what) {
                /* connect */
                case 1:
                    boolean skip = false;

                    Util.log(131072, "Cmd connect");

                    // A connect stamped with its send time is dropped when the stamp is over 5000
                    // ms old. For example, sent at 1000 and handled at 6500 gives a diff of 5500;
                    // the service then disconnects and stops with the cancelled reason.
                    if (data.containsKey(EXTRA_TIME)) {
                        long now = System.currentTimeMillis();
                        long then = data.getLong(EXTRA_TIME);
                        long diff = now - then;
                        if (diff > 5000) {
                            skip = true;
                            Util.log(131072, "Ignore cmd");
                        }
                    }

                    if (!skip) {
                        // Connects repeated within 100 ms are dropped without any reply.
                        if (runCheck()) {
                            return;
                        }

                        // Clearing mDev makes checkAndConnect pick the default device again.
                        // replyTo becomes the only client that receives state and packet messages.
                        s.mDev = null;
                        s.replyTo = msg.replyTo;
                        s.mHIDQueue.stop();
                        // A connect may arrive after the service has left the foreground, so
                        // doStart puts it back in the foreground first.
                        if (!mStarted) {
                            s.doStart();
                        }
                        // While a firmware update or management task is reported, the current
                        // connection stays open, and checkAndConnect shows the locked dialog.
                        if (isTaskInProgress() == TASK_NONE) {
                            s.disconnect(false); //make sure previous connection is closed, assume new RaldeFenData
                        }
                        //set after disconnect, which resets the mode
                        if (msg.arg1 == 2) {
                            s.mClientMode = CLIENT_MODE_IPC;
                        } else {
                            s.mClientMode = CLIENT_MODE_IPC_LEGACY;
                        }
                        s.checkAndConnect(null);
                    } else {
                        s.disconnect(true, RaldeFenManager.DISC_REASON_UTILITY_CANCELLED);
                    }

                    break;

    		    /* disconnect */
                case 2:
                    Util.log(131072, "Cmd disconnect");
                    s.disconnect(true, RaldeFenManager.DISC_REASON_APP_DISCONNECTED);
                    break;


                //sending raw data packet directly (if connected)
                case 3:

                    // Raw packets are passed on only in USB not ready, USB suspended or ready; in
                    // any other state they are dropped without a reply. arg1 above 0 asks for a
                    // response.
                    int state = s.getManager().getConnectionState();
                    if ((state == RaldeFenManager.STATE_USB_NOT_READY) || (state == RaldeFenManager.STATE_USB_SUSPENDED) || (state == RaldeFenManager.STATE_READY)) {
                        final byte[] rawPacketData = data.getByteArray("data");
                        if (rawPacketData != null) {
                            TxPacket txPacket = new TxPacket(false, rawPacketData);
                            if (msg.arg1 > 0) {
                                txPacket.setRequiresReponse(true);
                            }
                            s.getManager().sendPacket(txPacket);
                        }
                    }

                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * onBind hands this Messenger's binder to clients. Messages are handled on the looper of the
     * thread that created the service.
     */
    private final IncomingHandler incomingHandler = new IncomingHandler(this);

    private final Messenger incomingMessenger = new Messenger(incomingHandler);

    /**
     * Messenger of the last bound client that sent a connect. sendState and sendRawPacketData do
     * nothing while it is null, and disconnect does not clear it.
     */
    private Messenger replyTo;

    /**
     * Receives the manager's local broadcasts; it holds the service weakly, like IncomingHandler.
     */
    private static class RaldeFenBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<RaldeFenService> ref;

        RaldeFenBroadcastReceiver(RaldeFenService s) {
            ref = new WeakReference<RaldeFenService>(s);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final RaldeFenService s = ref.get();
            if (s == null) {
                return;
            }

            int connectionState;
            String action = intent.getAction();
            if ("com.raldefen.api.CONNECTION_STATE_UPDATE".equals(action)) {
                connectionState = intent.getIntExtra("CONNECTION_STATE", 0);
                // The error code is stored before onStateChanged runs, because that method chooses
                // auto-reconnect and the reported reason from mErrorCode.
                s.mErrorCode = intent.getIntExtra("ERROR_CODE", 0);
                s.onStateChanged(connectionState);
            }

            if ("com.raldefen.api.PACKET_RECEIVED".equals(action)) {
                // Each received packet goes to the bound client as a what 3 message, except during
                // the ready delay.
                if (!s.delayedNotificationPending) {
                    RxPacket rxPacket = intent.getParcelableExtra("RX_PACKET");
                    s.sendRawPacketData(rxPacket.getRawData());
                }
            }
        }
    }

    /**
     * Watches the system Bluetooth adapter. setupReceiver registers it together with the manager
     * receiver.
     */
    private static class BluetoothAdapterBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<RaldeFenService> ref;

        BluetoothAdapterBroadcastReceiver(RaldeFenService s) {
            ref = new WeakReference<RaldeFenService>(s);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final RaldeFenService s = ref.get();
            if (s == null) {
                return;
            }

            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // Only an enable started by this service counts. The timeout is cancelled
                        // and the same device is retried after BT_ENABLE_DELAY. The retry is
                        // posted on mEnableBluetoothDelayHandler, so a later
                        // cancelEnableBluetoothTimeout drops it too. Other adapter states are
                        // ignored.
                        if (s.mEnablingBluetooth) {
                            s.cancelEnableBluetoothTimeout();
                            s.mEnablingBluetooth = false;
                            s.mEnableBluetoothDelayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    s.checkAndConnect(s.mDev);
                                }
                            }, BT_ENABLE_DELAY);
                        }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Util.log(131072, "onCreate");

        // Preferences, the notification manager and the local broadcast manager are set up before
        // any step that posts notifications or broadcasts.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mServicePrefs = new ServicePrefs(mSharedPrefs);
        mNotificationManager = NotificationHelper.getNotificationManager(this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        Random rand = new SecureRandom();
        // nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so the key runs from 1 to MAX_VALUE -
        // 1. It therefore never equals the 0 that checkDialogKey reads when the extra is missing.
        mDialogKey = 1 + rand.nextInt(Integer.MAX_VALUE - 1);

        mErrorCode = 0;
        mDev = null;
        mState = new ServiceState(RaldeFenManager.STATE_DISCONNECTED, mErrorCode, PRE_CONNECTION_STATE_NONE, mDev);
        // The HID queue gets the manager and the service preferences; this service starts, stops
        // and clears it as clients come and go.
        mHIDQueue = new HIDQueue(this, getManager(), mServicePrefs);

        mServicePrefs.initHIDUsageCheck();

        // sService is set here for the static getters used by other screens and cleared in
        // onDestroy. The service then goes into the foreground straight away.
        sService = this;
        sAppContext = getApplicationContext();
        doStart();
    }

    /**
     * Posts the idle status notification, puts the service in the foreground and sets mStarted. A
     * bound connect calls it again when mStarted is false.
     */
    private void doStart() {
        Notification notification = NotificationHelper.getStatusNotification(this, null, getString(R.string.service_notification_title_idle), null, R.drawable.ic_notification_default, UtilConst.NOTIFICATION_BUTTON_STOP, false);
        startForeground(UtilConst.NOTIFICATION_ID_SERVICE_STATE, notification);
        mStarted = true;
    }

    @Override
    public void onDestroy() {
        // disconnect(false) closes the connection without calling stopRaldeFenService, and
        // sService is then cleared.
        mStarted = false;
        Util.log(131072, "onDestroy");
        disconnect(false); //close connection, but do not stop service
        sService = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is tested on its own, so an intent runs every branch whose action it
        // matches; a null intent does nothing.
        super.onStartCommand(intent, flags, startId);
        Util.log(131072, "onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // STOP disconnects with no reason, so a bound client gets no message. The other
            // disconnect actions send their reason.
            if (ACTION_SERVICE_STOP.equals(action)) {
                disconnect(true);
            }
            if (ACTION_SERVICE_CANCEL.equals(action)) {
                disconnect(true, RaldeFenManager.DISC_REASON_UTILITY_CANCELLED);
            }
            if (ACTION_SERVICE_DISCONNECT.equals(action)) {
                disconnect(true, RaldeFenManager.DISC_REASON_UTILITY_DISCONNECTED);
            }
            if (ACTION_SERVICE_USB_RESUME.equals(action)) {
                this.getManager().usbResume();
            }

            if (ACTION_SERVICE_FORCE_DISCONNECT.equals(action)) {
                disconnect(true, RaldeFenManager.DISC_REASON_UTILITY_FORCED);
            }

            if (ACTION_SERVICE_RETRY_CONNECTION.equals(action)) {
                // The retry and the other dialog replies below are honoured only with the current
                // dialog key.
                if (checkDialogKey(extras)) {
                    if (isTaskInProgress() == TASK_NONE) {
                        disconnect(false); //make sure previous connection is closed
                    }
                    checkAndConnect(null);
                }
            }
            if (ACTION_SERVICE_DEVICE_SELECTED.equals(action)) {
                if (checkDialogKey(extras)) {
                    Util.log(131072, "RESULT_MAC");
                    // A device picked in the dialog ends any pending enable timeout and is looked
                    // up by MAC. If the lookup yields null, checkAndConnect falls back to the
                    // default device.
                    cancelEnableBluetoothTimeout();
                    String mac = extras.getString(EXTRA_MAC);
                    RaldeFenDeviceDatabase db = getManager().getPrivateAccess().getDeviceDatabase();
                    RaldeFenDeviceData devData = db.getDeviceData(mac);
                    checkAndConnect(devData);
                }
            }
            //user gave permission to Enable Bluetooth
            if (ACTION_SERVICE_ENABLE_BLUETOOTH.equals(action)) {
                if (checkDialogKey(extras)) {
                    // The user allowed enabling Bluetooth. This is the same path as automatic
                    // enabling in checkAndConnect, with the 10000 ms timeout running while the
                    // adapter turns on.
                    setupReceiver();
                    sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_WAIT_FOR_BT, 0);
                    startEnableBluetoothTimeout();
                    doEnableBluetooth();
                }
            }
            if (ACTION_SERVICE_UPDATE_PASSWORD.equals(action)) {
                if (checkDialogKey(extras)) {
                    String pass = extras.getString(EXTRA_PASSWORD);
                    boolean savePlainText = extras.getBoolean(EXTRA_SAVE_PLAIN_TEXT);
                    this.getManager().updateDevicePassword(pass, savePlainText);
                }
            }
            if (ACTION_SERVICE_CONFIRM_KEY_REMOVAL.equals(action)) {
                if (checkDialogKey(extras)) {
                    this.getManager().updateDevicePassword(null, true);
                }
            }


            /* HID action received */
            if ("com.raldefen.apps.inputstickutility.HID".equals(action)) {
                if (extras != null) {
                    // HID intents are ignored unless the service preferences enable them. Each
                    // accepted intent is recorded as usage.
                    if (mServicePrefs.isHIDEnabled()) {
                        mServicePrefs.markHIDUsage();

                        // A bound client loses control here: it receives a DISCONNECTED message
                        // with the broadcast reason, and the service switches to broadcast mode.
                        if ((mClientMode == CLIENT_MODE_IPC) || (mClientMode == CLIENT_MODE_IPC_LEGACY)) {
                            sendState(RaldeFenManager.STATE_DISCONNECTED, RaldeFenManager.DISC_REASON_UTILITY_BROADCAST); //service switched to "broadcast" mode
                        }
                        mClientMode = CLIENT_MODE_BROADCAST;

                        // cont marks control intents. RELEASE disconnects, REQUEST connects when
                        // idle, and CLEAR empties the queue. If none of these is present, an idle
                        // service connects by itself so the queued action can be sent.
                        boolean cont = false;
                        if (extras.containsKey("RELEASE")) {
                            disconnect(true, RaldeFenManager.DISC_REASON_APP_DISCONNECTED);
                            cont = true;
                        }
                        if (extras.containsKey("REQUEST")) {
                            if (mState.isIdle()) {
                                checkAndConnect(null);
                            }
                            cont = true;
                        }
                        if (extras.containsKey("CLEAR")) {
                            mHIDQueue.clear();
                            cont = true;
                        }

                        // Every accepted HID intent restarts the queue and adds its extras,
                        // control intents included.
                        mHIDQueue.start();
                        mHIDQueue.addAction(extras);

                        if (!cont) {
                            if (mState.isIdle()) {
                                checkAndConnect(null);
                            }
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returns true only when the extras carry an EXTRA_DIALOG_KEY equal to mDialogKey. A missing
     * extra reads as 0, and the key is never 0.
     */
    private boolean checkDialogKey(Bundle extras) {
        boolean b = false;
        if (extras != null) {
            int key = extras.getInt(RaldeFenService.EXTRA_DIALOG_KEY, 0);
            if ((key == mDialogKey) && (mDialogKey != 0)) {
                b = true;
            }
        }
        return b;
    }

    /* checks whether at least one RaldeFen is stored */
    private boolean hasSavedDevice() {
        RaldeFenDeviceDatabase db = getManager().getPrivateAccess().getDeviceDatabase();
        return (db.getCount() > 0);
    }

    /**
     * With exactly one stored device, that device is used whether or not it is marked default;
     * otherwise the database's default is used. checkAndConnect treats a null result as no device
     * chosen.
     */
    private RaldeFenDeviceData getDefaultDevice() {
        RaldeFenDeviceDatabase db = getManager().getPrivateAccess().getDeviceDatabase();
        RaldeFenDeviceData defDev;
        if (db.getCount() == 1) {
            defDev = db.getDeviceData(0);
        } else {
            defDev = db.getDefaultDevice();
        }
        return defDev;
    }

    /* called when user action is required (select default device, enable Bluetooth etc.) */
    private void doShowDialog(int requestCode) {
        Intent intent = new Intent(this, ServiceDialogActivity.class);
        intent.putExtra(EXTRA_LAUNCHED_FROM_SERVICE, true);
        intent.putExtra(EXTRA_SERVICE_STATE, mState);
        // The key lets the dialog's reply intents pass checkDialogKey. NEW_TASK is required to
        // start an activity from a service context, and CLEAR_TASK replaces any task already open.
        intent.putExtra(EXTRA_DIALOG_KEY, mDialogKey);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /* called when reminder to rm device is required */
    private void doShowRemindDialog() {
        // The reminder is shown both as a notification and as a dialog; the dialog intent carries
        // no dialog key.
        Notification notification = NotificationHelper.getReminderNotification(this);
        mNotificationManager.notify(UtilConst.NOTIFICATION_ID_REMINDER, notification);

        Intent intent = new Intent(this, ServiceDialogActivity.class);
        intent.putExtra(EXTRA_LAUNCHED_FROM_SERVICE, true);
        intent.putExtra(EXTRA_REMINDER, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /* called when no RaldeFen is stored yet - launch MainActivity to add one */
    private void doAddDevice() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("add_device", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // On API 28 and later, when overlay permission is missing, a notification with id 2 is
        // posted in addition to starting the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !Settings.canDrawOverlays(this)) {
            Notification notification = NotificationHelper.getAddRaldeFenNotification(this);
            mNotificationManager.notify(2, notification);
        }
    }

    /**
     * Checks in order: a saved device (else cancel and open MainActivity), an adapter (without one
     * it goes straight to doConnect), Bluetooth permission (else only a notification), Bluetooth
     * on (else enable or ask), no reported task (else a locked dialog), then a device (given, or
     * the default, else the selection dialog) before doConnect. Passing null means use the default
     * device.
     */
    private void checkAndConnect(RaldeFenDeviceData data) {
        if (hasSavedDevice()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without an adapter, the state is shown as waiting and doConnect is called with
            // whatever mDev holds; doConnect acts only on a Bluetooth device.
            if (bluetoothAdapter == null) {
                sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_WAITING_FOR_CALLBACK, 0);
                doConnect();
            } else {
                if (RaldeFenAndroidUtils.hasBluetoothPermission(this)) {
                    if (bluetoothAdapter.isEnabled()) {
                        switch (isTaskInProgress()) {
                            case TASK_FW_UPDATE:
                                sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_LOCKED_FW_UPDATE, 0);
                                doShowDialog(0);
                                break;
                            case TASK_MANAGEMENT:
                                sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_LOCKED_MANAGEMENT, 0);
                                doShowDialog(0);
                                break;
                            case TASK_NONE:
                                if (data == null) {
                                    mDev = getDefaultDevice(); //automatically select one of stored devices
                                } else {
                                    mDev = data;
                                }
                                if (mDev == null) {
                                    sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_SELECT_DEVICE, 0);
                                    doShowDialog(0);
                                } else {
                                    sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_WAITING_FOR_CALLBACK, 0);
                                    doConnect();
                                }
                                break;
                        }
                    } else {
                        //Bluetooth is disabled
                        setupReceiver();
                        // Marks this enable as the service's own so that STATE_ON resumes the
                        // connection; the receiver was registered first so the broadcast is not
                        // missed.
                        mEnablingBluetooth = true;
                        if (mServicePrefs.isAutoEnableBluetoothEnabled()) {
                            sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_WAIT_FOR_BT, 0);
                            startEnableBluetoothTimeout();
                            doEnableBluetooth();
                        } else {
                            sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_ENABLE_BT, 0);
                            doShowDialog(0);
                        }
                    }
                } else {
                    // Without permission only the notification changes: no dialog is opened and no
                    // timeout runs.
                    sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_PERMISSION_BLUETOOTH, 0);
                }
            }
        } else {
            // No saved device: the service stops with the cancelled reason and MainActivity opens
            // to add one.
            disconnect(true, RaldeFenManager.DISC_REASON_UTILITY_CANCELLED);
            doAddDevice();
        }

    }

    /**
     * Disconnects with no reason, so bound clients get no DISCONNECTED message.
     */
    private void disconnect(boolean stopService) {
        disconnect(stopService, -1);
    }

    /**
     * Tears down in a fixed order: an optional unplug reminder, both delay handlers, the HID
     * queue, the flags, the receivers, then the manager listener and connection. Next it messages
     * the client when reason > -1, resets and broadcasts the state, optionally stops the service,
     * and finally resets the client mode and mInUse. mDev and mErrorCode are kept, so the new
     * state still carries them.
     */
    private void disconnect(boolean stopService, int reason) {
        if ((canRemindToUnplug) && (mDev != null)) {
            // Error codes 257 and 2 tell the preferences that unplugging is required. The reminder
            // is shown at most once until a connection reaches CONNECTING or INITIALIZING again.
            boolean requiresUnplug = ((mErrorCode == 257) || (mErrorCode == 2));
            boolean shouldRemind = mServicePrefs.shouldRemindToUnplug(requiresUnplug);
            if (shouldRemind) {
                canRemindToUnplug = false;
                doShowRemindDialog();
            }
        }

        cancelEnableBluetoothTimeout();
        cancelOnConnectedDelay();
        mHIDQueue.stop();
        mAutoReconnecting = false;
        mEnablingBluetooth = false;
        if (mRegisteredRecieiver) {
            mLocalBroadcastManager.unregisterReceiver(mRaldeFenBroadcastReceiver);
            unregisterReceiver(mBluetoothAdapterBroadcastReceiver);
            mRegisteredRecieiver = false;
        }
        getManager().setListener(null); //detach listener before disconnecting
        getManager().disconnect();
        if (reason > -1) {
            sendState(RaldeFenManager.STATE_DISCONNECTED, reason);
        }
        mState = new ServiceState(RaldeFenManager.STATE_DISCONNECTED, mErrorCode, PRE_CONNECTION_STATE_NONE, mDev);
        sendStatusUpdateBroadcast();
        if (stopService) {
            stopRaldeFenService(true);
        }
        mClientMode = CLIENT_MODE_NONE;
        mInUse = false;
    }

    public static boolean isInUse() {
        return mInUse;
    }

    /**
     * Leaves the foreground and stops the service. With removeNotification false the last status
     * notification stays visible, which onStateChanged uses after an error.
     */
    private void stopRaldeFenService(boolean removeNotification) {
        mStarted = false;
        stopForeground(removeNotification);
        stopSelf(); //service might already be stopped
    }

    /**
     * Registers the manager receiver with the local broadcast manager and the adapter receiver
     * with the system, once; disconnect unregisters both.
     */
    private void setupReceiver() {
        if (!mRegisteredRecieiver) {
            // Register RaldeFenBroadcastReceiver to receive actions from RaldeFenManager
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.raldefen.api.CONNECTION_STATE_UPDATE");
            filter.addAction("com.raldefen.api.PACKET_RECEIVED");
            mLocalBroadcastManager.registerReceiver(mRaldeFenBroadcastReceiver, filter);

            registerReceiver(mBluetoothAdapterBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            mRegisteredRecieiver = true;
        }
    }

    private final BroadcastReceiver mRaldeFenBroadcastReceiver = new RaldeFenBroadcastReceiver(this);
    private final BroadcastReceiver mBluetoothAdapterBroadcastReceiver = new BluetoothAdapterBroadcastReceiver(this);

    /**
     * Removes every pending runnable on mEnableBluetoothDelayHandler, so both the enable timeout
     * and the reconnect after STATE_ON are dropped.
     */
    private void cancelEnableBluetoothTimeout() {
        mEnableBluetoothDelayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces any pending timeout. After BT_ENABLE_TIMEOUT with no STATE_ON, the service
     * disconnects and stops, and a bound client gets no reason.
     */
    private void startEnableBluetoothTimeout() {
        cancelEnableBluetoothTimeout();
        mEnableBluetoothDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RaldeFenService.this.disconnect(true);
            }
        }, BT_ENABLE_TIMEOUT);
    }

    /**
     * Shared by the enable timeout and the delayed reconnect after STATE_ON.
     */
    private final Handler mEnableBluetoothDelayHandler = new Handler();

    /**
     * Turns the adapter on only when Bluetooth permission is granted. The outcome arrives later as
     * an ACTION_STATE_CHANGED broadcast.
     */
    private void doEnableBluetooth() {
        if (RaldeFenAndroidUtils.hasBluetoothPermission(this)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Starts a connection to mDev only when mDev is set and is a Bluetooth device. It marks the
     * service in use, registers the receivers, installs a firmware manager with the
     * reboot-on-disconnect preference, makes this service the listener and applies the timeout and
     * inactivity settings. Results arrive later as CONNECTION_STATE_UPDATE broadcasts.
     */
    private void doConnect() {
        if ((mDev != null) && (mDev.isBluetoothDevice())) {
            Util.log(131072, "doConnect");
            RaldeFenManager manager = getManager();
            mInUse = true;
            setupReceiver();

            HIDFirmwareManager fwManager = new HIDFirmwareManager(manager);
            fwManager.setRebootOnDisconnect(mServicePrefs.getRebootOnDisconnect());
            manager.getPrivateAccess().setFirmwareManager(fwManager); //using custom firmware manager for reboot on disconnect feature

            manager.setListener(this);
            manager.setConnectionOptions(mServicePrefs.getConnectionTimeout(), mServicePrefs.getMaxInactivity());
            manager.connect(mDev.getMacAddress(), mDev.isBluetoothLE());
            //wait for RaldeFenManager callback
        }
    }

    /**
     * Binding returns the incoming Messenger; replies go to the replyTo of the last connect
     * message.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Util.log(131072, "onBind");
        return incomingMessenger.getBinder();
    }



    /**
     * Handles a connection state from the manager. It may first start one auto-reconnect and
     * return without reporting anything. Otherwise it reports the state to the bound client, then
     * updates the notification, the broadcast and the flags for that state.
     */
    private void onStateChanged(int newState) {
        // Auto-reconnect needs error 257, the preference and an unused attempt. The attempt is
        // used up even if autoReconnectCheck refuses, and the failure is then reported as usual.
        if ((mErrorCode == 257) && (mServicePrefs.isAutoReconnectEnabled()) && (mCanAutoReconnect)) {
            mCanAutoReconnect = false; //limit attempts
            if (autoReconnectCheck()) {
                mAutoReconnecting = true;
                doConnect();
                return;
            }
        }
        // When the reconnect attempt itself ends with 258, the error is reported as 257, the code
        // that started the attempt.
        if ((mErrorCode == 258) && (mAutoReconnecting)) {
            mAutoReconnecting = false;
            mErrorCode = 257;
        }

        // Any non-zero code sends the error reason, which sendState turns into an extra error
        // message when the state is DISCONNECTED.
        if (mErrorCode > 0) {
            sendState(newState, RaldeFenManager.DISC_REASON_ERROR);
        } else {
            sendState(newState, RaldeFenManager.DISC_REASON_UNKNOWN);
        }

        // Any state change cancels a pending ready notification, so a drop within 250 ms of
        // STATE_READY never shows as ready.
        cancelOnConnectedDelay();

        switch (newState) {
            case RaldeFenManager.STATE_DISCONNECTED:
                if (mErrorCode == 0) {
                    disconnect(true); //everything ok, switch to "idle"
                } else {
                    disconnect(false); //close connection, but do not stop service - there needs to be a way to retry connection
                    // disconnect has reset mState to plain DISCONNECTED. This call then shows and
                    // broadcasts the error, and the service stops while keeping that notification.
                    sendConnectionStateUpdate(newState);
                    stopRaldeFenService(false);
                }
                break;
            case RaldeFenManager.STATE_CONNECTING:
                // From CONNECTING on, a later disconnect may show the unplug reminder.
                canRemindToUnplug = true;
                sendConnectionStateUpdate(newState);
                break;
            case RaldeFenManager.STATE_INITIALIZING:
                canRemindToUnplug = true;
                // INITIALIZING makes the single auto-reconnect attempt available again and ends
                // any attempt in progress.
                mCanAutoReconnect = true;
                mAutoReconnecting = false;
                sendConnectionStateUpdate(newState);
                break;
            case RaldeFenManager.STATE_USB_NOT_READY:
            case RaldeFenManager.STATE_USB_SUSPENDED:
                sendConnectionStateUpdate(newState);
                break;
            case RaldeFenManager.STATE_READY:
                //notification is sent after a short delay
                startOnConnectedDelay();
                break;

        }
    }

    /**
     * Drops the pending ready notification and lets received packets be forwarded again.
     */
    private void cancelOnConnectedDelay() {
        mOnConnectedDelayHandler.removeCallbacksAndMessages(null);
        delayedNotificationPending = false;
    }

    /**
     * After ON_CONNECTED_DELAY it records the connection in the preferences, shows the ready
     * notification and status broadcast, and lets packets through again. onStateChanged cancels it
     * when a newer state arrives.
     */
    private void startOnConnectedDelay() {
        cancelOnConnectedDelay();
        delayedNotificationPending = true;
        mOnConnectedDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mServicePrefs.onConnected(mSharedPrefs);
                sendConnectionStateUpdate(RaldeFenManager.STATE_READY); //send delayed notification
                delayedNotificationPending = false;
            }
        }, ON_CONNECTED_DELAY);
    }

    private final Handler mOnConnectedDelayHandler = new Handler();

    @Override
    public void showErrorMessage(int errorCode) {
        //do nothing
    }

    @Override
    public void showUSBHostResumeDialog() {
        // The state becomes USB_SUSPENDED and only the notification is updated, built with the
        // resume flag set; no status broadcast is sent.
        mState = new ServiceState(RaldeFenManager.STATE_USB_SUSPENDED, mErrorCode, PRE_CONNECTION_STATE_NONE, mDev);
        Notification notification = NotificationHelper.getConnectionStatusNotification(this, mState, getManager(), mDialogKey, true);
        mNotificationManager.notify(UtilConst.NOTIFICATION_ID_SERVICE_STATE, notification);
    }

    @Override
    public void showEncryptionKeyDialog(RaldeFenDeviceData dev, int requestCode) {
        // The request code goes to both the notification and the dialog intent.
        sendPreConnectionStateUpdate(PRE_CONNECTION_STATE_ENCRYPTION_KEY, requestCode);
        doShowDialog(requestCode);
    }

    @Override
    public void showFirmwareUpdateDialog(RaldeFenDeviceData dev) {
        //do nothing
    }

    /**
     * Stores a pre-connection step with connection state DISCONNECTED and updates only the status
     * notification, sending no broadcast. extra is passed on to the notification.
     */
    private void sendPreConnectionStateUpdate(int preState, int extra) {
        mState = new ServiceState(RaldeFenManager.STATE_DISCONNECTED, mErrorCode, preState, mDev);
        Notification notification = NotificationHelper.getPreConnectionStatusNotification(this, mState, extra, mDialogKey);
        mNotificationManager.notify(UtilConst.NOTIFICATION_ID_SERVICE_STATE, notification);
    }

    /**
     * Stores a real connection state with the current error code, updates the notification and
     * broadcasts the new state.
     */
    private void sendConnectionStateUpdate(int connectionState) {
        mState = new ServiceState(connectionState, mErrorCode, PRE_CONNECTION_STATE_NONE, mDev);
        Notification notification = NotificationHelper.getConnectionStatusNotification(this, mState, getManager(), mDialogKey, false);
        mNotificationManager.notify(UtilConst.NOTIFICATION_ID_SERVICE_STATE, notification);
        sendStatusUpdateBroadcast();
    }

    /**
     * Sends mState as a local SERVICE_STATUS_UPDATE broadcast. If a dialog was registered through
     * setDialogListenr, it also calls that dialog with the older state number from getState and
     * the error code.
     */
    private void sendStatusUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction(RaldeFenService.SERVICE_STATUS_UPDATE);
        intent.putExtra(RaldeFenService.EXTRA_SERVICE_STATE, mState);
        mLocalBroadcastManager.sendBroadcast(intent);
        if (sDialog != null) {
            sDialog.connectionStateNotify(getState(), mState.getErrorCode());
        }
    }

    /**
     * Sends the bound client a what 4 message whose arg1 follows getState's numbering: 0
     * disconnected with the event as arg2, 1 failed with the error code as arg2, 2 connecting, 3
     * for initializing and both USB states, 4 ready. With error 257, the client gets (4, 1, 257)
     * and then (4, 0, DISC_REASON_ERROR). Nothing is sent without replyTo, and send failures are
     * only printed.
     */
    private void sendState(int connectionState, int event) {
        if (replyTo != null) {
            Message msg = null;
            switch (connectionState) {
                case RaldeFenManager.STATE_DISCONNECTED:
                    if (event == RaldeFenManager.DISC_REASON_ERROR) {
                        Message errMsg = Message.obtain(null, 4, 1, mErrorCode);
                        try {
                            replyTo.send(errMsg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    msg = Message.obtain(null, 4, 0, event);
                    break;
                case RaldeFenManager.STATE_CONNECTING:
                    msg = Message.obtain(null, 4, 2, 0);
                    break;
                case RaldeFenManager.STATE_INITIALIZING:
                case RaldeFenManager.STATE_USB_NOT_READY:
                case RaldeFenManager.STATE_USB_SUSPENDED:
                    msg = Message.obtain(null, 4, 3, 0);
                    break;
                case RaldeFenManager.STATE_READY:
                    msg = Message.obtain(null, 4, 4, 0);
                    break;
            }
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes a packet from the device to the bound client as a what 3 message with the bytes under
     * "data", the same form clients use to send raw packets.
     */
    private void sendRawPacketData(final byte[] rawPacketData) {
        if (replyTo != null) {
            Message msg = null;
            msg = Message.obtain(null, 3, 0, 0);
            Bundle data = new Bundle();
            data.putByteArray("data", rawPacketData);
            msg.setData(data);
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The manager is fetched through the application on every call instead of being stored in the
     * service.
     */
    private RaldeFenManager getManager() {
        return AndroidHelper.getRaldeFenManager(getApplication());
    }

    public static boolean isStarted() {
        return mStarted;
    }


    /**
     * The state in the older terms: 0 disconnected (a connection may be on its way), 1 failed (the
     * error is in the service state), 2 connecting, 3 initializing, 4 ready.
     */
    public static int getState() {
        if (sService == null) {
            return 0;
        }
        ServiceState state = sService.mState;
        // With no running service the result is 0. A disconnected state maps to 1 with an error
        // and to 0 without one; other states use BTConnectionManager's mapping.
        if (state.getConnectionState() == RaldeFenManager.STATE_DISCONNECTED) {
            return (state.getErrorCode() != 0) ? 1 : 0;
        }
        return BTConnectionManager.getOldState(state.getConnectionState());
    }

    /**
     * The name of the device the service uses, or null.
     */
    public static String getName() {
        return ((sService != null) && (sService.mDev != null)) ? sService.mDev.getName() : null;
    }

    /**
     * The dialog hears each state update (DialogActivity.connectionStateNotify) until set to null.
     */
    public static void setDialogListenr(DialogActivity dialog) {
        sDialog = dialog;
    }

    /**
     * true stamps the current time and false clears it. A true report counts for only 3000 ms, so
     * it has to be repeated while the task runs.
     */
    public static void reportFirmwareUpdateTaks(boolean inProgress) {
        if (inProgress) {
            mFirmwareUpdateReportTime = System.currentTimeMillis();
        } else {
            mFirmwareUpdateReportTime = 0;
        }
    }

    /**
     * Same as reportFirmwareUpdateTaks, for management tasks.
     */
    public static void reportManagementTaks(boolean inProgress) {
        if (inProgress) {
            mManagementReportTime = System.currentTimeMillis();
        } else {
            mManagementReportTime = 0;
        }
    }

    /**
     * Firmware update takes priority over management. With a firmware report at 10000 ms, a check
     * at 12000 returns TASK_FW_UPDATE; a check at 13000 returns TASK_NONE unless a management
     * report is less than 3000 ms old.
     */
    private static int isTaskInProgress() {
        if ((mManagementReportTime == 0) && (mFirmwareUpdateReportTime == 0)) {
            return TASK_NONE;
        }
        long now = System.currentTimeMillis();
        if (now < (mFirmwareUpdateReportTime + 3000)) {
            return TASK_FW_UPDATE;
        }
        if (now < (mManagementReportTime + 3000)) {
            return TASK_MANAGEMENT;
        }
        return TASK_NONE;
    }

    /**
     * Auto-reconnect is allowed only with an enabled default adapter and no firmware update or
     * management task reported in the last 3000 ms.
     */
    private boolean autoReconnectCheck() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) { // Bluetooth available and enabled
            if (isTaskInProgress() == TASK_NONE) { // no firmware update or management task in progress
                return true;
            }
        }
        return false;
    }

}
