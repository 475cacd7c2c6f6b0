/*
 * Robolectric tests of the older screens, from the device list through discovery, verification and
 * saving, to editing, configuration, firmware and deletion, all backed by DeviceDatabase. setUp
 * clears the database and grants coarse location, so each test starts with no devices. The
 * OldScreens helpers click dialog buttons, follow a started intent into the next activity (next),
 * store devices directly (store) and answer password prompts. stored(id) reads by position, so the
 * order of store calls fixes which index each test checks: the first stored device is 0 and the
 * second is 1. Several checks reset DeviceDatabase's static "data" field to force a reload from
 * its file, which proves a change was written and not only cached.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldefen.api.Util;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The older device list: adding a device (scan, verify, save), and the list's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListScreensTest {

    /**
     * The names "Desk" and "Laptop" are what the list, the default dialog and the editor tests
     * compare.
     */
    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:51", "Desk", RaldeFenDevice.HC);
    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:52", "Laptop", RaldeFenDevice.HM);

    @Rule
    public StandInRule standIn = new StandInRule(hc, hm);

    @Before
    public void setUp() {
        // DeviceDatabase keeps static data, so it has to be emptied before each test or devices
        // from an earlier test would remain.
        OldScreens.clearDatabase();
        // Only coarse location is granted; the permission test below denies it to cover the
        // waiting path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Reads the device stored at position id; the index follows the order devices were added.
     */
    private DeviceData stored(int id) {
        return DeviceDatabase.getDevice(RuntimeEnvironment.getApplication(), id);
    }

    /**
     * Opens VerifyActivity the way AddDeviceActivity does, presses Add and waits for a count of
     * exactly 1, which assumes the database was empty.
     */
    private VerifyActivity verify(RaldeFenDevice d) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class);
        intent.putExtra("mac", d.mac).putExtra("le", d.isBluetoothLE());
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        activity.findViewById(R.id.buttonAdd).performClick();
        waitFor(() -> DeviceDatabase.getDevicesCount(activity) == 1);
        return activity;
    }

    @Test
    public void addDeviceScansVerifiesAndSaves() {
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity list = controller.get();
        Button addButton = list.findViewById(R.id.buttonAddDevice);
        // 0xFF0080FF is an opaque ARGB blue used while no device is stored; once one exists and
        // the list resumes, the text turns black.
        assertEquals(0xFF0080FF, addButton.getCurrentTextColor()); //highlighted while the list is empty
        addButton.performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE); //the tips
        AddDeviceActivity add = next(list, AddDeviceActivity.class).get();
        idleFor(2); //classic discovery finds both kinds of device
        ListView found = add.findViewById(R.id.listViewDiscovered);
        // Each entry is the MAC plus a bracketed type tag, listed in discovery order.
        assertEquals(hc.mac + " [BT2.1]", found.getAdapter().getItem(0));
        assertEquals(hm.mac + " [BT4.0]", found.getAdapter().getItem(1));
        // populateItems lays out child views so performItemClick has a row to click.
        shadowOf(found).populateItems();
        shadowOf(found).performItemClick(0);
        // Picking a device finishes AddDeviceActivity and starts VerifyActivity for it.
        assertTrue(add.isFinishing());

        VerifyActivity verify = next(add, VerifyActivity.class).get();
        verify.findViewById(R.id.buttonAdd).performClick();
        waitFor(() -> DeviceDatabase.getDevicesCount(verify) == 1);
        DeviceData device = stored(0);
        // Verification saves the generated name "RaldeFen-0", firmware 110 and status 0; the other
        // tests show 2 for a protected device before its password, 1 after it, and -1 when flash
        // mode skips verification.
        assertEquals("RaldeFen-0", device.getName());
        assertEquals(hc.mac, device.getMacAddress());
        assertEquals(110, device.getFirmwareVersion());
        assertEquals(0, device.getVerificationStatus());
        assertEquals(verify.getString(R.string.database_text_edit_info), shadowOf(dialog()).getMessage());
        // The list reloads on resume: the button loses its highlight and one row appears.
        controller.pause().resume();
        assertEquals(Color.BLACK, addButton.getCurrentTextColor());
        assertEquals(1, ((ListView) list.findViewById(R.id.devicesListView)).getAdapter().getCount());
    }

    @Test
    public void discoveryWaitsForTheLocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // At creation, AddDeviceActivity requests only coarse location.
        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Robolectric does not answer the request, so the result callback is called directly; a
        // denial shows the warning dialog.
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(add.getString(R.string.adddevice_text_permission_warning_text), shadowOf(dialog()).getMessage());
        // The permission is granted in the shadow before the granted result is delivered, so later
        // permission checks agree with it and discovery can find both devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idleFor(2);
        assertEquals(2, ((ListView) add.findViewById(R.id.listViewDiscovered)).getAdapter().getCount());
    }

    @Test
    public void leScanFindsBluetooth40DevicesAndSkipsStoredOnes() {
        RaldeFenDevice nrf = new RaldeFenDevice("00:11:22:33:44:53", "Phone", RaldeFenDevice.NRF);
        // Adds a third device in range besides the two the rule registered.
        RaldeFenDevice.putInRange(nrf);
        store(hm, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_bt_use_le_scanning", true).commit();
        Robolectric.buildActivity(AddDeviceActivity.class).setup().pause().stop().destroy(); //closed while it scans
        // An activity destroyed mid-scan leaves no scan callback registered with the LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ListView found = add.findViewById(R.id.listViewDiscovered);
        // The stored device is listed first, with its stored name in parentheses.
        assertEquals(hm.mac + " (Laptop) [BT4.0]", found.getAdapter().getItem(0));
        shadowOf(found).populateItems();
        shadowOf(found).performItemClick(0);
        // Tapping a stored device only shows the "already added" toast and opens nothing.
        assertEquals(add.getString(R.string.adddevice_text_already_added), ShadowToast.getTextOfLatestToast());
        shadowOf(found).performItemClick(1);
        Intent verify = shadowOf(add).getNextStartedActivity();
        assertEquals(nrf.mac, verify.getStringExtra("mac"));
        // The default is false, so this passes only if the LE scan sets "le" to true.
        assertTrue(verify.getBooleanExtra("le", false));
    }

    @Test
    public void addsATypedAddressOnceItIsValid() {
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(R.id.buttonAdvanced).performClick();
        // The advanced dialog's view is a LinearLayout with the manual-MAC checkbox as child 0 and
        // the address field as child 1.
        LinearLayout options = (LinearLayout) shadowOf(dialog()).getView();
        ((CheckBox) options.getChildAt(0)).setChecked(true); //manual MAC
        TextView mac = (TextView) options.getChildAt(1);
        mac.setText("00:11:22:33:44:5a");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This address is refused with a toast and the dialog stays open for another try.
        assertEquals(add.getString(R.string.adddevice_text_invalid_mac), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        mac.setText(hc.mac);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent verify = shadowOf(add).getNextStartedActivity();
        assertEquals(hc.mac, verify.getStringExtra("mac"));
        // The default is true here, so a typed address must start VerifyActivity with "le" set to
        // false.
        assertFalse(verify.getBooleanExtra("le", true));
    }

    @Test
    public void protectedDeviceAsksUntilThePasswordIsRight() {
        hm.setPassword("secret");
        verify(hm);
        // A protected device is saved with status 2 while its password is still unknown.
        assertEquals(2, stored(0).getVerificationStatus());
        enterPassword("wrong");
        // Only the start of the message is compared, since the retry text can be followed by more.
        waitFor(() -> shadowOf(dialog()).getMessage().toString().startsWith(RuntimeEnvironment.getApplication().getString(R.string.password_text_invalid_retry)));
        assertEquals(2, stored(0).getVerificationStatus());
        enter("secret");
        waitFor(() -> stored(0).getVerificationStatus() == 1);
        // Once the right password is entered, the status becomes 1 and both the derived key bytes
        // and the plain password are stored.
        assertArrayEquals(Util.getPasswordBytes("secret"), stored(0).getKey());
        assertEquals("secret", stored(0).getPlainText());
    }

    @Test
    public void verifyReportsAnUnreachableDevice() {
        hc.setRefuseConnections(true);
        // No "le" extra is passed, so VerifyActivity gets the default from its own getBooleanExtra
        // call.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class).putExtra("mac", hc.mac);
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        activity.findViewById(R.id.buttonAdd).performClick();
        // The Add button is enabled again once the attempt has failed; the status ends with the
        // failure text and nothing is saved.
        waitFor(() -> activity.findViewById(R.id.buttonAdd).isEnabled());
        TextView status = activity.findViewById(R.id.textViewStatus);
        assertTrue(status.getText().toString().endsWith(activity.getString(R.string.verify_text_failed)));
        assertEquals(0, DeviceDatabase.getDevicesCount(activity));
    }

    /**
     * Opens the row's "more" popup, picks the item and returns the screen it started, if any.
     */
    private Intent more(DeviceListActivity list, View toolbar, int item) {
        // item is a position in the popup's list; getNextStartedActivity returns null if the
        // action opened no screen.
        toolbar.findViewById(R.id.imageButtonMore).performClick();
        shadowOf(dialog()).clickOnItem(item);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void listRowActions() {
        store(hc, null);
        store(hm, null);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.devicesListView);
        shadowOf(rows).populateItems();
        // Tapping row 1 (Laptop) expands that row's toolbar.
        shadowOf(rows).performItemClick(1);
        View toolbar = rows.getChildAt(1).findViewById(R.id.toolbarLayout);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Item 2 toggles the default flag; the first press makes Laptop the default and shows a
        // dialog titled with its name.
        more(list, toolbar, 2); //make default
        assertEquals("Laptop", shadowOf(dialog()).getTitle());
        assertTrue(stored(1).isDefaultDevice());
        assertFalse(stored(0).isDefaultDevice());
        more(list, toolbar, 2); //and back: the first one is the default again
        assertFalse(stored(1).isDefaultDevice());
        assertTrue(stored(0).isDefaultDevice());

        // Item 1 opens ConfigurationActivity with the row's position as "id".
        Intent config = more(list, toolbar, 1);
        assertEquals(ConfigurationActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(1, config.getIntExtra("id", -1));
        toolbar.findViewById(R.id.imageButtonSecurity).performClick(); //the same screen
        // filterEquals ignores extras, so this checks only that the security button targets the
        // same screen.
        assertTrue(config.filterEquals(shadowOf(list).getNextStartedActivity()));
        Intent firmware = more(list, toolbar, 3);
        assertEquals(FirmwareUpgradeActivity.class.getName(), firmware.getComponent().getClassName());
        assertEquals(1, firmware.getIntExtra("id", -1));

        // Item 4 opens DetailsActivity; firmware 110 is shown as "1.10".
        Intent opened = more(list, toolbar, 4);
        assertEquals(DetailsActivity.class.getName(), opened.getComponent().getClassName());
        TextView details = Robolectric.buildActivity(DetailsActivity.class, opened).setup().get().findViewById(R.id.textViewDetails);
        assertTrue(details.getText().toString().contains("Bluetooth 4.0"));
        assertTrue(details.getText().toString().contains(": 1.10"));

        toolbar.findViewById(R.id.imageButtonEdit).performClick();
        ActivityController<ManageDeviceActivity> manage = next(list, ManageDeviceActivity.class);
        ((Spinner) manage.get().findViewById(R.id.deviceTypeSpinner)).setSelection(2);
        idle();
        manage.pause();
        ReflectionHelpers.setStaticField(DeviceDatabase.class, "data", null); //read back from the file
        assertEquals(2, stored(1).getType());
        manage.resume();
        ((TextView) manage.get().findViewById(R.id.deviceNameEditText)).setText("Travel");
        ((CheckBox) manage.get().findViewById(R.id.portableDeviceCheckBox)).setChecked(true);
        manage.pause();
        assertEquals("Travel", stored(1).getName());
        assertTrue(stored(1).isPortable());

        more(list, toolbar, 5); //delete, with a confirmation
        // After confirmation only "Desk" remains, at position 0, and the list shows one row.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, DeviceDatabase.getDevicesCount(list));
        assertEquals("Desk", stored(0).getName());
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        toolbar = rows.getChildAt(0).findViewById(R.id.toolbarLayout);
        // The hide button collapses the expanded row's toolbar.
        toolbar.findViewById(R.id.imageButtonHide).performClick();
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    @Test
    public void theEditorKeepsTheOldNameWhenAnotherDeviceHasTheNewOne() {
        store(hc, null);
        store(hm, null);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ManageDeviceActivity.class).putExtra("id", 1);
        ActivityController<ManageDeviceActivity> manage = Robolectric.buildActivity(ManageDeviceActivity.class, edit).setup();
        ((TextView) manage.get().findViewById(R.id.deviceNameEditText)).setText("Desk");
        ((CheckBox) manage.get().findViewById(R.id.defaultDeviceCheckBox)).setChecked(true);
        manage.pause(); //the name is refused; the default flag is saved
        ReflectionHelpers.setStaticField(DeviceDatabase.class, "data", null); //read back from the file
        assertEquals("Laptop", stored(1).getName());
        assertTrue(stored(1).isDefaultDevice());
    }

    @Test
    public void flashModeAddsWithoutVerifyingAndFlashes() {
        // A static flag on DeviceDatabase; the list and add screens built after it work in flash
        // mode.
        DeviceDatabase.flashMode = true;
        store(hc, null);
        store(hm, null);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.devicesListView);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(1);
        more(list, rows.getChildAt(1).findViewById(R.id.toolbarLayout), 6); //delete all but the first
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Desk", stored(0).getName());

        // In flash mode, buttonBuy reads "Add & flash".
        Button addAndFlash = list.findViewById(R.id.buttonBuy);
        assertEquals("Add & flash", addAndFlash.getText().toString());
        addAndFlash.performClick();
        AddDeviceActivity add = next(list, AddDeviceActivity.class).get();
        idleFor(2);
        ListView found = add.findViewById(R.id.listViewDiscovered);
        shadowOf(found).populateItems();
        // Row 1 (hm) goes straight to FirmwareUpgradeActivity and is saved unverified, with status
        // -1.
        shadowOf(found).performItemClick(1);
        FirmwareUpgradeActivity upgrade = next(add, FirmwareUpgradeActivity.class).get();
        assertEquals(-1, stored(1).getVerificationStatus());
        upgrade.findViewById(R.id.radioFw100).performClick();
        upgrade.findViewById(R.id.buttonFlash).performClick();
        // Flashing version 100 updates both the stored record and the device's own firmware
        // version.
        waitFor(() -> stored(1).getFirmwareVersion() == 100);
        assertEquals(100, hm.getFirmwareVersion());
    }
}
