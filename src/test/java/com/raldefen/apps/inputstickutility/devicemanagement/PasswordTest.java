/*
 * Drives DeviceManagementActivity and the password screens it starts against the RaldeFenDevice
 * held by the StandInRule, checking both the device's own key and the key and plain text kept in
 * RaldeFenDeviceData. Each test calls open first, which stores the device data, starts the
 * management screen and waits until the connection is ready and the protection status has settled;
 * the controller it keeps is what openStarted later pauses. Screens started one from another are
 * built from their own start intents, and results travel back up that chain only when returnResult
 * is called for each finished screen.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.security.EncryptionManager;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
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

/**
 * Device passwords on the stand-in: verify, set (typed or generated on the device), remove, the
 * stored key and plain text, reached from SecurityFragment and SecurityHelper's dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * The MAC and hardware type here are reused by open to build the stored RaldeFenDeviceData, so
     * the database entry and the connected device match.
     */
    private final RaldeFenDevice device = new RaldeFenDevice("00:11:22:33:44:81", "RaldeFen", RaldeFenDevice.HM);

    /**
     * Built from the same device object that the tests reconfigure with setPassword, setFeatures
     * and setUsbState before or while the screen runs.
     */
    @Rule
    public StandInRule standIn = new StandInRule(device);

    /**
     * Set by open and read by openStarted and controller.resume, so open must run first in each
     * test.
     */
    private ActivityController<DeviceManagementActivity> controller;

    /**
     * Opens the management screen for the device, with this key stored, once its password
     * protection status is known.
     */
    private DeviceManagementActivity open(String storedPassword, String plainText, int status) {
        RaldeFenManager manager = standIn.manager();
        RaldeFenDeviceData data = new RaldeFenDeviceData("Desk", device.mac, device.hardwareType);
        manager.getPrivateAccess().getDeviceDatabase().addDeviceData(data);
        // The entry is added to the database before its key is set; a null storedPassword leaves
        // no key, otherwise the MD5 of the text is stored, as open("secret", "secret", 1) does.
        data.setKey((storedPassword == null) ? null : EncryptionManager.getMD5(storedPassword), plainText);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceManagementActivity.class);
        intent.putExtra(UtilConst.EXTRA_MAC_ADDRESS, device.mac);
        intent.putExtra(UtilConst.EXTRA_BLUETOOTH_LE, true);
        controller = Robolectric.buildActivity(DeviceManagementActivity.class, intent).setup();
        DeviceManagementActivity a = controller.get();
        // Waiting for the given status as well as for ready and USB_CONFIGURED means a test starts
        // only once the device's password check has finished.
        waitFor(() -> manager.raldeFenReady() && (manager.getUSBState() == RaldeFenManager.USB_CONFIGURED) && (a.deviceData.getPasswordProtectionStatus() == status));
        return a;
    }

    /**
     * Idles the main looper after the click so dialogs shown and activities started by the
     * listener exist before the caller looks for them.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first because a DialogFragment shown through a commit is only added once the looper
     * runs; returns null when no fragment has the tag, which keygenNeedsAReadyHost relies on to
     * prove no dialog was opened.
     */
    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (f == null) ? null : (AlertDialog) f.getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Only sets the text; validation runs on the OK click, and the returned layout lets the caller
     * read the error placed on it.
     */
    private static TextInputLayout field(Activity activity, int id, String value) {
        TextInputLayout layout = activity.findViewById(id);
        layout.getEditText().setText(value);
        return layout;
    }

    /**
     * Pauses the screen that started the next activity and builds that one.
     */
    private static <T extends Activity> ActivityController<T> openStarted(ActivityController<?> from, Class<T> type) {
        // Reads the intent the source screen started and checks its target, pauses the source as a
        // real switch would, then builds the new screen from that very intent so extras such as
        // mode and max_length reach it.
        Intent started = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        from.pause();
        return Robolectric.buildActivity(type, started).setup();
    }

    /**
     * Hands a finished activity's result back to the screen that started it for a result.
     */
    private static void returnResult(Activity child, Activity parent) {
        // The child must already be finishing; its result code, with no data, is delivered to the
        // parent as the answer to the intent it started for a result, after which the tests check
        // that the parent finished too.
        assertTrue(child.isFinishing());
        ShadowActivity shadow = shadowOf(parent);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, shadowOf(child).getResultCode(), null);
    }

    private void error(AppCompatActivity activity, int resId) {
        // Waits rather than reading at once, since the dialog may only appear after later looper
        // work; the positive button dismisses it so the screen can be used again.
        waitFor(() -> dialog(activity, "ErrorDialogFragment") != null);
        assertEquals(activity.getString(resId), message(dialog(activity, "ErrorDialogFragment")));
        press(dialog(activity, "ErrorDialogFragment"), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void verifyingTheDevicePasswordRefusesAWrongOneAndStoresTheRightOne() {
        device.setPassword("secret");
        // With a password on the device and no key stored, open waits for status 3 before the
        // security status info dialog is opened.
        DeviceManagementActivity a = open(null, null, 3);
        click(a, R.id.buttonSecurityStatusInfo);
        press(dialog(a, "SecurityActionDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        PasswordActivity p = openStarted(controller, PasswordActivity.class).get();
        assertEquals(a.getString(R.string.security_button_verify_password), p.getSupportActionBar().getTitle().toString());
        // Verification asks only once, so the repeat field is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.textInputLayoutPasswordRepeat).getVisibility());

        field(p, R.id.textInputLayoutPassword, "wrong");
        click(p, R.id.buttonPasswordOk);
        error(p, R.string.error_action_verify_password_invalid_key);
        // A wrong key shows the invalid key error and moves the status to 4 while the password
        // screen stays open for another try.
        assertEquals(4, a.deviceData.getPasswordProtectionStatus());
        assertFalse(p.isFinishing());

        field(p, R.id.textInputLayoutPassword, "secret");
        // Ticking keep plain text makes the stored data hold "secret" next to its MD5 key.
        click(p, R.id.checkBoxPasswordKeepPlainText);
        click(p, R.id.buttonPasswordOk);
        waitFor(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(1, a.deviceData.getPasswordProtectionStatus());
        assertArrayEquals(EncryptionManager.getMD5("secret"), a.deviceData.getKey());
        assertEquals("secret", a.deviceData.getPlainText());
        // openStarted paused the management screen, so it is resumed before its buttons are
        // checked.
        controller.resume();
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonSecurityChangePassword).getVisibility());
    }

    @Test
    public void typedPasswordMustMatchItsRepetitionAndIsSetOnTheDevice() {
        DeviceManagementActivity a = open(null, null, 0);
        click(a, R.id.buttonSecuritySetPassword);
        ActivityController<PasswordModeActivity> mode = openStarted(controller, PasswordModeActivity.class);
        click(mode.get(), R.id.buttonPasswordModeType);
        PasswordActivity p = openStarted(mode, PasswordActivity.class).get();
        // Typing one's own password arrives as mode 3, the same mode a device without keygen gets
        // straight from the set password button.
        assertEquals(3, p.getIntent().getIntExtra("mode", 0));

        // A new char array holds only NUL characters, and replacing them gives that many 'x'; a
        // limit of 32, say, gives 33 characters, one over.
        String tooLong = new String(new char[UtilConst.VALIDATION_MAX_LENGTH_PASSWORD + 1]).replace('\0', 'x');
        TextInputLayout password = field(p, R.id.textInputLayoutPassword, tooLong);
        field(p, R.id.textInputLayoutPasswordRepeat, tooLong);
        click(p, R.id.buttonPasswordOk);
        // The length error lands on the first field even though both fields match.
        assertEquals(p.getString(R.string.password_error_length, UtilConst.VALIDATION_MAX_LENGTH_PASSWORD), password.getError().toString());
        field(p, R.id.textInputLayoutPassword, "new pass");
        TextInputLayout repeat = field(p, R.id.textInputLayoutPasswordRepeat, "new pas");
        click(p, R.id.buttonPasswordOk);
        assertEquals(p.getString(R.string.password_error_match), repeat.getError().toString());
        // "new pass" against "new pas" puts the mismatch error on the repeat field, and nothing is
        // sent to the device.
        assertNull(device.getKey());

        field(p, R.id.textInputLayoutPasswordRepeat, "new pass");
        click(p, R.id.buttonPasswordOk);
        waitFor(p::isFinishing);
        // The password screen's result goes to PasswordModeActivity, which finishes in turn;
        // status 1 then shows up in the management screen's stored data.
        returnResult(p, mode.get());
        assertTrue(mode.get().isFinishing());
        assertArrayEquals(EncryptionManager.getMD5("new pass"), device.getKey());
        waitFor(() -> a.deviceData.getPasswordProtectionStatus() == 1);
        // Keep plain text was not ticked, so no plain text is stored.
        assertNull(a.deviceData.getPlainText());
    }

    @Test
    public void deviceWithoutKeygenGoesStraightToTheTypedPassword() {
        // With features set to 0x2F the set password button skips PasswordModeActivity and starts
        // PasswordActivity directly in mode 3.
        device.setFeatures(0x2F);
        DeviceManagementActivity a = open(null, null, 0);
        click(a, R.id.buttonSecuritySetPassword);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("mode", 0));
    }

    @Test
    public void generatedPasswordIsTestedTypedAndVerifiedWithoutItsSpaces() {
        DeviceManagementActivity a = open(null, null, 0);
        click(a, R.id.buttonSecuritySetPassword);
        ActivityController<PasswordModeActivity> mode = openStarted(controller, PasswordModeActivity.class);
        click(mode.get(), R.id.buttonPasswordModeGenerate);
        ActivityController<GeneratePasswordActivity> genController = openStarted(mode, GeneratePasswordActivity.class);
        GeneratePasswordActivity gen = genController.get();
        // Add spaces is ticked, so both the sample and the generated password reach the host in
        // groups of four.
        click(gen, R.id.checkBoxGeneratePasswordAddSpaces);

        // default settings: 16 characters, letters and digits
        click(gen, R.id.buttonGeneratePasswordTest);
        // Confirming the test dialog types the fixed sample on the host; the success dialog
        // appears once that is done.
        press(dialog(gen, "TestDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog(gen, "SuccessDialogFragment") != null);
        press(dialog(gen, "SuccessDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0123 4567 89bc defg", device.getHost().getText());

        click(gen, R.id.buttonGeneratePasswordGenerate);
        press(dialog(gen, "GenerateDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog(gen, "VerifyDialogFragment") != null);
        // Host text accumulates, so the generated password is whatever follows the sample typed
        // earlier.
        String typed = device.getHost().getText().substring("0123 4567 89bc defg".length());
        // The pattern allows digits and the letters b to p, r to v and x in either case, leaving
        // out a, q, w, y and z, in four space separated groups of four.
        assertTrue(typed, typed.matches("([0-9b-pr-vxB-PR-VX]{4} ){3}[0-9b-pr-vxB-PR-VX]{4}"));
        press(dialog(gen, "VerifyDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        ActivityController<PasswordActivity> pController = openStarted(genController, PasswordActivity.class);
        PasswordActivity p = pController.get();
        // max_length 16 is the generated length without spaces; keep plain text is hidden, yet the
        // plain text is still stored at the end.
        assertEquals(16, p.getIntent().getIntExtra("max_length", 0));
        assertEquals(View.GONE, p.findViewById(R.id.checkBoxPasswordKeepPlainText).getVisibility());

        TextInputLayout password = field(p, R.id.textInputLayoutPassword, "aaaa");
        click(p, R.id.buttonPasswordOk);
        // "aaaa" fails the charset check; only the message's start is compared, the format filled
        // with an empty argument, so whatever the activity fills in does not matter.
        assertTrue(password.getError().toString().startsWith(p.getString(R.string.password_error_charset, "")));
        field(p, R.id.textInputLayoutPassword, "0123 4567 89bc defg");
        click(p, R.id.buttonPasswordOk);
        // The sample passes the charset check but is not the generated password, so the device
        // rejects it with the keygen invalid key error and still has no key.
        error(p, R.string.error_action_keygen_invalid_key);
        assertNull(device.getKey());

        field(p, R.id.textInputLayoutPassword, typed);
        click(p, R.id.buttonPasswordOk);
        waitFor(p::isFinishing);
        // Results go back one screen at a time, password to generator and generator to mode
        // screen, after which the mode screen finishes.
        returnResult(p, gen);
        returnResult(gen, mode.get());
        assertTrue(mode.get().isFinishing());
        // Spaces are dropped for both the device key and the stored plain text, so the 19 typed
        // characters become 16.
        String plain = typed.replace(" ", "");
        assertArrayEquals(EncryptionManager.getMD5(plain), device.getKey());
        waitFor(() -> a.deviceData.getPasswordProtectionStatus() == 1);
        assertEquals(plain, a.deviceData.getPlainText());
    }

    @Test
    public void keygenNeedsAReadyHost() {
        DeviceManagementActivity a = open(null, null, 0);
        // The host goes away after open saw it configured, and the wait makes sure the manager has
        // noticed before the generator is opened.
        device.setUsbState(RaldeFenManager.USB_DISCONNECTED);
        waitFor(() -> a.manager.getUSBState() == RaldeFenManager.USB_DISCONNECTED);
        controller.pause();
        // The generator is built without an intent, straight after the management screen is
        // paused.
        GeneratePasswordActivity gen = Robolectric.buildActivity(GeneratePasswordActivity.class).setup().get();
        click(gen, R.id.buttonGeneratePasswordGenerate);
        // With the host not ready, the generate button shows the not ready error instead of the
        // confirmation dialog, and nothing is typed.
        assertNull(dialog(gen, "GenerateDialogFragment"));
        assertEquals(gen.getString(R.string.error_access_not_ready), message(dialog(gen, "ErrorDialogFragment")));
        assertEquals("", device.getHost().getText());
    }

    @Test
    public void storedPlainTextIsShownCopiedAndDeletedThenThePasswordRemoved() {
        device.setPassword("secret");
        // The device has "secret" set and the same text is stored as key and as plain text, so the
        // status settles at 1 and the plain text card is shown.
        DeviceManagementActivity a = open("secret", "secret", 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardViewSecurityPlainText).getVisibility());
        click(a, R.id.buttonSecurityShowPlainText);
        AlertDialog shown = dialog(a, "DisplayPlainTextDialogFragment");
        assertTrue(message(shown).endsWith("secret"));
        // The display dialog's negative button copies the text to the clipboard, as the next
        // assertion checks.
        press(shown, AlertDialog.BUTTON_NEGATIVE);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleting the plain text hides its card but keeps the MD5 key.
        click(a, R.id.buttonSecurityDeletePlainText);
        press(dialog(a, "DeletePlainTextDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, a.findViewById(R.id.cardViewSecurityPlainText).getVisibility());
        assertNull(a.deviceData.getPlainText());
        assertArrayEquals(EncryptionManager.getMD5("secret"), a.deviceData.getKey());

        // Removing the password clears the key on the device and in the stored data once status 0
        // is reached, and the set password button comes back.
        click(a, R.id.buttonSecurityRemovePassword);
        press(dialog(a, "RemovePasswordDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> a.deviceData.getPasswordProtectionStatus() == 0);
        assertNull(device.getKey());
        assertNull(a.deviceData.getKey());
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonSecuritySetPassword).getVisibility());
    }

    @Test
    public void keyTheDeviceDoesNotNeedIsDroppedFromTheDialogOrTheButton() {
        // A key stored for a device without a password leads to status 2, and the security info
        // dialog then shows the has-key text.
        DeviceManagementActivity a = open("old", null, 2);
        click(a, R.id.buttonSecurityStatusInfo);
        AlertDialog offer = dialog(a, "SecurityActionDialogFragment");
        assertEquals(a.getString(R.string.security_dialog_text_action_disabled_has_key), message(offer));
        // Checked without waiting, so the key is dropped and the status reset within the button
        // press.
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertNull(a.deviceData.getKey());
        assertEquals(0, a.deviceData.getPasswordProtectionStatus());

        // The key is put back and actionReAuthenticate rerun to reach status 2 again, this time to
        // drop the key through the remove encryption key button.
        a.deviceData.setKey(EncryptionManager.getMD5("old"), null);
        a.firmwareManager.actionReAuthenticate();
        waitFor(() -> a.deviceData.getPasswordProtectionStatus() == 2);
        click(a, R.id.buttonSecurityRemoveEncryptionKey);
        waitFor(() -> a.deviceData.getPasswordProtectionStatus() == 0);
        assertNull(a.deviceData.getKey());
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonSecuritySetPassword).getVisibility());
    }
}
