/*
 * Robolectric tests of DeviceDiscoveryActivity that drive its scan list, row taps, toolbar action
 * and Bluetooth and location handling against the devices registered with StandInRule. Each test
 * builds the activity through build or start, then moves the main looper's simulated clock with
 * idleFor so that scans, connection attempts and timeouts run. Results are read back as plain text
 * through rows, status, bar and dialog. setUp stores one device in the manager's database before
 * any activity exists, which places it under "Saved devices" while the rest are listed as
 * available. Checks on the manager and its database confirm what the screen did beneath the UI.
 */
package com.raldefen.apps.inputstickutility;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.devicemanagement.DeviceManagementActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryActivityTest {

    /**
     * All four devices share the name "RaldeFen" and differ in MAC and type constant; tap and the
     * row checks match by MAC, so the MACs must stay distinct.
     */
    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:01", "RaldeFen", RaldeFenDevice.HM);
    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:02", "RaldeFen", RaldeFenDevice.HC);
    private final RaldeFenDevice nrf = new RaldeFenDevice("00:11:22:33:44:03", "RaldeFen", RaldeFenDevice.NRF);
    /**
     * Same type constant as hm; only the database entry made in setUp sets it apart in the list.
     */
    private final RaldeFenDevice saved = new RaldeFenDevice("00:11:22:33:44:04", "RaldeFen", RaldeFenDevice.HM);

    /**
     * The rule receives all four devices, and tests change their behaviour (leaveRange,
     * setBootloader) before or during a scan.
     */
    @Rule
    public StandInRule standIn = new StandInRule(hm, hc, nrf, saved);

    private RaldeFenManager manager;

    @Before
    public void setUp() {
        manager = standIn.manager();
        // Stored before the activity is built so that the first scan already sorts it under Saved
        // devices, shown with "Desk" in parentheses after its advertised name.
        manager.getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Desk", saved.mac, RaldeFenManager.HARDWARE_TYPE_BT40_HM));
        // With scan, connect and fine location granted up front, the activity can start scanning
        // as soon as it is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due in that span; the activity's
     * timers move only when this is called.
     */
    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() takes the activity through create, start and resume; the "le_scan" extra chooses
     * between an LE scan and classic discovery.
     */
    private static ActivityController<DeviceDiscoveryActivity> build(boolean leScan) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDiscoveryActivity.class).putExtra("le_scan", leScan);
        return Robolectric.buildActivity(DeviceDiscoveryActivity.class, intent).setup();
    }

    /**
     * Started, and its scan's first results in (classic discovery finds devices after 1 s).
     */
    private static DeviceDiscoveryActivity start(boolean leScan) {
        DeviceDiscoveryActivity activity = build(leScan).get();
        // 1600 ms is the 1000 ms classic delay plus the same 600 ms the LE case waits.
        idleFor(leScan ? 600 : 1600);
        return activity;
    }

    /**
     * Every leaf must be a TextView, since any other view is cast to ViewGroup; children are
     * visited depth-first and joined with single spaces, so a row reads as "Name: RaldeFen MAC:
     * ... (BT4.0)".
     */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            texts.add(text(((ViewGroup) v).getChildAt(i)));
        }
        return String.join(" ", texts);
    }

    /**
     * Each row is built fresh with getView(i, null, list), so section headers count as rows and
     * the text follows the adapter's data rather than what is laid out.
     */
    private static List<String> rows(DeviceDiscoveryActivity activity) {
        ListView list = activity.findViewById(R.id.listViewDeviceDiscovery);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Clicks the first row whose text contains mac, by adapter position only, then idles the
     * looper so the click's handlers run; the test fails if no row matches.
     */
    private static void tap(DeviceDiscoveryActivity activity, String mac) {
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(mac)) {
                ((ListView) activity.findViewById(R.id.listViewDeviceDiscovery)).performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(mac + " not listed");
    }

    private static String status(DeviceDiscoveryActivity activity) {
        return text(activity.findViewById(R.id.textViewDeviceDiscoveryStatusValue));
    }

    /**
     * Null while the rescan item is hidden, which is how the tests see a scan still running.
     */
    private static String bar(DeviceDiscoveryActivity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_scan_rescan);
        return item.isVisible() ? item.getTitle().toString() : null;
    }

    /**
     * Casts the most recently shown dialog, so it fails if that dialog is not an androidx
     * AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so repeated calls step through started
     * screens in order; the returned intent lets a test check its extras.
     */
    private static Intent started(DeviceDiscoveryActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The shadow adapter's enabled flag is set to match before ACTION_STATE_CHANGED is broadcast,
     * so isEnabled agrees with the extra the receiver reads; 600 ms then lets a scan restarted on
     * STATE_ON report its first results.
     */
    private void adapterState(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idleFor(600);
    }

    @Test
    public void scanListsSavedAndAvailableDevicesUnderTheirSectionsAndRescansOnPull() throws Exception {
        DeviceDiscoveryActivity activity = start(true);
        // The LE scan does not list hc, so Available devices holds hm and nrf, each under its
        // header.
        assertEquals(List.of("Saved devices",
                "Name: RaldeFen (Desk) MAC: " + saved.mac + " (BT4.0)",
                "Available devices",
                "Name: RaldeFen MAC: " + hm.mac + " (BT4.0)",
                "Name: RaldeFen MAC: " + nrf.mac + " (BT4.0)"), rows(activity));
        assertEquals("Scanning…", status(activity));
        assertNull(bar(activity));
        // 15 s later the scan has ended: the status turns to the tap prompt and the toolbar action
        // shows "Scan again".
        idleFor(15000);
        assertEquals("Tap a device to connect.", status(activity));
        assertEquals("Scan again", bar(activity));

        nrf.leaveRange();
        // The listener is a private field of SwipeRefreshLayout, so reflection reads it to trigger
        // a refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); //what a pull calls
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.pullToRefresh))).onRefresh();
        idleFor(600);
        // With nrf out of range, four rows remain: two headers, the saved device and hm.
        assertEquals(4, rows(activity).size());
        assertEquals("Scanning…", status(activity));

        hm.leaveRange(); //the attempt waits for the device
        // Tapping an unsaved device starts connecting at once; the action becomes "Cancel" while
        // the attempt runs.
        tap(activity, hm.mac);
        assertEquals("Connecting…", status(activity));
        assertEquals("Cancel", bar(activity));
        // The same menu item now cancels: the manager ends up disconnected and the action returns
        // to "Scan again".
        shadowOf(activity).clickMenuItem(R.id.action_scan_rescan);
        idleFor(600);
        assertTrue(manager.raldeFenDisconnected());
        assertEquals("Scan again", bar(activity));
    }

    @Test
    public void unsavedBluetooth40DeviceIsVerifiedSavedAndOpenedInManagementWithItsUsbState() {
        DeviceDiscoveryActivity activity = start(true);
        tap(activity, hm.mac);
        // The device is verified before it is saved, which the Disconnect action and the new
        // database entry confirm.
        waitFor(() -> manager.raldeFenReady());
        assertEquals("Disconnect", bar(activity));
        RaldeFenDeviceData device = manager.getPrivateAccess().getDeviceDatabase().getDeviceData(hm.mac);
        assertEquals("RaldeFen0", device.getName());
        assertEquals(RaldeFenManager.HARDWARE_TYPE_BT40_HM, device.getHardwareType());

        // After 500 ms the activity opens DeviceManagementActivity for the device and finishes
        // itself.
        idleFor(500);
        Intent intent = started(activity, DeviceManagementActivity.class);
        assertEquals(hm.mac, intent.getStringExtra("mac_address"));
        // The default is false, so this passes only if the extra is set to true.
        assertTrue(intent.getBooleanExtra("bluetooth_le", false));
        assertTrue(activity.isFinishing());
        // the status the device sent while it was verified
        DeviceManagementActivity management = Robolectric.buildActivity(DeviceManagementActivity.class, intent).setup().get();
        assertEquals(management.getString(R.string.state_usb_ready), text(management.findViewById(R.id.textViewInfoUSBState)));
    }

    @Test
    public void unsavedBluetooth20DeviceShowsThePairingPinNoticeFirst() {
        // Classic discovery lists hc with its BT2.0 tag, which the LE scan in the other tests does
        // not show.
        DeviceDiscoveryActivity activity = start(false);
        assertTrue(rows(activity).contains("Name: RaldeFen MAC: " + hc.mac + " (BT2.0)"));
        tap(activity, hc.mac);
        // The PIN notice comes first and nothing connects until its positive button is pressed.
        assertEquals(activity.getString(R.string.scan_text_pairing_pin_info), message(dialog()));
        assertTrue(manager.raldeFenDisconnected());

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> manager.raldeFenReady());
        assertEquals(RaldeFenManager.HARDWARE_TYPE_BT20_HC, manager.getPrivateAccess().getDeviceDatabase().getDeviceData(hc.mac).getHardwareType());
        idleFor(500);
        // The default is true here, so the assertion passes only if "bluetooth_le" is set to false
        // explicitly.
        assertFalse(started(activity, DeviceManagementActivity.class).getBooleanExtra("bluetooth_le", true));
    }

    @Test
    public void savedDeviceAsksWhetherToManageIt() {
        DeviceDiscoveryActivity activity = start(true);
        // For a device already in the database, a tap asks whether to manage it instead of
        // connecting.
        tap(activity, saved.mac);
        assertEquals(activity.getString(R.string.scan_dialog_text_management), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = started(activity, DeviceManagementActivity.class);
        assertEquals(saved.mac, intent.getStringExtra("mac_address"));
        assertTrue(intent.getBooleanExtra("bluetooth_le", false));
        // Management opens without a connection being made.
        assertTrue(manager.raldeFenDisconnected());
    }

    @Test
    public void nrfDeviceThatDoesNotAnswerLeadsToTheNrfUpdate() {
        nrf.setBootloader(true); //the nRF bootloader answers nothing
        DeviceDiscoveryActivity activity = start(true);
        tap(activity, nrf.mac);
        // The manager reaches STATE_INITIALIZING but gets no answer; 5 s later the activity sends
        // the user to NRFUpdateActivity and saves nothing.
        waitFor(() -> manager.getConnectionState() == RaldeFenManager.STATE_INITIALIZING);
        idleFor(5000);
        assertEquals(nrf.mac, started(activity, NRFUpdateActivity.class).getStringExtra("mac_address"));
        assertNull(manager.getPrivateAccess().getDeviceDatabase().getDeviceData(nrf.mac));
    }

    @Test
    public void bluetoothOffIsShownAndTheEnableDialogOffered() {
        // Set before the activity is built, so its first state check sees Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceDiscoveryActivity activity = start(true);
        assertEquals("Bluetooth is off.", status(activity));
        // While Bluetooth is off, the rescan item offers the enable dialog; confirming it enables
        // the adapter.
        shadowOf(activity).clickMenuItem(R.id.action_scan_rescan);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialog_bluetooth_enable_text), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The STATE_ON broadcast restarts the scan, giving all five rows: two headers and three
        // devices.
        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals(5, rows(activity).size());

        // TURNING_OFF and then OFF are sent in order; after OFF the list is emptied and the off
        // status returns.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        adapterState(BluetoothAdapter.STATE_OFF);
        assertEquals("Bluetooth is off.", status(activity));
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void locationTipShowsWhileLocationIsOff() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        // Location is disabled before the activity is created, so the tip is visible from the
        // start.
        ActivityController<DeviceDiscoveryActivity> controller = build(true);
        View tip = controller.get().findViewById(R.id.textViewDeviceDiscoveryLocationTip);
        assertEquals(View.VISIBLE, tip.getVisibility());

        // The tip state is read again on resume: location turned on between pause and resume hides
        // it.
        controller.pause();
        shadowOf(location).setLocationEnabled(true);
        controller.resume();
        assertEquals(View.GONE, tip.getVisibility());
    }
}
