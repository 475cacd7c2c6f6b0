/*
 * Tests MainActivity's device list, which is read from the RaldeFenDeviceDatabase of the rule's
 * manager. Each test saves rows straight into that database and then drives the list's rows, its
 * popup row menu, the latest AlertDialog and the toolbar menu. After each click the main looper is
 * idled, so reloads and dialogs posted by the handlers have run before the assertions. Started
 * activities are read back from the intents MainActivity sent. Only the add-device test goes on to
 * build DeviceManagementActivity and DeviceDiscoveryActivity from those intents.
 */
package com.raldefen.apps.inputstickutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.raldefen.standin.StandInRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.devicemanagement.DeviceManagementActivity;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Positions in the row's popup menu, passed to performItemClick as the item position.
     */
    private static final int MANAGE = 0, RENAME = 1, REMOVE = 2; //rows of the device menu

    @Rule
    public StandInRule standIn = new StandInRule();

    private RaldeFenDeviceDatabase database;

    @Before
    public void setUp() {
        // The same database object that MainActivity reads, so rows saved here appear after a
        // reload.
        database = standIn.manager().getPrivateAccess().getDeviceDatabase();
    }

    private void save(String name, String mac, int hardwareType) {
        database.addDeviceData(new RaldeFenDeviceData(name, mac, hardwareType));
    }

    private static void idle() {
        // Runs every task queued on the main looper; list reloads and dialogs are posted, so the
        // tests call this before reading views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static View row(MainActivity activity, int row) {
        // getChildAt counts only the row views the ListView has laid out, which holds here because
        // a test has at most two rows.
        return ((ListView) activity.findViewById(R.id.listViewMain)).getChildAt(row);
    }

    private static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listViewMain);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Collects each row's name text, top to bottom.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceTextView)).getText().toString());
        }
        return names;
    }

    private static boolean infoShown(MainActivity activity) {
        // This text is visible only while the list is empty.
        return activity.findViewById(R.id.textViewMainInfo).getVisibility() == View.VISIBLE;
    }

    private static void rowMenu(MainActivity activity, int row, int item) {
        row(activity, row).findViewById(R.id.imageButtonMore).performClick();
        idle();
        // The row menu is a popup window whose content is a ListView; clicking with a null view
        // and id 0 selects the item by position alone.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, item, 0);
        idle();
    }

    private static AlertDialog dialog() {
        // Takes the latest dialog of any kind; the cast works only because these screens build
        // androidx AlertDialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the work the button's handler posts has run, such as a reload or the next
        // dialog.
        idle();
    }

    @Test
    public void listsTheSavedDevicesAndReloadsOnResume() {
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(infoShown(controller.get()));
        assertEquals(0, rows(controller.get()).size());

        // The devices are saved while the activity is paused, so they show only if resume reloads
        // the list and not just creation.
        controller.pause();
        save("Desk", "00:11:22:33:44:01", RaldeFenManager.HARDWARE_TYPE_BT40_HM);
        save("Laptop", "00:11:22:33:44:02", RaldeFenManager.HARDWARE_TYPE_BT20_HC);
        controller.resume();
        idle();
        assertFalse(infoShown(controller.get()));
        // Rows appear in the order the devices were saved.
        assertEquals(List.of("Desk", "Laptop"), rows(controller.get()));
    }

    @Test
    public void starSetsAndClearsTheDefaultWithAnInfoDialogUntilDismissedForGood() {
        save("Desk", "00:11:22:33:44:01", RaldeFenManager.HARDWARE_TYPE_BT40_HM);
        save("Laptop", "00:11:22:33:44:02", RaldeFenManager.HARDWARE_TYPE_BT20_HC);
        MainActivity activity = start();

        // Tapping the star on row 1 makes Laptop the default device.
        row(activity, 1).findViewById(R.id.imageButtonDefault).performClick();
        idle();
        assertEquals("Laptop", database.getDefaultDevice().getName());
        ImageButton star = row(activity, 1).findViewById(R.id.imageButtonDefault);
        assertEquals(R.drawable.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId()); //reloaded on the broadcast
        assertEquals(activity.getString(R.string.main_text_default_device_set, "Laptop"), message(dialog()));
        // OK only closes the info dialog, so the next star tap shows one again.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);

        // Tapping the star of the device that is already default clears the default.
        row(activity, 1).findViewById(R.id.imageButtonDefault).performClick();
        idle();
        assertNull(database.getDefaultDevice());
        assertEquals(activity.getString(R.string.main_text_default_device_cleared), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_NEUTRAL); //do not show again

        // After the do-not-show-again choice, setting Desk as default opens no new dialog, so
        // dialog() still returns the closed earlier one.
        row(activity, 0).findViewById(R.id.imageButtonDefault).performClick();
        idle();
        assertEquals("Desk", database.getDefaultDevice().getName());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void renameTakesAFreeNameOfOneTo32CharactersOnly() {
        save("Desk", "00:11:22:33:44:01", RaldeFenManager.HARDWARE_TYPE_BT40_HM);
        save("Laptop", "00:11:22:33:44:02", RaldeFenManager.HARDWARE_TYPE_BT20_HC);
        MainActivity activity = start();

        rowMenu(activity, 0, RENAME);
        AlertDialog edit = dialog();
        EditText name = ((TextInputLayout) edit.findViewById(R.id.textInputLayoutEditTextDialogInput)).getEditText();
        assertEquals("Desk", name.getText().toString());
        // An empty name disables OK.
        name.setText("");
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Forty characters are typed but only 32 are kept, so the field caps the length.
        name.setText("0123456789012345678901234567890123456789");
        assertEquals(32, name.getText().length());
        name.setText("Laptop");
        // Laptop is already row 1's name, so saving shows the in-use error and neither row
        // changes.
        click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_action_set_name_in_use), message(dialog()));
        assertEquals(List.of("Desk", "Laptop"), rows(activity));

        // A second rename to a free name goes into the database and the list.
        rowMenu(activity, 0, RENAME);
        edit = dialog();
        ((TextInputLayout) edit.findViewById(R.id.textInputLayoutEditTextDialogInput)).getEditText().setText("Office");
        click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Office", database.getDeviceData("00:11:22:33:44:01").getName());
        assertEquals(List.of("Office", "Laptop"), rows(activity));
    }

    @Test
    public void removeAsksFirstThenDeletesTheDevice() {
        save("Desk", "00:11:22:33:44:01", RaldeFenManager.HARDWARE_TYPE_BT40_HM);
        MainActivity activity = start();

        rowMenu(activity, 0, REMOVE);
        // Cancel keeps the device.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, database.getCount());

        // The confirmation names the device, and OK deletes it.
        rowMenu(activity, 0, REMOVE);
        assertEquals(activity.getString(R.string.main_text_remove_device, "Desk"), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, database.getCount());
        // With no rows left, the info text comes back.
        assertTrue(infoShown(activity));
    }

    @Test
    public void manageAndRowTapOpenDeviceManagementForTheDevice() {
        save("Desk", "00:11:22:33:44:01", RaldeFenManager.HARDWARE_TYPE_BT40_HM);
        save("Laptop", "00:11:22:33:44:02", RaldeFenManager.HARDWARE_TYPE_BT20_HC);
        MainActivity activity = start();

        // Manage starts device management with row 0's MAC, bluetooth_le true for the HM device
        // and utility_action 0.
        rowMenu(activity, 0, MANAGE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceManagementActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("00:11:22:33:44:01", intent.getStringExtra("mac_address"));
        assertTrue(intent.getBooleanExtra("bluetooth_le", false));
        assertEquals(0, intent.getIntExtra("utility_action", -1));

        ListView list = activity.findViewById(R.id.listViewMain);
        // A plain row tap opens the same screen; the HC device in row 1 is sent with bluetooth_le
        // false.
        list.performItemClick(row(activity, 1), 1, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("00:11:22:33:44:02", intent.getStringExtra("mac_address"));
        assertFalse(intent.getBooleanExtra("bluetooth_le", true));
    }

    @Test
    public void addDeviceScansOnceTheManagementScreenIsLeft() {
        RaldeFenDevice desk = new RaldeFenDevice("00:11:22:33:44:01", "RaldeFen", RaldeFenDevice.HM);
        // The device is put in range so the management screen's connection can complete.
        RaldeFenDevice.putInRange(desk);
        save("Desk", desk.mac, RaldeFenManager.HARDWARE_TYPE_BT40_HM);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        ((ListView) activity.findViewById(R.id.listViewMain)).performItemClick(row(activity, 0), 0, 0);
        // The management screen is built from the intent MainActivity sent, and the test waits
        // until the manager reports the device ready.
        ActivityController<DeviceManagementActivity> management = Robolectric.buildActivity(DeviceManagementActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        waitFor(() -> standIn.manager().raldeFenReady());
        // Leaving and destroying the management screen ends its use of the connection before
        // discovery is opened.
        management.get().onBackPressed();
        management.pause().stop().destroy();

        // The toolbar action starts discovery with classic scanning, since the LE setting is off
        // by default.
        shadowOf(activity).clickMenuItem(R.id.action_main_add_device);
        DeviceDiscoveryActivity discovery = Robolectric.buildActivity(DeviceDiscoveryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Idling 1.6 s runs the discovery past the point where classic discovery reports devices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); //classic discovery finds devices after 1 s
        assertEquals(2, ((ListView) discovery.findViewById(R.id.listViewDeviceDiscovery)).getAdapter().getCount()); //"Saved devices", Desk
    }

    @Test
    public void addDeviceExtraAndTheToolbarActionOpenDiscovery() {
        MainActivity activity = start();
        // A plain launch starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.action_main_add_device);
        Intent discovery = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDiscoveryActivity.class.getName(), discovery.getComponent().getClassName());
        // classic discovery (both kinds of device) unless the settings ask for LE scanning
        assertFalse(discovery.getBooleanExtra("le_scan", true));

        // commit() writes the setting before the next MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("settings_bt_use_le_scanning", true).commit();
        // The add_device extra makes MainActivity open discovery during setup, with no menu click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("add_device", true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        discovery = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDiscoveryActivity.class.getName(), discovery.getComponent().getClassName());
        // With the preference on, discovery is asked for LE scanning.
        assertTrue(discovery.getBooleanExtra("le_scan", false));
    }
}
