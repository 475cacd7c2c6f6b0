/*
 * Checks RaldeFenDeviceDatabase against the app's storage under Robolectric. setUp adds two
 * devices through one instance. Most tests then change data through that instance and read it back
 * through a second instance from reopen, so an assert passes only when the change reached what
 * every instance reads. The tests cover per-device setters, free-name lookup, the single default
 * device, removal with its index shift, and the firmware update reminder.
 */
package com.raldefen.api.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldefen.api.RaldeFenManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RaldeFenDeviceDatabaseTest {

    private static final String MAC_A = "00:11:22:33:44:55";
    private static final String MAC_B = "00:11:22:33:44:66";

    private RaldeFenDeviceDatabase db;

    @Before
    public void setUp() {
        // Each test starts with RaldeFen0 at MAC_A (BT20_HC) and RaldeFen2 at MAC_B (BT40_NRF),
        // which leaves RaldeFen1 as a gap.
        db = new RaldeFenDeviceDatabase(RuntimeEnvironment.getApplication());
        db.addDeviceData(new RaldeFenDeviceData("RaldeFen0", MAC_A, RaldeFenManager.HARDWARE_TYPE_BT20_HC));
        db.addDeviceData(new RaldeFenDeviceData("RaldeFen2", MAC_B, RaldeFenManager.HARDWARE_TYPE_BT40_NRF));
    }

    private RaldeFenDeviceDatabase reopen() {
        return new RaldeFenDeviceDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setterIsSeenByAnotherInstance() {
        byte[] key = new byte[16];
        key[0] = 7;
        RaldeFenDeviceData device = db.getDeviceData(MAC_A);
        // read before the change: the object still shows the stored values
        RaldeFenDeviceData stored = reopen().getDeviceData(MAC_A);
        // The setters run on device, but the asserts read stored, an object fetched from another
        // instance before the setters ran, so both objects must see the same stored values.
        device.setName("Desk");
        device.setKey(key, "secret");
        device.setPasswordProtectionStatus(1);

        assertEquals("Desk", stored.getName());
        assertEquals(7, stored.getKey()[0]);
        assertEquals("secret", stored.getPlainText());
        assertEquals(1, stored.getPasswordProtectionStatus());
    }

    @Test
    public void nextNameIsFirstUnusedAndUsedNamesAreRefused() {
        // RaldeFen0 and RaldeFen2 are taken, so the first unused number after the prefix is 1.
        assertEquals("RaldeFen1", db.getNextAvailableName("RaldeFen"));
        assertFalse(db.canUseName("RaldeFen2"));
        assertTrue(db.canUseName("RaldeFen1"));
    }

    @Test
    public void atMostOneDefaultDevice() {
        db.setDefaultDevice(db.getDeviceData(MAC_A));
        // Choosing MAC_B after MAC_A must clear MAC_A's flag, and the second instance confirms
        // that it did.
        db.setDefaultDevice(db.getDeviceData(MAC_B));
        RaldeFenDeviceDatabase other = reopen();
        assertEquals(MAC_B, other.getDefaultDevice().getMacAddress());
        assertFalse(other.getDeviceData(MAC_A).isDefaultDevice());

        db.setDefaultDevice(null);
        assertNull(reopen().getDefaultDevice());
    }

    @Test
    public void removedDeviceIsGoneAndIndexesShift() {
        db.removeDeviceData(db.getDeviceData(MAC_A));
        RaldeFenDeviceDatabase other = reopen();
        assertEquals(1, other.getCount());
        assertNull(other.getDeviceData(MAC_A));
        // MAC_B moves from index 1 to index 0 once MAC_A is gone.
        assertEquals(MAC_B, other.getDeviceData(0).getMacAddress());
    }

    @Test
    public void firmwareUpdateReminderPostponedOrOff() {
        RaldeFenDeviceData device = db.getDeviceData(MAC_A);
        assertTrue(device.isFirmwareUpdateReminderDue());
        device.postponeFirmwareUpdateReminder(24 * 60 * 60);
        assertFalse(reopen().getDeviceData(MAC_A).isFirmwareUpdateReminderDue());
        device.postponeFirmwareUpdateReminder(-1);
        assertTrue(reopen().getDeviceData(MAC_A).isFirmwareUpdateReminderDue());
        device.disableFirmwareUpdateReminder();
        assertFalse(reopen().getDeviceData(MAC_A).isFirmwareUpdateReminderDue());
    }
}
