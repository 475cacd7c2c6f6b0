/*
 * Drives PermissionsActivity from the notification that the service posts when the Bluetooth
 * permission is missing. It checks that each permission card shows while its access is missing and
 * hides once that access is granted. It also checks that each card's button asks for the matching
 * runtime permission or opens the matching settings screen. A stored device and location switched
 * off make all four cards start visible. Access is then granted through Robolectric shadows, and
 * the activity is paused and resumed so it checks again.
 */
package com.raldefen.apps.inputstickutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.service.ServiceStarter;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * The single device handed to StandInRule; its MAC and hardware type are also stored in the
     * device database before the service broadcast.
     */
    private final RaldeFenDevice device = new RaldeFenDevice("00:11:22:33:44:41", "Desk", RaldeFenDevice.HM);

    @Rule
    public StandInRule standIn = new StandInRule(device);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the test body and tearDown; destroyed after each test whatever the outcome.
     */
    private final ServiceStarter starter = new ServiceStarter();

    @After
    public void tearDown() {
        starter.destroy();
    }

    /**
     * Pairs cards[i] with expected[i] in a fixed order of Bluetooth, location permission, location
     * enable and overlay. A card counts as hidden whether it is GONE or INVISIBLE, because only
     * VISIBLE counts as shown.
     */
    private void assertShown(PermissionsActivity activity, boolean bluetooth, boolean location, boolean locationOn, boolean overlay) {
        int[] cards = {R.id.cardViewPermissionsBluetoothPermission, R.id.cardViewPermissionsLocationPermission, R.id.cardViewPermissionsLocationEnable, R.id.cardViewPermissionsOverlayPermission};
        boolean[] expected = {bluetooth, location, locationOn, overlay};
        for (int i = 0; i < cards.length; i++) {
            assertEquals(expected[i], activity.findViewById(cards[i]).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void cardsAskForWhatIsMissingAndGoAsAccessIsGranted() {
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Desk", device.mac, device.hardwareType));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location off, the location-enable card starts visible too, so the first check can
        // expect all four.
        shadowOf(locationManager).setLocationEnabled(false);
        starter.broadcast("REQUEST", true); //without the Bluetooth permission the notification opens the screen
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the intent wrapped by the pending intent of notification 1, so the activity opens
        // exactly as a tap on that notification would open it.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class, tapped).setup();
        PermissionsActivity activity = controller.get();
        starter.deliver();
        // After the starter delivers, the service must have stopped itself, leaving the request to
        // this screen.
        assertTrue(shadowOf(starter.service()).isStoppedBySelf());
        assertShown(activity, true, true, true, true);

        activity.findViewById(R.id.buttonPermissionsBluetoothPermission).performClick();
        // The Bluetooth button requests CONNECT and SCAN together, in that order. The location
        // button requests only FINE location. Overlay access is not a runtime permission, so its
        // button opens the overlay settings instead.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.findViewById(R.id.buttonPermissionsLocationPermission).performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.findViewById(R.id.buttonPermissionsOverlayPermission).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // Pause then resume makes the activity check access again. Only the location-enable card
        // stays, because location is still switched off.
        controller.pause().resume();
        assertShown(activity, false, false, true, false);
        activity.findViewById(R.id.buttonPermissionsLocationEnable).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once location is on, every card hides after the next resume.
        shadowOf(locationManager).setLocationEnabled(true);
        controller.pause().resume();
        assertShown(activity, false, false, false, false);
    }
}
