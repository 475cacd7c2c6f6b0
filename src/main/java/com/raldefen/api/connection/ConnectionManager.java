package com.raldefen.api.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The link to one device: an RFCOMM socket for BT 2.0 devices, GATT for BT 4.0 devices (the HM
 * service, or the Nordic UART service of nRF devices). Every report to RaldeFenManager runs on the
 * main looper: CONNECTING when an attempt starts, INITIALIZING once linked, processPacket for each
 * packet, didDisconnect(258) when an attempt fails or times out and didDisconnect(257) when an
 * established link is lost. disconnect() closes the link without a report.
 */
public class ConnectionManager {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final UUID HM_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID HM_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NRF_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NRF_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NRF_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int ERROR_CONNECTION_LOST = 257;
    private static final int ERROR_CONNECTION_FAILED = 258;
    private static final int GATT_CHUNK = 20;

    private final Context mCtx;
    private final RaldeFenManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mConnectionTimeout;
    /**
     * Counts attempts. A report from a socket thread or GATT callback carries the attempt it
     * belongs to and is dropped once a newer attempt has started or the link was closed.
     */
    private int mAttempt;
    private String mMacAddress;
    private boolean mConnected;
    private int mHardwareType = RaldeFenManager.HARDWARE_TYPE_UNKNOWN;
    private RxPacket.Reader mReader;

    //BT 2.0
    private BluetoothSocket mSocket;
    private HandlerThread mWriterThread;
    private Handler mWriter;
    private AtomicInteger mPendingWrites = new AtomicInteger();

    //BT 4.0
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private final ArrayList<byte[]> mChunks = new ArrayList<>();
    private boolean mWriting;

    public ConnectionManager(Context context, RaldeFenManager manager) {
        mCtx = context;
        mManager = manager;
    }

