/*
 * Drives the dialogs that RaldeFenService asks ServiceDialogActivity to show, end to end under
 * Robolectric. A broadcast through ServiceStarter starts the service; the test then takes the
 * activity intent the service started, builds the activity from it and finds the fragment tagged
 * service_dialog. Pressing a dialog button starts the service again with a new intent, which
 * ServiceStarter hands over, and waitFor runs the main looper until the manager reports it is
 * ready. The device objects held by the rule and the manager's device database are the state that
 * the service and the assertions share, so each test saves its devices before the first broadcast.
 */
package com.raldefen.apps.inputstickutility.service.ui;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.R;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceDialogActivityTest {

    /**
     * Two devices with different MACs and hardware types, put in range by the rule before each
     * test.
     */
    private final RaldeFenDevice desk = new RaldeFenDevice("00:11:22:33:44:31", "Desk", RaldeFenDevice.HM);
    private final RaldeFenDevice laptop = new RaldeFenDevice("00:11:22:33:44:32", "Laptop", RaldeFenDevice.HC);

    /**
     * StandInRule resets the manager's static state and LocalBroadcastManager before each test and
     * disconnects after it, so one test's connection does not leak into the next.
     */
    @Rule
    public StandInRule standIn = new StandInRule(desk, laptop);

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceStarter starter = new ServiceStarter();

    @Before
    public void setUp() {
        // Grants the Bluetooth connect and scan permissions before any service start in these
        // tests.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() {
        // Destroys the service instance ServiceStarter still holds so it does not outlive the
        // test; this does nothing when no instance was created.
        starter.destroy();
    }

    private RaldeFenDeviceDatabase db() {
        // This is the database the manager itself uses, so devices saved here and keys stored by
        // the service are seen on both sides.
        return standIn.manager().getPrivateAccess().getDeviceDatabase();
    }

    private void save(RaldeFenDevice d) {
        // Saves name, MAC and hardware type only, with no key.
        db().addDeviceData(new RaldeFenDeviceData(d.getName(), d.mac, d.hardwareType));
    }

    /** Opens the dialog activity the service started and returns the dialog it shows. */
    private DialogFragment open(Class<?> expected) {
        // getNextStartedActivity removes the intent from the queue, so each call opens a different
        // dialog; the class check fails if the service started anything else.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceDialogActivity.class.getName(), intent.getComponent().getClassName());
        return show(intent, expected);
    }

    private DialogFragment show(Intent intent, Class<?> expected) {
        // setup runs create, start and resume, so the fragment is attached by the time it is
        // looked up by tag.
        ServiceDialogActivity activity = Robolectric.buildActivity(ServiceDialogActivity.class, intent).setup().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("service_dialog");
        // The classes are compared exactly, so a subclass of the expected dialog would fail.
        assertEquals(expected, dialog.getClass());
        return dialog;
    }

    /** Presses the dialog's button and hands what it started to the service. */
    private void press(DialogFragment dialog, int button) {
        // The activity is taken before the click because the assertion below checks that the
        // button finished it.
        ServiceDialogActivity activity = (ServiceDialogActivity) dialog.requireActivity();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Runs the click's posted work; the intent the button started for the service is only
        // handed over by deliver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        starter.deliver();
    }

    /**
     * Depth-first search in child order; returns the first view of the type, or null when the tree
     * has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deviceSelectionConnectsThePickedDeviceAndAWrongKeyIsIgnored() {
        // Both devices are saved; the request below is expected to open the device selection
        // dialog.
        save(desk);
        save(laptop);
        starter.broadcast("REQUEST", true);
        // peek leaves the intent queued for open() below; here it only supplies the dialog key to
        // forge a wrong one.
        Intent opened = shadowOf(app).peekNextStartedActivity();

        // The key is the opened dialog's key plus one (7 becomes 8), so it cannot match; the MAC
        // names the laptop, so a laptop link would show that the key went unchecked.
        Intent wrong = new Intent(app, RaldeFenService.class).setAction(RaldeFenService.ACTION_SERVICE_DEVICE_SELECTED)
                .putExtra(RaldeFenService.EXTRA_DIALOG_KEY, opened.getIntExtra(RaldeFenService.EXTRA_DIALOG_KEY, 0) + 1)
                .putExtra(RaldeFenService.EXTRA_MAC, laptop.mac);
        app.startService(wrong);
        starter.deliver();
        // Lets one second of main-looper time pass, so a connect started by the wrong intent would
        // have had time to run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(laptop.isLinked());

        DialogFragment dialog = open(DeviceSelectionDialogFragment.class);
        ListView list = dialog.getDialog().findViewById(R.id.listViewDeviceSelectionDevices);
        assertEquals(2, list.getCount());
        // Row 1 is expected to be the laptop, as the link assertion below checks.
        shadowOf(list).performItemClick(1);
        starter.deliver();
        waitFor(() -> standIn.manager().raldeFenReady());
        assertTrue(laptop.isLinked() && !desk.isLinked());
    }

    @Test
    public void keyDialogsSendThePasswordOrConfirmTheRemoval() {
        save(desk);
        // With a password on the device, the request is expected to open the password dialog
        // instead of connecting.
        desk.setPassword("secret");
        starter.broadcast("REQUEST", true);
        // The dialog is started asynchronously, so the looper runs until an activity intent is
        // queued.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        DialogFragment dialog = open(ServiceDialogActivity.PasswordDialogFragment.class);
        find(dialog.getDialog().getWindow().getDecorView(), EditText.class).setText("secret");
        // Checking the box before pressing positive is expected to store the typed text, as the
        // getPlainText assertion below checks.
        find(dialog.getDialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> standIn.manager().raldeFenReady());
        assertEquals("secret", db().getDeviceData(desk.mac).getPlainText());

        // Releases the connection first, so the next request connects anew with the changed
        // device.
        starter.broadcast("RELEASE", true);
        desk.setPassword(null); //the app keeps a key the device no longer has
        starter.broadcast("REQUEST", true);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The app's stored key no longer matches a device without a password, so
        // KeyRemovedDialogFragment opens; confirming it is expected to clear the stored key.
        press(open(KeyRemovedDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> standIn.manager().raldeFenReady());
        assertNull(db().getDeviceData(desk.mac).getKey());
    }

    @Test
    public void deviceStateFollowsTheServiceAndTheReminderFollowsTheDisconnect() {
        save(desk);
        // With the reminder set to "always", the disconnect later in this test is expected to post
        // notification 2 and start the reminder dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_bt_remind", "always").commit();
        starter.broadcast("REQUEST", true);
        waitFor(() -> standIn.manager().raldeFenReady());
        // Lets 300 ms of main-looper time pass before notification 1 is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The dialog is built from notification 1's content intent, the one a tap would send, and
        // shown directly instead of through open().
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        DialogFragment dialog = show(tapped, DeviceStateDialogFragment.class);
        View resume = dialog.getDialog().findViewById(R.id.buttonDeviceStatusHostResume);
        // The resume button stays hidden while the USB host is not suspended.
        assertEquals(View.GONE, resume.getVisibility());

        // Changing the device's USB state must reach the open dialog: the resume button appears
        // and the state text switches.
        desk.setUsbState(com.raldefen.api.RaldeFenManager.USB_SUSPENDED);
        waitFor(() -> resume.getVisibility() == View.VISIBLE);
        TextView state = dialog.getDialog().findViewById(R.id.textViewDeviceStatusConnectionStateValue);
        assertEquals(app.getString(R.string.state_raldefen_usb_suspended), state.getText().toString());
        // The click starts the service with a resume intent, handed over by deliver.
        resume.performClick();
        starter.deliver();
        waitFor(() -> standIn.manager().raldeFenReady());

        starter.broadcast("RELEASE", true);
        assertTrue(shadowOf(notifications).getNotification(2) != null);
        DialogFragment reminder = open(ServiceDialogActivity.ReminderDialogFragment.class);
        ((AlertDialog) reminder.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void lockedAndBluetoothDialogsLetTheServiceGoOn() {
        save(desk);
        // While this flag is true the service is expected to show LockedDialogFragment; it is
        // cleared before the press so the service can go on.
        RaldeFenService.reportManagementTaks(true);
        starter.broadcast("REQUEST", true);
        DialogFragment locked = open(ServiceDialogActivity.LockedDialogFragment.class);
        RaldeFenService.reportManagementTaks(false);
        press(locked, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> standIn.manager().raldeFenReady());
        starter.broadcast("RELEASE", true);

        // Auto-enable is off, so the adapter must still be off after the request and only the
        // dialog's positive button turns it on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_bt_auto_enable", false).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        starter.broadcast("REQUEST", true);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        press(open(EnableBluetoothDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
