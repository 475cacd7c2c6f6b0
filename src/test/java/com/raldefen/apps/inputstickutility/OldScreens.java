package com.raldefen.apps.inputstickutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.standin.RaldeFenDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Test helper for the older screens: their device database, dialogs and the screens they start.
 */
class OldScreens {

    /**
     * Empties the older device database (a static list that outlives a test) and its flags.
     */
    static void clearDatabase() {
        DeviceDatabase.removeAllDevices(RuntimeEnvironment.getApplication());
        DeviceDatabase.skipVerification = false;
        DeviceDatabase.flashMode = false;
    }

    /**
     * The device as VerifyActivity stores it, with the key of the password (null for none).
     */
    static DeviceData store(RaldeFenDevice d, String password) {
        DeviceData device = new DeviceData();
        device.setName(d.getName());
        device.setMacAddress(d.mac);
        device.setLowEnergy(d.isBluetoothLE());
        device.setFirmwareVersion(d.getFirmwareVersion());
        if (password != null) {
            device.setKey(com.raldefen.api.Util.getPasswordBytes(password), password);
        }
        DeviceDatabase.addItem(RuntimeEnvironment.getApplication(), device);
        return device;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Types into the dialog's first text field (its view is the field or holds it first) and
     * presses OK.
     */
    static void enter(String text) {
        field().setText(text);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * As enter, into a password field, which must hide what is typed.
     */
    static void enterPassword(String text) {
        assertTrue(field().getTransformationMethod() instanceof PasswordTransformationMethod);
        enter(text);
    }

    private static EditText field() {
        Object view = shadowOf(dialog()).getView();
        return (EditText) ((view instanceof EditText) ? view : ((LinearLayout) view).getChildAt(0));
    }

    /**
     * The next screen the activity started, which must be of the class, built and resumed.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup();
    }
}
