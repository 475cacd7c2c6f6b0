/*
 * Runs queued HID command Bundles on a background AsyncTask loop. addAction appends to the queue
 * under the object lock. On each pass of about 1 ms, the loop takes one bundle, but only once the
 * manager is READY and START_DELAY has passed since start. exec then sends that bundle to the
 * keyboard, mouse, consumer or touch-screen calls based on the keys it holds. Passes without work
 * are counted, and reaching the HID inactivity preference calls idleDisc, which stops the queue
 * and sends a disconnect intent to the service.
 */
package com.raldefen.apps.inputstickutility.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.hid.keyboard.KeyboardLayout;
import com.raldefen.api.hid.keyboard.KeyboardUtils;

import java.util.LinkedList;

class HIDQueue {

    /**
     * Bundles stay queued until this long after start(), and each start() restarts the wait.
     */
    private static final int START_DELAY = 500; //ms

    private RaldeFenService mService;
    private RaldeFenManager mManager;
    private ServicePrefs mServicePrefs;

    private LinkedList<Bundle> queue;
    /**
     * Volatile because the background loop reads it while start and stop write it from other
     * threads.
     */
    private volatile AsyncTaskType task;
    private volatile boolean quit;
    private long startTime;

    HIDQueue(RaldeFenService raldeFenService, RaldeFenManager raldeFenManager, ServicePrefs servicePrefs) {
        mManager = raldeFenManager;
        mService = raldeFenService;
        mServicePrefs = servicePrefs;
    }

    void start() {
        if (task == null) {
            startTime = System.currentTimeMillis();
            task = new AsyncTaskType();
            quit = false;
            task.execute();
        }
    }

    /**
     * Pending actions are dropped. The loop ends at its next check of quit or task.
     */
    void stop() {
        resetQueue();
        quit = true;
        task = null;
    }

