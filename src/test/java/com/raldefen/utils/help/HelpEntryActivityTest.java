/*
 * Tests HelpEntryActivity, which shows one help entry in a WebView and can step through an index
 * with previous and next items in the toolbar. The activity is started with a tag and a navigation
 * flag as extras. The tests then read the title, the HTML last loaded into the WebView, and
 * whether the toolbar's menu items are enabled and visible.
 */
package com.raldefen.utils.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.raldefen.apps.inputstickutility.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpEntryActivityTest {

    private ActivityController<HelpEntryActivity> start(String tag, boolean navigation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpEntryActivity.class);
        intent.putExtra(HelpUtils.EXTRA_HELP_TAG, tag);
        intent.putExtra(HelpUtils.EXTRA_HELP_ALLOW_NAVIGATION, navigation);
        ActivityController<HelpEntryActivity> controller = Robolectric.buildActivity(HelpEntryActivity.class, intent);
        // setup runs create, start and resume; the controller is returned so a test can recreate
        // the activity.
        return controller.setup();
    }

    private HelpEntryActivity open(String tag, boolean navigation) {
        return start(tag, navigation).get();
    }

    private String page(HelpEntryActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        // The data of the last loadDataWithBaseURL call, which holds the entry's HTML.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private MenuItem item(HelpEntryActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The item is looked up again on each call, so its state after a navigation step is what
        // gets checked.
        return toolbar.getMenu().findItem(id);
    }

    @Test
    public void pageWithNavigationShowsTitleTextAndMovesThroughTheIndex() {
        // The connection entry comes first in the index, which is why previous starts out
        // disabled.
        HelpEntryActivity activity = open("help_help_connection", true);
        assertEquals("Connecting to a device", activity.getTitle().toString());
        assertTrue(page(activity).contains("Pull the list down to scan again."));
        // first entry of the index: no way back
        assertFalse(item(activity, R.id.action_help_prev).isEnabled());

        activity.onOptionsItemSelected(item(activity, R.id.action_help_next));
        assertEquals("Configuration access", activity.getTitle().toString());
        assertTrue(item(activity, R.id.action_help_prev).isEnabled());

        activity.onOptionsItemSelected(item(activity, R.id.action_help_prev));
        assertEquals("Connecting to a device", activity.getTitle().toString());

        // Ten next presses take it past the end of the index; the extra presses leave it on the
        // last entry.
        for (int i = 0; i < 10; i++) {
            activity.onOptionsItemSelected(item(activity, R.id.action_help_next));
        }
        // stops at the last entry
        assertEquals("Firmware recovery", activity.getTitle().toString());
        assertFalse(item(activity, R.id.action_help_next).isEnabled());
    }

    @Test
    public void pageOpenedByTagHasNoNavigation() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // showHelpEntry builds the intent from the tag alone, so the activity opens without
        // navigation and both items are hidden.
        HelpUtils.showHelpEntry(caller, "help_info_password_protection");
        Intent started = shadowOf(caller).getNextStartedActivity();
        HelpEntryActivity activity = Robolectric.buildActivity(HelpEntryActivity.class, started).setup().get();
        assertEquals("Password protection", activity.getTitle().toString());
        assertFalse(item(activity, R.id.action_help_next).isVisible());
        assertFalse(item(activity, R.id.action_help_prev).isVisible());
    }

    @Test
    public void unknownTagShowsTheLoadErrorAlsoWithNavigationAndWhenTheScreenTurns() {
        ActivityController<HelpEntryActivity> controller = start("no_such_page", true);
        // Recreating checks that the error page and hidden navigation also hold after a
        // configuration change.
        controller.recreate();
        HelpEntryActivity activity = controller.get();
        assertFalse(item(activity, R.id.action_help_next).isVisible());
        // With no entry found, the title falls back to the generic help page title.
        assertEquals(activity.getString(R.string.help_title_page), activity.getTitle().toString());
        assertTrue(page(activity).contains(activity.getString(R.string.help_text_error_could_not_load)));
    }
}
