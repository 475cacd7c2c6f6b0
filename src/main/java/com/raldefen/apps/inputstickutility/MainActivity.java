/*
 * Holds the device database taken from the app's manager and a list adapter over it. The list is
 * reloaded on resume, after each rename or removal, and whenever a local broadcast reports a
 * changed default device. Row taps, the adapter's callbacks and two nested dialog fragments all
 * lead back into this activity, which changes the database and then refreshes the list and the
 * widgets. Dialogs receive a device's name and MAC address as fragment arguments, not object
 * references, so they can be rebuilt after the activity is recreated.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.adapters.DeviceListAdapter;
import com.raldefen.apps.inputstickutility.devicemanagement.DeviceManagementActivity;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;
import com.raldefen.apps.inputstickutility.utils.DialogHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.apps.inputstickutility.widget.DefaultDeviceWidgetProvider;
import com.raldefen.utils.other.EditDialogFragment;

/**
 * Main screen: the saved devices (star for the default device, a menu to manage, rename or remove
 * each) and the toolbar's add action, which opens DeviceDiscoveryActivity. Started with
 * add_device=true (by the service when no device is saved) it opens that screen at once.
 */
public class MainActivity extends AppCompatActivity implements EditDialogFragment.EditDialogFragmentListener {

    /**
     * Argument keys shared by the two nested dialog fragments and by the methods that fill their
     * bundles.
     */
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_IS_DEFAULT = "is_default";

