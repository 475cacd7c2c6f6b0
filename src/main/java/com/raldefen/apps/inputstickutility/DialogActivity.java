/*
 * Dialog-styled screen that either lets the user pick a device for RaldeFenService or shows
 * connection status. It picks when requestCode is 0 and the service state is 0. The intent extras
 * supply key, requestCode, state and errorCode. While resumed it registers itself through
 * setDialogListenr, and connectionStateNotify applies new states, redrawing through manageUI. A
 * pick or a cancel goes back to the service as a startService intent built in setMacResult.
 * onPause tells HIDService whether to reset its queue. checkSettings may pick a device without
 * user input, depending on the "settings_dialog" preference.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.api.Util;
import com.raldefen.apps.inputstickutility.adapters.DeviceListAdapter;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.apps.inputstickutility.service.HIDService;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.service.UserInterface;
import com.raldefen.apps.inputstickutility.utils.UtilConst;

/**
 * Shown to pick a device or to follow connection state. States match the comments in manageUI (0
 * disconnected to 4 connected). The choice goes back to RaldeFenService along with the received
 * key.
 */
public class DialogActivity extends Activity {

	/**
	 * Echoed back unchanged under EXTRA_DIALOG_KEY in every reply to the service.
	 */
	private int key;
	/**
	 * 0 means select mode and 1 means status mode; select mode is rewritten to 1 when the service
	 * is not disconnected.
	 */
	private int requestCode;
	private int state;
	private int errorCode;

	private String ask;
	private boolean autoHide;
	private DeviceDatabase db;

	private final DialogInterface.OnClickListener listener = new OkOnClickListener();
	private Button buttonDialogAction;
	private Button buttonDialogHide;
	private Button buttonDialogOpenApp;
	private ListView deviceList;
	private TextView textViewDialog;
	private ProgressBar progressBar;

	/**
	 * selected marks that a reply was already sent; failureOccured makes the next disconnect keep
	 * showing the error; resetServiceQueue is handed to HIDService on pause.
	 */
	private boolean selected, failureOccured, resetServiceQueue;

	public static final int RESULT_MAC = 2;
	public static final int RESULT_CANCEL = 3;
	public static final int RESULT_DISCONNECT = 4;

	/**
	 * Code from the last error state, shown again when the following disconnect arrives.
	 */
	private int lastErrorCode = 0;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout uses it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { // Android 3.0
			super.setTheme(android.R.style.Theme_Holo_Dialog);
		}

		setContentView(R.layout.activity_dialog);

		setResult(RESULT_CANCELED);

