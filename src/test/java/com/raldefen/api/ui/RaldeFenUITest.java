/*
 * Runs DeviceDiscoveryActivity's permission flow and RaldeFenUI's error dialogs under Robolectric,
 * with one HM device from the StandInRule. The helpers idle the main looper before reading the
 * latest dialog and after each click, so queued UI work has run before the next assert. answer
 * checks which permissions were requested, grants them to the application when the result is a
 * grant, and reports that result for each of them to the activity.
 */
package com.raldefen.api.ui;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.apps.inputstickutility.DeviceDiscoveryActivity;
import com.raldefen.apps.inputstickutility.MainActivity;
import com.raldefen.apps.inputstickutility.PermissionsActivity;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RaldeFenUITest {

    /**
     * The two Bluetooth permissions are requested together in this order; location comes in a
     * separate, later request.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private final RaldeFenDevice hm = new RaldeFenDevice("00:11:22:33:44:01", "RaldeFen", RaldeFenDevice.HM);

    @Rule
    public StandInRule standIn = new StandInRule(hm);

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(DeviceDiscoveryActivity activity, String[] permissions, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is also needed in the shadow application, so that later permission checks
            // match the reported result.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, result);
        // The same result is reported for every permission, using the request code the activity
        // sent.
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingPermissionsAreAskedForAndADenialLeadsToThePermissionsScreen() {
        // setup creates and resumes the activity, which makes the first Bluetooth request that
        // answer picks up.
        ActivityController<DeviceDiscoveryActivity> controller = Robolectric.buildActivity(DeviceDiscoveryActivity.class).setup();
        DeviceDiscoveryActivity activity = controller.get();
        answer(activity, BLUETOOTH, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.error_bluetooth_no_bluetooth_permission), message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Confirming the no-permission dialog starts PermissionsActivity.
        assertEquals(PermissionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        //back on the screen after a denial, the reason comes first
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        // Pausing and resuming runs the check again, now with a rationale due for
        // BLUETOOTH_CONNECT.
        controller.pause().resume();
        dialog = dialog();
        assertEquals(activity.getString(R.string.dialog_bluetooth_permission_text), message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        answer(activity, BLUETOOTH, PackageManager.PERMISSION_GRANTED);
        answer(activity, LOCATION, PackageManager.PERMISSION_GRANTED);
        // 600 ms of main-looper time lets discovery find hm after both grants.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Exactly one peripheral is found: the single device the rule registers.
        assertEquals(1, standIn.manager().getDiscoveredPeripherals().size());
    }

    @Test
    public void errorDialogsReconnectAfterALostLinkAndRetryAFailedAttempt() {
        RaldeFenManager manager = standIn.manager();
        manager.getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Desk", hm.mac, RaldeFenManager.HARDWARE_TYPE_BT40_HM));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        manager.connect(hm.mac, true);
        waitFor(() -> manager.raldeFenReady());
        hm.dropLink();
        waitFor(() -> manager.raldeFenDisconnected());
        RaldeFenUI.showErrorDialogFragment(manager, main.get().getSupportFragmentManager(), 257);
        // The dialog must survive recreation, and the fragment manager is taken again from the new
        // activity because the old one is gone.
        main.recreate(); //the screen turns while the dialog shows
        FragmentManager fm = main.get().getSupportFragmentManager();
        AlertDialog dialog = dialog();
        assertEquals(RaldeFenError.getFullErrorMessage(257), message(dialog));
        assertEquals("Reconnect", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // Clicking Reconnect brings the link back without a new connect call from the test.
        waitFor(() -> manager.raldeFenReady());

        manager.disconnect();
        // Refused connections make this attempt end disconnected; connections are allowed again
        // before Retry, so the retry can succeed.
        hm.setRefuseConnections(true);
        manager.connect(hm.mac, true);
        waitFor(() -> manager.raldeFenDisconnected());
        hm.setRefuseConnections(false);
        RaldeFenUI.showErrorDialogFragment(manager, fm, 258);
        dialog = dialog();
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> manager.raldeFenReady());

        // The extra false argument shows the same dialog with its neutral button hidden.
        RaldeFenUI.showErrorDialogFragment(manager, fm, 258, false);
        assertEquals(android.view.View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }
}
