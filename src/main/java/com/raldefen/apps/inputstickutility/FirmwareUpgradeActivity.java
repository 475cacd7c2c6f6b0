/*
 * Lets the user pick one of three bundled firmware images and write it to a stored device over a
 * Bluetooth connection. The flash button leads to startFlashing(), which opens a
 * BTConnectionManager built around a BootloaderInitManager. A successful command 3 reply then
 * makes startFlashing(int) read the image and queue every packet. After the first send,
 * onRaldeFenData sends one more queued packet per successful reply. The fields flashing,
 * updateQueue and mManager are shared by these callbacks, disconnect() resets them and the UI, and
 * the new version is saved to DeviceDatabase only once the queue empties.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.api.BTConnectionManager;
import com.raldefen.api.RaldeFenDataListener;
import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.Packet;
import com.raldefen.api.Util;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.apps.inputstickutility.firmware.BootloaderInfo;
import com.raldefen.apps.inputstickutility.firmware.BootloaderInitManager;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.utils.FirmwareHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.CRC32;

public class FirmwareUpgradeActivity extends Activity implements RaldeFenStateListener, RaldeFenDataListener{

	/**
	 * LATEST_VERSION is shown in the upgrade prompt of FirmwareUpgradeDialogActivity, and
	 * LATEST_VERSION_KEY prefixes the per-device preference key built by getKey.
	 */
	public static final String LATEST_VERSION = "0.99";
	public static final int LATEST_VERSION_CODE = 99;
	public static final String LATEST_VERSION_KEY = "remind_0_99";
	
	private BTConnectionManager mManager;
	
	private TextView textViewUpgradeStatus;
	private RadioButton radioFw099, radioFw100, radioFw110;
	private ProgressBar progressBarUpgrade;
	private Button buttonFlash;
	/**
	 * Set by startFlashing() and cleared by the first successful command 3 reply, so each button
	 * press starts at most one packet sequence.
	 */
	private boolean flashingButtonPressed;
	
	private int firmwareId;
	/**
	 * Written to the device record only after the whole queue has been sent.
	 */
	private int versionToSet;
	/**
	 * Pages needed including the 8 bootloader pages, compared with the bootloader's reported
	 * capacity; at most 56 + 8 = 64, so it fits in a byte.
	 */
	private byte flashRequired;
	
	/**
	 * Packets still to send; the head is removed as soon as it is sent.
	 */
	private Vector<Packet> updateQueue;
	
	private int id;
	private DeviceData device;
	private DeviceDatabase db;
	/**
	 * True from when the queue is built until it drains, an error occurs or the link drops; it
	 * switches onRaldeFenData between flashing replies and waiting for the bootloader.
	 */
	private boolean flashing;
	
	private BootloaderInfo bootloaderInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_upgrade);
		db = DeviceDatabase.getInstance();
		
		radioFw099 = (RadioButton) findViewById(R.id.radioFw099);
		radioFw099.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	selectFirmware();
            }
        });
		radioFw100 = (RadioButton) findViewById(R.id.radioFw100);
		radioFw100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	selectFirmware();
            }
        });
		radioFw110 = (RadioButton) findViewById(R.id.radioFw110);
		radioFw110.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	selectFirmware();
            }
        });
		
		
		textViewUpgradeStatus = (TextView) findViewById(R.id.textViewUpgradeStatus);
		progressBarUpgrade = (ProgressBar) findViewById(R.id.progressBarUpgrade);
		progressBarUpgrade.setIndeterminate(false);
		progressBarUpgrade.setVisibility(View.INVISIBLE);
		
		
		buttonFlash = (Button) findViewById(R.id.buttonFlash);
		flashingButtonPressed = false;
		buttonFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	flashClicked();
            }
        });
		
		Intent intent = getIntent();
		 
		id = intent.getIntExtra("id", -1);
		boolean disable = intent.getBooleanExtra("disable", false);
		
		// The dialog activity sets "disable", which asks a running service to drop its connection
		// before this activity opens its own.
		if (disable) {
			if (RaldeFenService.isInUse()) {
				startService(new Intent(this, RaldeFenService.class).setAction(RaldeFenService.ACTION_SERVICE_FORCE_DISCONNECT));
			}
		}
		
		device = DeviceDatabase.getDevice(this, id);
		if (device != null) {
			clearStatusLog();
			buttonFlash.setEnabled(true);
			setTitle(getString(R.string.firmwareupgrade_title_main) + ": " + device.getName());
			
			// With no stored key the user is told the device is locked; flashing still proceeds,
			// just without a password packet.
			if (device.getKey() == null) {
				SecurityDialogs.displaySimpleDialog(this, R.string.info, R.string.firmwareupgrade_text_locked_info, null);
			}
		} else {
			textViewUpgradeStatus.setText("No such device");
			buttonFlash.setEnabled(false);
		}
		
		// Picks up whichever radio is checked at start; with none checked firmwareId and
		// versionToSet stay 0.
		selectFirmware(); //select initial fw
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Separate if checks rather than else-if; with no button checked the previous values are kept.
	 */
	private void selectFirmware() {
		if (radioFw099.isChecked()) {
			firmwareId = R.raw.fw099c1;
			versionToSet = 99;
		}
		if (radioFw100.isChecked()) {
			firmwareId = R.raw.fw100v1;
			versionToSet = 100;
		}
		if (radioFw110.isChecked()) {
			firmwareId = R.raw.fw110v1;			
			versionToSet = 110;
		}
	}
	
	private void clearStatusLog() {
		textViewUpgradeStatus.setText(R.string.firmwareupgrade_text_warning);
	}
	
	/**
	 * If the service still holds a connection the user is asked to force a disconnect instead of
	 * connecting here.
	 */
	private void flashClicked() {
		if (RaldeFenService.isInUse()) {
			SecurityDialogs.forceDisconnectDialog(this); 
		} else {
			startFlashing();
		}
	}
	
	/**
	 * Builds "remind_0_99_" followed by the device MAC address; the dialog activity stores false
	 * under it for "do not remind".
	 */
	public static String getKey(DeviceData device) {
		return LATEST_VERSION_KEY + "_" + device.getMacAddress();
	}
	
	
	/**
	 * Only opens the connection; the packet queue is built later, when the command 3 reply arrives
	 * in onRaldeFenData.
	 */
	private void startFlashing() {
		flashingButtonPressed = true;
		buttonFlash.setEnabled(false);
		progressBarUpgrade.setVisibility(View.VISIBLE);
		progressBarUpgrade.setIndeterminate(true);
		clearStatusLog();
		
		
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean reflection = sharedPref.getBoolean("settings_bt_reflections", false);
	    boolean silentEnable = sharedPref.getBoolean("settings_bt_silent_enable", false);
	    
	    // The preference holds seconds, so "45" gives 45000 ms; a non-numeric value keeps the
	    // 30000 ms default.
	    int timeout = 30000;
	    try {
		    timeout = 1000 * Integer.parseInt(sharedPref.getString("settings_bt_timeout", "30"));	
		} catch (NumberFormatException ex) { 
			//ignore
		}

		//bootloader init uses the stored device key
		mManager = new BTConnectionManager(
				new BootloaderInitManager(device.getKey()),
				getApplication(),
				device.getMacAddress(), 
				device.getKey(), 
				device.isLowEnergy()
		);
		
		// Listeners are added before connect so the connection's state and data callbacks reach
		// this activity.
		mManager.addDataListener(this);
		mManager.addStateListener(this);
	    mManager.connect(reflection, timeout, silentEnable);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The screen is kept on only while this activity is in the foreground.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}	
	
	@Override
	public void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// While flashing, Back asks for confirmation, and closeListener then disconnects and
		// finishes.
		if (flashing) {
			SecurityDialogs.displayYesNoDialog(this, R.string.dialog_title_fwupg, R.string.firmwareupgrade_text_abort, closeListener, null);
		} else {
			disconnect();
			super.onBackPressed();
		}
    }
	
	@Override
	public void onRaldeFenData(byte[] data) {
		// Byte 0 is the command being answered and byte 1 its result; 0x01 is treated as success.
		byte cmd = data[0];
		byte resp = data[1];
		Util.printHex(data);
		if (flashing) {
			// Each successful reply advances progress by one, against a maximum equal to the queue
			// size when flashing started.
			if (resp == 0x01) {
				progressBarUpgrade.incrementProgressBy(1);
				// Command 5 is the first queued packet, so its reply arrives before any page is
				// written; if the image needs more pages than the reported capacity, the queue is
				// emptied and the link closed.
				if (cmd == 5) { 
					bootloaderInfo = new BootloaderInfo(data);
					textViewUpgradeStatus.append("\n" + bootloaderInfo);
					textViewUpgradeStatus.append("\n");
					if (flashRequired > bootloaderInfo.getFlashCapacity()) {
						textViewUpgradeStatus.append("\nNot enough flash memory available");
						textViewUpgradeStatus.append("\nRequired: " + flashRequired + " [KB]");
						updateQueue.removeAllElements();
						flashing = false;
						textViewUpgradeStatus.append("\nFailed!");
						buttonFlash.setEnabled(false);
						disconnect();
					}
				}
				if (cmd == 8) {
					textViewUpgradeStatus.append(".");
				}
				if (cmd == 20) {
					textViewUpgradeStatus.append("\nSetting password [ok]");
				}				
				if (cmd == 4) {
					textViewUpgradeStatus.append("\nRun main firmware [ok]");
				}
				
				
				// The next packet goes out only after a successful reply, so at most one packet is
				// awaiting an answer.
				if (!updateQueue.isEmpty()) {
					mManager.sendPacket(updateQueue.firstElement());
					updateQueue.removeElementAt(0);
					
					// Completion is declared as soon as the last packet has been sent.
					if (updateQueue.isEmpty()) {
						flashing = false;
						progressBarUpgrade.setProgress(progressBarUpgrade.getMax());
						textViewUpgradeStatus.append("\nDone [ok]");
						buttonFlash.setEnabled(false);
						device.setFirmwareVersion(versionToSet);
						DeviceDatabase.editDevice(this, device, id);
						
						disconnect(); //disconnect only after flashing is complete
						SecurityDialogs.displaySimpleDialog(this, R.string.dialog_title_fwupg, R.string.firmwareupgrade_text_success, closeListener);
					}
				}
			} else { //flash error 
				// Failure replies to commands 47, 22, 31 and 16 do not stop flashing; command 20
				// reports a password failure and any other aborts through displayError, which
				// disconnects.
				if (cmd == 47 || cmd == 22 || cmd == 31) {
					//these can be ignored
				} else if (cmd == 20) {
					displayError("\nFailed to set password", 0);
				} else if (cmd == 16) {
					//ignored
				} else {
					displayError("\nFailed to flash FW (" + cmd + "," + resp + ")", 0);
				}
			}
		} else {
			if (cmd == 3) { //run bootloader
				if (resp == 0x01) { //run bootloader packet ok
					// Checked so a repeated command 3 reply does not rebuild and restart the
					// queue.
					if (flashingButtonPressed) {
						textViewUpgradeStatus.append("\nRun bootloader [ok]");
						buttonFlash.setEnabled(false);
						flashingButtonPressed = false;
						startFlashing(firmwareId);
					}
				} else { //run bootloader packet fail
					displayError("\n\n" + getString(R.string.dialog_title_locked) + "\n" + getString(R.string.firmwareupgrade_text_locked_info), 0);
				}
			}
		}
	}

	@Override
	public void onStateChanged(int newState) {
		// State codes follow the inline notes; on error the manager's code is read before
		// displayError disconnects and clears mManager.
		switch (newState) {
			case 2: { //connecting
				buttonFlash.setEnabled(false);
				textViewUpgradeStatus.append("\nConnecting...");
				break;
			}
			case 0: { //disconnected
				buttonFlash.setEnabled(true);
				progressBarUpgrade.setIndeterminate(false);
				textViewUpgradeStatus.append("\nDisconnected");
				flashing = false;
				break;
			}
			case 3: { //connected
				textViewUpgradeStatus.append("\nConnected");
				buttonFlash.setEnabled(false);
				break;
			}
			
			case 1: { //error
				buttonFlash.setEnabled(true);
				progressBarUpgrade.setIndeterminate(false);
				displayError("\nFailed to flash FW", mManager.getErrorCode());
				break;
			}
			
		}
	}

	//Close Listener////////////////////////////////////////////////////////////////////////////////
	private final DialogInterface.OnClickListener closeListener = new CloseOnClickListener();   
	/**
	 * Disconnects and finishes; used for both the abort confirmation and the success dialog.
	 */
	private final class CloseOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        	disconnect();
    		finish();
        }
    }
	
	//Proceed Listener////////////////////////////////////////////////////////////////////////////////
	private final DialogInterface.OnClickListener proceedListener = new ProceedOnClickListener();   
	/**
	 * Re-runs flashClicked, so the service-in-use check is repeated.
	 */
	private final class ProceedOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        	flashClicked();
        }
    }
	
	
	/**
	 * Does nothing once mManager is null, so later calls after the first have no effect; listeners
	 * are removed first so callbacks from the closing connection no longer reach this activity.
	 */
	private void disconnect() {
		if (mManager != null) {
			mManager.removeDataListener(this);
			mManager.removeStateListener(this);
			mManager.disconnect();
			mManager = null;		
			
			buttonFlash.setEnabled(true);
			progressBarUpgrade.setIndeterminate(false);
			progressBarUpgrade.setProgress(0);
			textViewUpgradeStatus.append("\nDisconnected");
			flashing = false;
		}
	}
	
	/**
	 * Always ends by disconnecting; an errorCode of 0 means no library error text is added.
	 */
	private void displayError(String customMessage, int errorCode) {
		if (customMessage != null) {
			textViewUpgradeStatus.append(customMessage);
		}
		if (errorCode != 0) {
		    textViewUpgradeStatus.append("\n" + RaldeFenError.getFullErrorMessage(errorCode));
		}
		Toast.makeText(this, "Try again?", Toast.LENGTH_LONG).show();
		
		disconnect();
	}
	
	/**
	 * Here id is a raw resource id, not the device id field.
	 */
	private void startFlashing(int id) {
		InputStream is = null;
		try {
			is = getResources().openRawResource(id);
			int i, cnt;
			// The 56 KB buffer is prefilled with 0xFF, so the unused tail of the last page is sent
			// and checksummed as 0xFF.
			final int flashSize = 56*1024;
	    	byte[] firmwareData = new byte[flashSize]; //56kB
	    	for (i = 0; i < firmwareData.length; i++) {
	    		firmwareData[i] = (byte) 0xFF; //fill with 0xFF
	    	}
			// The returned cnt is taken as the image length in bytes.
			cnt = FirmwareHelper.readImage(is, firmwareData);
			
			// Rounds up to whole 1024-byte pages: 10000 bytes gives 9 full pages (9216 bytes) plus
			// a remainder, so 10 pages.
			int cntPages = cnt / 1024;
			if (cntPages * 1024 != cnt) {
				cntPages++;
			}
			
			int maxPage = cntPages;
			
			// For example 10 image pages give 18.
			flashRequired = (byte)(maxPage + 8); //bootloader takes 8 pages: 0-7
			textViewUpgradeStatus.append("\nBytes: " + cnt + "B, pages: " + cntPages);
			
			updateQueue = new Vector<Packet>();
	    	// Command 5 returns bootloader info and is checked in onRaldeFenData; command 6 is
	    	// sent with argument 0x01.
	    	updateQueue.add(new Packet(true, (byte)5, (byte)0));
	    	updateQueue.add(new Packet(true, (byte)6, (byte)0x01));
			
			// A 256-byte header block: bytes 0-3 hold the CRC32, byte 4 the page count, the rest
			// zero.
			byte[] tmp = new byte[256];
			
			//init flash action
			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			tmp[3] = 0x00;
			tmp[4] = (byte)maxPage; 
			tmp[5] = 0x00;
	    	tmp[6] = 0x00;
	    	tmp[7] = 0x00;
	    	
		    // Covers maxPage whole pages including 0xFF padding, e.g. 10 pages checks 10240 bytes.
		    CRC32 crc = new CRC32();
		    crc.reset();
		    crc.update(firmwareData, 0, maxPage*1024);
		    long crcValue = crc.getValue();
		    // CRC32 is stored little-endian, lowest byte first.
		    tmp[0] = (byte) (crcValue & 0x000000FF);
		    crcValue = (crcValue >> 8);
		    tmp[1] = (byte) (crcValue & 0x000000FF);
		    crcValue = (crcValue >> 8);
		    tmp[2] = (byte) (crcValue & 0x000000FF);
		    crcValue = (crcValue >> 8);
		    tmp[3] = (byte) (crcValue & 0x000000FF);		
		    // The header goes out as four 256-byte parts numbered 0-3, followed by command 8 with
		    // 4, the same pairing the loop below uses with page numbers.
		    Packet p = new Packet(true, (byte)7, (byte)0x00);
	    	p.addBytes(tmp);
	    	updateQueue.add(p);
	    	p = new Packet(true, (byte)7, (byte)0x01);
	    	p.addBytes(tmp);
	    	updateQueue.add(p);
	    	p = new Packet(true, (byte)7, (byte)0x02);
	    	p.addBytes(tmp);
	    	updateQueue.add(p);
	    	p = new Packet(true, (byte)7, (byte)0x03);
	    	p.addBytes(tmp);
	    	updateQueue.add(p);
	    	
	    	updateQueue.add(new Packet(true, (byte)8, (byte)0x04));
	    	
	    	//packets -->
	    	int fwPage = 8; //firmware starts from page 8
	    	int offset = 0; //position in original firmware file
	    	int part = 0;
	    	do {
	    		tmp = new byte[256];
	    		System.arraycopy(firmwareData, offset, tmp, 0, 256);
	    		p = new Packet(true, (byte)7, (byte) part);
		    	p.addBytes(tmp);
		    	updateQueue.add(p);
	    		
	    		offset += 256;
	    		
	    		part++;
	    		if (part == 4) {
	    			updateQueue.add(new Packet(true, (byte)8, (byte) fwPage));
	    			fwPage++;
	    			part = 0;
	    		}
	    	} while (fwPage != maxPage + 8);
	    	//packets <--
	    	
	    	updateQueue.add(new Packet(true, (byte)4));
	    	updateQueue.add(new Packet(true, (byte)16));
	    	
	    	//set password if available
	    	if (device.getKey() != null) {
	    		p = new Packet(true, (byte)20, (byte)0x01);
	    		p.addBytes(device.getKey());
		    	updateQueue.add(p);
		    	
		    	
		    	p = new Packet(true, (byte)16);
		    	updateQueue.add(p);
	    	}
	    	
	    	// Set before the first send so its reply is handled as a flashing reply; for 10 pages
	    	// the queue holds 59 packets, or 61 with a key.
	    	flashing = true;
			progressBarUpgrade.setIndeterminate(false);
			progressBarUpgrade.setProgress(0);
			progressBarUpgrade.setMax(updateQueue.size());
	    	mManager.sendPacket(updateQueue.firstElement());
			updateQueue.removeElementAt(0);
			

			
			
		} catch (Exception e) {
			e.printStackTrace();
			progressBarUpgrade.setIndeterminate(false);
			displayError("\nFailed to flash FW (exception)", 0);
			
		} finally {
			if (is != null) {
		        try {
		            is.close();
		        } catch (final IOException e) {}
		        is = null;
			}
		}
		
	}
	
	
	
	
	
	
	
}
