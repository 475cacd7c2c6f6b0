/*
 * Tests DeviceManagementActivity and the screens it starts against the two devices held by
 * StandInRule: an HM one shown as BT4.0 and an HC one shown as BT2.0. Each test stores the device
 * record and starts the activity with the MAC, the Bluetooth LE flag and a utility action as
 * extras. It then acts through view clicks, toolbar menu items and dialog buttons. Clicks and
 * fragment transactions post work to the main looper, so the helpers idle it before anything is
 * read. Dialogs are found by their fragment tag. A screen started from the management activity is
 * built from the intent it recorded, after the management screen is paused.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagementActivityTest {

    /**
     * Both devices share the Bluetooth name RaldeFen. The screens show the stored name Desk, as
     * the title assertions prove.
     */
    private final RaldeFenDevice device = new RaldeFenDevice("00:11:22:33:44:71", "RaldeFen", RaldeFenDevice.HM);
    private final RaldeFenDevice classic = new RaldeFenDevice("00:11:22:33:44:72", "RaldeFen", RaldeFenDevice.HC);

    @Rule
    public StandInRule standIn = new StandInRule(device, classic);

    /**
     * Set by start and holding only the most recently started management screen. openStarted
     * pauses it, and tests resume it before they use that screen again.
     */
    private ActivityController<DeviceManagementActivity> controller;

    /**
     * Opens the management screen for a stored device as the other screens do, and waits until
     * its connection is initialized.
     */
    private DeviceManagementActivity open(RaldeFenDevice d, int utilityAction) {
        RaldeFenManager manager = standIn.manager();
        start(d, utilityAction);
        // start returns as soon as setup finishes, which can be before the connection is up. The
        // info texts are only checked after both readiness and a configured USB state hold.
        waitFor(() -> manager.raldeFenReady() && (manager.getUSBState() == RaldeFenManager.USB_CONFIGURED));
        return controller.get();
    }

    private DeviceManagementActivity start(RaldeFenDevice d, int utilityAction) {
        // The record is stored under the name Desk, which is why titles and name fields read Desk
        // rather than the Bluetooth name.
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Desk", d.mac, d.hardwareType));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceManagementActivity.class);
        intent.putExtra(UtilConst.EXTRA_MAC_ADDRESS, d.mac);
        // HM devices pass true and HC devices pass false here, which the activity reflects as
        // BT4.0 or BT2.0 after the MAC.
        intent.putExtra(UtilConst.EXTRA_BLUETOOTH_LE, d.isBluetoothLE());
        intent.putExtra(UtilConst.EXTRA_UTILITY_ACTION, utilityAction);
        controller = Robolectric.buildActivity(DeviceManagementActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as showing a dialog, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the item as if it were picked from the toolbar menu, including items kept in the
        // overflow, without opening the menu.
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog of the fragment with this tag, or null when none is attached.
     */
    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // Idles first so that a pending show or dismiss is committed before the fragment is looked
        // up. Without this, a dialog shown just now would read as null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (f == null) ? null : (AlertDialog) f.getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enter(AppCompatActivity activity, String value) {
        // The caller must have opened an EditDialogFragment first; otherwise d is null and the
        // next line throws.
        AlertDialog d = dialog(activity, "EditDialogFragment");
        ((TextInputLayout) d.findViewById(R.id.textInputLayoutEditTextDialogInput)).getEditText().setText(value);
        ok(d);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // opened only once. The class check makes a wrong screen fail here rather than later.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Pausing mirrors the management screen losing the foreground to the new one. Tests resume
        // the controller before they use the management screen again.
        controller.pause();
        return Robolectric.buildActivity(type, started).setup();
    }

    @Test
    public void infoShowsTheConnectedDeviceAndItsButtonsOpenTheirDialogs() {
        DeviceManagementActivity a = open(device, UtilConst.UTILITY_ACTION_DEFAULT);
        assertEquals("Desk", a.getSupportActionBar().getTitle().toString());
        assertEquals("Desk", text(a, R.id.textViewInfoName));
        assertEquals("1.10", text(a, R.id.textViewInfoFirmwareVersion));
        // With the device's default firmware, shown as 1.10, no update button appears. The default
        // utility action opens no offer either, as the null check on the firmware dialog confirms.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonInfoFirmwareUpdate).getVisibility());
        assertEquals(device.mac + " (BT4.0)", text(a, R.id.textViewInfoMacAddress));
        assertEquals(a.getString(R.string.state_bluetooth_connected), text(a, R.id.textViewInfoConnectionState));
        assertEquals(a.getString(R.string.state_usb_ready), text(a, R.id.textViewInfoUSBState));
        assertEquals(a.getString(R.string.state_access_full), text(a, R.id.textViewInfoAccessLevel));
        assertEquals(a.getString(R.string.state_disabled), text(a, R.id.textViewInfoSecurityStatus));
        assertEquals(a.getString(R.string.state_disabled), text(a, R.id.textViewSecurityStatus));
        assertNull(dialog(a, "FirmwareUpdateDialogFragment"));

        // no password: the security button recommends one
        click(a, R.id.buttonInfoSecurityStatusInfo);
        assertEquals(a.getString(R.string.security_dialog_text_action_disabled_ok), message(dialog(a, "SecurityActionDialogFragment")));
    }

    @Test
    public void aDeviceOutOfRangeEndsInTheConnectionErrorAndRetryConnectsOnceItIsBack() {
        // The device leaves range before the activity starts, so the first connection attempt can
        // only fail.
        device.leaveRange();
        DeviceManagementActivity a = start(device, UtilConst.UTILITY_ACTION_DEFAULT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); //Android's GATT connection timeout
        AlertDialog error = dialog(a, "RaldeFenErrorDialogFragment");
        // The expected text comes from RaldeFenError for the same code, so the test follows that
        // library's wording.
        assertEquals(RaldeFenError.getFullErrorMessage(258), message(error));
        // The device is back in range before Retry is pressed, so the second attempt connects.
        RaldeFenDevice.putInRange(device);
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); //Retry
        waitFor(() -> a.manager.raldeFenReady());
    }

    @Test
    public void lockedDeviceGivesNoAccessAndTheButtonsAndToolsSayWhy() {
        // With a password the device is reached but gives no access, and the security status reads
        // as an error rather than disabled.
        device.setPassword("secret");
        DeviceManagementActivity a = open(device, UtilConst.UTILITY_ACTION_DEFAULT);
        assertEquals(a.getString(R.string.state_access_none), text(a, R.id.textViewInfoAccessLevel));
        assertEquals(a.getString(R.string.state_error), text(a, R.id.textViewInfoSecurityStatus));

        click(a, R.id.buttonInfoAccessLevelAction);
        assertEquals(a.getString(R.string.error_access_none), message(dialog(a, "InfoDialogFragment")));
        menu(a, R.id.action_management_bt_pin);
        assertEquals(a.getString(R.string.error_access_none), message(dialog(a, "ErrorDialogFragment")));
        // The BT PIN item is refused with the access error before its edit dialog would open.
        assertNull(dialog(a, "EditDialogFragment"));
        click(a, R.id.buttonSecurityStatusInfo);
        // Only the start is compared because the dialog adds more text after that string.
        assertTrue(message(dialog(a, "SecurityActionDialogFragment")).startsWith(a.getString(R.string.security_dialog_text_action_enabled_no_key)));
    }

    @Test
    public void renameChangesTitleAndStoredNameButNotToANameInUse() {
        DeviceManagementActivity a = open(classic, UtilConst.UTILITY_ACTION_DEFAULT);
        assertEquals(classic.mac + " (BT2.0)", text(a, R.id.textViewInfoMacAddress));
        // A second record named Laptop under the other MAC makes that name already in use for the
        // rename below.
        a.manager.getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Laptop", device.mac, device.hardwareType));

        click(a, R.id.buttonInfoEditName);
        enter(a, "Office");
        assertEquals("Office", a.getSupportActionBar().getTitle().toString());
        assertEquals("Office", text(a, R.id.textViewInfoName));
        assertEquals("Office", a.manager.getPrivateAccess().getDeviceDatabase().getDeviceData(classic.mac).getName());

        click(a, R.id.buttonInfoEditName);
        enter(a, "Laptop");
        assertEquals(a.getString(R.string.error_action_set_name_in_use), message(dialog(a, "ErrorDialogFragment")));
        // A refused rename leaves the stored name Office unchanged.
        assertEquals("Office", a.manager.getPrivateAccess().getDeviceDatabase().getDeviceData(classic.mac).getName());
    }

    @Test
    public void btNameAndPinReachTheDeviceAndARefusedNameShowsItsError() {
        DeviceManagementActivity a = open(device, UtilConst.UTILITY_ACTION_DEFAULT);
        menu(a, R.id.action_management_bt_name);
        enter(a, "Desk2");
        // The change reaches the device asynchronously, so the test waits for the success dialog
        // before it reads the device's name.
        waitFor(() -> dialog(a, "SuccessDialogFragment") != null);
        assertEquals("Desk2", device.getName());
        ok(dialog(a, "SuccessDialogFragment"));

        menu(a, R.id.action_management_bt_pin);
        enter(a, "4321");
        waitFor(() -> dialog(a, "SuccessDialogFragment") != null);
        assertEquals("4321", device.getPin());
        ok(dialog(a, "SuccessDialogFragment"));

        menu(a, R.id.action_management_bt_name);
        // This name ends in the set-name-failed error, and the device keeps its previous name
        // Desk2.
        enter(a, "Küche");
        waitFor(() -> dialog(a, "ErrorDialogFragment") != null);
        assertEquals(a.getString(R.string.error_action_set_bt_name_failed), message(dialog(a, "ErrorDialogFragment")));
        assertEquals("Desk2", device.getName());
    }

    @Test
    public void usbConfigurationIsReadChangedAndReadBack() {
        DeviceManagementActivity a = open(device, UtilConst.UTILITY_ACTION_DEFAULT);
        menu(a, R.id.action_management_usb_config);
        // The configuration screen is started asynchronously. peekNextStartedActivity leaves the
        // intent in place, so openStarted can still take it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        USBConfigActivity usb = openStarted(a, USBConfigActivity.class).get();
        assertTrue(((RadioButton) usb.findViewById(R.id.radioButtonUSBConfigInterfacesDefault)).isChecked());
        assertEquals("0x0D3C", text(usb, R.id.textViewUSBConfigPID));

        click(usb, R.id.radioButtonUSBConfigInterfacesKeyboardMouse);
        // Choosing keyboard and mouse changes the shown PID from 0x0D3C to 0xEEF2 before anything
        // is uploaded.
        assertEquals("0xEEF2", text(usb, R.id.textViewUSBConfigPID));
        click(usb, R.id.buttonUSBConfigUpload);
        ok(dialog(usb, "UploadDialogFragment"));
        waitFor(() -> dialog(usb, "SuccessDialogFragment") != null);
        ok(dialog(usb, "SuccessDialogFragment"));
        // Confirming the success dialog finishes the configuration screen.
        assertTrue(usb.isFinishing());
        byte[] descriptor = device.getUsbDescriptor();
        assertEquals(2, descriptor[1]); //configuration: keyboard and mouse
        // Index 10 holds 0xF2 and index 11 holds 0xEE, which together make the PID 0xEEF2 that the
        // screen showed.
        assertEquals((byte) 0xF2, descriptor[10]); //PID, low byte first
        assertEquals((byte) 0xEE, descriptor[11]);

        // The reopened screen reads the configuration back from the device, so the
        // keyboard-and-mouse choice and its PID must persist.
        controller.resume();
        menu(a, R.id.action_management_usb_config);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        USBConfigActivity again = openStarted(a, USBConfigActivity.class).get();
        assertTrue(((RadioButton) again.findViewById(R.id.radioButtonUSBConfigInterfacesKeyboardMouse)).isChecked());
        assertEquals("0xEEF2", text(again, R.id.textViewUSBConfigPID));
    }

    @Test
    public void typingTestAndMacKeysReachTheHostInTheChosenLayout() {
        DeviceManagementActivity a = open(device, UtilConst.UTILITY_ACTION_DEFAULT);
        device.getHost().setLayout("de-DE");
        menu(a, R.id.action_management_test);
        ActivityController<TestActivity> testController = openStarted(a, TestActivity.class);
        TestActivity test = testController.get();
        click(test, R.id.buttonTestKeyboardLayout);
        // Position 1 of the layout list must be the entry shown as German (Germany), which matches
        // the host layout de-DE.
        dialog(test, "RadioGroupDialogFragment").getListView().performItemClick(null, 1, 1);
        assertEquals("German (Germany)", text(test, R.id.textViewTestKeyboardLayout));

        ((TextInputLayout) test.findViewById(R.id.textInputLayoutTestInput)).getEditText().setText("yz");
        click(test, R.id.buttonTestType);
        waitFor(() -> device.getHost().getText().equals("yz"));
        click(test, R.id.buttonTestDemoText);
        String demo = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
        // The demo text is appended to what the host already holds, so the expected text is "yz"
        // followed by the demo string.
        waitFor(() -> device.getHost().getText().equals("yz" + demo));
        testController.pause(); //stores the layout

        // the Mac setup takes the stored layout: ISO keys
        controller.resume();
        menu(a, R.id.action_management_mac_setup);
        MacSetupActivity mac = openStarted(a, MacSetupActivity.class).get();
        // The Mac setup reads the layout stored on pause, so the German layout shows as ISO.
        assertEquals(a.getString(R.string.more_text_keyboard_type_iso), text(mac, R.id.textViewMacSetupLayoutType));
        click(mac, R.id.buttonMacSetupKeyLeft);
        click(mac, R.id.buttonMacSetupKeyRight);
        waitFor(() -> device.getHost().getKeyPresses().size() >= 2);
        // Only the last two presses are compared, because the earlier typing also left key presses
        // on the host.
        assertEquals(Arrays.asList(0x64, 0x38), device.getHost().getKeyPresses().subList(device.getHost().getKeyPresses().size() - 2, device.getHost().getKeyPresses().size()));
    }

    @Test
    public void hostNotReadyRefusesKeysWithItsDialog() {
        DeviceManagementActivity a = open(device, UtilConst.UTILITY_ACTION_DEFAULT);
        device.setUsbState(RaldeFenManager.USB_DISCONNECTED);
        // The test waits until the manager has seen the disconnected state before it checks the
        // USB text.
        waitFor(() -> a.manager.getUSBState() == RaldeFenManager.USB_DISCONNECTED);
        assertEquals(a.getString(R.string.state_usb_not_ready), text(a, R.id.textViewInfoUSBState));

        menu(a, R.id.action_management_mac_setup);
        MacSetupActivity mac = openStarted(a, MacSetupActivity.class).get();
        click(mac, R.id.buttonMacSetupKeyRight);
        // The key is refused with the not-ready error, and the following assertion shows that no
        // keyboard report reached the host.
        assertEquals(a.getString(R.string.error_access_not_ready), message(dialog(mac, "ErrorDialogFragment")));
        assertEquals(0, device.getHost().getReportCount(RaldeFenManager.HID_INTERFACE_KEYBOARD));
    }

    @Test
    public void firmwareUpdateIsOfferedForUtilityActionOneAndByTheUpdateButton() {
        // With this firmware version, the screen offers an update and shows the update button.
        device.setFirmwareVersion(99);
        standIn.manager().connect(device.mac, true); //already connected, as the device discovery leaves it
        waitFor(() -> standIn.manager().raldeFenReady());
        DeviceManagementActivity a = open(device, UtilConst.UTILITY_ACTION_FW_UPDATE);
        waitFor(() -> dialog(a, "FirmwareUpdateDialogFragment") != null);
        AlertDialog offer = dialog(a, "FirmwareUpdateDialogFragment");
        assertEquals(a.getString(R.string.firmware_dialog_text_update), message(offer));
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button only dismisses the offer. The update button stays visible, so the
        // offer can be opened again.
        assertNull(dialog(a, "FirmwareUpdateDialogFragment"));

        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonInfoFirmwareUpdate).getVisibility());
        click(a, R.id.buttonInfoFirmwareUpdate);
        ok(dialog(a, "FirmwareUpdateDialogFragment"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(device.mac, started.getStringExtra(UtilConst.EXTRA_MAC_ADDRESS));
        // Reading with a default of 0 makes a missing extra fail. The intent must carry the latest
        // STM firmware version constant and the device's MAC.
        assertEquals(UtilConst.UTILITY_LATEST_FIRMWARE_VERSION_STM, started.getIntExtra(UtilConst.EXTRA_FIRMWARE_VERSION, 0));
    }
}
