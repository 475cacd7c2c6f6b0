/*
 * Tests RaldeFenManager's connection life cycle against three devices, one of each hardware type:
 * readiness, switching devices, dropped, refused and timed-out links, and reconnecting to the last
 * device. The listener records only error codes in shown and ignores the other dialogs, so tests
 * can check which errors were raised and in what order. connectAndWait passes each device's own
 * isBluetoothLE flag and blocks until the manager reports ready.
 */
package com.raldefen.api.connection;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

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

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:01", "RaldeFen", RaldeFenDevice.HC);
    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:02", "RaldeFen", RaldeFenDevice.HM);
    private final RaldeFenDevice nrf = new RaldeFenDevice("00:11:22:33:44:03", "RaldeFen", RaldeFenDevice.NRF);

    @Rule
    public StandInRule standIn = new StandInRule(hc, hm, nrf);

    private RaldeFenManager manager;
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() {
        manager = standIn.manager();
        manager.setListener(new RaldeFenManager.RaldeFenManagerListener() {
            public void showErrorMessage(int errorCode) {
                shown.add("error " + errorCode);
            }

            public void showEncryptionKeyDialog(RaldeFenDeviceData device, int status) {
            }

            public void showFirmwareUpdateDialog(RaldeFenDeviceData device) {
            }

            public void showUSBHostResumeDialog() {
            }
        });
    }

    private void connectAndWait(RaldeFenDevice device) {
        manager.connect(device.mac, device.isBluetoothLE());
        waitFor(() -> manager.raldeFenReady());
    }

    @Test
    public void readyOverRfcommAndGattWithTheLinksHardwareType() {
        connectAndWait(hc);
        // Each connect replaces the previous link: the record's hardware type follows the device
        // just connected, and after the third connect neither hc nor hm is linked.
        assertEquals(RaldeFenManager.HARDWARE_TYPE_BT20_HC, manager.getConnectedRaldeFenDeviceData().getHardwareType());
        connectAndWait(hm);
        assertEquals(RaldeFenManager.HARDWARE_TYPE_BT40_HM, manager.getConnectedRaldeFenDeviceData().getHardwareType());
        connectAndWait(nrf);
        assertEquals(RaldeFenManager.HARDWARE_TYPE_BT40_NRF, manager.getConnectedRaldeFenDeviceData().getHardwareType());
        assertFalse(hc.isLinked() || hm.isLinked());
    }

    @Test
    public void connectingElsewhereEndsTheOldLinkFirst() {
        connectAndWait(hc);
        final List<Integer> states = new ArrayList<>();
        // Registered only after hc is ready, so the list holds just the states of the switch to
        // hm.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(RaldeFenManager.EXTRA_CONNECTION_STATE, -1));
            }
        }, new IntentFilter(RaldeFenManager.ACTION_CONNECTION_STATE_UPDATE));
        connectAndWait(hm);
        // the old link's firmware manager is reset (state 0) before the new attempt starts
        assertEquals(Arrays.asList(RaldeFenManager.STATE_DISCONNECTED, RaldeFenManager.STATE_CONNECTING), states.subList(0, 2));
        assertFalse(hc.isLinked());
    }

    @Test
    public void droppedLinkGives257AndReconnectConnectsAgain() {
        connectAndWait(hc);
        // Losing an established link raises error 257 once and leaves the manager disconnected.
        hc.dropLink();
        waitFor(() -> manager.raldeFenDisconnected());
        assertEquals(Arrays.asList("error 257"), shown);

        manager.connectToLastRaldeFen(); //what "Reconnect" calls
        waitFor(() -> manager.raldeFenReady());
        // connectToLastRaldeFen picks hc because it was the last device connected.
        assertEquals(hc.mac, manager.getConnectedRaldeFenMacAddress());
    }

    @Test
    public void failedAttemptGives258AndRetryRepeatsIt() {
        // A refused attempt raises error 258; once connections are allowed again,
        // retryConnectionAttempt repeats it for the same device.
        hm.setRefuseConnections(true);
        manager.connect(hm.mac, true);
        waitFor(() -> shown.size() == 1);
        hm.setRefuseConnections(false);
        manager.retryConnectionAttempt();
        waitFor(() -> manager.raldeFenReady());

        //nobody answers: the attempt times out, once
        hc.leaveRange();
        // The looper is then idled for 3000 ms, the same value passed first here, after which the
        // attempt has ended.
        manager.setConnectionOptions(3000, 0);
        manager.connect(hc.mac, false);
        waitFor(() -> manager.getConnectionState() == RaldeFenManager.STATE_CONNECTING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(() -> manager.raldeFenDisconnected());
        // The timeout reports the same 258 as the refusal, and reports it only once.
        assertEquals(Arrays.asList("error 258", "error 258"), shown);
    }

    @Test
    public void lastDeviceNeedsAnEarlierConnection() {
        // With no earlier connection there is no last device: error 1793 is raised and
        // autoConnectLastRaldeFen returns false.
        manager.connectToLastRaldeFen();
        assertFalse(manager.autoConnectLastRaldeFen());
        assertEquals(Arrays.asList("error 1793"), shown);

        connectAndWait(hm);
        manager.disconnect();
        hm.setRefuseConnections(true);
        // After one successful connection the automatic attempt starts, even though the device
        // will refuse it.
        assertTrue(manager.autoConnectLastRaldeFen());
        waitFor(() -> shown.size() == 2);
        assertFalse(manager.autoConnectLastRaldeFen()); //a failed automatic attempt stops the next
        hm.setRefuseConnections(false);
        manager.connectToLastRaldeFen();
        waitFor(() -> manager.raldeFenReady());
        // A manual connectToLastRaldeFen still reaches the device after automatic attempts were
        // stopped.
        assertEquals(hm.mac, manager.getConnectedRaldeFenMacAddress());
    }
}
