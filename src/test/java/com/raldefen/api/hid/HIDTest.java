/*
 * Drives RaldeFenManager's keyboard, mouse, consumer and touch screen against the RaldeFenDevice
 * objects that the StandInRule registers, and checks what each device's UsbHost records: typed
 * text, report counts, clicks, custom reports, queued and cleared buffers, and text sent to a
 * password-protected device. Tests connect first and then use waitFor until the host shows the
 * expected result, because reports arrive asynchronously. A local broadcast receiver registered in
 * setUp logs buffer-empty events for the ordering check. The last test reads KeyboardUtils layout
 * data without any device.
 */
package com.raldefen.api.hid;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.api.hid.keyboard.KeyboardLayout;
import com.raldefen.api.hid.keyboard.KeyboardUtils;
import com.raldefen.api.security.EncryptionManager;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;
import com.raldefen.standin.UsbHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HIDTest {

    private static final KeyboardLayout EN_US = KeyboardUtils.getKeyboardLayout("en-US");
    private static final KeyboardLayout DE_DE = KeyboardUtils.getKeyboardLayout("de-DE");

    private final RaldeFenDevice device = new RaldeFenDevice("00:11:22:33:44:21", "RaldeFen", RaldeFenDevice.HM);
    /**
     * Second device, password-protected with "secret"; only the encrypted typing test uses it.
     */
    private final RaldeFenDevice locked = new RaldeFenDevice("00:11:22:33:44:22", "RaldeFen", RaldeFenDevice.HC).setPassword("secret");
    private final UsbHost host = device.getHost();

    @Rule
    public StandInRule standIn = new StandInRule(device, locked);

    private RaldeFenManager manager;
    private RaldeFenKeyboard keyboard;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        manager = standIn.manager();
        keyboard = manager.getRaldeFenKeyboard();
        IntentFilter filter = new IntentFilter(RaldeFenManager.ACTION_LOCAL_BUFFER_EMPTY);
        filter.addAction(RaldeFenManager.ACTION_BUFFER_EMPTY);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Each entry is the action with its prefix cut off, plus the interface extra (0
                // when absent), for example "BUFFER_EMPTY 1".
                broadcasts.add(intent.getAction().replace("com.raldefen.api.ACTION_", "") + " " + intent.getIntExtra(RaldeFenManager.EXTRA_HID_INTERFACE, 0));
            }
        }, filter);
    }

    private void connect() {
        // Passes the device's own BLE flag and blocks until the manager reports ready, so tests
        // only type on a live link.
        manager.connect(device.mac, device.isBluetoothLE());
        waitFor(() -> manager.raldeFenReady());
    }

    @Test
    public void typedTextArrivesAsTheSameTextWithEachLayout() {
        connect();
        String en = "Hello, World! {1+1=2} ~`|\\ <a;b:c> \"q'\t\n";
        keyboard.typeText(en + "ä€", EN_US, 1); //en-US has no ä or €: skipped
        // Exact equality shows that the two skipped characters add nothing to the host's text.
        waitFor(() -> host.getText().equals(en));

        // The host reads the next reports with de-DE, which matches the layout passed to typeText.
        host.setLayout("de-DE");
        String de = "Größe: 2³ {[€@µ]} yZ <a|b> ~\\ ^°`´#'\n";
        keyboard.typeText(de, DE_DE, 1);
        waitFor(() -> host.getText().equals(en + de));
    }

    @Test
    public void speedAndHostsCapsLockChangeTheReportsNotTheText() {
        host.setLeds((byte) 2); //Caps Lock on: the app learns it from the first status update
        connect();
        keyboard.typeText("aB1", EN_US, 1);
        waitFor(() -> host.getText().equals("aB1"));
        // Three characters at speed 1 give 6 reports, two per character, for lowercase a and
        // uppercase B alike while Caps Lock is on.
        assertEquals(6, host.getReportCount(RaldeFenManager.HID_INTERFACE_KEYBOARD));

        keyboard.typeText("aB1", EN_US, 3);
        waitFor(() -> host.getText().equals("aB1aB1"));
        // Speed 3 adds 18 reports for the same three characters, six per character and three times
        // the speed-1 count, while the text stays the same.
        assertEquals(6 + 18, host.getReportCount(RaldeFenManager.HID_INTERFACE_KEYBOARD));
    }

    @Test
    public void clicksAndMediaKeysArrive() {
        connect();
        manager.getRaldeFenMouse().click((byte) 2, 2);
        manager.getRaldeFenConsumer().consumerAction(0xE9); //volume up
        manager.getRaldeFenTouchScreen().click(300, 700, 1);
        // Only the touch click, issued last, is waited for; the mouse and consumer asserts count
        // on the earlier actions having arrived by then.
        waitFor(() -> host.getTouchClicks().size() == 1);
        assertEquals(Arrays.asList(2, 2), host.getMouseClicks());
        assertEquals(Arrays.asList(0xE9), host.getConsumerUsages());
        assertArrayEquals(new int[]{300, 700}, host.getTouchClicks().get(0));
    }

    @Test
    public void customReportsOfTheSizesHIDQueueSendsArrive() {
        connect();
        //keyboard (8 bytes): Shift+A, then the empty report HIDQueue adds to release
        keyboard.sendCustomReport((byte) 0x02, (byte) 0x04, false);
        keyboard.sendCustomReport((byte) 0, (byte) 0, true);
        //mouse (4 bytes): left button down while moving, then up
        manager.getRaldeFenMouse().sendCustomReport((byte) 1, (byte) 10, (byte) -5, (byte) 1, true);
        manager.getRaldeFenMouse().sendCustomReport((byte) 0, (byte) 0, (byte) 0, (byte) 0, true);
        //touch screen (id + 5 bytes): tip down, lifted
        manager.getRaldeFenTouchScreen().sendCustomReport(true, true, 1000, 500, true);
        manager.getRaldeFenTouchScreen().sendCustomReport(false, true, 1000, 500, true);
        waitFor(() -> host.getTouchClicks().size() == 1);
        assertEquals("A", host.getText());
        assertEquals(Arrays.asList(1), host.getMouseClicks());
        // Position and wheel come from the first mouse report alone, because the second one moves
        // nothing.
        assertEquals(Arrays.asList(10, -5, 1), Arrays.asList(host.getMouseX(), host.getMouseY(), host.getWheel()));
        assertArrayEquals(new int[]{1000, 500}, host.getTouchClicks().get(0));
    }

    @Test
    public void reportsBeyondTheFreeSlotsArriveInOrderAndEmptyBuffersAreBroadcast() {
        //reports queued while connecting go out once ready
        manager.connect(device.mac, true);
        // Typed right after connect, without waiting for ready.
        keyboard.typeText("ok ", EN_US, 1);
        waitFor(() -> host.getText().equals("ok "));

        //86 reports, the device has room for 32 at a time
        String text = "The quick brown fox jumps over the lazy dog";
        // 43 characters at two reports each give the 86 reports.
        keyboard.typeText(text, EN_US, 1);
        // Each of the two typeText calls yields a LOCAL_BUFFER_EMPTY followed by a BUFFER_EMPTY
        // with interface extra 1, hence four entries in that order.
        waitFor(() -> host.getText().equals("ok " + text) && (broadcasts.size() == 4));
        assertEquals(Arrays.asList("LOCAL_BUFFER_EMPTY 1", "BUFFER_EMPTY 1", "LOCAL_BUFFER_EMPTY 1", "BUFFER_EMPTY 1"), broadcasts);

        //clearing drops what the device has no room for yet, and releases the keys
        keyboard.typeText(text, EN_US, 1);
        manager.getBuffersManager().clearBuffers();
        // 6 reports for "ok " and 86 for the first sentence, then 33: the 32 the device had room
        // for plus one release report.
        waitFor(() -> host.getReportCount(RaldeFenManager.HID_INTERFACE_KEYBOARD) == 6 + 86 + 33);
        // 32 reports at two per character are the first 16 characters of the sentence.
        assertEquals("ok " + text + text.substring(0, 16), host.getText());
    }

    @Test
    public void passwordProtectedDeviceTakesTheTypedTextEncrypted() {
        RaldeFenDeviceDatabase db = manager.getPrivateAccess().getDeviceDatabase();
        db.addDeviceData(new RaldeFenDeviceData("Desk", locked.mac, RaldeFenManager.HARDWARE_TYPE_BT20_HC));
        // The stored key is the MD5 of the device's password "secret", stored with no plain text.
        db.getDeviceData(locked.mac).setKey(EncryptionManager.getMD5("secret"), null);
        manager.connect(locked.mac, false);
        waitFor(() -> manager.raldeFenReady() && manager.isEncryptionEnabled());

        keyboard.typeText("Encrypted 123", EN_US, 1);
        // The locked device's own host must show the text exactly as typed.
        waitFor(() -> locked.getHost().getText().equals("Encrypted 123"));
    }

    @Test
    public void macSetupLabelsAndLayoutTypes() {
        //MacSetupActivity: type 1 (ANSI) labels key 0x1D, other types 0x64; 0x38 on the right
        assertEquals(Arrays.asList(1, "Z", "\\", "/"), typeAndLabels(EN_US));
        assertEquals(Arrays.asList(0, "Y", "<", "-"), typeAndLabels(DE_DE));

        //MoreHelper's dialog: a layout's index in the codes picks its name; unknown codes give en-US
        List<String> codes = KeyboardUtils.getKeyboardLayoutCodes();
        // Only these two codes are listed, in this order, and the index lookup below depends on
        // that.
        assertEquals(Arrays.asList("en-US", "de-DE"), codes);
        assertEquals(DE_DE.getLayoutFullName(), KeyboardUtils.getKeyboardLayoutFullNames().get(codes.indexOf("de-DE")));
        assertEquals(EN_US, KeyboardUtils.getKeyboardLayout(null));
    }

    private static List<Object> typeAndLabels(KeyboardLayout layout) {
        // Returns the layout's type and the labels for key codes 0x1D, 0x64 and 0x38, each looked
        // up with a second byte of 0.
        List<String[]> lut = KeyboardUtils.getKeyLabelsLUT(layout);
        return Arrays.asList(layout.getKeyboardType(), KeyboardUtils.getLabel(lut, (byte) 0x1D, (byte) 0),
                KeyboardUtils.getLabel(lut, (byte) 0x64, (byte) 0), KeyboardUtils.getLabel(lut, (byte) 0x38, (byte) 0));
    }
}