		db = DeviceDatabase.getInstance();
		progressBar = (ProgressBar) findViewById(R.id.progressBarDialog);
		textViewDialog = (TextView) findViewById(R.id.textViewDialog);
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.GONE);

		buttonDialogAction = (Button) findViewById(R.id.buttonDialogAction);
		buttonDialogAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// States 0 and 1 clear the state notification and close; 2 and 3 cancel the
				// connection attempt; 4 asks the service to disconnect.
				switch (state) {
				case 0: // disconnected
					UserInterface.cancelNotification(UtilConst.NOTIFICATION_ID_SERVICE_STATE);
					finish();
					break;
				case 1: // error
					UserInterface.cancelNotification(UtilConst.NOTIFICATION_ID_SERVICE_STATE);
					finish();
					break;
				case 2: // connecting
					startService(new Intent(DialogActivity.this, RaldeFenService.class).setAction(RaldeFenService.ACTION_SERVICE_CANCEL));
					break;
				case 3: // init
					startService(new Intent(DialogActivity.this, RaldeFenService.class).setAction(RaldeFenService.ACTION_SERVICE_CANCEL));
					break;
				case 4: // connected, ready
					startService(new Intent(DialogActivity.this, RaldeFenService.class).setAction(RaldeFenService.ACTION_SERVICE_DISCONNECT));
					break;
				}
			}
		});

		buttonDialogHide = (Button) findViewById(R.id.buttonDialogHide);
		buttonDialogHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The state notification is cleared only for an error; in other states it stays
				// after hiding.
				if (state == 1) { // error
					UserInterface.cancelNotification(UtilConst.NOTIFICATION_ID_SERVICE_STATE);
				}
				finish();
			}
		});

		buttonDialogOpenApp = (Button) findViewById(R.id.buttonDialogOpenApp);
		buttonDialogOpenApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent(DialogActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});

		deviceList = (ListView) findViewById(R.id.listView);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				final DeviceData device = DeviceDatabase.getDevice(DialogActivity.this, pos);
				if (device != null) {
					setMacResult(device);
				}
			}
		});

		// Must run before checkSettings, which reads ask.
		loadSettings();

		Intent i = getIntent();
		final Bundle b = i.getExtras();

		Util.log(262144, "Dialog: onCreate");

		if (b != null) {
			// Missing extras default to 0, which means select mode, disconnected, no error.
			key = b.getInt("key", 0);
			requestCode = b.getInt("requestCode", 0);
			state = b.getInt("state", 0);
			errorCode = b.getInt("errorCode", 0);

			Util.log(262144, "requestCode: " + requestCode + " state: " + state);

			if (requestCode == 0) { // user selection dialog (select mode)
				// The live service state overrides the extra. For example, opening in select mode
				// while the service is in state 2 switches to status mode with a disabled list
				// showing the current device.
				state = RaldeFenService.getState();
				if (state == 0) {
					setTitle(R.string.dialogactivity_title_select);
					failureOccured = false;
					selected = false;
					refreshList(null, true);
					checkSettings();
				} else { // user selection dialog (status mode)
					requestCode = 1;
				}
			}
			// Intentionally not an else, so a select request rewritten above also runs the status
			// setup.
			if (requestCode == 1) { // device selection list dialog
									// (connecting/connected/disconnecting)
				refreshList(RaldeFenService.getName(), false);
				setTitle(R.string.dialogactivity_title_status);
			}

			manageUI(state, errorCode);

			// When already connected, pausing must not reset the service queue; otherwise it
			// resets unless a pick clears the flag.
			if (state == 4) { // already connected
				resetServiceQueue = false;
			} else {
				resetServiceQueue = true;
			}

		} else {
			Util.log(262144, "Dialog: null bundle");
			Toast.makeText(this, "RaldeFenUtility: NULL BUNDLE!", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * activeDevice is passed to the adapter; enabled decides whether items can be tapped.
	 */
	private void refreshList(String activeDevice, boolean enabled) {
		DeviceListAdapter adapter = new DeviceListAdapter(this, DeviceDatabase.getDevices(this), activeDevice);
		deviceList.setAdapter(adapter);
		deviceList.setEnabled(enabled);
	}

	private void loadSettings() {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		ask = sharedPref.getString("settings_dialog", "CONDITIONAL");
		autoHide = sharedPref.getBoolean("settings_auto_hide_dialog", true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.log(262144, "Dialog: onResume");
		// Registration is undone in onPause, so only a visible dialog receives notifications.
		RaldeFenService.setDialogListenr(this);
		loadSettings();
	}

	@Override
	public void onPause() {
		Util.log(262144, "Dialog: onPause");
		RaldeFenService.setDialogListenr(null);
		// resetServiceQueue is false after any reply from setMacResult or when the dialog opened
		// while connected.
		HIDService.onDialogCancelled(resetServiceQueue); // force reset or not
		// Leaving select mode without a pick still answers the service, with type 3 and no name,
		// so requestCode 0 always gets a reply when the service asked (started with its extras).
		if (!selected) { // closed without selecting any item
			if ((requestCode == 0) && (getIntent().getExtras() != null)) {
				setMacResult(null);
			}
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Util.log(262144, "Dialog: onDestroy");
		super.onDestroy();
	}

	/**
	 * With "NEVER" the default device is used, and a null default leaves the choice to the user;
	 * with "CONDITIONAL" a device is chosen only when exactly one exists; any other value always
	 * asks. An empty database offers to open AddDeviceActivity instead.
	 */
	private void checkSettings() {

		if (DeviceDatabase.getDevicesCount(this) > 0) {
			DeviceData device = null;

			if (ask.equals("NEVER")) {
				device = DeviceDatabase.getDefaultDevice(this);
			} else if (ask.equals("CONDITIONAL")) {
				if (DeviceDatabase.getDevicesCount(this) == 1) {
					device = DeviceDatabase.getDevice(this, 0);
				}
			}
			if (device != null) {
				setMacResult(device);
			}
		} else {
			SecurityDialogs.displayYesNoDialog(this, R.string.dialog_title_no_devices, R.string.database_text_no_devices, listener, null);
		}
	}

	public void manageUI(int state, int errorCode) {
		switch (state) {
		case 0: // disconnected
			progressBar.setIndeterminate(false);
			progressBar.setVisibility(View.GONE);
			textViewDialog.setText(R.string.disconnected);
			buttonDialogAction.setVisibility(View.INVISIBLE);
			break;
		case 1: // error
			progressBar.setIndeterminate(false);
			progressBar.setVisibility(View.GONE);
			// The code is shown in hex; for example errorCode 26 appears as "(1a)" before the full
			// message.
			textViewDialog.setText(getString(R.string.error) + ": (" + Integer.toHexString(errorCode) + ") : " + RaldeFenError.getFullErrorMessage(errorCode));
			buttonDialogAction.setVisibility(View.INVISIBLE);
			break;
		case 2: // connecting
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
			textViewDialog.setText(R.string.connecting);
			buttonDialogAction.setVisibility(View.VISIBLE);
			buttonDialogAction.setText(R.string.cancel);
			break;
		case 3: // init
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
			textViewDialog.setText(R.string.init);
			buttonDialogAction.setVisibility(View.VISIBLE);
			buttonDialogAction.setText(R.string.cancel);
			break;
		case 4: // connected, ready
			progressBar.setIndeterminate(false);
			progressBar.setVisibility(View.GONE);
			textViewDialog.setText(R.string.connected_ready);
			buttonDialogAction.setVisibility(View.VISIBLE);
			buttonDialogAction.setText(R.string.disconnect);
			break;
		default:
			break;
		}
	}

	/**
	 * The order of steps matters: after an error, state 0 first draws "disconnected", then is
	 * redrawn as the error. For example, state 1 with code 26 followed by state 0 keeps showing
	 * the 1a error. State 1 re-enables the list so another device can be picked.
	 */
	public void connectionStateNotify(int state, int errorCode) {
		this.state = state;
		manageUI(state, errorCode);
		if (state == 4) {
			finish();
		}
		if (state == 2) {
			refreshList(RaldeFenService.getName(), false);
		}

		if ((state == 0) && (failureOccured)) {
			failureOccured = false;
			manageUI(1, lastErrorCode);
		}

		if (state == 1) {
			lastErrorCode = errorCode;
			failureOccured = true;
			refreshList(null, true);
		}
	}

	/**
	 * Disables the list so no second pick can be sent, and sets selected so onPause does not send
	 * a cancel as well. A null device sends ACTION_SERVICE_CANCEL with type 3. A real device sends
	 * its name and MAC with type 2. Auto-hide closes the dialog only after a real pick.
	 */
	private void setMacResult(DeviceData device) {
		refreshList(null, false);
		selected = true;
		Intent i = new Intent(this, RaldeFenService.class);
		i.setAction((device == null) ? RaldeFenService.ACTION_SERVICE_CANCEL : RaldeFenService.ACTION_SERVICE_DEVICE_SELECTED);
		i.putExtra(RaldeFenService.EXTRA_DIALOG_KEY, key);
		if (device == null) {
			i.putExtra("type", RESULT_CANCEL);
		} else {
			i.putExtra("type", RESULT_MAC);
			i.putExtra("name", device.getName());
			i.putExtra(RaldeFenService.EXTRA_MAC, device.getMacAddress());
		}
		startService(i);
		resetServiceQueue = false;
		if (autoHide) {
			if (device != null) {
				finish();
			}
		}
	}

	/**
	 * Positive answer of the no-devices dialog: opens the add-device screen and closes this
	 * dialog.
	 */
	private final class OkOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final Intent intent = new Intent(DialogActivity.this, AddDeviceActivity.class);
			startActivity(intent);
			finish();
		}
	}

}