    /**
     * Called from the background loop: stop() sets quit first, so the loop breaks at the end of
     * the current pass. The service is then asked to disconnect, using startForegroundService from
     * Android O onward.
     */
    private void idleDisc() {
        stop();
        Intent intent = new Intent(mService, RaldeFenService.class);
        intent.setAction("com.raldefen.apps.inputstickutility.SERVICE_DISCONNECT");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mService.startService(intent);
        } else {
            mService.startForegroundService(intent);
        }
    }

    /**
     * Empties the pending queue and the manager's buffers but leaves the loop running.
     */
    void clear() {
        resetQueue();
        mManager.getBuffersManager().clearBuffers();
    }



    private synchronized void resetQueue() {
        if (queue == null) {
            queue = new LinkedList<>();
        } else {
            queue.clear();
        }
    }

    /**
     * Takes from the head of the queue, so actions run in the order they were added. An empty or
     * missing queue gives null.
     */
    private synchronized Bundle getAction() {
        if (queue != null) {
            return queue.pollFirst();
        } else {
            return null;
        }
    }

    synchronized void addAction(Bundle action) {
        if (queue == null) {
            queue = new LinkedList<>();
        }
        queue.add(action);
    }

    /**
     * A bundle can hold several command keys, and each one present runs its handler in this fixed
     * order. For example, a bundle with both TEXT and KEY types the text and then presses the key.
     */
    private void exec(Bundle b) {
        if (b.containsKey("REPORT_KEYB")) {
            keybReport(b);
        }
        if (b.containsKey("REPORT_MOUSE")) {
            mouseReport(b);
        }
        if (b.containsKey("MOUSE_CLICKS")) {
            mouseClick(b);
        }
        if (b.containsKey("TEXT")) {
            type(b);
        }
        if (b.containsKey("CONSUMER")) {
            consumer(b);
        }
        // Either key alone is enough. The one that is missing defaults to 0.
        if (b.containsKey("KEY") || b.containsKey("MODIFIER")) {
            pressAndRelease(b);
        }
        if (b.containsKey("REPORT_TOUCHSCREEN")) {
            touchReport(b);
        }
        if (b.containsKey("TOUCH_CLICKS")) {
            touchClick(b);
        }
    }

    private void keybReport(Bundle b) {
        // When the report comes as an int[], its values are clamped to 0..255. A byte[] is used as
        // it is.
        byte[] report = getByteArray(b, "REPORT_KEYB", 0, 255);
        boolean release = b.getBoolean("REPORT_EMPTY");
        if (report == null) {
            return;
        }
        // Only byte 0 (modifiers) and byte 2 (first key code) of the standard 8-byte keyboard
        // report are forwarded.
        if (report.length != 8) {
            return; //wrong USB HID Report size
        }
        //when release is set, an empty report follows to release all keys
        mManager.getRaldeFenKeyboard().sendCustomReport((byte)(report[0]&0x00FF), (byte)(report[2]&0x00FF), !release);
        if (release) {
            mManager.getRaldeFenKeyboard().sendCustomReport((byte)0, (byte)0, true);
        }
    }

    private void mouseReport(Bundle b) {
        // When given as an int[], the values are clamped to -128..127, which suits signed
        // movement. The report must have exactly four bytes.
        byte[] report = getByteArray(b, "REPORT_MOUSE", -128, 127);
        if (report == null) {
            return;
        }
        if (report.length != 4) {
            return; //wrong USB HID Report size
        }
        mManager.getRaldeFenMouse().sendCustomReport((byte)(report[0]&0x00FF), report[1], report[2], report[3], true);
    }


    private void mouseClick(Bundle b) {
        byte buttons = getByte(b, "MOUSE_BUTTONS", (byte)0, 0, 255);
        int clicks = b.getInt("MOUSE_CLICKS");
        mManager.getRaldeFenMouse().click(buttons, clicks);
    }

    /**
     * Example: a MULTIPLIER of 0 becomes 1, 250 becomes 100, and if the key is absent the
     * preference value is used with the same clamping.
     */
    private int getTypingSpeed(Bundle b) {
        int speed;
        if (b.containsKey("MULTIPLIER")) {
            speed = b.getInt("MULTIPLIER");
        } else {
            speed = mServicePrefs.getHIDTypingSpeed();
        }
        if (speed < 1) {
            speed = 1;
        }
        if (speed > 100) {
            speed = 100;
        }
        return speed;
    }

    private void type(Bundle b) {
        String text = b.getString("TEXT");

        String layoutKey;
        if (b.containsKey("LAYOUT")) {
            layoutKey = b.getString("LAYOUT");
        } else {
            layoutKey = mServicePrefs.getHIDKeyboardLayout();
        }
        // The layout key comes from the bundle if present, otherwise from the preferences.
        KeyboardLayout layout = KeyboardUtils.getKeyboardLayout(layoutKey);

        mManager.getRaldeFenKeyboard().typeText(text, layout, getTypingSpeed(b));
    }

    private void pressAndRelease(Bundle b) {
        byte key = getByte(b, "KEY", (byte)0, 0, 255);
        byte modifiers = getByte(b, "MODIFIER", (byte)0, 0, 255);

        mManager.getRaldeFenKeyboard().pressAndRelease(modifiers, key, getTypingSpeed(b), true);
    }

    private void consumer(Bundle b) {
        int consumer = b.getInt("CONSUMER", 0);
        mManager.getRaldeFenConsumer().consumerAction(consumer);
    }

    private void touchReport(Bundle b) {
        byte[] report = getByteArray(b, "REPORT_TOUCHSCREEN", 0, 255);
        if (report == null) {
            return;
        }
        if (report.length != 6) {
            return; //wrong USB HID Report size
        }
        boolean p1, p2;
        p1 = false;
        p2 = false;
        // Flag 1 sets p1, 2 sets p2 and 3 sets both. Any other value sets neither.
        byte flag = report[1];
        if (flag == 1) {
            p1 = true;
        }
        if (flag == 2) {
            p2 = true;
        }
        if (flag == 3) {
            p1 = true;
            p2 = true;
        }
        //report bytes hold unsigned values
        int x = (report[3] & 0xFF) * 256 + (report[2] & 0xFF);
        // Both coordinates are little-endian 16-bit values. For example, report[2]=0x34 and
        // report[3]=0x12 give x=0x1234=4660, and y uses bytes 4 and 5 the same way.
        int y = (report[5] & 0xFF) * 256 + (report[4] & 0xFF);

        mManager.getRaldeFenTouchScreen().sendCustomReport(p1, p2, x, y, true);
    }

    private void touchClick(Bundle b) {
        int clicks = b.getInt("TOUCH_CLICKS");
        int x = b.getInt("TOUCH_X");
        int y = b.getInt("TOUCH_Y");
        mManager.getRaldeFenTouchScreen().click(x, y, clicks);
    }


    /**
     * Accepts a Byte as it is, or an Integer narrowed to its low 8 bits, so 300 becomes 44. Any
     * other type, or a missing key, gives defaultValue.
     */
    private byte getByte(Bundle b, String key, byte defaultValue, int min, int max) {
        Object bufferRaw = b.get(key);
        if (bufferRaw != null) {
            try {
                return (byte)bufferRaw;
            } catch (ClassCastException e1) {
                try {
                    return (byte)(int)bufferRaw;
                } catch (ClassCastException e2) {
                    return defaultValue;
                }
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * A byte[] is returned unchanged. An int[] is copied with each value clamped to min..max, so
     * {300, -5} with 0..255 gives {255, 0}. Any other type gives null, which the callers treat as
     * no report.
     */
    private byte[] getByteArray(Bundle b, String key, int min, int max) {
        Object bufferRaw = b.get(key);

        if (bufferRaw != null) {
            try {
                return (byte[])bufferRaw;
            } catch (ClassCastException e1) {
                try {
                    int[] values = (int[])bufferRaw;
                    byte[] buffer = new byte[values.length];
                    for (int i = 0; i < values.length; i++) {
                        buffer[i] = intToByte(values[i], min, max);
                    }
                    return buffer;
                } catch (Exception e2) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * The clamp happens before narrowing. For example, 200 in 0..255 is stored as byte -56, which
     * holds the same eight bits.
     */
    private byte intToByte(int value, int min, int max) {
        if (value > max) {
            value = max;
        }
        if (value < min) {
            value = min;
        }
        return (byte)value;
    }

    private class AsyncTaskType extends AsyncTask<Void, Integer, String> {
        /**
         * Counts loop passes since the last executed bundle, not real milliseconds. Each pass
         * sleeps at least 1 ms, so it roughly tracks the millisecond inactivity preference. Each
         * start() creates a new task, so the count begins at 0.
         */
        private long idleTime;

        @Override
        protected String doInBackground(Void... params) {
            long cTime;
            int state;

            while (true) {
                state = mManager.getConnectionState();
                cTime = System.currentTimeMillis();

                // While the manager is not ready, or the start delay has not passed, bundles wait
                // in the queue and the idle count keeps rising.
                if ((state == RaldeFenManager.STATE_READY) && (cTime > startTime + START_DELAY) ) {
                    Bundle b = getAction();
                    if (b != null) {
                        exec(b);
                        idleTime = 0;
                    }
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                idleTime++;
                // Example: with the default of 60000, about a minute of passes without a bundle
                // disconnects the device. idleDisc sets quit, so the check below ends the loop.
                if (idleTime >= mServicePrefs.getHIDMaxInactivity()) {
                    idleDisc();
                }

                publishProgress(2);
                //a loop that stop() or a later start() replaced ends too
                if (quit || (task != this)) {
                    break;
                }
            }
            return "finished";
        }

        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {

        }

        protected void onPostExecute(String params) {
            //when stopped
        }

    }

}
