/*
 * Connects through BTConnectionManager with a FirmwareInitManager, and through the static
 * RaldeFenHID, against an HC device with no password and an HM device protected by secret. One
 * listener collects the numeric states of either path into states, and the connect helper also
 * collects each received data packet. tearDown removes the listener from RaldeFenHID and
 * disconnects any BTConnectionManager left open.
 */
package com.raldefen.api;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.init.InitManager;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.inputstickutility.firmware.FirmwareInitManager;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The older API on the newer link: BTConnectionManager with its InitManagers, and RaldeFenHID.
 */
@RunWith(RobolectricTestRunner.class)
public class OldApiTest {

    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:71", "Desk", RaldeFenDevice.HC);
    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:72", "Laptop", RaldeFenDevice.HM).setPassword("secret");

    @Rule
    public StandInRule standIn = new StandInRule(hc, hm);

    private final List<Integer> states = new ArrayList<>();
    /**
     * States seen below: 2, 3, 4 on a successful init, 2, 3, 1, 0 when it fails, 4 for a ready
     * RaldeFenHID and 0 after it disconnects.
     */
    private final RaldeFenStateListener stateListener = states::add;
    private BTConnectionManager connection;

    @After
    public void tearDown() {
        RaldeFenHID.removeStateListener(stateListener);
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void connect(InitManager init, RaldeFenDevice d, List<byte[]> data) {
        connection = new BTConnectionManager(init, RuntimeEnvironment.getApplication(), d.mac, null, d.isBluetoothLE());
        // Both listeners are added before connect, so the first state of the attempt is recorded
        // too.
        connection.addStateListener(stateListener);
        connection.addDataListener(data::add);
        connection.connect(false, 10000, false);
    }

    @Test
    public void firmwareInitReadsTheDeviceAndChecksItsPassword() {
        // Kept in a local so the test can read what it learned from the device: firmware version
        // 110 and the password flag.
        FirmwareInitManager init = new FirmwareInitManager(null);
        List<byte[]> data = new ArrayList<>();
        connect(init, hm, data);
        waitFor(() -> connection.isReady());
        assertEquals(Arrays.asList(2, 3, 4), states);
        assertTrue(data.stream().anyMatch(packet -> packet[0] == 16)); //the device info, read by the InitManager too
        assertEquals(110, init.getDeviceInfo().getFirmwareVersion());
        assertTrue(init.getDeviceInfo().isPasswordProtected());

        // getPasswordStatus stays -1 until the device answers, so each wait marks the end of one
        // check.
        init.checkPassword(Util.getPasswordBytes("wrong"));
        waitFor(() -> init.getPasswordStatus() != -1);
        assertFalse(init.isPasswordValid());
        init.checkPassword(Util.getPasswordBytes("secret"));
        waitFor(() -> init.getPasswordStatus() != -1);
        assertTrue(init.isPasswordValid());
    }

    @Test
    public void initFailsWith1026WhenTheDeviceDoesNotAnswer() {
        hm.setStalled(true); //the link comes up, the packets go nowhere
        connect(new FirmwareInitManager(null), hm, new ArrayList<>());
        // State 3 means the link is up; idling the main looper for two seconds then lets the
        // unanswered init give up.
        waitFor(() -> connection.getState() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> connection.getState() == 0);
        // The failure is reported as 1 before 0, with error code 1026, and the device is no longer
        // linked.
        assertEquals(Arrays.asList(2, 3, 1, 0), states);
        assertEquals(1026, connection.getErrorCode());
        assertFalse(hm.isLinked());
    }

    @Test
    public void raldeFenHidConnectsTypesWithALayoutAndClicks() {
        // RaldeFenHID connects to the device named by the raldefen_most_recently_connected_device
        // preference, so the HC record and that preference are written first.
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Desk", hc.mac, RaldeFenManager.HARDWARE_TYPE_BT20_HC));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("raldefen_most_recently_connected_device", hc.mac).commit();
        ReflectionHelpers.setStaticField(RaldeFenHID.class, "sManager", null); //the previous test's manager
        RaldeFenHID.addStateListener(stateListener);
        RaldeFenHID.connect(RuntimeEnvironment.getApplication());
        waitFor(() -> RaldeFenHID.getState() == 4);
        // Only the first and last states are pinned, leaving the steps in between open.
        assertEquals(2, (int) states.get(0));
        assertEquals(4, (int) states.get(states.size() - 1));

        hc.getHost().setLayout("de-DE");
        KeyboardLayout.getLayout("de-DE").type("zY@", 1);
        RaldeFenMouse.click((byte) 1, 2);
        // The wait needs both the typed text under the de-DE host layout and two mouse-click
        // entries from the single click call.
        waitFor(() -> "zY@".equals(hc.getHost().getText()) && (hc.getHost().getMouseClicks().size() == 2));

        RaldeFenHID.disconnect();
        waitFor(() -> RaldeFenHID.getState() == 0);
        assertFalse(hc.isLinked());
    }
}
