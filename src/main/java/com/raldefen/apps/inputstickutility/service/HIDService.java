/*
 * An Android service that receives Intent extras describing keyboard, mouse, consumer-control and
 * touch actions and plays them through the static RaldeFenHID API. onStartCommand filters each
 * bundle by the permissions loaded from shared preferences, starts a connection when the state is
 * 0, and appends the bundle to a static queue. Once the state reaches 4, a background AsyncTask
 * polls that queue and dispatches bundles through exec. A one-second timer disconnects after
 * maxInactive ms without activity. onStateChanged starts and stops these workers and retries the
 * connection for error codes 257, 258 and 1026. All state is static and shared across instances.
 */
package com.raldefen.apps.inputstickutility.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.OnEmptyBufferListener;
import com.raldefen.api.Packet;
import com.raldefen.api.Util;
import com.raldefen.api.basic.RaldeFenConsumer;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.basic.RaldeFenTouchScreen;
import com.raldefen.api.layout.KeyboardLayout;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class HIDService extends Service implements RaldeFenStateListener, OnEmptyBufferListener {
	//service used by Intent API

	private static final int RECONNECT_TIMEOUT = 15000; //15 sek.
	/**
	 * If the state is 0 and nothing was added for this long, the queue is cleared before
	 * connecting, so stale requests are dropped.
	 */
	private static final int QUEUE_TIMEOUT = 30000; //30 sek.	
	/**
	 * Delay after reaching state 4 before queued bundles run.
	 */
	private static final int CONNECT_DELAY = 100; //100 ms	
	
	

	
	private static HIDService instance;
	private static int mState;
	/**
	 * Time of the last connect call; connect makes a new attempt only 15 s after it, and resetting
	 * it to 0 lifts that limit.
	 */
	private static long connectTime = 0;
	private static long dialogCancelledTime = 0;
	private static long lastActionTime = 0;
	private static long lastAddTime = 0;
	private static long connectedTime = 0;
	/**
	 * Start of the current auto-reconnect window; 0 means no failure is being tracked.
	 */
	private static long firstFailureTime = 0;
	/**
	 * Volatile because the worker thread reads it while the service and timer threads write it.
	 */
	private static volatile boolean quit;
	/**
	 * Set when an error state allows a retry, and consumed by the next state 0, which calls
	 * connect.
	 */
	private static boolean doReconnect = false;
		
	//settings
	private static int maxInactive; //how long to wait before disconnecting
	/**
	 * When it is -1, the check firstFailureTime + -1 > now fails even on the first failure, so
	 * auto-reconnect is disabled.
	 */
	private static int maxReconnectTime; //how long to keep reconnecting before giving up
	private static boolean allowConnectRequest;
	private static boolean allowDisconnectRequest;
	private static boolean allowClearQueue;
	private static boolean allowLayoutOverride;
	private static boolean allowMultiplierOverride;	
	
	private static String preferredLayout;
	private static int preferredMultiplier;
	
	
	private static Timer timeoutTimer;
	/**
	 * A null task or timer means it is not running; startAll checks this so it never starts a
	 * second one.
	 */
	private static AsyncTaskType task;
	/**
	 * Touched only through the synchronized static helpers, which share the class lock between the
	 * binder and worker threads.
	 */
	private static LinkedList<Bundle> queue;
	
	private static SharedPreferences sharedPref;
	

	public HIDService getInstange(){
		return instance;
	}
	
	/**
	 * Clearing connectTime lets the next request connect at once. The recorded time makes
	 * onStartCommand ignore REQUEST bundles for 2 s afterwards.
	 */
	public static void onDialogCancelled(boolean reset){
		connectTime = 0;
		dialogCancelledTime = System.currentTimeMillis();
		if (reset){
			resetQueue();
		}
	}
	
	public HIDService(){
		instance = this;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		reloadPreferences(this);
		
        lastActionTime = System.currentTimeMillis();
		RaldeFenHID.addStateListener(this);
		
		Util.log(131072, "HIDService onCreate");
    }
	
	/**
	 * Static, so it can refresh the settings without a running service. Any value that fails to
	 * parse falls back to its default.
	 */
	public static void reloadPreferences(Context ctx){
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

		String s = sharedPref.getString("settings_intentapi_permissions", "connect|disconnect|clear|layout|speed");
		// Whole tokens are compared, so "disconnect" does not allow "connect".
		s = "|" + s + "|";
		allowConnectRequest = s.contains("|connect|");
		allowDisconnectRequest = s.contains("|disconnect|");
		allowClearQueue = s.contains("|clear|");
		allowLayoutOverride = s.contains("|layout|");
		allowMultiplierOverride = s.contains("|speed|");
		
		preferredLayout = sharedPref.getString("settings_intentapi_layout", "en-US");
		try{
			// Only parsing is guarded here; getTypingSpeed later clamps the value to the range 1
			// to 100.
			preferredMultiplier = Integer.parseInt(sharedPref.getString("settings_intentapi_typing_speed", "1"));
		} catch (Exception e){
			preferredMultiplier = 1;
		}
		try{
			maxInactive = Integer.parseInt(sharedPref.getString("settings_intentapi_idle", "60000"));
		} catch (Exception e){
			maxInactive = 60000;
		}
		if (sharedPref.getBoolean("settings_intentapi_auto_reconnect", true)){
			maxReconnectTime = RECONNECT_TIMEOUT;
		} else {
			maxReconnectTime = -1;
		}
	}
	
	/**
	 * Calls are idempotent thanks to the null checks. quit is cleared before execute so the new
	 * loop does not exit immediately.
	 */
	private void startAll(){
		if (task == null) {
	        task = new AsyncTaskType();
	        quit = false;
	        task.execute();
		}
		if (timeoutTimer == null) {
			timeoutTimer = new Timer();
			// Runs every second after a 1 s delay. For example, with maxInactive at 60000 and the
			// last action at t, the first tick after t+60000 disconnects, but only if all three
			// local buffers are empty.
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					long now = System.currentTimeMillis();
					//check timeout
					if (now > lastActionTime + maxInactive){
						if (RaldeFenHID.isKeyboardLocalBufferEmpty() && RaldeFenHID.isMouseLocalBufferEmpty() && RaldeFenHID.isConsumerLocalBufferEmpty()){
							stopAll();
							resetQueue();
							RaldeFenHID.disconnect();
						} else {
							// Moving the activity time forward defers the next check by a full
							// maxInactive period.
							lastActionTime = now; //still something in the queue so keep app alive
						}
					}
				}
			}, 1000, 1000);			
		}
	}
	
	/**
	 * The worker loop exits after its current pass; dropping the task reference lets the next
	 * startAll create a new one.
	 */
	private void stopAll(){
		quit = true;
		task = null;
		if (timeoutTimer != null){
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	
	@Override
    public void onDestroy() {
        Util.log(131072, "HIDService: onDestroy");
		RaldeFenHID.removeStateListener(this);
		stopAll();
		super.onDestroy();
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	instance = this;
		Util.log(131072, "HIDService: onStartCommand");
    	// A null intent or missing extras throws inside this block, and the whole command is then
    	// ignored.
    	try {
			Bundle b = intent.getExtras();
			
			mState = RaldeFenHID.getState();
			boolean skip = false;
	        long now = System.currentTimeMillis();           

	        if (b.containsKey("REQUEST")){
	        	// For example, after a dialog cancel at t, a REQUEST at t+1500 is skipped and one
	        	// at t+2500 is accepted.
	        	if ((dialogCancelledTime > 0) && (now < (dialogCancelledTime + 2000))){
	        		skip = true;
	        	}					
				if (!allowConnectRequest){
					skip = true;
				}
			}
			
			if (b.containsKey("RELEASE")){
				if (!allowDisconnectRequest){
					skip = true;
				}
				if (mState == 0){
					skip = true;
				}
			}
					
			// Clearing takes effect at once rather than through the queue: local buffers are
			// emptied and all-zero keyboard and mouse reports release anything held down.
			if (b.containsKey("CLEAR")){
				if (allowClearQueue){
					lastActionTime = now;
					resetQueue();
					RaldeFenHID.clearKeyboardBuffer();
					RaldeFenHID.clearMouseBuffer();
					RaldeFenHID.clearConsumerBuffer();
					RaldeFenKeyboard.customReport((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
					RaldeFenMouse.customReport((byte)0, (byte)0, (byte)0, (byte)0);
				}
			}
	        
			//check state
			if (!skip){
				//add to the queue
				if (mState == 0){			
					if (now > lastAddTime + QUEUE_TIMEOUT){
						resetQueue();
					}	
					connect(now);
		        }				
				// Bundles are queued in any state, but they only run once the worker sees state 4.
				add(b);
			
				lastAddTime = now;
			}
        } catch (Exception e){
        	//bundle missing or invalid
        }
        
        return START_NOT_STICKY;
    }

	/**
	 * Limits connection attempts to one per RECONNECT_TIMEOUT; for example, with connectTime at t,
	 * calls before t+15000 do nothing.
	 */
	private void connect(long now){
		if (now > connectTime + RECONNECT_TIMEOUT){
			RaldeFenHID.connect(getApplication());
			connectTime = now;
		}
	}
	
	/**
	 * A bundle may carry several keys, which run in this fixed order; REQUEST needs nothing here
	 * because queuing it already triggered connect.
	 */
	private void exec(Bundle b){
		lastActionTime = System.currentTimeMillis(); //to disconnect app after specified period of inactivity
		if (b.containsKey("REQUEST")){
			//handled in onStateChanged (connect if necessary)
		}
		if (b.containsKey("RELEASE")){
			RaldeFenHID.disconnect();
		}
		if (b.containsKey("REPORT_KEYB")){
			keybReport(b);
		}
		if (b.containsKey("REPORT_MOUSE")){
			mouseReport(b);
		}
		if (b.containsKey("MOUSE_CLICKS")){
			mouseClick(b);
		}
		if (b.containsKey("TEXT")){
			type(b);
		}
		if (b.containsKey("CONSUMER")){
			consumer(b);
		}
		if (b.containsKey("KEY") || b.containsKey("MODIFIER")){
			pressAndRelease(b);
		}
		if (b.containsKey("REPORT_TOUCHSCREEN")){
			touchReport(b);
		}
		if (b.containsKey("TOUCH_CLICKS")){
			touchClick(b);
		}
	}
	
	/**
	 * Only an 8-byte array is used, and byte 1 is not passed on. REPORT_EMPTY appends an all-zero
	 * report, which releases every key.
	 */
	private void keybReport(Bundle b){
		byte[] report = b.getByteArray("REPORT_KEYB");
		boolean addEmpty = b.getBoolean("REPORT_EMPTY");
		if ((report != null) && (report.length == 8)){
			RaldeFenKeyboard.customReport(report[0], report[2], report[3], report[4], report[5], report[6], report[7]);
			if (addEmpty){
				RaldeFenKeyboard.customReport((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
			}
		}
	}
	
	private void mouseReport(Bundle b){
		byte[] report = b.getByteArray("REPORT_MOUSE");
		if ((report != null) && (report.length == 4)){
			RaldeFenMouse.customReport(report[0], report[1], report[2], report[3]);
		}
	}
	
	private void mouseClick(Bundle b){
		byte buttons = b.getByte("MOUSE_BUTTONS");
		int clicks = b.getInt("MOUSE_CLICKS");
		RaldeFenMouse.click(buttons, clicks);
	}
	
	/**
	 * The bundle's MULTIPLIER is used only when the override is allowed, then clamped; for
	 * example, 0 becomes 1 and 250 becomes 100.
	 */
	private int getTypingSpeed(Bundle b){
		int typingSpeed = preferredMultiplier;
		if (allowMultiplierOverride){
			if (b.containsKey("MULTIPLIER")){
				typingSpeed = b.getInt("MULTIPLIER");
			}
		}
		if (typingSpeed < 1) typingSpeed = 1;
		if (typingSpeed > 100) typingSpeed = 100;
		return typingSpeed;
	}
	
	private void type(Bundle b){
		String text = b.getString("TEXT");
		String layoutCode = preferredLayout;
		if (allowLayoutOverride){
			if (b.containsKey("LAYOUT")){
				layoutCode = b.getString("LAYOUT");
			}
		}
		KeyboardLayout keyboardLayout = KeyboardLayout.getLayout(layoutCode);

        final Packet p = new Packet(false, (byte) 4);
		RaldeFenHID.sendPacket(p);
		RaldeFenHID.sendPacket(p);
		RaldeFenHID.sendPacket(p);	
		
		keyboardLayout.type(text, getTypingSpeed(b));
	}
	
	private void pressAndRelease(Bundle b){
		// Both default to 0, so a bundle with only KEY or only MODIFIER still works.
		byte key = b.getByte("KEY", (byte)0);
		byte modifiers = b.getByte("MODIFIER", (byte)0);
		RaldeFenKeyboard.pressAndRelease(modifiers, key, getTypingSpeed(b));
	}
	
	private void consumer(Bundle b){
		int action = b.getInt("CONSUMER", 0);
		RaldeFenConsumer.consumerAction(action);
	}
	
	private void touchReport(Bundle b){
		byte[] report = b.getByteArray("REPORT_TOUCHSCREEN");
		if ((report != null) && (report.length == 6)){
			boolean tipSwitch = false; 
			boolean inRange = false;
			// Byte 1 codes the flags: 1 is tip only, 2 is in-range only, 3 is both, and any other
			// value leaves both false. Byte 0 is not used.
			if (report[1] == 1){
				tipSwitch = true;
			}
			if (report[1] == 2){
				inRange = true;
			}
			if (report[1] == 3){
				tipSwitch = true;
				inRange = true;
			}
			//coordinates are little-endian unsigned 16-bit values
			int x = (report[3] & 0xFF) * 256 + (report[2] & 0xFF);
			int y = (report[5] & 0xFF) * 256 + (report[4] & 0xFF);
			RaldeFenTouchScreen.customTouchPointerReport(tipSwitch, inRange, x, y);
		}
	}
	
	private void touchClick(Bundle b){
		// Missing keys read as 0.
		int clicks = b.getInt("TOUCH_CLICKS");
		int x = b.getInt("TOUCH_X");
		int y = b.getInt("TOUCH_Y");
		RaldeFenTouchScreen.click(clicks, x, y);
	}
	
	
	@Override
	public void onStateChanged(int state) {
        long now = System.currentTimeMillis();           
		
        // Ready: clearing connectTime removes the connect limit, the workers start, and the
        // failure window closes.
        if (state == 4) {
        	connectTime = 0;
        	connectedTime = now;
        	startAll(); //as soon we are ready, so we can DISCONNECT app if inactive
			doReconnect = false;
			firstFailureTime = 0;
        }
        
        if (state == 0){
			if (doReconnect){
				doReconnect = false;
				connect(now);
			} else {
				firstFailureTime = 0;
			}
        }
        
        // A first error at t with maxReconnectTime 15000 schedules reconnects for errors up to
        // t+15000; after that doReconnect stays false. Any other error code stops the workers.
        if (state == 1){ //repeatable. auto-reconnect only on connection error/lost
        	connectTime = 0;
        	
        	boolean canReconnect = false;
        	int code = RaldeFenHID.getErrorCode();
        	
        	if (code == 257) canReconnect = true;
    		if (code == 258) canReconnect = true;
    		if (code == 1026) canReconnect = true; //not really 'connection error' but should be good to reconnect
    		
        	if (canReconnect){
        		if (firstFailureTime == 0){
        			firstFailureTime = now;
        		}
        		if ((firstFailureTime + maxReconnectTime)>now){               			
        			doReconnect = true;
            	} else {
            		doReconnect = false;
            	}
        	} else {
        		stopAll(); //do not reconnect automatically
        	}


        	
        }        

        mState = state;

	}
	@Override
	public void onLocalBufferEmpty(int interfaceId) {
	}
	@Override
	public void onRemoteBufferEmpty(int interfaceId) {
	}
	
	
	public class AsyncTaskType extends AsyncTask<Void, Integer, String > {
		@Override
	    protected void onPreExecute() {
	    }
	    @Override
	    protected String doInBackground(Void... params) {
	        // Polls about every millisecond and runs at most one bundle per pass, on this
	        // background thread, only in state 4 and once CONNECT_DELAY has passed.
	        do {
				int state = RaldeFenHID.getState();
		        long now = System.currentTimeMillis();           

				if (state == 4){
			        if (now > connectedTime + CONNECT_DELAY){ //wait before executing commands, give keyboard/mouse drivers time to initialize
						Bundle b = HIDService.get();
						if (b != null) {
							exec(b);
						}
			        }
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				publishProgress(0x02);
	        } while(!quit);
	        
	        return "finished";
	    }
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	
	    }
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    }					
	}
	
	
	
	/**
	 * Creates the queue lazily, so resetting before any add is allowed.
	 */
	private synchronized static void resetQueue(){
		if (queue == null) {
			queue = new LinkedList<Bundle>();
		} else {
			queue.clear();
		}
	}
	
	/**
	 * Returns null when the queue is empty, which the worker treats as nothing to do.
	 */
	private synchronized static Bundle get(){
		return queue.pollFirst();
	}
	
	private synchronized static void add(Bundle b){
		if (queue == null) {
			queue = new LinkedList<Bundle>();
		} 
		queue.add(b);
	}
}
