/*
 * Handshake for a device that runs application firmware. onConnected sends command 4, resends it
 * after one second and reports failure 1026 after two seconds unless init has finished or the link
 * dropped. The reply to 4 sets initDone and requests firmware info (0x10), and that reply is
 * passed to onFWInfo before onInitReady is called. checkPassword separately sends a packet
 * encrypted with a candidate key, and the command 18 or 48 answer is stored as passwordStatus for
 * polling.
 */
package com.raldefen.apps.inputstickutility.firmware;

import android.os.Handler;

import com.raldefen.api.Packet;
import com.raldefen.api.PacketManager;
import com.raldefen.api.init.InitManager;

public class FirmwareInitManager extends InitManager{
    
    /**
     * -1 means no answer yet; it is reset by each checkPassword call and replaced by the device's
     * response byte.
     */
    private int passwordStatus = -1;
    private Handler handler;
    private boolean cancelled;
    private PacketManager mTestPacketManager;
    
    public FirmwareInitManager(byte[] mKey) {
        super(mKey);
    }
    
    @Override
    public void onConnected() {
        cancelled = false;

        sendPacket(new Packet(true, (byte) 4));

        // Unlike the bootloader variant, onData never sets cancelled, so only initDone or a
        // disconnect stops these tasks.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((!cancelled) && (!initDone)) {
                    sendPacket(new Packet(true, (byte) 4));
                }
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((!cancelled) && (!initDone)) {
                    mListener.onInitFailure(1026);
                }
            }
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        cancelled = true;
    }
    
    /**
     * Builds its own PacketManager around the candidate key so the encrypted test packet does not
     * change the session's packet handling. HMAC is used when the firmware version is 100 or more.
     * mInfo must already be set, so this needs to follow init.
     */
    public void checkPassword(byte[] key){
        passwordStatus = -1;
        mTestPacketManager = new PacketManager(null, key);
        Packet p;
        boolean hmac;
        
        hmac = false;
        if (mInfo.getFirmwareVersion() >= 100) {
            hmac = true;
        }            
        p = mTestPacketManager.encPacket(false, hmac);
        sendPacket(p);
    }
    
    public int getPasswordStatus(){
        return passwordStatus;
    }
    
    public boolean isPasswordValid(){
        return passwordStatus == 0x01;
    }
    
    @Override
    public void onData(byte[] data) {
        byte cmd = data[0];

        // Read before checking the command, so every reply must be at least 2 bytes long.
        byte resp = data[1];

        if (cmd == 4) {
            initDone = true;
            sendPacket(new Packet(true, (byte)0x10));
        }
        if (cmd == 16) {
            onFWInfo(data, false, false, null);
            mListener.onInitReady();
        }
        if ((cmd == 18) || (cmd == 48)) {
            passwordStatus = resp;        	
        }
    }

    
}
