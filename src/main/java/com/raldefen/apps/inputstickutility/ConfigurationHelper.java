/*
 * Keeps one static Bluetooth session with a stored device and turns its incoming command packets
 * into shared static state that screens read. connect resets the per-session fields, builds the
 * init manager, HID info and connection manager from the stored DeviceData and the preferences,
 * and registers the single instance as listener. Every event is handled here first and then passed
 * to whatever listeners setListener stored. Requested changes are staged in the toSet fields and
 * saved to the device database only when the device's reply confirms them. Command senders do
 * nothing while the manager is absent or not ready.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raldefen.api.BTConnectionManager;
import com.raldefen.api.HIDInfo;
import com.raldefen.api.RaldeFenDataListener;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.Packet;
import com.raldefen.api.Util;
import com.raldefen.api.init.DeviceInfo;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.apps.inputstickutility.firmware.FirmwareInitManager;
import com.raldefen.apps.inputstickutility.utils.UtilConst;

public class ConfigurationHelper implements RaldeFenStateListener, RaldeFenDataListener {

	public static final int PROBLEM_NONE =				0;
	public static final int PROBLEM_NO_KEY =     		1;
	public static final int PROBLEM_INVALID_KEY =		2;
	public static final int PROBLEM_NOT_PROTECTED =     3;
	
	public static final int UNLOCK_ERROR_NONE =			0;
	public static final int UNLOCK_ERROR_EXPIRED =		1;
	public static final int UNLOCK_ERROR_TIMEDOUT =		2;
	public static final int UNLOCK_ERROR_INTERRUPTED =  3;
	public static final int UNLOCK_ERROR_LIMIT =		4;
	
	
	public static BTConnectionManager mManager;
	public static Context mCtx;
	private static RaldeFenStateListener mStateListener;
	private static RaldeFenDataListener mDataListener;
	public static HIDInfo mHIDInfo;
	public static FirmwareInitManager mInitManager;
	private static ConfigurationHelper instance;
	/**
	 * -1 means unknown or check pending, and 0 is set when no check is needed or possible.
	 * Otherwise it holds the raw response byte of command 18 or 48, and isPrivileged treats 1 as
	 * passed.
	 */
	private static byte passwordStatus;
	public static DeviceData mDeviceData;
	public static DeviceInfo deviceInfo;
	private static boolean restoreInProgress;
	public static int mId;
	public static int errorCode;
	/**
	 * Staged key, password and pin wait here until the device confirms the change. updatePending
	 * guards the key and password so that only one confirmation commits them.
	 */
	private static byte[] toSetKey;
	private static String toSetPassword;
	private static String toSetPin;
	private static boolean updatePending;
	private static boolean unlockedInfoDisplayed;
	/**
	 * Sixteen 0xFF bytes, sent as the key when the device password is cleared and as the payload
	 * of the restore-start command.
	 */
	public final static byte[] EMPTY_KEY = new byte[]{(byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255};
	
	static {
        instance = new ConfigurationHelper();
	}
	
	public static ConfigurationHelper getInstance() {
        return instance;
    }
	
	private ConfigurationHelper() {
    }
	
	/**
	 * Must run before any call that uses mDeviceData, mInitManager or mManager. The resets below
	 * stop device info, staged changes or an error code from an earlier session carrying into this
	 * one.
	 */
	public static void connect(Context ctx, Application application, DeviceData deviceData, int id) {
		mCtx = ctx;
		mDeviceData = deviceData;
		mId = id;
		deviceInfo = null;
		passwordStatus = -1;
		toSetKey = null;
		toSetPassword = null;
		toSetPin = null;
		updatePending = false;
		unlockedInfoDisplayed = false;
		errorCode = 0;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean reflection = sharedPref.getBoolean("settings_bt_reflections", false);	
		boolean silentEnable = sharedPref.getBoolean("settings_bt_silent_enable", false);
		int timeout = 30000;
		// The preference is in seconds: "45" gives 45000 ms, while a non-numeric value keeps the
		// 30000 ms default.
		try {
			timeout = Integer.parseInt(sharedPref.getString("settings_bt_timeout", "30")) * 1000;
		} catch (NumberFormatException ex) { }
		
		mInitManager = new FirmwareInitManager(mDeviceData.getKey()); 
		mHIDInfo = new HIDInfo(); 
		mManager = new BTConnectionManager(mInitManager, application, mDeviceData.getMacAddress(), mDeviceData.getKey(), mDeviceData.isLowEnergy());
		// The instance registers before connect starts, so state and data events from this
		// connection reach it.
		mManager.addDataListener(instance);
		mManager.addStateListener(instance);
		mManager.connect(reflection, timeout, silentEnable);
	}
	
	/**
	 * Dropping the manager makes getState report 0 and sendPacket send nothing afterwards. The
	 * outside listener is told state 0 directly because the manager no longer reports to this
	 * class.
	 */
	public static void disconnect() {
		deviceInfo = null;
		if (mManager != null) {
			mManager.removeDataListener(instance);
			mManager.removeStateListener(instance);
			mManager.disconnect();
			mManager = null;
		}
		if (mStateListener != null) {
			mStateListener.onStateChanged(0); //idle
		}
	}

	public static DeviceData getDevice() {
		return mDeviceData;
	}
	
	public static DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	
	/**
	 * Writes the whole current DeviceData back under mId, so edits made on mDeviceData persist
	 * only through this call.
	 */
	public static void updateDevice() {
		DeviceDatabase.editDevice(mCtx, mDeviceData, mId);
	}
	
	private static void updatePin() {
		mDeviceData.setPairingPin(toSetPin);
		updateDevice();
		toSetPin = null;
	}
	
	/**
	 * Without a staged change this does nothing. Clearing the flag first means a second
	 * settings-changed reply cannot write the now-null staged key over the new one.
	 */
	private static void updatePassword() {
		if (updatePending) {
			updatePending = false;
			mDeviceData.setKey(toSetKey, toSetPassword);
			updateDevice();
			toSetKey = null;
			toSetPassword = null;
		}
	}
	
	public static void setListener(RaldeFenStateListener stateListener, RaldeFenDataListener dataListener) {
		mStateListener = stateListener;
		mDataListener = dataListener;
	}
	
	public static void removeListener() {
		mStateListener = null;
		mDataListener = null;
	}
	
	//interface methods
	@Override
	public void onStateChanged(int state) {
		// The error code is captured when state 1 arrives, so getErrorCode can hand it out once
		// later. Every state is then forwarded unchanged.
		if (state == 1) { //error
			errorCode = mManager.getErrorCode();
		}
		if (mStateListener != null) {
			mStateListener.onStateChanged(state);
		}
	}

	@Override
	public void onRaldeFenData(byte[] data) {
		// data must hold at least two bytes: the command in byte 0 and a response in byte 1.
		// Several checks may match one packet, and forwarding happens last so outside listeners
		// see the updated state.
		byte cmd = data[0];
		byte resp = data[1];
		// If the device is protected and a key is stored, a check is sent and passwordStatus stays
		// -1 until the 18 or 48 reply arrives. Otherwise it becomes 0 at once.
		if (cmd == 16) { //device info
			deviceInfo = mInitManager.getDeviceInfo();
			passwordStatus = -1;
			if (deviceInfo.isPasswordProtected()) {
				byte[] key = mDeviceData.getKey();
				if (key != null) {
					mInitManager.checkPassword(key);
				} else {
					passwordStatus = 0;
				}
			} else {
				passwordStatus = 0;
			}
		}
		if ((cmd == 18) || (cmd == 48)) { //password check result
			passwordStatus = resp;
		}
		// Every settings change re-reads device info. Only a reply of 1 commits the staged key and
		// password, so a refused change leaves them staged.
		if (cmd == 20)  { //settings changed
			refreshInfo();
			if (resp == 1) {
				updatePassword();
			}
		}
		if (cmd == 24) { //pin changed
			if (resp == 1) {
				updatePin();
			}
		}
		if (cmd == 47) { //descriptor data
			mHIDInfo.update(data);
		}
		// data[2] is read only when resp is 1. Resp 1 with data[2] 0 keeps the flag set by
		// startRestore, while resp 0, or resp 1 with data[2] 5, clears it.
		if ((cmd == 21) && ((resp != 1) || (data[2] != 0))) { //restore refused or done at once
			restoreInProgress = false;
		}
		if (cmd == 22) { //restore status
			// Status packets shorter than seven bytes are ignored. Otherwise status 0 marks the
			// restore as running and any other value ends it.
			if (data.length >= 7) {
				byte status = data[1];
				if (status != 0) {
					restoreInProgress = false;
				} else {
					restoreInProgress = true;
				}
			}
		}
		if (mDataListener != null) {
			mDataListener.onRaldeFenData(data);
		}
	}
	//end of interface methods
	
	public static int getState() {
		return (mManager != null) ? mManager.getState() : 0; 
	}
	
	/**
	 * Needs device info already received and a manager state of 3 or 4. getState returns 0 without
	 * a manager, so a disconnected helper is never ready.
	 */
	public static boolean isReady() {
		boolean result = false;
		if (deviceInfo != null) {
			if ((getState() == 4) || (getState() == 3)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Read-once: the code is reset to 0, so a second call returns 0 until another error state
	 * arrives.
	 */
	public static int getErrorCode() {
		int tmp = errorCode;
		if (errorCode != 0) {
			errorCode = 0;
		}
		return tmp;
	}
	
	/**
	 * True only when device info reports encryption support and the device either has no password
	 * or passed the check with status 1.
	 */
	public static boolean isPrivileged() {
		return ((supportsEncryption()) && (deviceInfo != null) && ((!deviceInfo.isPasswordProtected()) || (passwordStatus == 1)));
	}

	public static boolean isPasswordProtected() {
		return (deviceInfo != null) ? deviceInfo.isPasswordProtected(): false;
	}

	/**
	 * Returns -1 until device info arrives, even if passwordStatus still holds an older value.
	 */
	public static int getPasswordStatus() {
		return (deviceInfo != null) ? passwordStatus: -1;
	}

	public static boolean isUnlocked() {
		return deviceInfo.isUnlocked();
	}
	
	/**
	 * True at most once per connect, and only for firmware above 0x60 (0x61 qualifies, 0x60 does
	 * not). connect resets the flag.
	 */
	public static boolean displayUnlockedInfo() {
		boolean displayed = false;
		if (deviceInfo.getFirmwareVersion() > 0x60) { //unlocked since 0x61
			if (!unlockedInfoDisplayed) {
				unlockedInfoDisplayed = true;
				displayed = true;
			}
		}
		return displayed;
	}
	
	public static boolean isRestoreInProgress() {
		return restoreInProgress;
	}
	
	public static boolean supportsEncryption() {
		return (deviceInfo != null) ? deviceInfo.supportsEncryption() : false;
	}

	public static boolean supportsPinChange() {
		return (deviceInfo != null) ? deviceInfo.supportsPinChange() : false;
	}

	public static boolean supportsRestoreOptions() {
		return (deviceInfo != null) ? deviceInfo.supportsRestoreOptions() : false;
	}
	
	//commands
	private static boolean sendPacket(Packet p) {
		boolean sent = false;
		if ((mManager != null) && (mManager.isReady())) {
			mManager.sendPacket(p);
			sent = true;
		}
		return sent;
	}

	public static void refreshInfo() {
		sendPacket(new Packet(true, (byte)16));
	}
	
	/**
	 * Changes the app's key only. updatePassword commits at once without waiting for the device,
	 * then device info is re-read so the new key gets checked. A null password clears the stored
	 * key, and plainText false keeps only the derived key bytes.
	 */
	public static void setAppPassword(String password, boolean plainText) {
		if (password != null) {
			toSetKey = Util.getPasswordBytes(password);
			if (plainText) {
				toSetPassword = password;
			} else {
				toSetPassword = null;
			}
		} else {
			toSetKey = null;
			toSetPassword = null;
		}
		updatePending = true;
		updatePassword();  //set password even if failed to set password on device
		refreshInfo();
	}
	
	/**
	 * Sends subcommand 1 of command 20 with the new key, or EMPTY_KEY when password is null. The
	 * app copy is written only when the device answers command 20 with 1.
	 */
	public static void setAppAndDevPassword(String password, boolean plainText) {
		byte[] key;
		if (password != null) {
			key = Util.getPasswordBytes(password);
			toSetKey = key;
		} else {
			key = EMPTY_KEY;
			toSetKey = null;
		}
		if (plainText) {
			toSetPassword = password;
		} else {
			toSetPassword = null;
		}
		updatePending = true;
		sendPacket(new Packet(true, (byte)20, (byte)1, key));
	}
	
	/**
	 * The options are four 0xFF bytes, with the first changed to 0x55 when simple restore is not
	 * allowed. Clearing updatePending stops the command 20 reply for this change from committing a
	 * staged password.
	 */
	public static void setRestoreOptions(boolean allowSimpleRestore) {
		byte[] options = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
		if (!allowSimpleRestore) {
			options[0] = 0x55;
		}
		updatePending = false;
		sendPacket(new Packet(true, (byte)20, (byte)3, options));
	}
	
	/**
	 * Accepts 1 to UtilConst.VALIDATION_MAX_LENGTH_BT_NAME characters; name must not be null.
	 */
	public static boolean validateBTNameLength(String name) {
		return (name.length() > 0) && (name.length() <= UtilConst.VALIDATION_MAX_LENGTH_BT_NAME);
	}
	
	/**
	 * Only ASCII digits and letters pass, and an empty string passes too, so the length check is
	 * separate. "Stick1" passes; "My Stick" fails at the space.
	 */
	public static boolean validateBTNameChars(String name) {
		boolean isValid = true;
		for (int i = 0; i < name.length(); i++) {
			boolean validChar = false;
			char c = name.charAt(i);
			if ((c >= 0x30) && (c <= 0x39)) {
				validChar = true;
			}
			if ((c >= 0x61) && (c <= 0x7A)) {
				validChar = true;
			}
			if ((c >= 0x41) && (c <= 0x5A)) {
				validChar = true;
			}
			if (!validChar) {
				isValid = false;
				break;
			}
		}
		return isValid;
	}
	
	/**
	 * The payload is a length byte followed by one byte per char, each cast to its low 8 bits.
	 * Names should therefore pass both validate methods before this call.
	 */
	public static void setBTName(String name) {
		Packet p = new Packet(true, (byte)28, (byte)0);
		p.addByte((byte)name.length());
		for (int i = 0; i < name.length(); i++) {
			p.addByte((byte)name.charAt(i));
		}
		sendPacket(p);
	}
	
	/**
	 * A length byte of 4 precedes the digits' character codes. pin is staged and saved only when a
	 * command 24 reply of 1 arrives.
	 */
	public static void setPin(String pin, char d1, char d2, char d3, char d4) {
		toSetPin = pin;
		Packet p = new Packet(true, (byte)24, (byte)0);
		p.addByte((byte)4); //pin length
		p.addByte((byte)d1);
		p.addByte((byte)d2);
		p.addByte((byte)d3);
		p.addByte((byte)d4);
		sendPacket(p);
	}

	public static void refreshHID() {
		sendPacket(new Packet(true, (byte)32, (byte)0x00, null));
	}

	public static void startRestore() {
		// Set as soon as the packet is sent. The reply (command 21) or a later restore status
		// (command 22) corrects it.
		if (sendPacket(new Packet(true, (byte)21, (byte)1, EMPTY_KEY))) {
			restoreInProgress = true;
		}
	}
	
	/**
	 * The flag is cleared only when the cancel packet actually went out.
	 */
	public static void cancelRestore() {
		if (sendPacket(new Packet(true, (byte)21, (byte)0, null))) {
			restoreInProgress = false;
		}
	}
	
	/**
	 * Subcommand 2 of command 20. updatePending is cleared for the same reason as in
	 * setRestoreOptions.
	 */
	public static void setDeviceDescriptor(byte[] descriptor) {
		Packet p = new Packet(true, (byte)20, (byte)2);
		p.addBytes(descriptor);
		updatePending = false;
		sendPacket(p);
	}
	
	/**
	 * Command 23 queries use subcommands 2 and 3, matching the descriptor and restore-option
	 * setters of command 20.
	 */
	public static void getDeviceDescriptor() {
		Packet p = new Packet(true, (byte)23, (byte)2);
		sendPacket(p);
	}
	
	public static void getRestoreOptions() {
		Packet p = new Packet(true, (byte)23, (byte)3);
		sendPacket(p);
	}

}
