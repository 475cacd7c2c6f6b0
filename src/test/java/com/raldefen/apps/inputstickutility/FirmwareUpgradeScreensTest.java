/*
 * Drives FirmwareUpgradeActivity against the device in hc, which is registered with the
 * StandInRule. Each test stores that device in the older static database and opens the screen with
 * id 0. It then checks one firmware radio button, presses Flash and waits for the status log to
 * end with Disconnected. Finally it compares the device's firmware version, bootloader flag and
 * key with the stored DeviceData. The last test instead reaches the screen through the reminder
 * dialog while the service holds the connection, and checks that the service gives the device up.
 */
package com.raldefen.apps.inputstickutility;

import static com.raldefen.apps.inputstickutility.OldScreens.click;
import static com.raldefen.apps.inputstickutility.OldScreens.dialog;
import static com.raldefen.apps.inputstickutility.OldScreens.next;
import static com.raldefen.apps.inputstickutility.OldScreens.store;
import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.raldefen.api.Util;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.service.ServiceStarter;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The older firmware upgrade: flashing a bundled image to an STM device through its bootloader.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeScreensTest {

    /**
     * An HC device that every test in this class flashes; its firmware starts at 110, as the
     * locked-device test shows.
     */
    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:71", "Desk", RaldeFenDevice.HC);

    @Rule
    public StandInRule standIn = new StandInRule(hc);

    @Before
    public void setUp() {
        // The older database is a static list that outlives a test, so without this the device
        // stored by one test would still be there in the next.
        OldScreens.clearDatabase();
    }

    private Intent upgrade() {
        // Id 0 points the screen at the one device the test has just stored.
        return new Intent(RuntimeEnvironment.getApplication(), FirmwareUpgradeActivity.class).putExtra("id", 0);
    }

    /**
     * Flashes the checked image and returns the status text once the connection has ended.
     */
    private String flash(int radio) {
        // setup() creates, starts and resumes the activity, so its views exist before the clicks.
        return flash(Robolectric.buildActivity(FirmwareUpgradeActivity.class, upgrade()).setup().get(), radio);
    }

    private String flash(FirmwareUpgradeActivity activity, int radio) {
        activity.findViewById(radio).performClick();
        activity.findViewById(R.id.buttonFlash).performClick();
        TextView status = activity.findViewById(R.id.textViewUpgradeStatus);
        // Success and failure both end the connection, so once Disconnected is the last line the
        // log is complete.
        waitFor(() -> status.getText().toString().endsWith("\nDisconnected"));
        return status.getText().toString();
    }

    @Test
    public void flashesTheFirmwareAndSetsThePasswordAgain() {
        hc.setPassword("secret");
        // The stored key lets the screen unlock the device before flashing and set the same
        // password again afterwards.
        DeviceData device = store(hc, "secret");
        String status = flash(R.id.radioFw100);
        assertTrue(status, status.contains("Done [ok]"));
        assertEquals(100, hc.getFirmwareVersion());
        assertFalse(hc.isBootloader());
        // The key bytes match the password again, so the password was put back after the new image
        // went in.
        assertArrayEquals(Util.getPasswordBytes("secret"), hc.getKey());
        assertEquals(100, device.getFirmwareVersion());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.firmwareupgrade_text_success), shadowOf(dialog()).getMessage());
    }

    @Test
    public void anImageTooBigForTheDeviceIsNotWritten() {
        // A 10 KiB device cannot hold the 110 image, which needs 12 KB, so the size check refuses
        // it before anything is erased.
        hc.setFlashKiB(10).setPassword("secret");
        store(hc, "secret");
        String status = flash(R.id.radioFw110);
        assertTrue(status, status.contains("Not enough flash memory available\nRequired: 12 [KB]\nFailed!"));
        assertArrayEquals(Util.getPasswordBytes("secret"), hc.getKey()); //not erased
    }

    @Test
    public void aRefusedPageFailsTheFlashAndTheBootloaderTakesItAgain() {
        hc.setRefusePages(true);
        // No password is stored, and the device has none either.
        DeviceData device = store(hc, null);
        // The activity is kept so the same screen can retry the flash below.
        FirmwareUpgradeActivity activity = Robolectric.buildActivity(FirmwareUpgradeActivity.class, upgrade()).setup().get();
        String status = flash(activity, R.id.radioFw099);
        assertTrue(status, status.endsWith("\nFailed to flash FW (8,0)\nDisconnected"));
        assertEquals("Try again?", ShadowToast.getTextOfLatestToast());
        assertTrue(hc.isBootloader());
        // The stored version stays at the device's old 110, because a failed flash does not update
        // DeviceData.
        assertEquals(110, device.getFirmwareVersion());

        // The device is still in its bootloader, so the retry flashes from there and this time
        // succeeds.
        hc.setRefusePages(false);
        status = flash(activity, R.id.radioFw099);
        assertTrue(status, status.contains("Done [ok]"));
        assertFalse(hc.isBootloader());
        assertEquals(99, hc.getFirmwareVersion());
        assertEquals(99, device.getFirmwareVersion());
    }

    @Test
    public void aLockedDeviceWithoutStoredPasswordKeepsItsFirmware() {
        hc.setPassword("secret");
        // The device is locked but the app has no password for it, so the upgrade stops at the
        // locked message and never enters the bootloader.
        store(hc, null);
        String status = flash(R.id.radioFw099);
        assertTrue(status, status.contains(RuntimeEnvironment.getApplication().getString(R.string.dialog_title_locked)));
        assertFalse(hc.isBootloader());
        assertEquals(110, hc.getFirmwareVersion());
    }

    @Test
    public void upgradeReminderTakesTheDeviceFromTheServiceOrStopsReminding() {
        // The service needs these permissions before it may connect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The service looks devices up in the newer database, so the device is added there as well
        // as to the older one.
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData(hc.getName(), hc.mac, hc.hardwareType));
        ServiceStarter service = new ServiceStarter();
        service.broadcast("REQUEST", true);
        waitFor(() -> standIn.manager().raldeFenReady());
        DeviceData device = store(hc, null);
        Intent intent = new Intent().putExtra("id", 0);
        FirmwareUpgradeDialogActivity dialogActivity = Robolectric.buildActivity(FirmwareUpgradeDialogActivity.class, intent).setup().get();
        // Confirming the reminder finishes the dialog and starts the upgrade screen for the same
        // id.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogActivity.isFinishing());
        FirmwareUpgradeActivity upgrade = next(dialogActivity, FirmwareUpgradeActivity.class).get();
        // After its pending work runs, the service has let go of the device, because the upgrade
        // screen took the connection over.
        service.deliver();
        assertFalse(RaldeFenService.isInUse());
        service.destroy();
        // The service is destroyed first, so the flash runs over the upgrade screen's own
        // connection.
        assertTrue(flash(upgrade, R.id.radioFw100).contains("Done [ok]"));

        Robolectric.buildActivity(FirmwareUpgradeDialogActivity.class, intent).setup();
        // Declining stores false under the device's reminder key, which turns the reminder off for
        // that device.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(FirmwareUpgradeActivity.getKey(device), true));
    }
}
