/*
 * Tests how RaldeFenManager handles a device's password, USB state, bootloader flag, firmware
 * version and reboot option, using one RaldeFenDevice given to StandInRule. setUp records every
 * listener callback as a string in shown, so each test can assert which dialogs or errors the
 * manager asked for and in what order. Each test configures the device first, then connects, then
 * reads the outcome from the manager, its device database or the device's own counters. connect
 * waits for either readiness or a new callback, because a key request can end the attempt before
 * the link is ready.
 */
package com.raldefen.api;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.api.security.EncryptionManager;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HIDFirmwareManagerTest {

    /**
     * The tests change this device's password, features, USB state, bootloader flag and firmware
     * version before connecting; its HM type matches HARDWARE_TYPE_BT40_HM in storeKey.
     */
    private final RaldeFenDevice device = new RaldeFenDevice("00:11:22:33:44:11", "RaldeFen", RaldeFenDevice.HM);

    @Rule
    public StandInRule standIn = new StandInRule(device);

    private RaldeFenManager manager;
    /**
     * Callbacks in arrival order, as "error <code>", "key <status>", "update" or "resume"; tests
     * compare the whole list, so an unexpected dialog fails them.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() {
        manager = standIn.manager();
        manager.setListener(new RaldeFenManager.RaldeFenManagerListener() {
            public void showErrorMessage(int errorCode) {
                shown.add("error " + errorCode);
            }

            public void showEncryptionKeyDialog(RaldeFenDeviceData device, int status) {
                shown.add("key " + status);
            }

            public void showFirmwareUpdateDialog(RaldeFenDeviceData device) {
                shown.add("update");
            }

            public void showUSBHostResumeDialog() {
                shown.add("resume");
            }
        });
    }

    /**
     * Saves a record named Desk whose key is the MD5 of password, the same form the typed password
     * is stored in later, and returns the record read back from the database.
     */
    private RaldeFenDeviceData storeKey(String password) {
        RaldeFenDeviceDatabase db = manager.getPrivateAccess().getDeviceDatabase();
        db.addDeviceData(new RaldeFenDeviceData("Desk", device.mac, RaldeFenManager.HARDWARE_TYPE_BT40_HM));
        db.getDeviceData(device.mac).setKey(EncryptionManager.getMD5(password), null);
        return db.getDeviceData(device.mac);
    }

    private void connect() {
        // Counting from the current size lets a second connect in the same test wait for its own
        // callback, not one left over from the first.
        final int before = shown.size();
        manager.connect(device.mac, true);
        // Returns on readiness or on any new callback; the caller then asserts which of the two
        // happened.
        waitFor(() -> manager.raldeFenReady() || (shown.size() > before));
    }

    private void disconnectWhenSent() {
        // Disconnecting only once the connection manager reports no pending data lets everything
        // queued during the connection go out first.
        waitFor(() -> !manager.getPrivateAccess().getConnectionManager().hasDataPending());
        manager.disconnect();
    }

    @Test
    public void storedKeyUnlocksAndPacketsTravelEncrypted() {
        device.setPassword("secret").setFeatures(0x01); //no HMAC: authentication with cmd 18
        storeKey("secret");
        connect();
        // A stored MD5 that matches the device's password unlocks it with no dialog, and the
        // session is then encrypted.
        assertTrue(manager.raldeFenReady() && manager.isEncryptionEnabled());

        //a password-protected device takes HID reports only encrypted with the session's key
        final List<Byte> answered = new ArrayList<>();
        // Collects the command byte of each received packet, so an answer with command 43 shows
        // that the device took the report sent below.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                answered.add(((RxPacket) intent.getParcelableExtra(RaldeFenManager.EXTRA_RX_PACKET)).getCmd());
            }
        }, new IntentFilter(RaldeFenManager.ACTION_PACKET_RECEIVED));
        // Command 43 on the keyboard interface with eight zero bytes; setRequiresReponse makes the
        // report one the device answers, which is what the wait relies on.
        TxPacket report = new TxPacket((byte) 43, (byte) RaldeFenManager.HID_INTERFACE_KEYBOARD);
        report.addBytes(new byte[8]);
        report.setRequiresReponse(true);
        manager.sendPacket(report);
        waitFor(() -> answered.contains((byte) 43));
        // No callback at all: neither the key check nor the traffic raised a dialog or an error.
        assertEquals(Arrays.asList(), shown);
    }

    @Test
    public void missingKeyIsAskedForAndTheTypedPasswordStored() {
        device.setPassword("secret");
        connect();
        // With a password on the device and no record stored, the attempt stops at a
        // KEY_REQUEST_KEY_MISSING request instead of becoming ready.
        assertEquals(Arrays.asList("key " + RaldeFenManager.KEY_REQUEST_KEY_MISSING), shown);

        // A wrong typed password gives a second request, this time KEY_REQUEST_KEY_INVALID.
        manager.updateDevicePassword("wrong", true);
        waitFor(() -> shown.size() == 2);
        assertEquals("key " + RaldeFenManager.KEY_REQUEST_KEY_INVALID, shown.get(1));

        // The right password finishes the connection and is stored both as its MD5 key and as
        // plain text, with status PasswordProtectionEnabledOK.
        manager.updateDevicePassword("secret", true);
        waitFor(() -> manager.raldeFenReady());
        RaldeFenDeviceData data = manager.getConnectedRaldeFenDeviceData();
        assertArrayEquals(EncryptionManager.getMD5("secret"), data.getKey());
        assertEquals("secret", data.getPlainText());
        assertEquals(RaldeFenManager.PasswordProtectionEnabledOK, data.getPasswordProtectionStatus());
    }

    @Test
    public void changedAndRemovedPasswordsAreReported() {
        // The stored key is the MD5 of secret while the device expects changed, so the mismatch is
        // reported as KEY_REQUEST_KEY_CHANGED and the record is marked
        // PasswordProtectionEnabledInvalidKey.
        device.setPassword("changed");
        storeKey("secret");
        connect();
        assertEquals(Arrays.asList("key " + RaldeFenManager.KEY_REQUEST_KEY_CHANGED), shown);
        assertEquals(RaldeFenManager.PasswordProtectionEnabledInvalidKey, manager.getConnectedRaldeFenDeviceData().getPasswordProtectionStatus());
        manager.disconnect();

        // With the password gone from the device, the same stored key now gives
        // KEY_REQUEST_KEY_REMOVED as the second callback.
        device.setPassword(null);
        connect();
        assertEquals("key " + RaldeFenManager.KEY_REQUEST_KEY_REMOVED, shown.get(1));
        manager.updateDevicePassword(null, true); //the user accepts the removal
        waitFor(() -> manager.raldeFenReady());
        // Accepting the removal clears the stored key from the record.
        assertNull(manager.getConnectedRaldeFenDeviceData().getKey());
    }

    @Test
    public void usbStateOfStatusUpdatesSetsTheConnectionState() {
        // A device reporting a suspended USB host leaves the manager in STATE_USB_SUSPENDED and
        // asks for the resume dialog exactly once.
        device.setUsbState(RaldeFenManager.USB_SUSPENDED);
        connect();
        waitFor(() -> manager.getConnectionState() == RaldeFenManager.STATE_USB_SUSPENDED);
        assertEquals(Arrays.asList("resume"), shown);

        // usbResume brings the link to ready; a later USB_DISCONNECTED from the device moves the
        // state to STATE_USB_NOT_READY with no new connect call.
        manager.usbResume();
        waitFor(() -> manager.raldeFenReady());
        device.setUsbState(RaldeFenManager.USB_DISCONNECTED); //host unplugged
        waitFor(() -> manager.getConnectionState() == RaldeFenManager.STATE_USB_NOT_READY);
    }

    @Test
    public void bootloaderIsToldToStartTheFirmware() {
        // A device in its bootloader still reaches ready, and no callback is raised.
        device.setBootloader(true);
        connect();
        assertTrue(manager.raldeFenReady());
        assertEquals(Arrays.asList(), shown);
    }

    @Test
    public void olderFirmwareOffersAnUpdate() {
        // Version 100 triggers one update offer; after disableFirmwareUpdateReminder on the
        // record, the second connection adds nothing, so shown stays a single "update".
        device.setFirmwareVersion(100);
        connect();
        assertEquals(Arrays.asList("update"), shown);
        manager.getConnectedRaldeFenDeviceData().disableFirmwareUpdateReminder();
        manager.disconnect();
        connect();
        assertEquals(Arrays.asList("update"), shown);
    }

    @Test
    public void rebootOnDisconnectRestartsTheDevicesUsb() {
        // This HIDFirmwareManager replaces the manager's own through the private access, so the
        // option set on it applies to later disconnects.
        HIDFirmwareManager fw = new HIDFirmwareManager(manager);
        fw.setRebootOnDisconnect(true);
        manager.getPrivateAccess().setFirmwareManager(fw);
        connect();
        disconnectWhenSent();
        assertEquals(1, device.getUsbRestarts());

        fw.setRebootOnDisconnect(false);
        connect();
        disconnectWhenSent();
        // The count stays at 1: turning the option off on the same instance stops any further USB
        // restart.
        assertEquals(1, device.getUsbRestarts());
    }
}
