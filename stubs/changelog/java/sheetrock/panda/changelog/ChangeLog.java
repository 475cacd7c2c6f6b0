/*
 * Stand-in for the outside change-log library (package sheetrock.panda.changelog), which no
 * package registry serves: only what AboutActivity calls. It shows the app's change log, the raw
 * resource res/raw/changelog, in a dialog.
 */
package sheetrock.panda.changelog;

import android.app.AlertDialog;
import android.content.Context;

import com.raldefen.apps.inputstickutility.R;

import java.util.Scanner;

public class ChangeLog {

    private final Context mContext;

    public ChangeLog(Context context) {
        mContext = context;
    }

    public AlertDialog getFullLogDialog() {
        String log;
        try (Scanner scanner = new Scanner(mContext.getResources().openRawResource(R.raw.changelog), "UTF-8")) {
            log = scanner.useDelimiter("\\A").next();
        }
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.changelog_full_title)
                .setMessage(log)
                .setPositiveButton(R.string.changelog_ok_button, null)
                .create();
    }
}
