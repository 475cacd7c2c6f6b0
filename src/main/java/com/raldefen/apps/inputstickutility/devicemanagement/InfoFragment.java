/*
 * Shows the details of the device held by the hosting DeviceManagementActivity and offers buttons
 * that open the update, rename, access and security dialogs. The details are the name, firmware
 * version, MAC address with Bluetooth generation, connection, USB, access level and password
 * protection state. The view is built once in onCreateView, and every changing value is written by
 * refreshContent. That method runs on each resume and on each utility broadcast this fragment
 * listens to. The receiver is registered only between onResume and onPause, so changes made while
 * paused are picked up by the refresh in onResume. A rename goes through an edit dialog whose
 * result comes back to onEditDialogValueSet, which checks the device database before storing the
 * name.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.BluetoothHelper;
import com.raldefen.apps.inputstickutility.utils.DialogHelper;
import com.raldefen.apps.inputstickutility.utils.FirmwareHelper;
import com.raldefen.apps.inputstickutility.utils.InfoHelper;
import com.raldefen.apps.inputstickutility.utils.SecurityHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.apps.inputstickutility.widget.DefaultDeviceWidgetProvider;
import com.raldefen.utils.other.EditDialogFragment;

public class InfoFragment extends Fragment implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener, EditDialogFragment.EditDialogFragmentListener {

	private DeviceManagementActivity deviceManagementActivity;	
	private FragmentManager fm;
	
	private LocalBroadcastManager localBroadcastManager;
	private UtilityBroadcastReceiver utilityBroadcastReceiver;

	private TextView textViewInfoName;
	private TextView textViewInfoFirmwareVersion;
	private TextView textViewInfoMacAddress;
	private TextView textViewInfoConnectionState;
	private TextView textViewInfoUSBState;
	private TextView textViewInfoAccessLevel;
	private TextView textViewInfoSecurityStatus;

	private Button buttonInfoFirmwareUpdate;
	private Button buttonInfoEditName;
	private Button buttonInfoAccessLevelAction;
	private Button buttonInfoSecurityStatusInfo;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The cast throws ClassCastException unless the host is a DeviceManagementActivity; every
        // later use of deviceData, manager and firmwareManager relies on this reference.
        deviceManagementActivity = (DeviceManagementActivity) getActivity();
    	fm = deviceManagementActivity.getSupportFragmentManager();
    	
        localBroadcastManager = LocalBroadcastManager.getInstance(deviceManagementActivity);
        // The receiver forwards utility events to this fragment's listener methods; it is created
        // here but registered only in onResume.
        utilityBroadcastReceiver  = new UtilityBroadcastReceiver(deviceManagementActivity.manager, fm, this);
         
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.fragment_info, container, false);
	    
	    textViewInfoName = (TextView) v.findViewById(R.id.textViewInfoName);
	    textViewInfoFirmwareVersion = (TextView) v.findViewById(R.id.textViewInfoFirmwareVersion);
	    textViewInfoMacAddress = (TextView) v.findViewById(R.id.textViewInfoMacAddress);
	    textViewInfoConnectionState = (TextView) v.findViewById(R.id.textViewInfoConnectionState);
	    textViewInfoUSBState = (TextView) v.findViewById(R.id.textViewInfoUSBState);
	    textViewInfoAccessLevel = (TextView) v.findViewById(R.id.textViewInfoAccessLevel);
	    textViewInfoSecurityStatus = (TextView) v.findViewById(R.id.textViewInfoSecurityStatus);

	    // The name is written here and again after a rename in onEditDialogValueSet;
	    // refreshContent leaves it alone.
	    textViewInfoName.setText(deviceManagementActivity.deviceData.getName());

	    buttonInfoFirmwareUpdate = (Button) v.findViewById(R.id.buttonInfoFirmwareUpdate);	    
	    buttonInfoFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 FirmwareHelper.showFirmwareUpdateDialog(fm, deviceManagementActivity.deviceData);
			 }
	    });
	    
	    buttonInfoEditName = (Button) v.findViewById(R.id.buttonInfoEditName);
	    buttonInfoEditName.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  showEditNameDialog();
			  }
		  });
	    
	    buttonInfoAccessLevelAction = (Button) v.findViewById(R.id.buttonInfoAccessLevelAction);
	    buttonInfoAccessLevelAction.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  InfoHelper.showAccessLevelInfoDialog(getActivity(), fm, deviceManagementActivity.firmwareManager);
			  }
		  });
	    
	    buttonInfoSecurityStatusInfo = (Button) v.findViewById(R.id.buttonInfoSecurityStatusInfo);
	    buttonInfoSecurityStatusInfo.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  SecurityHelper.showSecurityActionDialog(fm, deviceManagementActivity.firmwareManager);
			  }
		  });
	        
	    return v;
	}

    @Override
    public void onResume(){
        super.onResume();
        localBroadcastManager.registerReceiver(utilityBroadcastReceiver, UtilityBroadcastReceiver.getIntentFilter());
        // The refresh catches up on any change that was broadcast while the fragment was paused
        // and not listening.
        refreshContent();
    }
    
    @Override
    public void onPause(){
    	// This pairs with the registration in onResume, so no broadcast-driven refresh runs while
    	// the fragment is paused.
    	localBroadcastManager.unregisterReceiver(utilityBroadcastReceiver);
    	super.onPause();
    }
	 
	@Override
	public boolean onUtilityStateChanged(int state, int errCode) {
		refreshContent();
		return true;
	}

	@Override
	public boolean onUtilityActionCompleted(int id, int result) {
		// Only the completion of init or re-authentication refreshes the view; other actions and
		// the result code are ignored here.
		if ( (id == UtilityFirmwareManager.ActionInit) || (id == UtilityFirmwareManager.ActionReAuthenticate) ) {
			refreshContent();
		}
		return true;
	}

	@Override
	public void onUtilityUSBStateChanged(int newState) {
		refreshContent();
	}

	@Override
	public void onUtilityPasswordProtectionStateUpdated(int newState) {
		refreshContent();		
	}
	
	/**
	 * Rewrites every changing field from deviceData, manager and firmwareManager. It touches views
	 * created in onCreateView, and it is called only from onResume and from broadcasts received
	 * while resumed, after those views exist.
	 */
	private void refreshContent() {		
		textViewInfoFirmwareVersion.setText(deviceManagementActivity.deviceData.getFirmwareVersionString());
		// The comparison is strict, so a version equal to UTILITY_MIN_RECOMMENDED_FIRMWARE_VERSION
		// counts as recent enough and hides the update button. INVISIBLE, unlike GONE, keeps the
		// button's space in the layout.
		if (deviceManagementActivity.deviceData.getFirmwareVersion() < UtilConst.UTILITY_MIN_RECOMMENDED_FIRMWARE_VERSION) {
			buttonInfoFirmwareUpdate.setVisibility(View.VISIBLE);
			textViewInfoFirmwareVersion.setTextColor(getResources().getColor(R.color.colorRecommendation));
		} else {
			buttonInfoFirmwareUpdate.setVisibility(View.INVISIBLE);
			textViewInfoFirmwareVersion.setTextColor(getResources().getColor(R.color.colorSecondaryText));
		}
		// The suffix gives the Bluetooth generation: a Bluetooth LE device gets " (BT4.0)"
		// appended, and any other device gets " (BT2.0)".
		String mac = deviceManagementActivity.deviceData.getMacAddress();    
    	if (deviceManagementActivity.deviceData.isBluetoothLE()) {
    		mac = mac + " (BT4.0)";
    	} else {
    		mac = mac + " (BT2.0)";
    	}
    	textViewInfoMacAddress.setText(mac);
    	textViewInfoConnectionState.setText(BluetoothHelper.getBluetoothConnectionStateResId(deviceManagementActivity.manager));
    	
    	textViewInfoUSBState.setText(InfoHelper.getUSBStatusResId(deviceManagementActivity.manager));

    	textViewInfoAccessLevel.setText(InfoHelper.getAccessLevelStatusResId(deviceManagementActivity.manager, deviceManagementActivity.firmwareManager));
    	int accessLevel = deviceManagementActivity.firmwareManager.getAccessLevel();
    	// No access is shown in red, and bootloader and limited access share an orange; the action
    	// button is shown for these three. Disconnected and full access hide the button and use
    	// the secondary colour. A value that matches no case leaves the button and colour as they
    	// were last set.
    	switch (accessLevel) {
		case UtilityFirmwareManager.AccessDisconnected:
			buttonInfoAccessLevelAction.setVisibility(View.INVISIBLE);
			textViewInfoAccessLevel.setTextColor(getResources().getColor(R.color.colorSecondaryText));
			break;
		case UtilityFirmwareManager.AccessBootloader:
			buttonInfoAccessLevelAction.setVisibility(View.VISIBLE);
			textViewInfoAccessLevel.setTextColor(Color.rgb(247, 152, 98));
			break;
		case UtilityFirmwareManager.AccessNone:
			buttonInfoAccessLevelAction.setVisibility(View.VISIBLE);
			textViewInfoAccessLevel.setTextColor(Color.RED);
			break;
		case UtilityFirmwareManager.AccessLimited:
			buttonInfoAccessLevelAction.setVisibility(View.VISIBLE);
			textViewInfoAccessLevel.setTextColor(Color.rgb(247, 152, 98));
			break;
		case UtilityFirmwareManager.AccessFull:
			buttonInfoAccessLevelAction.setVisibility(View.INVISIBLE);
			textViewInfoAccessLevel.setTextColor(getResources().getColor(R.color.colorSecondaryText));			
			break;
		}
    	
    	// All three security checks take the same protection status and manager state as the
    	// status text.
    	textViewInfoSecurityStatus.setText(SecurityHelper.getSecurityStatusResId(deviceManagementActivity.deviceData.getPasswordProtectionStatus(), deviceManagementActivity.manager));
    	boolean showAction = SecurityHelper.hasSecurityAction(deviceManagementActivity.manager, deviceManagementActivity.deviceData.getPasswordProtectionStatus());
    	boolean error = SecurityHelper.hasSecurityError(deviceManagementActivity.manager, deviceManagementActivity.deviceData.getPasswordProtectionStatus());
    	boolean recommendation = SecurityHelper.hasSecurityRecommendation(deviceManagementActivity.manager, deviceManagementActivity.deviceData.getPasswordProtectionStatus());
    	if (showAction) {
    		buttonInfoSecurityStatusInfo.setVisibility(View.VISIBLE);
    	} else {
    		buttonInfoSecurityStatusInfo.setVisibility(View.INVISIBLE);
    	}
    	// The error colour takes priority over the recommendation colour; the action button's
    	// visibility is decided separately by showAction.
    	if (error) {
    		textViewInfoSecurityStatus.setTextColor(getResources().getColor(R.color.colorError));
    	} else {
    		if (recommendation) {
    			textViewInfoSecurityStatus.setTextColor(getResources().getColor(R.color.colorRecommendation));
    		} else {
    			textViewInfoSecurityStatus.setTextColor(getResources().getColor(R.color.colorSecondaryText));
    		}
    	}
    }
	
	@Override
	public void onUtilityFlashingProgressUpdate(float progress) {
		//do nothing
	}

    /**
     * Only the name edit id is handled, and every path returns true. An unchanged value returns at
     * once, before the database check, so keeping the current name never fails as already in use.
     */
    @Override
    public boolean onEditDialogValueSet(int id, String newValue, String oldValue) {
    	if (id == UtilConst.EDIT_ID_DB_NAME) {    		
    		if (newValue.equals(oldValue)) {
    			return true;
    		}
			// The device database decides whether the new name may be used; on refusal nothing is
			// stored and an error dialog is shown instead.
			if (deviceManagementActivity.manager.getPrivateAccess().getDeviceDatabase().canUseName(newValue)) {
				deviceManagementActivity.deviceData.setName(newValue);

		        // The action bar title also shows the device name, so it is updated together with
		        // the text view and the home screen widgets.
		        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(newValue);
				}
				// The text is read back from deviceData rather than taken from newValue, so the
				// view shows what was actually stored.
				textViewInfoName.setText(deviceManagementActivity.deviceData.getName());
        
				DefaultDeviceWidgetProvider.updateAllWidgets(getContext());
			} else {
				DialogHelper.showErrorDialog(fm, getString(R.string.error_action_set_name_in_use));
			}
			
    	}

		return true;
    }
    
    /**
     * Builds the rename dialog from arguments read by EditDialogFragment. These are the current
     * name as the starting value, a length range from 1 to VALIDATION_MAX_LENGTH_DB_NAME, and the
     * id EDIT_ID_DB_NAME that onEditDialogValueSet checks.
     */
    private void showEditNameDialog() {
    	EditDialogFragment editDialog = new EditDialogFragment();
		Bundle args = new Bundle();		
		args.putInt("id", UtilConst.EDIT_ID_DB_NAME);
		args.putString("value", deviceManagementActivity.deviceData.getName());
		args.putString("title", getString(R.string.info_dialog_title_set_name));
		args.putString("tip", getString(R.string.info_dialog_tip_set_name));
		args.putString("hint", getString(R.string.info_dialog_hint_set_name));
		args.putInt("min_length", 1);
		args.putInt("max_length", UtilConst.VALIDATION_MAX_LENGTH_DB_NAME);
		args.putBoolean("fragment_mode", true);
		// This fragment implements the dialog's listener and is set as its target with request
		// code 1.
		editDialog.setTargetFragment(InfoFragment.this, 1);
		editDialog.setArguments(args);
		editDialog.show(fm);    
    }
    

}
