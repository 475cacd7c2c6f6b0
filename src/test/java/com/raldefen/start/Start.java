/*
 * Prints the visible text of the manifest's launcher activity and of the activity its add-device
 * menu item starts. The launch intent is resolved through the package manager and the activity
 * class is loaded by name, so whatever the manifest marks as launcher is the one that runs.
 * Printing walks the decor view tree: it skips hidden views, prints non-empty text and expands
 * each list row through its adapter.
 */
package com.raldefen.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldefen.apps.inputstickutility.R;
import com.raldefen.standin.RaldeFenDevice;
import com.raldefen.standin.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start (not a test): runs the manifest's launcher activity under Robolectric with three
 * device stand-ins in range and prints what the screen shows, then what the discovery screen lists
 * after the user taps the main screen's add action.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * All three share one name and differ in MAC and hardware type.
     */
    @Rule
    public StandInRule standIn = new StandInRule(
            new RaldeFenDevice("00:11:22:33:44:01", "RaldeFen", RaldeFenDevice.HM),
            new RaldeFenDevice("00:11:22:33:44:02", "RaldeFen", RaldeFenDevice.HC),
            new RaldeFenDevice("00:11:22:33:44:03", "RaldeFen", RaldeFenDevice.NRF));

    @Test
    public void run() throws Exception {
        //what the user granted when Android asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start and resume before the screen is printed.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(main);

        shadowOf(main).clickMenuItem(R.id.action_main_add_device);
        // The menu click only queues the started intent; it is built into a running activity on
        // the next line.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity discovery = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // idleFor moves the looper clock forward, so tasks posted with delays of up to 16 s run
        // before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); //one whole scan
        print(discovery);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // A hidden view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            // Rows come from the adapter, each built by getView and printed one level deeper, so
            // every row is printed, not only the child views the list holds.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "row " + i + ":");
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (v instanceof ViewGroup) {
            // Other groups are walked at the same indent, so layout nesting does not show in the
            // output.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
