/*
 * Exercises RaldeFenService from three sides: a Messenger client bound through ServiceStarter,
 * intent broadcasts sent by the starter, and the buttons of the status notification. Replies to
 * the client land in the replies list through a handler on the main looper, so they only appear
 * once waitFor or idleFor lets that looper run. Tests that expect a connection store the device
 * with save first, and tearDown destroys whatever service the starter created.
 */
package com.raldefen.apps.inputstickutility.service;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.preference.PreferenceManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.apps.inputstickutility.MainActivity;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;
import com.raldefen.standin.UsbHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JUnit builds a new instance per test, so the replies list and the starter start empty.
 */
@RunWith(RobolectricTestRunner.class)
public class RaldeFenServiceTest {

    private final RaldeFenDevice device = new RaldeFenDevice("00:11:22:33:44:21", "RaldeFen", RaldeFenDevice.HM);

    @Rule
    public StandInRule standIn = new StandInRule(device);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the service across broadcasts, binds and deliveries until tearDown.
     */
    private final ServiceStarter starter = new ServiceStarter();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() {
        starter.destroy();
    }

    private void save(RaldeFenDevice d) {
        // Uses the device's own name, MAC and hardware type, so the service can reach it through
        // its database entry.
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData(d.getName(), d.mac, d.hardwareType));
    }

    private static void idleFor(int ms) {
        // Runs the main looper tasks due within that much simulated time, both to let queued
        // replies through and to show that nothing arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An IPC client: records the replies it gets as {what, arg1, arg2}, packets as {3, cmd}. */
    private final List<List<Integer>> replies = new ArrayList<>();
    /**
     * The handler runs on the main looper, so replies are appended in arrival order and tests read
     * the last or second-to-last entry.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                // Only the packet's first byte is kept, so the answer to the {16, 0} request is
                // recorded as {3, 16}.
                replies.add(Arrays.asList(3, (int) msg.getData().getByteArray("data")[0]));
            } else {
                replies.add(Arrays.asList(msg.what, msg.arg1, msg.arg2));
            }
        }
    });

    private void send(Messenger to, int what, int arg1, Bundle data) throws RemoteException {
        // arg2 is always 0 and replyTo points at the recording client, so replies come back into
        // the list; data may be null, as in the disconnect request.
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = client;
        msg.setData(data);
        to.send(msg);
    }

    private Messenger bind() {
        // Each call creates the service through the starter and wraps the binder it returns.
        return new Messenger(starter.create().onBind(new Intent()));
    }

    private static Bundle time(long time) {
        Bundle b = new Bundle();
        // Connect requests carry when they were made; one 6000 ms in the past is ignored, one
        // taken from System.currentTimeMillis is answered.
        b.putLong(RaldeFenService.EXTRA_TIME, time);
        return b;
    }

    @Test
    public void ipcClientConnectsSendsPacketsAndDisconnects() throws RemoteException {
        save(device);
        Messenger messenger = bind();
        send(messenger, 1, 2, time(System.currentTimeMillis()));
        waitFor(() -> standIn.manager().raldeFenReady());
        // Lets replies still queued on the main looper arrive before the last entry is checked.
        idleFor(300);
        assertEquals(Arrays.asList(4, 4, 0), replies.get(replies.size() - 1));
        assertTrue(replies.contains(Arrays.asList(4, 2, 0)) && replies.contains(Arrays.asList(4, 3, 0)));

        //a raw packet (firmware info request, reply wanted) and the device's answer
        Bundle data = new Bundle();
        data.putByteArray("data", new byte[]{16, 0});
        send(messenger, 3, 1, data);
        waitFor(() -> replies.contains(Arrays.asList(3, 16)));

        send(messenger, 2, 0, null);
        waitFor(() -> !device.isLinked());
        // The final reply after the disconnect request carries DISC_REASON_APP_DISCONNECTED as
        // arg2.
        assertEquals(Arrays.asList(4, 0, RaldeFenManager.DISC_REASON_APP_DISCONNECTED), replies.get(replies.size() - 1));
    }

    @Test
    public void staleConnectIsIgnoredAndFailuresAreReportedBeforeTheDisconnect() throws RemoteException {
        save(device);
        Messenger messenger = bind();
        send(messenger, 1, 2, time(System.currentTimeMillis() - 6000));
        // A full second passes with no reply, and the manager never leaves STATE_DISCONNECTED.
        idleFor(1000);
        assertEquals(Arrays.asList(), replies);
        assertEquals(RaldeFenManager.STATE_DISCONNECTED, standIn.manager().getConnectionState());

        // With connections refused, the reply {4, 1, 258} must come directly before the closing
        // {4, 0, 1}.
        device.setRefuseConnections(true);
        send(messenger, 1, 1, time(System.currentTimeMillis()));
        waitFor(() -> replies.contains(Arrays.asList(4, 0, 1)));
        assertEquals(Arrays.asList(4, 1, 258), replies.get(replies.size() - 2));
    }

    @Test
    public void hidBroadcastsReachTheHost() {
        save(device);
        // The layout and speed settings apply to broadcasts that name neither.
        prefs().putString("settings_intentapi_layout", "de-DE").putString("settings_intentapi_typing_speed", "3").commit();
        device.setUsbState(RaldeFenManager.USB_DISCONNECTED); //no host yet: the queue waits
        // "lost" is queued while USB is disconnected, and CLEAR empties the queue before USB
        // returns, so "lost" never shows in the host text.
        starter.broadcast("TEXT", "lost");
        waitFor(() -> standIn.manager().getConnectionState() == RaldeFenManager.STATE_USB_NOT_READY);
        starter.broadcast("CLEAR", true);
        device.setUsbState(RaldeFenManager.USB_CONFIGURED);
        waitFor(() -> standIn.manager().raldeFenReady());

        starter.broadcast("TEXT", "z"); //layout and speed from the settings
        // With the de-DE layout the letter z is sent as the key the host reads as y.
        waitFor(() -> device.getHost().getText().equals("y"));
        // The settings speed "3" makes that one letter take 6 keyboard reports.
        assertEquals(6, device.getHost().getReportCount(RaldeFenManager.HID_INTERFACE_KEYBOARD));
        // LAYOUT and MULTIPLIER in the broadcast override the settings for this text only.
        starter.broadcast("TEXT", "z", "LAYOUT", "en-US", "MULTIPLIER", 1);
        // Usage 4 with modifier 2 is a shifted a, giving "A"; the raw report with usage 5 gives
        // "b", and REPORT_EMPTY adds an empty report after it.
        starter.broadcast("KEY", 4, "MODIFIER", 2);
        starter.broadcast("REPORT_KEYB", new int[]{0, 0, 5, 0, 0, 0, 0, 0}, "REPORT_EMPTY", true);
        starter.broadcast("REPORT_MOUSE", new int[]{0, 10, -5, 1}, "MOUSE_CLICKS", 2, "MOUSE_BUTTONS", 1);
        starter.broadcast("CONSUMER", 0xE9);
        starter.broadcast("REPORT_TOUCHSCREEN", new int[]{4, 1, 0x34, 0x12, 0x78, 0x06}); //touch, then lift
        starter.broadcast("REPORT_TOUCHSCREEN", new int[]{4, 0, 0x34, 0x12, 0x78, 0x06}, "TOUCH_CLICKS", 1, "TOUCH_X", 100, "TOUCH_Y", 200);
        UsbHost host = device.getHost();
        waitFor(() -> host.getTouchClicks().size() == 2);
        assertEquals("yzAb", host.getText());
        // The first 6 reports come from the settings-speed "z"; the other 10 from the next three
        // keyboard broadcasts.
        assertEquals(6 + 2 + 6 + 2, host.getReportCount(RaldeFenManager.HID_INTERFACE_KEYBOARD));
        // MOUSE_CLICKS 2 with buttons 1 records two clicks of button 1, and the raw report gives
        // movement 10, -5 and wheel 1.
        assertEquals(Arrays.asList(1, 1), host.getMouseClicks());
        assertEquals(Arrays.asList(10, -5, 1), Arrays.asList(host.getMouseX(), host.getMouseY(), host.getWheel()));
        assertEquals(Arrays.asList(0xE9), host.getConsumerUsages());
        // The coordinate bytes are read low byte first: 0x34, 0x12 gives 0x1234 and 0x78, 0x06
        // gives 0x678.
        assertArrayEquals(new int[]{0x1234, 0x678}, host.getTouchClicks().get(0));
        // TOUCH_CLICKS with TOUCH_X and TOUCH_Y adds a second click at 100, 200.
        assertArrayEquals(new int[]{100, 200}, host.getTouchClicks().get(1));

        starter.broadcast("RELEASE", true);
        // Checked without waiting, so RELEASE ends the link within the broadcast.
        assertFalse(device.isLinked());
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private Notification notification() {
        // The status notification uses id 1; null comes back once it is removed, as the end of the
        // notification test checks.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Taps the notification's button with that label. */
    private void tap(Notification notification, int label) throws PendingIntent.CanceledException {
        // Buttons are matched by title against the string resource; a missing one fails the test
        // with its label.
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(app.getString(label))) {
                action.actionIntent.send();
                // deliver runs before returning so the caller can assert the button's effect right
                // after the tap.
                starter.deliver();
                return;
            }
        }
        throw new AssertionError("no button " + app.getString(label));
    }

    @Test
    public void statusNotificationFollowsTheStatesAndItsButtonsAct() throws PendingIntent.CanceledException {
        save(device);
        device.leaveRange(); //the attempt waits for the device
        starter.broadcast("REQUEST", true);
        // With the device out of range, the title shows the connecting state.
        assertEquals("RaldeFen: Connecting…", shadowOf(notification()).getContentTitle());
        tap(notification(), R.string.action_cancel);
        // Cancel stops the service and leaves the manager disconnected.
        assertTrue(shadowOf(starter.service()).isStoppedBySelf());
        assertEquals(RaldeFenManager.STATE_DISCONNECTED, standIn.manager().getConnectionState());

        starter.broadcast("REQUEST", true);
        // The second attempt's notification is read from the service's last foreground
        // notification, and its stop button ends the attempt the same way.
        tap(shadowOf(starter.service()).getLastForegroundNotification(), R.string.action_stop);
        assertTrue(shadowOf(starter.service()).isStoppedBySelf());
        assertEquals(RaldeFenManager.STATE_DISCONNECTED, standIn.manager().getConnectionState());

        // putInRange brings the device back, so the third REQUEST can connect.
        RaldeFenDevice.putInRange(device);
        starter.broadcast("REQUEST", true);
        waitFor(() -> standIn.manager().raldeFenReady());
        idleFor(300);
        assertEquals(app.getString(R.string.state_raldefen_ready), shadowOf(notification()).getContentText());
        device.setUsbState(RaldeFenManager.USB_SUSPENDED);
        // The suspended state adds a second button, awaited before the text is read.
        waitFor(() -> notification().actions.length == 2);
        assertEquals(app.getString(R.string.state_raldefen_usb_suspended), shadowOf(notification()).getContentText());
        // The resume button brings USB back to ready.
        tap(notification(), R.string.action_usb_resume);
        waitFor(() -> standIn.manager().raldeFenReady());
        idleFor(300);
        assertEquals(app.getString(R.string.state_raldefen_ready), shadowOf(notification()).getContentText());
        // Disconnect drops the link and removes the notification.
        tap(notification(), R.string.action_disconnect);
        assertFalse(device.isLinked());
        assertNull(notification());
    }

    @Test
    public void withoutDeviceOrBluetoothTheServiceHelpsAndALostLinkReconnects() {
        // With no device stored, a TEXT broadcast opens MainActivity with add_device set instead
        // of connecting.
        starter.broadcast("TEXT", "a");
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add_device", false));

        save(device);
        // Bluetooth is switched off before the request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        starter.broadcast("REQUEST", true);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled()); //the setting turns it on
        // ACTION_STATE_CHANGED with STATE_ON is sent by hand and the looper idled before the
        // connection is awaited.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idleFor(500);
        waitFor(() -> standIn.manager().raldeFenReady());

        // By default a dropped link is linked again.
        device.dropLink();
        waitFor(() -> device.isLinked() && standIn.manager().raldeFenReady());
        // With settings_bt_auto_recover_lost off, the next drop ends disconnected; a further
        // second with no new link shows no retry, and the notification keeps the full message for
        // code 257.
        prefs().putBoolean("settings_bt_auto_recover_lost", false).commit();
        device.dropLink();
        waitFor(() -> standIn.manager().raldeFenDisconnected());
        idleFor(1000);
        assertFalse(device.isLinked());
        assertEquals(RaldeFenError.getFullErrorMessage(257), shadowOf(notification()).getContentText());
    }

    @Test
    public void settingsTurnBroadcastsOffAndEndAnIdleLink() {
        save(device);
        // With the intent API disabled, a broadcast does not start the service.
        prefs().putBoolean("settings_intentapi_enable", false).commit();
        starter.broadcast("TEXT", "a");
        assertFalse(RaldeFenService.isStarted());

        // Enabled again with idle 300, REQUEST connects; once the idle disconnect starts the
        // service with a new intent, deliver hands it over, the link ends and the service stops
        // itself.
        prefs().putBoolean("settings_intentapi_enable", true).putString("settings_intentapi_idle", "300").commit();
        starter.broadcast("REQUEST", true);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null); //the queue's idle disconnect
        starter.deliver();
        assertFalse(device.isLinked());
        assertTrue(shadowOf(starter.service()).isStoppedBySelf());
    }
}
