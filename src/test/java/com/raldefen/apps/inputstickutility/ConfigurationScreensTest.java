/*
 * Exercises the older configuration path against an HC and an HM device from the StandInRule. The
 * path starts at ConfigurationActivity, whose connection ConfigurationHelper holds, and goes on to
 * PasswordActivity, USBConfigActivity and RestoreActivity. A typical test stores a device with
 * OldScreens.store, opens ConfigurationActivity with id 0, clicks Connect and waits for
 * ConfigurationHelper state 4. It then opens a screen with open and checks both the device and the
 * stored DeviceData. ConfigurationHelper is reached through static calls, so tearDown disconnects
 * it and destroys the ServiceStarter before the next test.
 */
package com.raldefen.apps.inputstickutility;

import static com.raldefen.apps.inputstickutility.OldScreens.click;
import static com.raldefen.apps.inputstickutility.OldScreens.dialog;
import static com.raldefen.apps.inputstickutility.OldScreens.enter;
import static com.raldefen.apps.inputstickutility.OldScreens.enterPassword;
import static com.raldefen.apps.inputstickutility.OldScreens.idle;
import static com.raldefen.apps.inputstickutility.OldScreens.idleFor;
import static com.raldefen.apps.inputstickutility.OldScreens.next;
import static com.raldefen.apps.inputstickutility.OldScreens.store;
import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.Util;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.service.ServiceStarter;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The older configuration: ConfigurationActivity with ConfigurationHelper's connection, and the
 * screens it opens (PasswordActivity, USBConfigActivity, RestoreActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationScreensTest {

    /**
     * hc is named Desk and hm Laptop; the refused-rename test checks that the name Laptop stays.
     */
    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:61", "Desk", RaldeFenDevice.HC);
    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:62", "Laptop", RaldeFenDevice.HM);

    @Rule
    public StandInRule standIn = new StandInRule(hc, hm);

    private ActivityController<ConfigurationActivity> config;
    /**
     * Stored record of the connected device; connect sets it, and the tests check its key, PIN and
     * firmware after changes on the device side.
     */
    private DeviceData device;

    @Before
    public void setUp() {
        // Starts every test from an empty database, so each test's stored devices are its own.
        OldScreens.clearDatabase();
    }

    private final ServiceStarter service = new ServiceStarter();

    @After
    public void tearDown() {
        ConfigurationHelper.disconnect();
        service.destroy();
    }

    /**
     * Stores the device (key of the password, or none) and connects to it from its configuration.
     */
    private ConfigurationActivity connect(RaldeFenDevice d, String storedPassword) {
        device = store(d, storedPassword);
        // Ten below the device's version, so setsThePin can tell that connecting read the version
        // from the device (110 afterwards).
        device.setFirmwareVersion(d.getFirmwareVersion() - 10); //stored before the last upgrade
        // Without the id extra, Connect stays disabled, as
        // withoutItsDeviceTheConfigurationOnlyKeepsConnectOff shows.
        config = Robolectric.buildActivity(ConfigurationActivity.class, new Intent().putExtra("id", 0)).setup();
        config.get().findViewById(R.id.buttonConfigurationConnect).performClick();
        // Each test waits for this state before it uses the connection.
        waitFor(() -> ConfigurationHelper.getState() == 4);
        return config.get();
    }

    /**
     * Leaves the configuration for the screen its button opens (0: a screen without a caller).
     */
    private <T extends Activity> ActivityController<T> open(int button, Class<T> c) {
        if (button == 0) {
            // The configuration is paused first, as if the user left it; the screen is then built
            // directly with no starting intent.
            config.pause();
            return Robolectric.buildActivity(c).setup();
        }
        config.get().findViewById(button).performClick();
        config.pause();
        // next builds the activity that the button's click started, after the configuration is
        // paused.
        return next(config.get(), c);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void setsTheBluetoothName() {
        ConfigurationActivity activity = connect(hm, null);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonConfigurationPin).getVisibility()); //BT 4.0
        activity.findViewById(R.id.buttonConfigurationBTName).performClick();
        enter("Desk2");
        waitFor(() -> ConfigurationHelper.getState() == 0);
        assertEquals("Desk2", hm.getName());
        assertEquals(activity.getString(R.string.bt_name_text_success), shadowOf(dialog()).getMessage());
        // Connect is disabled right after the rename and is enabled again only after idleFor(3).
        assertFalse(activity.findViewById(R.id.buttonConfigurationConnect).isEnabled());
        idleFor(3);
        assertTrue(activity.findViewById(R.id.buttonConfigurationConnect).isEnabled());
    }

    @Test
    public void setsThePin() {
        // hc has a PIN button, unlike hm.
        ConfigurationActivity activity = connect(hc, null);
        activity.findViewById(R.id.buttonConfigurationPin).performClick();
        enter("4321");
        // The PIN has to reach both the device and the stored record.
        waitFor(() -> "4321".equals(hc.getPin()));
        waitFor(() -> "4321".equals(device.getPairingPin()));
        assertEquals(110, device.getFirmwareVersion()); //read on connecting
        assertEquals(activity.getString(R.string.pin_text_success), shadowOf(dialog()).getMessage());
    }

    @Test
    public void setsTheDevicePassword() {
        connect(hm, null);
        PasswordActivity password = open(R.id.buttonConfigurationPassword, PasswordActivity.class).get();
        // With no password set, the device action button offers to set one; after success it
        // offers removal instead.
        assertEquals(password.getString(R.string.password_text_set_device_app), text(password, R.id.buttonPasswordDevAction));
        password.findViewById(R.id.buttonPasswordDevAction).performClick();
        enterPassword("secret");
        waitFor(() -> ConfigurationHelper.getPasswordStatus() == 1);
        // The device and the stored record hold the same bytes from Util.getPasswordBytes, and the
        // stored record also keeps the plain text.
        assertArrayEquals(Util.getPasswordBytes("secret"), hm.getKey());
        assertArrayEquals(Util.getPasswordBytes("secret"), device.getKey());
        assertEquals("secret", device.getPlainText());
        assertEquals(password.getString(R.string.password_text_remove_device_app), text(password, R.id.buttonPasswordDevAction));
        password.findViewById(R.id.buttonPasswordDisplay).performClick();
        // The display dialog shows the stored plain text after the password label.
        assertEquals(password.getString(R.string.password_text_password) + ": secret", shadowOf(dialog()).getMessage());
    }

    @Test
    public void aRefusedPasswordChangeStoresNoKey() {
        connect(hm, null);
        PasswordActivity password = open(R.id.buttonConfigurationPassword, PasswordActivity.class).get();
        hm.setPassword("other"); //set from another phone meanwhile
        password.findViewById(R.id.buttonPasswordDevAction).performClick();
        enter("secret");
        // The change is refused because the device now has another password; after the failure the
        // helper reports the device as protected.
        waitFor(() -> password.getString(R.string.security_text_action_failed).equals(shadowOf(dialog()).getMessage()));
        waitFor(() -> ConfigurationHelper.isPasswordProtected());
        assertArrayEquals(Util.getPasswordBytes("other"), hm.getKey());
        // Nothing is stored on failure, and the help text explains that the app holds no key.
        assertNull(device.getKey());
        assertTrue(text(password, R.id.textViewPasswordHelp).contains(password.getString(R.string.password_text_problem_no_key_info)));
    }

    @Test
    public void removesThePasswordOfAnUnlockedDevice() {
        hm.setPassword("secret");
        connect(hm, "secret");
        waitFor(() -> ConfigurationHelper.getPasswordStatus() == 1);
        PasswordActivity password = open(R.id.buttonConfigurationPassword, PasswordActivity.class).get();
        password.findViewById(R.id.buttonPasswordDevAction).performClick();
        // Removal asks for confirmation, then clears the key both on the device and in the stored
        // record.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> hm.getKey() == null);
        waitFor(() -> device.getKey() == null);
    }

    @Test
    public void wrongStoredPasswordShowsTheProblemUntilTheRightOneIsSet() {
        hm.setPassword("secret");
        // The stored password "other" does not match the device's "secret", which gives password
        // status 32.
        ConfigurationActivity activity = connect(hm, "other");
        waitFor(() -> ConfigurationHelper.getPasswordStatus() == 32);
        activity.findViewById(R.id.buttonConfigurationBTName).performClick();
        enter("Desk2"); //the device takes no change without the right password
        waitFor(() -> activity.getString(R.string.security_text_action_failed).equals(shadowOf(dialog()).getMessage()));
        assertEquals("Laptop", hm.getName());

        PasswordActivity password = open(R.id.buttonConfigurationPassword, PasswordActivity.class).get();
        // PasswordActivity shows the invalid-key help and disables the device action until the
        // stored key matches.
        assertEquals(View.VISIBLE, password.findViewById(R.id.textViewPasswordHelp).getVisibility());
        assertTrue(text(password, R.id.textViewPasswordHelp).contains(password.getString(R.string.password_text_problem_invalid_key_info)));
        assertFalse(password.findViewById(R.id.buttonPasswordDevAction).isEnabled());

        // The app action changes what the app stores, unlike the device action, which stays
        // disabled here; removal asks for confirmation first.
        password.findViewById(R.id.buttonPasswordAppAction).performClick(); //remove the stored one
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        password.findViewById(R.id.buttonPasswordAppAction).performClick(); //set the right one
        enterPassword("secret");
        // With the matching key, the status returns to 1 and the help text is hidden.
        waitFor(() -> ConfigurationHelper.getPasswordStatus() == 1);
        assertEquals(View.GONE, password.findViewById(R.id.textViewPasswordHelp).getVisibility());
        assertArrayEquals(Util.getPasswordBytes("secret"), device.getKey());
    }

    @Test
    public void setsTheUsbDescriptor() {
        connect(hc, null);
        USBConfigActivity usb = open(R.id.buttonConfigurationUSB, USBConfigActivity.class).get();
        Spinner interfaces = usb.findViewById(R.id.usbConfigSpinnerInterfaces);
        waitFor(() -> interfaces.getSelectedItemPosition() == 5); //the defaults: no descriptor set
        interfaces.setSelection(1);
        idle();
        assertEquals("EEF2", text(usb, R.id.usbConfigEditTextPID));
        ((TextView) usb.findViewById(R.id.usbConfigEditTextVID)).setText("16d0"); //the defaults' pair, in lowercase
        ((TextView) usb.findViewById(R.id.usbConfigEditTextPID)).setText("0d3c");
        usb.findViewById(R.id.usbConfigButtonSet).performClick();
        // The pair 16d0/0d3c triggers the non-default warning; the PID is then set back to EEF2
        // and Set is clicked again.
        assertEquals(usb.getString(R.string.usb_text_nondefault_pidvid_warning), shadowOf(dialog()).getMessage());
        ((TextView) usb.findViewById(R.id.usbConfigEditTextPID)).setText("EEF2");
        usb.findViewById(R.id.usbConfigButtonSet).performClick();
        waitFor(() -> hc.getUsbDescriptor()[1] == 2);
        byte[] descriptor = hc.getUsbDescriptor();
        // Bytes 8 to 13 hold VID 0x16D0 as D0 16 and PID 0xEEF2 as F2 EE, low byte first, followed
        // by 00 01.
        assertArrayEquals(new byte[] {(byte) 0xD0, 0x16, (byte) 0xF2, (byte) 0xEE, 0x00, 0x01}, Arrays.copyOfRange(descriptor, 8, 14));
        waitFor(() -> usb.getString(R.string.security_text_action_success).equals(shadowOf(dialog()).getMessage()));

        ((TextView) usb.findViewById(R.id.usbConfigEditTextVID)).setText("1234");
        ((CheckBox) usb.findViewById(R.id.usbConfigCheckBoxHideStrings)).setChecked(true);
        usb.findViewById(R.id.usbConfigButtonSet).performClick();
        waitFor(() -> hc.getUsbDescriptor()[14] == 0);
        usb.onBackPressed();
        // The configuration is resumed so that open can click its USB button again and pause it
        // once more.
        config.resume();
        USBConfigActivity again = open(R.id.buttonConfigurationUSB, USBConfigActivity.class).get(); //reads it back
        waitFor(() -> "1234".equals(text(again, R.id.usbConfigEditTextVID)));
        // The second Set kept interface position 1 from the first.
        assertEquals(1, ((Spinner) again.findViewById(R.id.usbConfigSpinnerInterfaces)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.usbConfigCheckBoxHideStrings)).isChecked());
    }

    @Test
    public void olderFirmwareKeepsSetOffWhenTheUsbScreenTurns() {
        connect(hc.setFirmwareVersion(98), null);
        ActivityController<USBConfigActivity> usb = open(R.id.buttonConfigurationUSB, USBConfigActivity.class);
        assertEquals(usb.get().getString(R.string.usb_text_update_required), shadowOf(dialog()).getMessage());
        // Set must stay disabled in the new instance after recreation, not only in the first one.
        usb.recreate();
        assertFalse(usb.get().findViewById(R.id.usbConfigButtonSet).isEnabled());
    }

    @Test
    public void withoutItsDeviceTheConfigurationOnlyKeepsConnectOff() {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.buttonConfigurationConnect).isEnabled());
    }

    @Test
    public void takesTheDeviceFromTheServiceAndLetsTheServiceConnectWhenLeaving() {
        // Both Bluetooth permissions are granted so the service can connect on the REQUEST
        // broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData(hm.getName(), hm.mac, hm.hardwareType));
        // The service connects hm through the rule's manager first, so the configuration has to
        // take it over.
        service.broadcast("REQUEST", true);
        waitFor(() -> standIn.manager().raldeFenReady());
        store(hm, null);
        config = Robolectric.buildActivity(ConfigurationActivity.class, new Intent().putExtra("id", 0)).setup();
        config.get().findViewById(R.id.buttonConfigurationConnect).performClick();
        // The first Connect finds the service using the device and asks to disconnect it; after
        // deliver, the service is no longer in use.
        click(dialog(), AlertDialog.BUTTON_POSITIVE); //disconnect the service
        service.deliver();
        assertFalse(RaldeFenService.isInUse());
        // The second Connect succeeds once the service has let go.
        config.get().findViewById(R.id.buttonConfigurationConnect).performClick();
        waitFor(() -> ConfigurationHelper.getState() == 4);

        RaldeFenService.reportManagementTaks(true); //as the newer management screens do
        // After leaving, a REQUEST broadcast starts no activity and the manager becomes ready
        // again, so the service has the device back.
        config.get().onBackPressed();
        config.pause();
        service.broadcast("REQUEST", true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); //no "locked" dialog
        waitFor(() -> standIn.manager().raldeFenReady());
    }

    /**
     * The LEDs the restore screen asks for (1 Num, 2 Caps, 4 Scroll Lock).
     */
    private byte shownLeds(RestoreActivity restore) {
        // A lock counts as shown on when its label ends with the uppercased on string. Bit i is
        // set for view i, so Num and Scroll shown on give 1 | 4 = 5.
        String on = restore.getString(R.string.on).toUpperCase();
        int leds = 0;
        int[] views = {R.id.textViewRestoreNumLock, R.id.textViewRestoreCapsLock, R.id.textViewRestoreScrollLock};
        for (int i = 0; i < 3; i++) {
            leds |= text(restore, views[i]).endsWith(on) ? (1 << i) : 0;
        }
        return (byte) leds;
    }

    private void startRestore(RestoreActivity restore) {
        // Clicks the action button and confirms the dialog that follows.
        restore.findViewById(R.id.buttonRestoreAction).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void simpleRestoreRemovesThePasswordAtOnce() {
        hm.setPassword("secret");
        connect(hm, "secret");
        ActivityController<RestoreActivity> controller = open(0, RestoreActivity.class);
        RestoreActivity restore = controller.get();
        startRestore(restore);
        // Simple restore clears the key on the device and in the stored record without any LED
        // check.
        waitFor(() -> device.getKey() == null);
        assertNull(hm.getKey());
        assertEquals(restore.getString(R.string.restore_text_remove), shadowOf(dialog()).getMessage());
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(restore.isFinishing());
    }

    @Test
    public void secureRestoreChecksTheKeyboardLeds() {
        hm.setFeatures(0x7F).setPassword("secret");
        connect(hm, "secret");
        waitFor(() -> ConfigurationHelper.getPasswordStatus() == 1);
        ActivityController<PasswordActivity> password = open(R.id.buttonConfigurationPassword, PasswordActivity.class);
        password.get().findViewById(R.id.buttonPasswordRestoreOptions).performClick();
        waitFor(() -> password.get().getString(R.string.restore_options_info).equals(shadowOf(dialog()).getMessage()));
        LinearLayout options = (LinearLayout) shadowOf(dialog()).getView();
        // Choosing the second option and confirming switches to the LED-checked restore that
        // RestoreActivity then runs.
        assertTrue(((RadioButton) options.getChildAt(0)).isChecked()); //simple restore allowed
        ((RadioButton) options.getChildAt(1)).setChecked(true);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        password.pause();

        // RestoreActivity is opened directly, after the password screen is paused.
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        startRestore(restore); //the user leaves the LEDs as they are: the first check fails
        // idleFor(7) lets the first LED check run out while the LEDs stay unchanged.
        idleFor(7);
        waitFor(() -> text(restore, R.id.textViewRestoreStatus).equals(restore.getString(R.string.restore_text_leds_fail)));
        // A failed check leaves the device key in place.
        assertArrayEquals(Util.getPasswordBytes("secret"), hm.getKey());

        startRestore(restore); //now the user sets the LEDs the screen shows before each check
        // Up to 20 rounds copy the LEDs the screen currently asks for to the host and idle one
        // step, stopping once the stored key is gone.
        for (int i = 0; (i < 20) && (device.getKey() != null); i++) {
            hm.getHost().setLeds(shownLeds(restore));
            idleFor(1);
        }
        waitFor(() -> device.getKey() == null);
        assertNull(hm.getKey());
        assertEquals(restore.getString(R.string.restore_text_next_success), text(restore, R.id.textViewRestoreStatus));
    }

    @Test
    public void restoreIsRefusedWithoutAHost() {
        hm.setFeatures(0x7F).setPassword("secret");
        connect(hm, "secret");
        waitFor(() -> ConfigurationHelper.getPasswordStatus() == 1);
        // Simple restore is turned off and USB is reported disconnected, so the restore finds no
        // host and fails.
        ConfigurationHelper.setRestoreOptions(false);
        hm.setUsbState(RaldeFenManager.USB_DISCONNECTED);
        RestoreActivity restore = open(0, RestoreActivity.class).get();
        startRestore(restore);
        waitFor(() -> restore.getString(R.string.security_text_action_failed).equals(shadowOf(dialog()).getMessage()));
        // The refusal leaves the device key unchanged.
        assertArrayEquals(Util.getPasswordBytes("secret"), hm.getKey());
        restore.findViewById(R.id.buttonRestoreAction).performClick(); //no restore runs: start again
        assertEquals(restore.getString(R.string.restore_text_start_info), shadowOf(dialog()).getMessage());
    }
}
