/*
 * Runs a restore procedure on the connected device while its state is 4, and shows its progress
 * from byte packets sent back by the device. On resume the activity registers itself with
 * ConfigurationHelper as both state and data listener, and it removes itself on pause. A state
 * change goes to manageUI, which closes the activity whenever the state is not 4. In
 * onRaldeFenData, command 47 refreshes the shared HIDInfo, 21 is the start reply, and 22 carries
 * progress that updateRestoreStatus draws into the lock-key views and the status line. On success,
 * finishRestore clears the stored key and saves the device, then shows a dialog whose OK closes
 * the activity.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raldefen.api.HIDInfo;
import com.raldefen.api.RaldeFenDataListener;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.apps.inputstickutility.database.DeviceData;

@SuppressLint({"DefaultLocale"})
public class RestoreActivity extends Activity implements RaldeFenStateListener, RaldeFenDataListener {
	
	public static final int MY_GREEN = 0xFF00CC00;

	private TextView textViewRestoreStatus, textViewRestoreNumLock, textViewRestoreCapsLock, textViewRestoreScrollLock;
	private CheckBox checkBoxRestoreWarnings, checkBoxRestoreKeepOn;
	private Button buttonRestoreAction;
	
	// Set from ConfigurationHelper in onCreate, before onResume registers for packets, so
	// finishRestore always has a device to modify.
	public static DeviceData device;
	
	private final MyOnClickListener checkBoxListener = new MyOnClickListener();
	private final DialogInterface.OnClickListener listener = new OkOnClickListener();
	
	// Passed to vibrate with repeat -1, so it plays once: no start delay, then four 100 ms pulses
	// separated by 100 ms gaps, ending in a 2000 ms off period.
	public final static long pattern[] = {0, 100, 100, 100, 100, 100, 100, 100, 2000};
	private Vibrator vibrator;
	

	// Cleared before each progress packet's three LED checks; updateLED sets it when any LED
	// differs from the state the packet requires.
	private boolean badLED;
	private HIDInfo mHIDInfo;
	
	// Limits the sound and vibration to once per stretch of under-30-second packets with a wrong
	// LED; it is rearmed as soon as time or LEDs are back in order.
	private boolean alreadyNotifiedAboutTimeout; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

    	textViewRestoreStatus = (TextView) findViewById(R.id.textViewRestoreStatus);
    	textViewRestoreNumLock = (TextView) findViewById(R.id.textViewRestoreNumLock);
    	textViewRestoreCapsLock = (TextView) findViewById(R.id.textViewRestoreCapsLock);
    	textViewRestoreScrollLock = (TextView) findViewById(R.id.textViewRestoreScrollLock);
    	
    	checkBoxRestoreWarnings = (CheckBox) findViewById(R.id.checkBoxRestoreWarnings);
    	checkBoxRestoreKeepOn = (CheckBox) findViewById(R.id.checkBoxRestoreKeepOn);
    	checkBoxRestoreKeepOn.setOnClickListener(checkBoxListener);
    	
        buttonRestoreAction = (Button) findViewById(R.id.buttonRestoreAction);
        buttonRestoreAction.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				if (ConfigurationHelper.isRestoreInProgress()){
					SecurityDialogs.cancelRestore(RestoreActivity.this);
				} else {
					SecurityDialogs.startRestore(RestoreActivity.this);
				}
			}
		});
        
        mHIDInfo = new HIDInfo();
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		
		device = ConfigurationHelper.getDevice();
        
		SecurityDialogs.displayRestoreSimpleNotification(this);
    }

	@Override
	public void onResume(){
		super.onResume();
		ConfigurationHelper.setListener(this, this);
		manageUI(ConfigurationHelper.getState());
		if (checkBoxRestoreKeepOn.isChecked()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Each resume starts with an empty black status line until the next progress packet
		// arrives.
		setRestoreStatusText("", false, false);
	}

	@Override
	protected void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ConfigurationHelper.removeListener();
		super.onPause();
	}

	public void manageUI(int state) {
		//only usable while the device is ready
		if (state != 4){
			// finish does not return early, so the button label is still updated below.
			finish();
		}
		manageButton(state);
	}

	private void manageButton(int state){
		if (ConfigurationHelper.isRestoreInProgress()){
			buttonRestoreAction.setText(R.string.cancel);
		} else {
			buttonRestoreAction.setText(R.string.start);
		}
	}

	// status 0 means in progress, 1 means finished, and any other value is a failure. In progress,
	// the status text changes only when timeLeft is above zero.
	public void updateRestoreStatus(HIDInfo mHIDInfo, byte status, byte progress, byte totalSteps, byte leds, int timeLeft){
		manageButton(ConfigurationHelper.getState());
		if (status == 0){
			//in progress
			if (ConfigurationHelper.isRestoreInProgress()){
				if (checkBoxRestoreKeepOn.isChecked()){
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				// Reset here so that a wrong LED from an earlier packet does not keep the warning
				// active.
				badLED = false;
				updateLED(mHIDInfo, leds, (byte) 1, textViewRestoreNumLock);
				updateLED(mHIDInfo, leds, (byte) 2, textViewRestoreCapsLock);
				updateLED(mHIDInfo, leds, (byte) 4, textViewRestoreScrollLock);
	
				String msg = getString(R.string.restore_text_progress) + " (" + progress + "/" + totalSteps + " " + getString(R.string.restore_text_steps) + ")\n";

				if (timeLeft > 0){
					msg += getString(R.string.restore_text_next_check) + ": " + String.valueOf(timeLeft) + "s";
					setRestoreStatusText(msg, false, false);
					
					// Example: timeLeft 20 with CapsLock wrong turns the text red; the sound and
					// vibration fire once if warnings are checked. timeLeft 45 with the same LEDs
					// stays black.
					if ((timeLeft < 30) && (badLED)){
						if ( (checkBoxRestoreWarnings.isChecked())  &&  (alreadyNotifiedAboutTimeout == false)){
							try {
								Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
								r.play();            	        	        	
							} catch (Exception e) {
								e.printStackTrace();
							}
							vibrator.vibrate(pattern, -1);
							alreadyNotifiedAboutTimeout = true;
						}
						setRestoreStatusText(msg, true, false);
					} else {
						alreadyNotifiedAboutTimeout = false;
						setRestoreStatusText(msg, false, false);
					}
				}
			}
			
		} else if (status == 1){
			//finished
			finishRestore();
		} else {
			//failed
			setRestoreStatusText(getString(R.string.restore_text_leds_fail), true, false);
			resetRestoreTextFields();
		}
	}

	// ledCode is one bit of the leds mask (1 Num, 2 Caps, 4 Scroll) and picks the label and
	// HIDInfo getter. Example: leds 0x03 requires Num and Caps ON and Scroll OFF; each view turns
	// green if the host state matches and red otherwise.
	private void updateLED(HIDInfo mHIDInfo, byte leds, byte ledCode, TextView tv){
		boolean isOn = false;
		boolean mustBeOn = false;
		
		if (ledCode == 1){
			tv.setText("NumLock\n");
			if (mHIDInfo != null){
				isOn = mHIDInfo.getNumLock();
			}
		} else if (ledCode == 2){
			tv.setText("CapsLock\n");
			if (mHIDInfo != null){
				isOn = mHIDInfo.getCapsLock();
			}
		} else if (ledCode == 4){
			tv.setText("ScrollLock\n");
			if (mHIDInfo != null){
				isOn = mHIDInfo.getScrollLock();
			}
		}

		//required state:
		if ((leds & ledCode) != 0){
			tv.append(getString(R.string.on).toUpperCase());
			mustBeOn = true;
		} else {
			tv.append(getString(R.string.off).toUpperCase());
			mustBeOn = false;
		}
		
		if (mHIDInfo != null){
			if (isOn == mustBeOn){
				tv.setTextColor(MY_GREEN);
			} else {
				tv.setTextColor(Color.RED);
				badLED = true;
			}
		} else {
			// Without HIDInfo the actual state is unknown, so the view is neither green nor red.
			tv.setTextColor(Color.BLACK);
		}
	}

	public void finishRestore(){
		// Removing the key and resetting verification status to 0 are persisted together by
		// updateDevice.
		device.setKey(null, null);
		device.setVerificationStatus(0);
		ConfigurationHelper.updateDevice();
		resetRestoreTextFields();
		setRestoreStatusText(getString(R.string.restore_text_next_success), false, true);
		SecurityDialogs.displaySimpleDialog(this, R.string.dialog_title_info, R.string.restore_text_remove, listener);
	}

	private void resetRestoreTextFields() {
		textViewRestoreNumLock.setText("");
		textViewRestoreCapsLock.setText("");
		textViewRestoreScrollLock.setText("");
	}
	
	private void setRestoreStatusText(String msg, boolean isError, boolean isSuccess){
		textViewRestoreStatus.setText(msg);
		if (isError){
			textViewRestoreStatus.setTextColor(Color.RED);
		} else if (isSuccess){
			textViewRestoreStatus.setTextColor(Color.GREEN);
		} else {
			textViewRestoreStatus.setTextColor(Color.BLACK);
		}
	}
	
	@Override
	public void onRaldeFenData(byte[] data) {
		// Packets are read as a command byte followed by a response or status byte.
		byte cmd = data[0];
		byte resp = data[1];

		//HID info
		if (cmd == 47){
			mHIDInfo.update(data);
		}
		
		//restore start response
		if (cmd == 21){
			if (resp == 0x01){
				// A third byte of 0x01 means the device is already in the required state, so the
				// restore completes at once; any other value waits for progress packets.
				if (data[2] == 0x01){
					//ready
					finishRestore();
				}
			} else {
				SecurityDialogs.displaySimpleErrorDialog(this, R.string.security_text_action_failed, resp);
			}
		}
		
		//restore progress
		if (cmd == 22){
			// Progress packets shorter than 7 bytes are ignored.
			if (data.length >= 7){
				byte status = data[1];
				byte progress = data[2];
				byte totalSteps = data[3];
				byte leds = data[4];
				// Masked so that values above 127 stay positive: byte 0xC8 gives 200 seconds, not
				// -56.
				int timeLeft = data[5] & 0xff;
				updateRestoreStatus(mHIDInfo, status, progress, totalSteps, leds, timeLeft);
			}
		}
	}
	
	private final class OkOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog,
                            final int which) {
        	
        	RestoreActivity.this.finish();
        }
    }
	
	// Applies the keep-screen-on choice immediately; onPause clears the flag and onResume restores
	// it if the box is still checked.
	private class MyOnClickListener implements View.OnClickListener {
		public void onClick(View v){
	    	if (checkBoxRestoreKeepOn.isChecked()){
	    		RestoreActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	} else {
	    		RestoreActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	public void onStateChanged(int state) {
		manageUI(state);
}


}
