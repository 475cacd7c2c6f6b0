package com.raldefen.api.hid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.packet.RaldeFenStatusUpdate;
import com.raldefen.api.connection.packet.TxPacket;

import java.util.LinkedList;

/**
 * Keeps the HID reports of each interface (keyboard, mouse, consumer) in a local queue until the
 * device has room for them.
 *
 * The device tells its free report slots per interface in each status update (cmd 47). Queued
 * reports go out in cmd 43 packets, never more than the slots last reported less those sent
 * since. A connection attempt (setup(0)) empties the queues and assumes no free slots, so nothing
 * is sent before the device's first status update tells its room. A packet carries one report
 * while the firmware version is unknown or older than 1.00, and up to REPORTS_PER_PACKET from
 * 1.00 on.
 *
 * Reports are sent only while the manager is ready: at once when added with flush (a report added
 * without flush waits for a later flushed one, so a batch goes out together), on each status
 * update, and when the connection state becomes ready.
 *
 * Broadcasts, with EXTRA_HID_INTERFACE: ACTION_LOCAL_BUFFER_EMPTY when a local queue has been
 * sent out, ACTION_BUFFER_EMPTY when, after reports were sent, the device reports all slots of the
 * interface free (as many as it reported at most in this connection) and none are queued.
 */
public class HIDBuffersManager {

    private static final int REPORTS_PER_PACKET = 8;
    private static final int[] INTERFACES = {
            RaldeFenManager.HID_INTERFACE_KEYBOARD,
            RaldeFenManager.HID_INTERFACE_MOUSE,
            RaldeFenManager.HID_INTERFACE_CONSUMER};

    private final LocalBroadcastManager mBroadcastManager;
    private final RaldeFenManager mManager;
    private final Buffer[] mBuffers = new Buffer[INTERFACES.length];
    private int mReportsPerPacket = 1;

    private static class Buffer {
        final int hidInterface;
        final LinkedList<byte[]> reports = new LinkedList<>();
        int freeSlots;
        int maxFreeSlots;
        boolean sent; //reports were sent since the device last had all slots free

        Buffer(int hidInterface) {
            this.hidInterface = hidInterface;
        }
    }

    public HIDBuffersManager(LocalBroadcastManager broadcastManager, RaldeFenManager manager) {
        mBroadcastManager = broadcastManager;
        mManager = manager;
        for (int i = 0; i < INTERFACES.length; i++) {
            mBuffers[i] = new Buffer(INTERFACES[i]);
        }
        //reports queued before the connection became ready go out once it is
        mBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendAll();
            }
        }, new IntentFilter(RaldeFenManager.ACTION_CONNECTION_STATE_UPDATE));
    }

    public synchronized void setup(int firmwareVersion) {
        mReportsPerPacket = (firmwareVersion >= 100) ? REPORTS_PER_PACKET : 1;
        if (firmwareVersion == 0) { //new connection attempt
            for (Buffer buffer : mBuffers) {
                buffer.reports.clear();
                buffer.freeSlots = 0;
                buffer.maxFreeSlots = 0;
                buffer.sent = false;
            }
        }
    }

    public synchronized void updateState(RaldeFenStatusUpdate statusUpdate) {
        for (Buffer buffer : mBuffers) {
            buffer.freeSlots = statusUpdate.getFreeSlots(buffer.hidInterface);
            buffer.maxFreeSlots = Math.max(buffer.maxFreeSlots, buffer.freeSlots);
            send(buffer);
            if (buffer.sent && buffer.reports.isEmpty() && (buffer.freeSlots == buffer.maxFreeSlots)) {
                buffer.sent = false;
                broadcast(RaldeFenManager.ACTION_BUFFER_EMPTY, buffer.hidInterface);
            }
        }
    }

    /**
     * Drops the queued reports. Where reports were dropped from the keyboard or mouse queue, a
     * report with nothing pressed follows, so no key or button stays down at the host.
     */
    public synchronized void clearBuffers() {
        for (Buffer buffer : mBuffers) {
            if (!buffer.reports.isEmpty()) {
                buffer.reports.clear();
                if (buffer.hidInterface == RaldeFenManager.HID_INTERFACE_KEYBOARD) {
                    addReport(buffer.hidInterface, new byte[8], true);
                } else if (buffer.hidInterface == RaldeFenManager.HID_INTERFACE_MOUSE) {
                    addReport(buffer.hidInterface, new byte[4], true);
                }
            }
        }
    }

    public synchronized boolean isLocalBufferEmpty(int hidInterface) {
        return getBuffer(hidInterface).reports.isEmpty();
    }

    /**
     * Queues a whole report for the interface; with flush, sends what the device has room for.
     */
    public synchronized void addReport(int hidInterface, byte[] report, boolean flush) {
        Buffer buffer = getBuffer(hidInterface);
        buffer.reports.add(report);
        if (flush) {
            send(buffer);
        }
    }

    private synchronized void sendAll() {
        for (Buffer buffer : mBuffers) {
            send(buffer);
        }
    }

    private void send(Buffer buffer) {
        if (!mManager.raldeFenReady() || buffer.reports.isEmpty()) {
            return;
        }
        while (!buffer.reports.isEmpty() && (buffer.freeSlots > 0)) {
            TxPacket packet = new TxPacket((byte) 43, (byte) buffer.hidInterface);
            int count = Math.min(mReportsPerPacket, buffer.freeSlots);
            for (int i = 0; (i < count) && !buffer.reports.isEmpty(); i++) {
                packet.addBytes(buffer.reports.poll());
                buffer.freeSlots--;
            }
            buffer.sent = true;
            mManager.sendPacket(packet);
        }
        if (buffer.reports.isEmpty()) {
            broadcast(RaldeFenManager.ACTION_LOCAL_BUFFER_EMPTY, buffer.hidInterface);
        }
    }

    private Buffer getBuffer(int hidInterface) {
        for (Buffer buffer : mBuffers) {
            if (buffer.hidInterface == hidInterface) {
                return buffer;
            }
        }
        throw new IllegalArgumentException("no HID interface " + hidInterface);
    }

    private void broadcast(String action, int hidInterface) {
        Intent intent = new Intent(action);
        intent.putExtra(RaldeFenManager.EXTRA_HID_INTERFACE, hidInterface);
        mBroadcastManager.sendBroadcast(intent);
    }
}
