package com.raldefen.api.connection;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:01", "RaldeFen", RaldeFenDevice.HC);
    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:02", "RaldeFen", RaldeFenDevice.HM);

    @Rule
    public StandInRule standIn = new StandInRule(hc, hm);

    @Test
    public void readyOverRfcommAndGatt() {
        final RaldeFenManager manager = standIn.manager();
        manager.connect(hc.mac, false);
        waitFor(() -> manager.getConnectionState() == RaldeFenManager.STATE_READY);
        assertEquals(RaldeFenManager.HARDWARE_TYPE_BT20_HC, manager.getConnectedRaldeFenDeviceData().getHardwareType());

        manager.connect(hm.mac, true);
        waitFor(() -> manager.getConnectionState() == RaldeFenManager.STATE_READY);
        assertEquals(RaldeFenManager.HARDWARE_TYPE_BT40_HM, manager.getConnectedRaldeFenDeviceData().getHardwareType());
    }
}
