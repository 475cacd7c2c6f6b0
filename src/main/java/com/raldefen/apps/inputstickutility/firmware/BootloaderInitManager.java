/*
 * Runs the connection handshake for a device in bootloader mode. onConnected sends command 1 and
 * schedules two resends plus a failure report with code 1026. The first reply of any kind sets
 * cancelled, which silences all three scheduled tasks. onData then moves the exchange forward by
 * replying with command 3 or 0x10, or by handing the data to the inherited onFWInfo or onAuth. The
 * reply to command 3 sets initDone and reports readiness.
 */
package com.raldefen.apps.inputstickutility.firmware;

import android.os.Handler;

import com.raldefen.api.Packet;
import com.raldefen.api.init.InitManager;

public class BootloaderInitManager extends InitManager {

    private Handler handler;
    private boolean cancelled;

    public BootloaderInitManager(byte[] mKey) {
        super(mKey);
    }

    /**
     * The Handler is bound to the looper of the calling thread, so onConnected must run on a
     * thread that has one. The tasks fire 1, 2 and 3 seconds after connecting.
     */
    @Override
    public void onConnected() {
        cancelled = false;

        sendPacket(new Packet(true, (byte)1));

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((!cancelled) && (!initDone)) {
                    sendPacket(new Packet(true, (byte)1));
                }
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((!cancelled) && (!initDone)) {
                    sendPacket(new Packet(true, (byte) 1));
                }
            }
        }, 2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((!cancelled) && (!initDone)) {
                    mListener.onInitFailure(1026);
                }
            }
        }, 3000);
    }

    @Override
    public void onDisconnected() {
        cancelled = true;
    }

    @Override
    public void onData(byte[] data) {
        // Before init completes, any reply cancels the pending retries and timeout, so the 1026
        // failure cannot fire once the device has answered.
        byte cmd = data[0];

        if (!initDone) {
            cancelled = true;
            switch (cmd) {
                case 1:
                	// Byte 2 of the command 1 reply decides the path: 0x4C skips the firmware
                	// query (0x10) and goes straight to command 3.
                	if (data[2] == 0x4C){
                		//valid bootloader data, invalid application
                		sendPacket(new Packet(true, (byte)3));
                	} else {
                		//valid bootloader data AND valid application
                		sendPacket(new Packet(true, (byte)0x10));                		
                	}
                	
                    break;
                case 16:  
                	onFWInfo(data, true, false, new Packet(true, (byte) 3));
                	break;
                case 18:
                case 48:
                	onAuth(data, false, new Packet(true, (byte) 3));
                	break;
                case 3:
                    initDone = true;
                    mListener.onInitReady();
                    break;
                    
            }
        }
    }
}
