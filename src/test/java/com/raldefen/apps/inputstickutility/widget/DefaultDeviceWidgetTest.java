/*
 * Tests the default-device widget, its configuration screen and the plugin path that changes the
 * default device. Each test starts from two saved devices, with Desk as the default, and a shadow
 * AppWidgetManager. Widget taps and plugin fires both end in a started WidgetService, which
 * runStartedService builds and runs; the widget views and toasts are then read back. Widgets are
 * tied to devices by saveWidgetPref or by the configuration screen, and updateAllWidgets redraws
 * them from the database.
 */
package com.raldefen.apps.inputstickutility.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.DeviceWidget;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.standin.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DefaultDeviceWidgetTest {

    private static final String MAC_A = "00:11:22:33:44:55";
    private static final String MAC_B = "00:11:22:33:44:66";
    /**
     * Extra under which the plugin's saved settings travel, both in the edit result and in the
     * fire broadcast.
     */
    private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    @Rule
    public StandInRule standIn = new StandInRule();

    private Application app;
    private RaldeFenDeviceDatabase db;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new RaldeFenDeviceDatabase(app);
        db.addDeviceData(new RaldeFenDeviceData("Desk", MAC_A, RaldeFenManager.HARDWARE_TYPE_BT20_HC));
        db.addDeviceData(new RaldeFenDeviceData("Laptop", MAC_B, RaldeFenManager.HARDWARE_TYPE_BT40_NRF));
        // Desk (MAC_A) is the default before each test; Laptop (MAC_B) is not.
        db.setDefaultDevice(db.getDeviceData(MAC_A));
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private int placeWidget() {
        // createWidget inflates the layout and runs the provider's update, so text and icon can be
        // read at once.
        return widgets.createWidget(DefaultDeviceWidgetProvider.class, R.layout.device_widget);
    }

    private String text(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.textViewWidget)).getText().toString();
    }

    private int icon(int widgetId) {
        ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.buttonWidget);
        // The resource id the drawable was created from, so icons are compared against R.drawable
        // ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Opens the configuration screen, picks the row and presses Ok. */
    private Activity configure(Intent intent, int expectedRows, int row) {
        Activity activity = Robolectric.buildActivity(DefaulDeviceWidgetConfigurationActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listViewWidgetConfig);
        // For a widget the list has one row per device (2); opened for the plugin it has 3, with
        // row 0 being the choice that clears the default.
        assertEquals(expectedRows, list.getAdapter().getCount());
        // A negative row skips the click and presses Ok with no row picked.
        if (row >= 0) {
            list.performItemClick(null, row, row);
        }
        activity.findViewById(R.id.buttonWidgetConfigOk).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    private Bundle taskerBundle(int row) {
        // The breadcrumb extra marks this launch as a plugin edit rather than a widget
        // configuration, which changes the row count to 3.
        Intent edit = new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Tasker");
        Activity activity = configure(edit, 3, row);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra(EXTRA_BUNDLE);
    }

    private void fire(Bundle bundle) {
        // The explicit class sends the broadcast to FireReceiver only.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setClass(app, FireReceiver.class);
        app.sendBroadcast(intent.putExtra(EXTRA_BUNDLE, bundle));
        runStartedService();
    }

    /** Runs the service that FireReceiver started, as the system would. */
    private void runStartedService() {
        // Runs the receiver first; getNextStartedService then removes the intent it started from
        // the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
        // A new service is built with the started intent and gets create, then one start command
        // (flags 0, start id 1).
        Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placedWidgetShowsChosenDeviceAndErrorOnceItIsGone() {
        int widgetId = placeWidget();
        // Before it is configured, a widget has no device and shows the error text.
        assertEquals("Device not found", text(widgetId));

        Intent launch = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Row 1 is Laptop, as the text assertion below checks.
        Activity activity = configure(launch, 2, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Laptop", text(widgetId));
        assertEquals(R.drawable.ic_widget_non_default, icon(widgetId));

        // Removing the chosen device turns the next redraw into the error text and icon.
        db.removeDeviceData(db.getDeviceData(MAC_B));
        DefaultDeviceWidgetProvider.updateAllWidgets(app);
        assertEquals("Device not found", text(widgetId));
        assertEquals(R.drawable.ic_widget_error, icon(widgetId));
    }

    @Test
    public void tapTogglesDefaultDeviceAndUpdatesEveryWidget() {
        int desk = placeWidget();
        int laptop = placeWidget();
        DefaultDeviceWidgetProvider.saveWidgetPref(app, desk, MAC_A);
        DefaultDeviceWidgetProvider.saveWidgetPref(app, laptop, MAC_B);
        DefaultDeviceWidgetProvider.updateAllWidgets(app);
        assertEquals(R.drawable.ic_widget_default, icon(desk));

        // Tapping a widget whose device is not the default makes that device the default and
        // redraws every widget.
        widgets.getViewFor(laptop).findViewById(R.id.buttonWidget).performClick();
        runStartedService();
        assertEquals(MAC_B, db.getDefaultDevice().getMacAddress());
        assertEquals("Laptop is now the default device.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_widget_default, icon(laptop));
        assertEquals(R.drawable.ic_widget_non_default, icon(desk));

        // A second tap on the default device's widget clears the default.
        widgets.getViewFor(laptop).findViewById(R.id.buttonWidget).performClick();
        runStartedService();
        assertNull(db.getDefaultDevice());
        assertEquals(R.drawable.ic_widget_non_default, icon(laptop));
    }

    @Test
    public void pluginSetsChosenDeviceAndNoneClearsTheDefault() {
        // Row 2 is Laptop, after row 0 (none) and row 1 (Desk).
        fire(taskerBundle(2));
        assertEquals(MAC_B, db.getDefaultDevice().getMacAddress());

        Bundle none = taskerBundle(0);
        // Row 0 saves the all-zero MAC, and firing it clears the default.
        assertEquals("00:00:00:00:00:00", none.getString("WIDGET_MAC"));
        fire(none);
        assertNull(db.getDefaultDevice());
        assertEquals("No default device is set now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownDeviceAndInvalidRequestShowTheirToasts() {
        Bundle laptop = taskerBundle(2);
        // The device is removed after its bundle was saved, so firing it fails and Desk stays the
        // default.
        db.removeDeviceData(db.getDeviceData(MAC_B));
        fire(laptop);
        assertEquals("No device with the MAC address " + MAC_B + ".", ShadowToast.getTextOfLatestToast());
        assertEquals(MAC_A, db.getDefaultDevice().getMacAddress());

        // The action with no settings bundle ends in the invalid-request toast.
        app.sendBroadcast(new Intent("com.raldefen.apps.inputstickutility.DEFAULT_DEVICE").setClass(app, FireReceiver.class));
        runStartedService();
        assertEquals("Invalid request.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderWidgetRequestGoesToTheOlderService() {
        // A broadcast with the older widget's source and name extras must start the WidgetService
        // in the package above, not the one in this package.
        Intent tap = new Intent("com.raldefen.apps.inputstickutility.DEFAULT_DEVICE").setPackage(app.getPackageName());
        app.sendBroadcast(tap.putExtra(DeviceWidget.KEY_SOURCE, "mywidget").putExtra(DeviceWidget.KEY_NAME, "Desk"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.raldefen.apps.inputstickutility.WidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