    /**
     * Milliseconds an attempt may take before it fails with 258; 0 waits without a limit.
     */
    public void setConnectionOptions(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public void connect(String mac, boolean bluetoothLE) {
        close();
        if (mManager.getConnectionState() != RaldeFenManager.STATE_DISCONNECTED) {
            //the previous link is gone: its firmware manager resets before the new attempt
            mManager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_DISCONNECTED);
        }
        final int attempt = mAttempt;
        mMacAddress = mac;
        mReader = new RxPacket.Reader();
        mManager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_CONNECTING);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ((adapter == null) || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            report(attempt, new Runnable() {
                public void run() {
                    failed();
                }
            });
            return;
        }
        if (mConnectionTimeout > 0) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if ((attempt == mAttempt) && !mConnected) {
                        failed();
                    }
                }
            }, mConnectionTimeout);
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (bluetoothLE) {
            if (Build.VERSION.SDK_INT >= 23) {
                mGatt = device.connectGatt(mCtx, false, new GattCallback(attempt), BluetoothDevice.TRANSPORT_LE);
            } else {
                mGatt = device.connectGatt(mCtx, false, new GattCallback(attempt));
            }
        } else {
            connectRfcomm(adapter, device, attempt);
        }
    }

    public void disconnect() {
        close();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public int getConnectedHardwareType() {
        return mHardwareType;
    }

    public boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null) && adapter.isEnabled();
    }

    /**
     * The frame is encrypted with the manager's EncryptionManager while encryption is enabled,
     * except authentication (18, 48), which starts a new session and travels plain (TxPacket).
     */
    public void sendPacket(TxPacket packet) {
        if (!mConnected) {
            return;
        }
        byte cmd = packet.getCmd();
        boolean encrypt = mManager.isEncryptionEnabled() && (cmd != 18) && (cmd != 48);
        final byte[] frame = packet.getFrame(encrypt ? mManager.getPrivateAccess().getEncryptionManager() : null);
        if (mSocket != null) {
            final BluetoothSocket socket = mSocket;
            final AtomicInteger pending = mPendingWrites;
            pending.incrementAndGet();
            mWriter.post(new Runnable() {
                public void run() {
                    try {
                        socket.getOutputStream().write(frame);
                    } catch (IOException e) {
                        //the reading thread sees the loss
                    }
                    pending.decrementAndGet();
                }
            });
        } else {
            for (int i = 0; i < frame.length; i += GATT_CHUNK) {
                mChunks.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + GATT_CHUNK)));
            }
            writeNextChunk();
        }
    }

    /**
     * True while frames wait to be written (or a GATT write waits for its confirmation). The
     * GATT queue is used on the main looper only.
     */
    public boolean hasDataPending() {
        return (mPendingWrites.get() > 0) || mWriting || !mChunks.isEmpty();
    }

    private void close() {
        mAttempt++;
        mHandler.removeCallbacksAndMessages(null);
        mConnected = false;
        mHardwareType = RaldeFenManager.HARDWARE_TYPE_UNKNOWN;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                //closed anyway
            }
            mSocket = null;
        }
        if (mWriterThread != null) {
            mWriterThread.quit();
            mWriterThread = null;
        }
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mWriteCharacteristic = null;
        mChunks.clear();
        mWriting = false;
        mPendingWrites = new AtomicInteger();
    }

    /**
     * Runs r on the main looper, unless another attempt has started since.
     */
    private void report(final int attempt, final Runnable r) {
        mHandler.post(new Runnable() {
            public void run() {
                if (attempt == mAttempt) {
                    r.run();
                }
            }
        });
    }

    private void linked(int hardwareType) {
        mConnected = true;
        mHardwareType = hardwareType;
        mManager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_INITIALIZING);
    }

    private void failed() {
        boolean wasConnected = mConnected;
        close();
        mManager.getPrivateAccess().didDisconnect(wasConnected ? ERROR_CONNECTION_LOST : ERROR_CONNECTION_FAILED);
    }

    private void received(byte[] bytes, int length) {
        List<RxPacket> packets = mReader.add(bytes, length);
        for (RxPacket packet : packets) {
            if (mConnected) {
                mManager.getPrivateAccess().processPacket(packet);
            }
        }
    }

    private void connectRfcomm(final BluetoothAdapter adapter, final BluetoothDevice device, final int attempt) {
        final BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            report(attempt, new Runnable() {
                public void run() {
                    failed();
                }
            });
            return;
        }
        mSocket = socket;
        mWriterThread = new HandlerThread("RaldeFen writer");
        mWriterThread.start();
        mWriter = new Handler(mWriterThread.getLooper());
        new Thread("RaldeFen reader") {
            public void run() {
                try {
                    adapter.cancelDiscovery(); //discovery slows the connection down
                    socket.connect();
                    InputStream in = socket.getInputStream();
                    report(attempt, new Runnable() {
                        public void run() {
                            linked(RaldeFenManager.HARDWARE_TYPE_BT20_HC);
                        }
                    });
                    byte[] buffer = new byte[256];
                    while (true) {
                        final int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        final byte[] bytes = Arrays.copyOf(buffer, n);
                        report(attempt, new Runnable() {
                            public void run() {
                                received(bytes, n);
                            }
                        });
                    }
                } catch (IOException e) {
                    //connection failed or lost
                }
                report(attempt, new Runnable() {
                    public void run() {
                        failed();
                    }
                });
            }
        }.start();
    }

    private void writeNextChunk() {
        if (mWriting || mChunks.isEmpty() || (mGatt == null) || (mWriteCharacteristic == null)) {
            return;
        }
        mWriting = true;
        mWriteCharacteristic.setValue(mChunks.remove(0));
        if (!mGatt.writeCharacteristic(mWriteCharacteristic)) {
            failed();
        }
    }

    /**
     * GATT calls back on a binder thread: each event is handed to the main looper.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final int attempt;

        GattCallback(int attempt) {
            this.attempt = attempt;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            report(attempt, new Runnable() {
                public void run() {
                    if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                        if (!gatt.discoverServices()) {
                            failed();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        failed();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            report(attempt, new Runnable() {
                public void run() {
                    BluetoothGattCharacteristic notify = null;
                    BluetoothGattService service = gatt.getService(HM_SERVICE);
                    if (service != null) {
                        mHardwareType = RaldeFenManager.HARDWARE_TYPE_BT40_HM;
                        mWriteCharacteristic = service.getCharacteristic(HM_CHARACTERISTIC);
                        notify = mWriteCharacteristic;
                    } else {
                        service = gatt.getService(NRF_SERVICE);
                        if (service != null) {
                            mHardwareType = RaldeFenManager.HARDWARE_TYPE_BT40_NRF;
                            mWriteCharacteristic = service.getCharacteristic(NRF_RX);
                            notify = service.getCharacteristic(NRF_TX);
                        }
                    }
                    BluetoothGattDescriptor descriptor = (notify == null) ? null : notify.getDescriptor(CLIENT_CONFIG);
                    if ((mWriteCharacteristic == null) || (descriptor == null) || !gatt.setCharacteristicNotification(notify, true)) {
                        failed();
                        return;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(descriptor)) {
                        failed();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            report(attempt, new Runnable() {
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        linked(mHardwareType);
                    } else {
                        failed();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            report(attempt, new Runnable() {
                public void run() {
                    received(value, value.length);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            report(attempt, new Runnable() {
                public void run() {
                    mWriting = false;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        writeNextChunk();
                    } else {
                        failed();
                    }
                }
            });
        }
    }
}
