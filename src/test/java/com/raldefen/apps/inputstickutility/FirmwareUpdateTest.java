/*
 * Robolectric tests of the firmware update screens for devices registered with StandInRule:
 * FirmwareUpdateActivity for stored devices, and NRFUpdateActivity for an nRF device that answers
 * only the update. PiecewiseRawResources wraps every raw resource stream so that one read returns
 * at most 1000 bytes, which makes the flashing code handle partial reads of the firmware image.
 * Tests connect through the manager, open an update screen, advance the looper or poll until a
 * result dialog appears, and then compare its message with the device's new firmware version. stm
 * starts at version 100 and reaches 110; nrf starts at 112 and reaches 113.
 */
package com.raldefen.apps.inputstickutility;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.devicemanagement.FirmwareUpdateActivity;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

/**
 * Config registers the resource shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareUpdateTest.PiecewiseRawResources.class)
public class FirmwareUpdateTest {

    /**
     * Raw resources whose streams give at most 1000 bytes a read, as a stream may.
     */
    @Implements(Resources.class)
    public static class PiecewiseRawResources extends ShadowResources {
        /**
         * The Resources instance this shadow is attached to.
         */
        @RealObject
        private Resources resources;

        @Implementation
        protected InputStream openRawResource(int id) {
            // reflector with the Direct interface calls the real openRawResource, so the wrapped
            // stream comes from the real resources and not from this shadow again.
            return new FilterInputStream(reflector(Direct.class, resources).openRawResource(id)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // A request for 4096 bytes returns at most 1000; smaller requests pass through
                    // unchanged.
                    return super.read(b, off, Math.min(len, 1000));
                }
            };
        }

        @ForType(Resources.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            InputStream openRawResource(int id);
        }
    }

    /**
     * Starting at version 100 leaves room for the newer image.
     */
    private final RaldeFenDevice stm = new RaldeFenDevice("00:11:22:33:44:31", "Desk", RaldeFenDevice.HM).setFirmwareVersion(100);
    private final RaldeFenDevice nrf = new RaldeFenDevice("00:11:22:33:44:32", "Nrf", RaldeFenDevice.NRF);

    @Rule
    public StandInRule standIn = new StandInRule(stm, nrf);

    private final Application app = RuntimeEnvironment.getApplication();
    private RaldeFenManager manager;

    @Before
    public void setUp() {
        manager = standIn.manager();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * The intent of FirmwareHelper's dialog for a stored device.
     */
    private Intent updateIntent(RaldeFenDevice device, int hardwareType) {
        // Adds the device to the database with the given hardware type, then builds the extras
        // FirmwareUpdateActivity reads: the latest firmware version for that record, and its MAC.
        RaldeFenDeviceData data = new RaldeFenDeviceData("Desk", device.mac, hardwareType);
        manager.getPrivateAccess().getDeviceDatabase().addDeviceData(data);
        return new Intent(app, FirmwareUpdateActivity.class)
                .putExtra("firmware_version", UtilConst.getLatestFirmwareVersion(data))
                .putExtra("mac_address", data.getMacAddress());
    }

    private static String dialogMessage() {
        // Throws if no dialog has been shown yet.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void updateFromTheManagementScreenBlocksBackAndTheDeviceTakesTheNewImage() {
        updateFromTheManagementScreen(stm, RaldeFenManager.HARDWARE_TYPE_BT40_HM);
        // The manager's record of the connected device already shows 110 without a reconnect.
        assertEquals(110, manager.getConnectedRaldeFenDeviceData().getFirmwareVersion()); //reported over the same link
        assertEquals(110, stm.getFirmwareVersion());

        updateFromTheManagementScreen(nrf, RaldeFenManager.HARDWARE_TYPE_BT40_NRF);
        idle(2000); //disconnects to restart
        assertFalse(nrf.isLinked());
        // After restarting, the nRF device is no longer linked and reports 113.
        assertEquals(113, nrf.getFirmwareVersion());
    }

    private void updateFromTheManagementScreen(RaldeFenDevice device, int hardwareType) {
        Intent intent = updateIntent(device, hardwareType);
        manager.disconnect(); //from the last device
        manager.getPrivateAccess().setFirmwareManager(new UtilityFirmwareManager(app, manager)); //as the management screen
        manager.connect(device.mac, true);
        waitFor(manager::raldeFenReady);

        ActivityController<FirmwareUpdateActivity> controller = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent);
        // A one-element array, because the anonymous receiver can only capture effectively final
        // locals.
        boolean[] backBlocked = {true};
        // On each progress broadcast the receiver presses Back and ANDs in whether the activity
        // stayed open, so a single Back that finishes it leaves the flag false.
        BroadcastReceiver progress = new BroadcastReceiver() {
            public void onReceive(Context context, Intent i) {
                controller.get().onBackPressed();
                backBlocked[0] &= !controller.get().isFinishing();
            }
        };
        // Registered before setup so the first progress broadcast is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, new IntentFilter(UtilityFirmwareManager.ACTION_FLASHING_PROGRESS_UPDATE));
        Activity activity = controller.setup().get();
        // The result dialog marks the end of flashing; the receiver is removed before the next
        // device's run.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);

        assertTrue(backBlocked[0]);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBarFirmware)).getProgress());
        assertEquals(app.getString(R.string.firmwareupgrade_text_success), dialogMessage());
        // Clears the latest dialog, so the second call's waitFor waits for that run's own dialog.
        ShadowDialog.reset();
    }

    @Test
    public void stmUpdateTooLargeOrRefusedShowsItsError() {
        // With 8 KiB of flash the image does not fit, giving the max-page error.
        Intent intent = updateIntent(stm.setFlashKiB(8), RaldeFenManager.HARDWARE_TYPE_BT40_HM);
        Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup(); //connects first
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.error_action_flash_max_page), dialogMessage());

        // 64 KiB fits, but the device refuses pages, so the unexpected-response error is shown and
        // the version stays at 100.
        stm.setFlashKiB(64).setRefusePages(true);
        Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup();
        // Waits on the message text, because the first test's dialog stays the latest until the
        // new one appears.
        waitFor(() -> dialogMessage().equals(app.getString(R.string.error_action_flash_unexpected_resp)));
        assertEquals(100, stm.getFirmwareVersion());
    }

    @Test
    public void nrfUpdateReconnectsFlashesAndTheDeviceRestartsWithTheNewVersion() {
        nrf.setBootloader(true); //answers nothing but the update: error 769 in DeviceDiscoveryActivity
        Intent intent = new Intent(app, NRFUpdateActivity.class).putExtra("mac_address", nrf.mac); //as DeviceDiscoveryActivity
        Activity activity = Robolectric.buildActivity(NRFUpdateActivity.class, intent).setup().get();
        // Starts the update; one second in, Back is pressed and ignored.
        activity.findViewById(R.id.buttonNrfFlashAction).performClick();
        idle(1000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Polls in 100 ms steps, up to 100 steps (10 s of looper time), until the device drops its
        // link on restart.
        for (int i = 0; (i < 100) && nrf.isLinked(); i++) {
            idle(100);
        }
        assertEquals(113, nrf.getFirmwareVersion());
        assertFalse(nrf.isBootloader());
        assertEquals(app.getString(R.string.success_action_flash_nrf), dialogMessage());
        // The help page loaded in the WebView includes the text on failed updates.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webViewNrfFlash)).getLastLoadDataWithBaseURL().data.contains("When a firmware update fails"));
    }

    @Test
    public void nrfUpdateTimesOutOnAStalledLinkAndThenFindsItBusy() {
        Intent intent = new Intent(app, NRFUpdateActivity.class).putExtra("mac_address", nrf.mac);
        Activity activity = Robolectric.buildActivity(NRFUpdateActivity.class, intent).setup().get();
        // Stalled after the screen is set up, so the stall affects only the flash attempt.
        nrf.setStalled(true);
        activity.findViewById(R.id.buttonNrfFlashAction).performClick();
        idle(6000);
        // After 6 s the attempt ends with the failure text and code 34.
        assertEquals(app.getString(R.string.error_action_flash_failed) + " (34)", dialogMessage());

        // A second attempt fails within 100 ms with code 35, and the firmware stays at 112.
        activity.findViewById(R.id.buttonNrfFlashAction).performClick();
        idle(100);
        assertEquals(app.getString(R.string.error_action_flash_failed) + " (35)", dialogMessage());
        assertEquals(112, nrf.getFirmwareVersion());
    }
}
