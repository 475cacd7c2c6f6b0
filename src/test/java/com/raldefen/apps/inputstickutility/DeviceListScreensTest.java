package com.raldefen.apps.inputstickutility;

import static com.raldefen.apps.inputstickutility.OldScreens.click;
import static com.raldefen.apps.inputstickutility.OldScreens.dialog;
import static com.raldefen.apps.inputstickutility.OldScreens.enter;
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
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The older device list: adding a device (scan, verify, save), and the list's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListScreensTest {

    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:51", "Desk", RaldeFenDevice.HC);
    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:52", "Laptop", RaldeFenDevice.HM);

    @Rule
    public StandInRule standIn = new StandInRule(hc, hm);

    @Before
    public void setUp() {
        OldScreens.clearDatabase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private DeviceData stored(int id) {
        return DeviceDatabase.getDevice(RuntimeEnvironment.getApplication(), id);
    }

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
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.buttonAddDevice).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE); //the tips
        AddDeviceActivity add = next(list, AddDeviceActivity.class).get();
        idleFor(2); //classic discovery finds both kinds of device
        ListView found = add.findViewById(R.id.listViewDiscovered);
        assertEquals(hc.mac + " [BT2.1]", found.getAdapter().getItem(0));
        assertEquals(hm.mac + " [BT4.0]", found.getAdapter().getItem(1));
        shadowOf(found).populateItems();
        shadowOf(found).performItemClick(0);
        assertTrue(add.isFinishing());

        VerifyActivity verify = next(add, VerifyActivity.class).get();
        verify.findViewById(R.id.buttonAdd).performClick();
        waitFor(() -> DeviceDatabase.getDevicesCount(verify) == 1);
        DeviceData device = stored(0);
        assertEquals("RaldeFen-0", device.getName());
        assertEquals(hc.mac, device.getMacAddress());
        assertEquals(110, device.getFirmwareVersion());
        assertEquals(0, device.getVerificationStatus());
        assertEquals(verify.getString(R.string.database_text_edit_info), shadowOf(dialog()).getMessage());
    }

    @Test
    public void leScanFindsBluetooth40DevicesAndSkipsStoredOnes() {
        RaldeFenDevice nrf = new RaldeFenDevice("00:11:22:33:44:53", "Phone", RaldeFenDevice.NRF);
        RaldeFenDevice.putInRange(nrf);
        store(hm, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_bt_use_le_scanning", true).commit();
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ListView found = add.findViewById(R.id.listViewDiscovered);
        assertEquals(hm.mac + " (Laptop) [BT4.0]", found.getAdapter().getItem(0));
        shadowOf(found).populateItems();
        shadowOf(found).performItemClick(0);
        assertEquals(add.getString(R.string.adddevice_text_already_added), ShadowToast.getTextOfLatestToast());
        shadowOf(found).performItemClick(1);
        Intent verify = shadowOf(add).getNextStartedActivity();
        assertEquals(nrf.mac, verify.getStringExtra("mac"));
        assertTrue(verify.getBooleanExtra("le", false));
    }

    @Test
    public void addsATypedAddressOnceItIsValid() {
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(R.id.buttonAdvanced).performClick();
        LinearLayout options = (LinearLayout) shadowOf(dialog()).getView();
        ((CheckBox) options.getChildAt(0)).setChecked(true); //manual MAC
        TextView mac = (TextView) options.getChildAt(1);
        mac.setText("00:11:22:33:44:5a");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(add.getString(R.string.adddevice_text_invalid_mac), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        mac.setText(hc.mac);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent verify = shadowOf(add).getNextStartedActivity();
        assertEquals(hc.mac, verify.getStringExtra("mac"));
        assertFalse(verify.getBooleanExtra("le", true));
    }

    @Test
    public void protectedDeviceAsksUntilThePasswordIsRight() {
        hm.setPassword("secret");
        verify(hm);
        assertEquals(2, stored(0).getVerificationStatus());
        enter("wrong");
        waitFor(() -> shadowOf(dialog()).getMessage().toString().startsWith(RuntimeEnvironment.getApplication().getString(R.string.password_text_invalid_retry)));
        assertEquals(2, stored(0).getVerificationStatus());
        enter("secret");
        waitFor(() -> stored(0).getVerificationStatus() == 1);
        assertArrayEquals(Util.getPasswordBytes("secret"), stored(0).getKey());
        assertEquals("secret", stored(0).getPlainText());
    }

    @Test
    public void verifyReportsAnUnreachableDevice() {
        hc.setRefuseConnections(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class).putExtra("mac", hc.mac);
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        activity.findViewById(R.id.buttonAdd).performClick();
        waitFor(() -> activity.findViewById(R.id.buttonAdd).isEnabled());
        TextView status = activity.findViewById(R.id.textViewStatus);
        assertTrue(status.getText().toString().endsWith(activity.getString(R.string.verify_text_failed)));
        assertEquals(0, DeviceDatabase.getDevicesCount(activity));
    }

    @Test
    public void listRowActions() {
        store(hc, null);
        store(hm, null);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity list = controller.get();
        ListView rows = list.findViewById(R.id.devicesListView);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(1);
        View toolbar = rows.getChildAt(1).findViewById(R.id.toolbarLayout);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        toolbar.findViewById(R.id.imageButtonMore).performClick();
        assertEquals("Laptop", shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(2); //make default
        assertTrue(stored(1).isDefaultDevice());
        assertFalse(stored(0).isDefaultDevice());

        toolbar.findViewById(R.id.imageButtonMore).performClick();
        shadowOf(dialog()).clickOnItem(4); //details
        TextView details = next(list, DetailsActivity.class).get().findViewById(R.id.textViewDetails);
        assertTrue(details.getText().toString().contains("Bluetooth 4.0"));
        assertTrue(details.getText().toString().contains(": 1.10"));

        toolbar.findViewById(R.id.imageButtonEdit).performClick();
        ActivityController<ManageDeviceActivity> manage = next(list, ManageDeviceActivity.class);
        ((TextView) manage.get().findViewById(R.id.deviceNameEditText)).setText("Travel");
        manage.pause();
        assertEquals("Travel", stored(1).getName());

        toolbar.findViewById(R.id.imageButtonMore).performClick();
        shadowOf(dialog()).clickOnItem(5); //delete, with a confirmation
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, DeviceDatabase.getDevicesCount(list));
        assertEquals("Desk", stored(0).getName());
        assertEquals(1, rows.getAdapter().getCount());
    }
}