    private RaldeFenDeviceDatabase database;
    private DeviceListAdapter adapter;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Any ACTION_DEFAULT_DEVICE_CHANGED broadcast, whatever its extras, just reloads the list. It
     * is live only between registration in onCreate and removal in onDestroy.
     */
    private final BroadcastReceiver defaultDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.reloadData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must be set before the adapter is built, because the adapter and the click listener both
        // use this same instance.
        database = AndroidHelper.getRaldeFenManager(getApplication()).getPrivateAccess().getDeviceDatabase();
        adapter = new DeviceListAdapter(this, database, (TextView) findViewById(R.id.textViewMainInfo));
        ListView listView = findViewById(R.id.listViewMain);
        listView.setAdapter(adapter);
        // The adapter keeps its row buttons unfocusable so that a tap on the row itself arrives here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is passed straight to getDeviceData as an index, so the
                // adapter's row order has to match the database's order.
                openDeviceManagement(database.getDeviceData(position), UtilConst.UTILITY_ACTION_DEFAULT);
            }
        });

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(defaultDeviceReceiver, new IntentFilter(UtilConst.ACTION_DEFAULT_DEVICE_CHANGED));

        // savedInstanceState is null only on the first creation, so a rotation does not open
        // discovery a second time.
        if ((savedInstanceState == null) && getIntent().getBooleanExtra(UtilConst.EXTRA_ADD_DEVICE, false)) {
            openDeviceDiscovery();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to this screen, which picks up database changes made while
        // another screen was in front.
        adapter.reloadData();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Without it, the broadcast manager would keep
        // this destroyed activity reachable through the anonymous receiver.
        localBroadcastManager.unregisterReceiver(defaultDeviceReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is consumed here; other items go to the superclass.
        if (item.getItemId() == R.id.action_main_add_device) {
            openDeviceDiscovery();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The scan mode follows the settings' "use LE scanning": a BLE scan finds BT 4.0 devices only,
     * classic discovery finds both kinds.
     */
    private void openDeviceDiscovery() {
        // The key is read as a literal string with false as the default, so discovery stays
        // classic until the setting is turned on.
        boolean leScan = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings_bt_use_le_scanning", false);
        startActivity(new Intent(this, DeviceDiscoveryActivity.class).putExtra(UtilConst.EXTRA_LE_SCAN, leScan));
    }

    /**
     * Called by the adapter after its star has set (isDefault) or cleared the default device.
     * Shown until the user picks "Do not show again".
     */
    public void showDefaultDeviceInfoDialog(String deviceName, boolean isDefault) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(UtilConst.PREF_MAIN_DEFAULT_DEVICE_INFO, true)) {
            // The name and flag travel as fragment arguments, and the fragment reads them back in
            // onCreateDialog even after recreation.
            DefaultDeviceInfoDialogFragment f = new DefaultDeviceInfoDialogFragment();
            Bundle args = new Bundle();
            args.putString(EXTRA_NAME, deviceName);
            args.putBoolean(EXTRA_IS_DEFAULT, isDefault);
            f.setArguments(args);
            f.show(getSupportFragmentManager(), "DefaultDeviceInfoDialogFragment");
        }
    }

    /**
     * The result comes back to onEditDialogValueSet with id EDIT_ID_DB_NAME.
     */
    public void showEditNameDialog(RaldeFenDeviceData device) {
        EditDialogFragment editDialog = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EditDialogFragment.EXTRA_ID, UtilConst.EDIT_ID_DB_NAME);
        args.putString(EditDialogFragment.EXTRA_VALUE, device.getName());
        args.putString(EditDialogFragment.EXTRA_TITLE, getString(R.string.info_dialog_title_set_name));
        args.putString(EditDialogFragment.EXTRA_TIP, getString(R.string.info_dialog_tip_set_name));
        args.putString(EditDialogFragment.EXTRA_HINT, getString(R.string.info_dialog_hint_set_name));
        // Length bounds handed to the dialog: at least one character and at most
        // VALIDATION_MAX_LENGTH_DB_NAME.
        args.putInt(EditDialogFragment.EXTRA_MIN_LENGTH, 1);
        args.putInt(EditDialogFragment.EXTRA_MAX_LENGTH, UtilConst.VALIDATION_MAX_LENGTH_DB_NAME);
        editDialog.setArguments(args);
        editDialog.show(getSupportFragmentManager());
    }

    /**
     * Names are unique, so the old name finds the device. A name in use leaves it as it was.
     */
    @Override
    public boolean onEditDialogValueSet(int id, String newValue, String oldValue) {
        // Saving an unchanged name skips canUseName and the database entirely, so no in-use error
        // is shown for the device's own name.
        if ((id == UtilConst.EDIT_ID_DB_NAME) && !newValue.equals(oldValue)) {
            if (database.canUseName(newValue)) {
                // The loop does not stop at the first match; it renames every device whose name
                // equals oldValue.
                for (RaldeFenDeviceData device : database.getDevices()) {
                    if (device.getName().equals(oldValue)) {
                        device.setName(newValue);
                    }
                }
                adapter.reloadData();
                // Widgets are refreshed after a rename, as they are after a removal.
                DefaultDeviceWidgetProvider.updateAllWidgets(this);
            } else {
                DialogHelper.showErrorDialog(getSupportFragmentManager(), getString(R.string.error_action_set_name_in_use));
            }
        }
        // Returns true for every id and every outcome, including the in-use error.
        return true;
    }

    public void showRemoveDeviceDialog(RaldeFenDeviceData device) {
        RemoveDeviceDialogFragment f = new RemoveDeviceDialogFragment();
        Bundle args = new Bundle();
        // The MAC address goes into the arguments instead of the object, and removeDevice looks
        // the device up again by that address.
        args.putString(UtilConst.EXTRA_MAC_ADDRESS, device.getMacAddress());
        args.putString(EXTRA_NAME, device.getName());
        f.setArguments(args);
        f.show(getSupportFragmentManager(), "RemoveDeviceDialogFragment");
    }

    private void removeDevice(String mac) {
        RaldeFenDeviceData device = database.getDeviceData(mac);
        // When the MAC no longer finds a device, the removal and the widget update are skipped,
        // but the list is still reloaded.
        if (device != null) {
            database.removeDeviceData(device);
            DefaultDeviceWidgetProvider.updateAllWidgets(this);
        }
        adapter.reloadData();
    }

    public void openDeviceManagement(RaldeFenDeviceData device, int utilityAction) {
        Intent intent = new Intent(this, DeviceManagementActivity.class);
        // Passes the device's MAC address, its BLE flag and the action as extras; a row tap passes
        // UTILITY_ACTION_DEFAULT.
        intent.putExtra(UtilConst.EXTRA_MAC_ADDRESS, device.getMacAddress());
        intent.putExtra(UtilConst.EXTRA_BLUETOOTH_LE, device.isBluetoothLE());
        intent.putExtra(UtilConst.EXTRA_UTILITY_ACTION, utilityAction);
        startActivity(intent);
    }

    public static class DefaultDeviceInfoDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.title_info);
            // Only the "set" message includes the device name; the "cleared" message is fixed
            // text.
            if (args.getBoolean(EXTRA_IS_DEFAULT)) {
                builder.setMessage(getString(R.string.main_text_default_device_set, args.getString(EXTRA_NAME)));
            } else {
                builder.setMessage(R.string.main_text_default_device_cleared);
            }
            builder.setPositiveButton(R.string.action_ok, null);
            // Writes false to the same preference that showDefaultDeviceInfoDialog checks, which
            // stops later dialogs. Both buttons also close this dialog.
            builder.setNeutralButton(R.string.devicelist_tips_dont_show_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean(UtilConst.PREF_MAIN_DEFAULT_DEVICE_INFO, false).apply();
                }
            });
            return builder.create();
        }
    }

    public static class RemoveDeviceDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Declared final so the click listener can read the MAC address from it.
            final Bundle args = getArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.action_item_remove);
            builder.setMessage(getString(R.string.main_text_remove_device, args.getString(EXTRA_NAME)));
            builder.setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The host is looked up at click time, so a recreated activity receives the
                    // call. With no host attached, the tap removes nothing.
                    MainActivity a = (MainActivity) getActivity();
                    if (a != null) {
                        a.removeDevice(args.getString(UtilConst.EXTRA_MAC_ADDRESS));
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            return builder.create();
        }
    }
}
