/*
 * Tests RaldeFenManager's device scan in both of its modes against one HC device and two LE
 * devices. setUp records each scan broadcast by the part of its action after
 * com.raldefen.api.ACTION_SCAN_, so tests compare sequences of STARTED, UPDATED, TIMEDOUT and
 * FINISHED. found lists each discovered peripheral by name, MAC and an LE tag, in the manager's
 * order.
 */
package com.raldefen.api.connection;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;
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
public class DeviceScannerTest {

    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:21", "RaldeFen", RaldeFenDevice.HC);
    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:22", "Desk", RaldeFenDevice.HM);
    private final RaldeFenDevice nrf = new RaldeFenDevice("00:11:22:33:44:23", "RaldeFen", RaldeFenDevice.NRF);

    @Rule
    public StandInRule standIn = new StandInRule(hc, hm, nrf);

    private RaldeFenManager manager;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        manager = standIn.manager();
        IntentFilter filter = new IntentFilter(RaldeFenManager.ACTION_SCAN_STARTED);
        filter.addAction(RaldeFenManager.ACTION_SCAN_UPDATED);
        filter.addAction(RaldeFenManager.ACTION_SCAN_FINISHED);
        filter.addAction(RaldeFenManager.ACTION_SCAN_TIMEDOUT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.raldefen.api.ACTION_SCAN_", ""));
            }
        }, filter);
    }

    private List<String> found() {
        List<String> found = new ArrayList<>();
        for (RaldeFenPeripheralInfo info : manager.getDiscoveredPeripherals()) {
            // For example "Desk 00:11:22:33:44:22 LE"; an HC device gets no suffix.
            found.add(info.getName() + " " + info.getMacAddress() + (info.isBluetoothLE() ? " LE" : ""));
        }
        return found;
    }

    @Test
    public void bleScanFindsTheBluetoothLEDevicesAndTimesOut() {
        // The LE scan finds only hm and nrf, so three broadcasts mean STARTED plus one UPDATED for
        // each device.
        manager.startDeviceScan(true);
        waitFor(() -> broadcasts.size() == 3);
        assertEquals(Arrays.asList("Desk " + hm.mac + " LE", "RaldeFen " + nrf.mac + " LE"), found());
        // Idling 15 seconds lets the scan run out, which adds TIMEDOUT and then FINISHED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Arrays.asList("STARTED", "UPDATED", "UPDATED", "TIMEDOUT", "FINISHED"), broadcasts);
    }

    @Test
    public void discoveryFindsEveryKindOfDeviceUntilStopped() {
        // In the other mode, discovery lists the HC device first and then both LE devices, with
        // one UPDATED for each.
        manager.startDeviceScan(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("RaldeFen " + hc.mac, "Desk " + hm.mac + " LE", "RaldeFen " + nrf.mac + " LE"), found());
        // Stopping by hand gives FINISHED with no TIMEDOUT, even after idling past 15 seconds.
        manager.stopDeviceScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Arrays.asList("STARTED", "UPDATED", "UPDATED", "UPDATED", "FINISHED"), broadcasts);
    }
}
