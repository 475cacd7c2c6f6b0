/*
 * Base for the device management screens. Setup binds the layout and toolbar, gets the shared
 * manager, attaches one of two kinds of firmware manager, creates the utility broadcast receiver
 * and prepares a keep-alive handler. A subclass calls one setup method in onCreate,
 * startManagementActivity when resumed, and stopManagementActivity when paused or destroyed. Start
 * registers the receiver and begins calling a dummy action every 5000 ms. Stop undoes both, once,
 * guarded by receiverRegistered.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import android.os.Handler;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.FirmwareManager;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.apps.inputstickutility.NRFUpdateFirmwareManager;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;

public abstract class ManagementAppCompatActivity extends AppCompatActivity {
	
	protected RaldeFenManager manager;
	protected UtilityFirmwareManager firmwareManager;
	protected NRFUpdateFirmwareManager nrfFirmwareManager;
	protected FragmentManager fm;
	protected ActionBar actionBar;
	/**
	 * True between start and stop; it keeps stop from unregistering twice when stop is called from
	 * both onPause and onDestroy.
	 */
	protected boolean receiverRegistered;
	protected LocalBroadcastManager localBroadcastManager;
	protected UtilityBroadcastReceiver utilityBroadcastReceiver;

	/**
	 * Each run first schedules itself again 5000 ms later and then performs a dummy action through
	 * the manager. Once posted, it repeats until the handler's callbacks are removed.
	 */
	protected Runnable mKeepAliveTask = new Runnable() {
		@Override
		public void run() {
			inactivityHandler.postDelayed(mKeepAliveTask, 5000L);			
			//call any random action
			manager.getPrivateAccess().dummyAction();
		}
	};
	
	protected Handler inactivityHandler; //for keep alive action
	
    /**
     * Same as setupManagementActivity except that it installs an NRFUpdateFirmwareManager in
     * nrfFirmwareManager instead of a UtilityFirmwareManager.
     */
    protected void setupNRFManagementActivity(int layoutId, UtilityBroadcastReceiver.UtilityBroadcastReceiverListener listener) {
        setContentView(layoutId);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
    	actionBar = getSupportActionBar();
        
		if (actionBar != null) {
			//enable the Up button
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

        manager = AndroidHelper.getRaldeFenManager(getApplication());
       	FirmwareManager currentFirmwareManager = manager.getPrivateAccess().getFirmwareManager();
        // An existing manager of the right type is reused; otherwise a new one replaces whatever
        // the RaldeFenManager held. After this setup, firmwareManager stays null.
        if (currentFirmwareManager instanceof NRFUpdateFirmwareManager) {
        	nrfFirmwareManager = (NRFUpdateFirmwareManager) currentFirmwareManager;
        } else {
        	nrfFirmwareManager = new NRFUpdateFirmwareManager(this, manager);
        	manager.getPrivateAccess().setFirmwareManager(nrfFirmwareManager);
        }
        
        fm = getSupportFragmentManager();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        utilityBroadcastReceiver  = new UtilityBroadcastReceiver(manager, fm, listener);
        
        // Created without a Looper argument, the handler posts to the thread that calls setup,
        // which is the main thread when setup runs from onCreate.
        inactivityHandler = new Handler();
    }
	
    protected void setupManagementActivity(int layoutId, UtilityBroadcastReceiver.UtilityBroadcastReceiverListener listener) {
        setContentView(layoutId);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
    	actionBar = getSupportActionBar();
        
		if (actionBar != null) {
			//enable the Up button
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

        manager = AndroidHelper.getRaldeFenManager(getApplication());
       	FirmwareManager currentFirmwareManager = manager.getPrivateAccess().getFirmwareManager();
        // An existing manager of the right type is reused; otherwise a new one replaces whatever
        // the RaldeFenManager held. After this setup, nrfFirmwareManager stays null.
        if (currentFirmwareManager instanceof UtilityFirmwareManager) {
        	firmwareManager = (UtilityFirmwareManager) currentFirmwareManager;
        } else {
        	firmwareManager = new UtilityFirmwareManager(this, manager);
        	manager.getPrivateAccess().setFirmwareManager(firmwareManager);
        }
        
        fm = getSupportFragmentManager();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        utilityBroadcastReceiver  = new UtilityBroadcastReceiver(manager, fm, listener);
        
        inactivityHandler = new Handler();
    }
    
    
    /**
     * Requires one of the setup methods to have run first, because it uses localBroadcastManager,
     * manager and inactivityHandler.
     */
    protected void startManagementActivity() {
		receiverRegistered = true;
        localBroadcastManager.registerReceiver(utilityBroadcastReceiver, UtilityBroadcastReceiver.getIntentFilter());
        
        // The call posts a repeat and fires one dummy action now. Clearing the queue then drops
        // that post and any left from before, so exactly one repeat is pending, due 5000 ms from
        // now.
        mKeepAliveTask.run();
        inactivityHandler.removeCallbacksAndMessages( null );
        inactivityHandler.postDelayed(mKeepAliveTask, 5000L);

		AndroidHelper.runServiceTest(this, true);
    }
    
    protected void stopManagementActivity() {
		// With the flag, stop does nothing after the first call until start runs again.
		if (receiverRegistered) {
			receiverRegistered = false;
			localBroadcastManager.unregisterReceiver(utilityBroadcastReceiver);
			inactivityHandler.removeCallbacksAndMessages( null ); //keep alive
		}
    }
	
	/**
	 * Returns null until a setup method runs, and stays null after setupNRFManagementActivity.
	 */
	public UtilityFirmwareManager getFirmwareManager() {
		return firmwareManager;
	}
	
	public FragmentManager getFM() {
		return fm;
	}

}
