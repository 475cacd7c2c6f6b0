/*
 * Checks that the manager's device database takes over records written by the older
 * DeviceDatabase. Two records are written the old way, the static migration flag is reset through
 * reflection, and the first getRaldeFenManager call is expected to move them. Afterwards the old
 * file must be gone and each record must keep its name, MAC, Bluetooth LE flag, key and plain
 * text.
 */
package com.raldefen.apps.inputstickutility.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.standin.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelperTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private static DeviceData old(String name, String mac, boolean lowEnergy, byte[] key, String plainText) {
        DeviceData d = new DeviceData();
        d.setName(name);
        d.setMacAddress(mac);
        d.setLowEnergy(lowEnergy);
        d.setKey(key, plainText);
        return d;
    }

    @Test
    public void theManagerTakesOverTheOlderDatabaseFileUnchanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        // Starts from an empty old database, so the count of 2 below covers only these records.
        DeviceDatabase.removeAllDevices(app);
        DeviceDatabase.addItem(app, old("Desk", "00:11:22:33:44:01", false, key, "secret"));
        // The second record has no key and no plain text, to check that a null key survives the
        // move.
        DeviceDatabase.addItem(app, old("Laptop", "00:11:22:33:44:02", true, null, null));
        Field check = AndroidHelper.class.getDeclaredField("migrationCheck"); //once per process
        check.setAccessible(true);
        // The flag is static; setting it to false makes the next getRaldeFenManager call run the
        // migration again even when an earlier test in this process already ran it.
        check.set(null, false);

        RaldeFenDeviceDatabase db = AndroidHelper.getRaldeFenManager(app).getPrivateAccess().getDeviceDatabase();
        assertFalse(DeviceDatabase.hasDatabaseFile(app));
        assertEquals(2, db.getCount());
        // Index 0 is Desk, so the insertion order is kept; Laptop is looked up by MAC instead.
        RaldeFenDeviceData desk = db.getDeviceData(0);
        assertEquals("Desk", desk.getName());
        assertEquals("00:11:22:33:44:01", desk.getMacAddress());
        assertFalse(desk.isBluetoothLE());
        assertArrayEquals(key, desk.getKey());
        assertEquals("secret", desk.getPlainText());
        RaldeFenDeviceData laptop = db.getDeviceData("00:11:22:33:44:02");
        assertEquals("Laptop", laptop.getName());
        assertTrue(laptop.isBluetoothLE());
        assertNull(laptop.getKey());
    }
}
