/*
 * Sends intents to HIDService through its start command and checks what the HC device's UsbHost
 * received. Before each test the device is stored in the database and named in the default
 * preferences as the most recently connected one, RaldeFenHID's static manager, state and error
 * code are reset, and a fresh service is created; tearDown destroys it. Connecting, typing and the
 * idle timer run asynchronously, so each effect is awaited with waitFor before it is asserted.
 */
package com.raldefen.apps.inputstickutility.service;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.SettingsActivity;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;
import com.raldefen.standin.UsbHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The older intent API: HIDService types, presses keys, clicks and touches on the device most
 * recently used, through the older API (basic.*).
 */
@RunWith(RobolectricTestRunner.class)
public class HIDServiceTest {

    /**
     * setUp registers this device with HARDWARE_TYPE_BT20_HC under the same MAC, so the service
     * finds it.
     */
    private final RaldeFenDevice hc = new RaldeFenDevice("00:11:22:33:44:81", "Desk", RaldeFenDevice.HC);

    @Rule
    public StandInRule standIn = new StandInRule(hc);

    private ServiceController<HIDService> service;
    /**
     * Increased before each command, giving ids 1, 2, 3 within a test; JUnit builds a new instance
     * per test, so it restarts at 0.
     */
    private int startId;

    @Before
    public void setUp() {
        //a device used before; RaldeFenHID's link belongs to the previous test's manager, whose
        //last state broadcast may not have been delivered
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Desk", hc.mac, RaldeFenManager.HARDWARE_TYPE_BT20_HC));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("raldefen_most_recently_connected_device", hc.mac).commit();
        // Without these resets getManager, getState and getErrorCode would still report the
        // previous test, yet one test asserts a null manager and another waits for a fresh error
        // code.
        ReflectionHelpers.setStaticField(RaldeFenHID.class, "sManager", null);
        ReflectionHelpers.setStaticField(RaldeFenHID.class, "sState", 0);
        ReflectionHelpers.setStaticField(RaldeFenHID.class, "sErrorCode", 0);
        service = Robolectric.buildService(HIDService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void send(Intent intent) {
        // Each intent goes through onStartCommand with flags 0 and the next start id.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    @Test
    public void typesKeysClicksAndTouches() {
        UsbHost host = hc.getHost();
        send(new Intent().putExtra("TEXT", "Hello"));
        // The remaining commands are sent only once "Hello" has arrived, so the link is already
        // up.
        waitFor(() -> "Hello".equals(host.getText()));
        send(new Intent().putExtra("KEY", (byte) 0x28)); //Enter
        send(new Intent().putExtra("MOUSE_CLICKS", 2).putExtra("MOUSE_BUTTONS", (byte) 1));
        send(new Intent().putExtra("REPORT_MOUSE", new byte[] {0, 10, -5, 0}));
        send(new Intent().putExtra("CONSUMER", 0xE9)); //volume up
        send(new Intent().putExtra("TOUCH_CLICKS", 1).putExtra("TOUCH_X", 1000).putExtra("TOUCH_Y", 2000));
        // The touch click is the last command sent; the mouse clicks are awaited too before every
        // result is checked at once.
        waitFor(() -> host.getTouchClicks().size() == 1);
        waitFor(() -> host.getMouseClicks().size() == 2);
        // Enter shows up as a newline after "Hello".
        assertEquals("Hello\n", host.getText());
        // MOUSE_CLICKS 2 with button mask 1 records two clicks of button 1, and the raw report's
        // 10 and -5 become the pointer movement.
        assertEquals(Collections.nCopies(2, 1), host.getMouseClicks());
        assertEquals(10, host.getMouseX());
        assertEquals(-5, host.getMouseY());
        assertEquals(Collections.singletonList(0xE9), host.getConsumerUsages());
        assertArrayEquals(new int[] {1000, 2000}, host.getTouchClicks().get(0));

        // RELEASE ends the link.
        send(new Intent().putExtra("RELEASE", true));
        waitFor(() -> !hc.isLinked());
    }

    @Test
    public void reconnectsAfterALostLink() {
        send(new Intent().putExtra("TEXT", "a"));
        waitFor(() -> "a".equals(hc.getHost().getText()));
        // The test first waits for the error code, then for the link and state 4 together before
        // typing again.
        hc.dropLink(); //the service connects again by itself
        waitFor(() -> RaldeFenHID.getErrorCode() == 257); //the loss is seen (the link may be back already)
        waitFor(() -> hc.isLinked() && (RaldeFenHID.getState() == 4));
        send(new Intent().putExtra("TEXT", "b"));
        // Host text is kept across the drop, so the second letter appends to give "ab".
        waitFor(() -> "ab".equals(hc.getHost().getText()));
    }

    @Test
    public void disconnectsWhenIdle() {
        // The idle value is committed and reloadPreferences called so the already created service
        // uses it; the link must then end with no further command.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_intentapi_idle", "300").commit();
        HIDService.reloadPreferences(RuntimeEnvironment.getApplication());
        send(new Intent().putExtra("TEXT", "a"));
        waitFor(() -> "a".equals(hc.getHost().getText()));
        waitFor(() -> !hc.isLinked()); //the service's timer looks once a second
    }

    @Test
    public void aConnectRequestNeedsThePermissionSetOnTheSettingsScreen() {
        // The permission is set through the settings screen itself here, and only later written
        // directly.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((ListPreference) settings.get().findPreference("settings_intentapi_permissions")).setValue("clear|layout|speed");
        settings.pause(); //the service follows the settings once the screen is left
        // "clear|layout|speed" does not allow a connect request, so REQUEST leaves RaldeFenHID
        // without a manager.
        send(new Intent().putExtra("REQUEST", true));
        assertNull(RaldeFenHID.getManager()); //no connection attempt

        // This time the value goes straight into the preferences and is reloaded by hand.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_intentapi_permissions", "disconnect|clear").commit();
        HIDService.reloadPreferences(RuntimeEnvironment.getApplication());
        send(new Intent().putExtra("REQUEST", true));
        assertNull(RaldeFenHID.getManager()); //disconnecting alone is allowed
    }
}
