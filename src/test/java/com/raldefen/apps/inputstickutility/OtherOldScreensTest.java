/*
 * Exercises the older screens and components outside the device list and the upgrade screen. These
 * are the settings and log screens, about, the apps check, news, the unplug reminder, the
 * service's device dialog and the device widget with its plug-in action. setUp empties the static
 * older database, and tests that need a device store one through OldScreens.store. Tests that
 * involve the service register the device in the newer database too and run the service through
 * ServiceStarter: broadcast asks for a connection, deliver runs its pending work, destroy ends it.
 * Widget tests follow one path: configuration result, then a broadcast, then the started
 * WidgetService, then the stored default.
 */
package com.raldefen.apps.inputstickutility;

import static com.raldefen.apps.inputstickutility.OldScreens.click;
import static com.raldefen.apps.inputstickutility.OldScreens.dialog;
import static com.raldefen.apps.inputstickutility.OldScreens.idle;
import static com.raldefen.apps.inputstickutility.OldScreens.idleFor;
import static com.raldefen.apps.inputstickutility.OldScreens.store;
import static com.raldefen.standin.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.Util;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.service.ServiceStarter;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The other older screens, services and receivers: settings, log, about, apps, news, the unplug
 * reminder, the service's device dialog and the device widget.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherOldScreensTest {

    /**
     * A rule with no device list; tests that need a connection create a device and put it in
     * range.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, which the screens under test read and write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Empties the static older database and resets its flags, so a device stored by one test
        // never shows in the next.
        OldScreens.clearDatabase();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsListLayoutsAndTurnOnTheLog() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The layout list's values and names must come from KeyboardLayout, in the same order.
        ListPreference layouts = (ListPreference) settings.findPreference("settings_intentapi_layout");
        assertArrayEquals(KeyboardLayout.getLayoutCodes(), layouts.getEntryValues());
        assertArrayEquals(KeyboardLayout.getLayoutNames(true), layouts.getEntries());
        assertEquals(layouts.getEntry(), layouts.getSummary()); //en-US
        // The remind method stays disabled until reminding is set to ALWAYS; the idle lets the
        // change listener enable it.
        assertFalse(settings.findPreference("settings_remind_method").isEnabled());
        ((ListPreference) settings.findPreference("settings_remind")).setValue("ALWAYS");
        idle();
        assertTrue(settings.findPreference("settings_remind_method").isEnabled());

        ((ListPreference) settings.findPreference("settings_system_log")).setValue("ALL");
        // Idling lets the new log setting take effect before the entry is written.
        idle();
        // The entry is written with a flag value; the log screen then shows its text followed by a
        // newline.
        Util.log(262144, "Dialog: onCreate");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals("Dialog: onCreate\n", text(log, R.id.textViewSystemLog));
        // Clearing leaves the empty marker in place of the log.
        log.findViewById(R.id.buttonSystemLogClear).performClick();
        assertEquals("--- empty ---", text(log, R.id.textViewSystemLog));
    }

    @Test
    public void aboutShowsTheChangeLogChecksBluetoothLEAndOpensTheLog() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The change log opens as a dialog whose message starts with the version heading.
        about.findViewById(R.id.buttonAboutChangeLog).performClick();
        assertTrue(dialog().isShowing());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Version 1.0"));
        about.findViewById(R.id.buttonAboutBLE).performClick(); //this phone has no Bluetooth LE
        // The result dialog ends with the failure text in upper case.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(app.getString(R.string.about_text_bt40failure).toUpperCase()));
        about.findViewById(R.id.buttonAboutSystemLog).performClick();
        // The log button starts LogActivity.
        assertEquals(LogActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appsDialogNamesOutdatedAppsAndStopsReminding() {
        // An installed USB remote at versionCode 20 counts as outdated, so the check reports it.
        PackageInfo usbRemote = new PackageInfo();
        usbRemote.packageName = "com.raldefen.apps.usbremote";
        usbRemote.versionCode = 20;
        shadowOf(app.getPackageManager()).installPackage(usbRemote);
        // lastCheckTime is reset before each check, so both checks start from the same time state
        // and differ only by the do-not-remind choice.
        ReflectionHelpers.setStaticField(AppsActivity.class, "lastCheckTime", 0L);
        assertTrue(AppsActivity.performCheck(app));

        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message.contains(app.getString(R.string.apps_update_usbremote)));
        // Apps that are not installed are left out of the message.
        assertFalse(message.contains(app.getString(R.string.apps_update_kp2a)));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE); //do not remind
        // Choosing do-not-remind also finishes the screen, and the next check returns false.
        assertTrue(apps.isFinishing());
        ReflectionHelpers.setStaticField(AppsActivity.class, "lastCheckTime", 0L);
        assertFalse(AppsActivity.performCheck(app));
    }

    @Test
    public void newsAreShownAndDismissed() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A package-replaced broadcast is sent to the app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle();
        assertEquals(0, shadowOf(notifications).size()); //news are off in this version

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // The news screen shows NEWS_TEXT.
        assertEquals(NewsActivity.NEWS_TEXT, text(news, R.id.textViewNews));
        news.findViewById(R.id.buttonNewsDismiss).performClick();
        assertTrue(news.isFinishing());
        // Dismissing stores false under NEWS_PREF plus NEWS_ID.
        assertFalse(prefs.getBoolean(NewsActivity.NEWS_PREF + NewsActivity.NEWS_ID, true));

        // With the preferences cleared, the receiver for a deleted notification stores the same
        // flag.
        prefs.edit().clear().commit();
        new NotificationDeleteReceiver().onReceive(app, new Intent(app, NotificationDeleteReceiver.class));
        assertFalse(prefs.getBoolean(NewsActivity.NEWS_PREF + NewsActivity.NEWS_ID, true));
    }

    @Test
    public void unplugReminderVibratesAndPlaysItsSound() {
        // SOUND_2 selects R.raw.sound2, as asserted below.
        prefs.edit().putString("settings_remind_sound", "SOUND_2").commit();
        final List<MediaPlayer> players = new ArrayList<>();
        // Gives every data source a 1000 ms duration and no preparation delay; the shadow player
        // needs media info before it can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each MediaPlayer the screen creates, so the test can check how many there are
        // and what they play.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // alert=true asks the screen to vibrate and play the chosen sound as well as showing the
        // message.
        Intent intent = new Intent().putExtra("message", "Unplug the RaldeFen").putExtra("alert", true);
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        MessageActivity message = controller.get();
        assertEquals("Unplug the RaldeFen", text(message, R.id.textViewMessage));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(R.raw.sound2, shadowOf(players.get(0)).getSourceResId());
        // Dismiss stops the vibration and finishes the screen.
        message.findViewById(R.id.buttonDismiss).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(message.isFinishing());
    }

    @Test
    public void serviceDialogPicksTheDeviceOrOffersToAddOne() {
        // Key 7 is passed back to the service as EXTRA_DIALOG_KEY once a device is picked.
        Intent ask = new Intent().putExtra("key", 7).putExtra("requestCode", 0);
        // With no stored devices the dialog says so, and OK opens AddDeviceActivity.
        DialogActivity none = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        assertEquals(app.getString(R.string.database_text_no_devices), shadowOf(dialog()).getMessage());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());

        RaldeFenDevice d = new RaldeFenDevice("00:11:22:33:44:91", "Desk", RaldeFenDevice.HC);
        // With exactly one stored device the dialog picks it without asking. It starts the service
        // with DEVICE_SELECTED, the key and the MAC, then finishes.
        store(d, null);
        DialogActivity one = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        Intent selected = shadowOf(one).getNextStartedService();
        assertEquals(RaldeFenService.ACTION_SERVICE_DEVICE_SELECTED, selected.getAction());
        assertEquals(7, selected.getIntExtra(RaldeFenService.EXTRA_DIALOG_KEY, 0));
        assertEquals(d.mac, selected.getStringExtra(RaldeFenService.EXTRA_MAC));
        assertTrue(one.isFinishing());
    }

    @Test
    public void serviceDialogFollowsTheServiceAndCancelsOrDisconnectsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RaldeFenDevice d = new RaldeFenDevice("00:11:22:33:44:94", "Desk", RaldeFenDevice.HC);
        store(d, null);
        // The device goes into the newer database too, because the service looks it up there.
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Desk", d.mac, d.hardwareType));
        ServiceStarter starter = new ServiceStarter();
        starter.broadcast("REQUEST", true); //out of range: the attempt waits for the device
        Intent ask = new Intent().putExtra("key", 7).putExtra("requestCode", 0);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        // While the service is trying to connect, the dialog shows the connecting status.
        assertEquals(app.getString(R.string.connecting), text(dialog, R.id.textViewDialog));
        ListView list = dialog.findViewById(R.id.listView);
        // populateItems makes the ListView build its rows so the first row's typeface can be read.
        shadowOf(list).populateItems();
        assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(0).findViewById(R.id.deviceTextView)).getTypeface().getStyle());
        dialog.findViewById(R.id.buttonDialogAction).performClick(); //Cancel
        // Running the service's pending work carries out the cancel: the manager becomes
        // disconnected and the dialog text follows.
        starter.deliver();
        assertEquals(RaldeFenManager.STATE_DISCONNECTED, standIn.manager().getConnectionState());
        assertEquals(app.getString(R.string.disconnected), text(dialog, R.id.textViewDialog));

        // Now in range, the device connects on the next request.
        RaldeFenDevice.putInRange(d);
        starter.broadcast("REQUEST", true);
        waitFor(() -> standIn.manager().raldeFenReady());
        idleFor(1); //the service reports ready after a short delay
        assertTrue(dialog.isFinishing()); //ready closes it
        // A dialog opened while connected shows the ready status, and its action button
        // disconnects.
        dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        assertEquals(app.getString(R.string.connected_ready), text(dialog, R.id.textViewDialog));
        dialog.findViewById(R.id.buttonDialogAction).performClick(); //Disconnect
        starter.deliver();
        // The disconnect has run, so the device is no longer linked.
        assertFalse(d.isLinked());
        starter.destroy();
    }

    @Test
    public void aDialogStartedWithoutTheServiceLeavesItsLinkAlone() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RaldeFenDevice d = new RaldeFenDevice("00:11:22:33:44:95", "Desk", RaldeFenDevice.HC);
        RaldeFenDevice.putInRange(d);
        standIn.manager().getPrivateAccess().getDeviceDatabase().addDeviceData(new RaldeFenDeviceData("Desk", d.mac, d.hardwareType));
        ServiceStarter starter = new ServiceStarter();
        starter.broadcast("REQUEST", true);
        waitFor(() -> standIn.manager().raldeFenReady());
        // With no extras the dialog finishes at once, so pausing it must not touch the service's
        // connection.
        ActivityController<DialogActivity> bare = Robolectric.buildActivity(DialogActivity.class).setup();
        assertTrue(bare.get().isFinishing()); //no extras: nothing asked
        bare.pause();
        starter.deliver();
        // The device is still linked after the service ran its pending work.
        assertTrue(d.isLinked());
        starter.destroy();
    }

    /**
     * Picks the device of the row and leaves the configuration as the user does, with Back.
     */
    private Intent configure(Intent intent, int row) {
        DeviceWidgetConfigureActivity configure = Robolectric.buildActivity(DeviceWidgetConfigureActivity.class, intent).setup().get();
        ListView list = configure.findViewById(R.id.listViewWidgetConfig);
        // The rows are built first so the row can be clicked.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        // Back is the user's way out; it must still leave RESULT_OK and the result intent.
        configure.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return shadowOf(configure).getResultIntent();
    }

    /**
     * Runs the service that the app's receiver (widget.FireReceiver) started for the request.
     */
    private void runStartedService() {
        // Idling delivers the broadcast to the receiver, which starts the service.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
        // The service is created and started with flags 0 and start id 1, so it handles the
        // request now.
        Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void widgetAndTaskerActionMakeTheirDeviceTheDefault() throws PendingIntent.CanceledException {
        // Desk is stored first and Laptop second, so configuration row 1 picks Laptop.
        store(new RaldeFenDevice("00:11:22:33:44:92", "Desk", RaldeFenDevice.HC), null);
        store(new RaldeFenDevice("00:11:22:33:44:93", "Laptop", RaldeFenDevice.HM), null);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(DeviceWidget.class, R.layout.device_widget);
        configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), 1);
        // Configuring updates the widget's view at once.
        assertEquals("Laptop", text(shadowOf(widgets).getViewFor(id), R.id.textViewWidget));

        Intent fire = new Intent("com.raldefen.apps.inputstickutility.DEFAULT_DEVICE").setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns only a PendingIntent that already exists with this request code
        // and intent, or null. So this also checks that the widget registered its tap as an
        // immutable broadcast under its widget id.
        PendingIntent button = PendingIntent.getBroadcast(app, id, fire, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertTrue(shadowOf(button).isImmutable());
        button.send(); //the user taps the widget
        runStartedService();
        // Only Laptop is the default now.
        assertTrue(DeviceDatabase.getDevice(app, "Laptop").isDefaultDevice());
        assertFalse(DeviceDatabase.getDevice(app, "Desk").isDefaultDevice());
        assertEquals(app.getString(R.string.widget_text_default_device) + ": Laptop", ShadowToast.getTextOfLatestToast());

        // The breadcrumb extra opens configuration as a plug-in edit, which returns the action as
        // a bundle.
        Intent edit = new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Tasker");
        Bundle action = configure(edit, 0).getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // The bundle marks the plug-in as its source.
        assertEquals("tasker", action.getString(DeviceWidget.KEY_SOURCE));
        // The fire-setting broadcast carries the saved bundle, and the receiver starts
        // WidgetService with it.
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", action)); //Tasker runs the action
        runStartedService();
        // The action made Desk, its configured row 0, the default.
        assertTrue(DeviceDatabase.getDevice(app, "Desk").isDefaultDevice());
    }

    /**
     * Same as the activity version, for a widget's root view.
     */
    private String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
