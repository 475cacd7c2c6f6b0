/*
 * Writes a firmware image to the device by turning it into a queue of packets that are sent one at
 * a time and expect no response. actionFlashNRF builds the queue, checks that the link is idle and
 * sends a first packet. A 100 ms handler timer then polls the connection manager and sends the
 * next queued packet only once no data is pending, giving up after 5000 ms of waiting. Progress
 * and the final result go out as local broadcasts, and after a good finish the connection is
 * dropped 2 s later. All timers share one handler, so each new timer cancels the previous one.
 */
package com.raldefen.apps.inputstickutility;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.FirmwareManager;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;
import com.raldefen.apps.inputstickutility.utils.FirmwareHelper;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class NRFUpdateFirmwareManager implements FirmwareManager {

    /**
     * Longest wait in ms for pending data to clear before a packet counts as timed out, which is
     * 50 ticks of TIMER_PERIOD.
     */
    private static final int MAX_BUSY_TIME = 5000;
    private static final int TIMER_PERIOD = 100;

    private static final int ACTION_ERROR_FW_UPDATE_TIMEOUT_ERROR = 34;
    private static final int ACTION_ERROR_FW_UPDATE_BUSY_ERROR = 35;

    /**
     * Milliseconds spent waiting on the current packet; each sendPacket resets it.
     */
    private int busyTime;

    private ArrayList<TxPacket> updatePacketQueue;
    /**
     * Queue size right after building, used as the denominator for progress.
     */
    private int updatePacketsInitialCount;

    private RaldeFenManager manager;
    private Context ctx;
    private LocalBroadcastManager localBroadcastManager;
    private Handler handler; 

    public NRFUpdateFirmwareManager(Context ctx, RaldeFenManager manager) {
        this.manager = manager; 
        localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
        handler = new Handler();
        this.ctx = ctx;
    }

    @Override
    public void startInitialization() {
        // There is no handshake; the connection is marked ready straight away.
        manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_READY);
    }

    @Override
    public void processPacket(RxPacket rxPacket) {

    }

    @Override
    public void updateDevicePassword(String password, boolean on) {       

    }

    @Override
    public void reset() {
        // Drops every pending timer, including the delayed disconnect.
        handler.removeCallbacksAndMessages(null);
    }  

    private void addPacketToUpdateQueue(byte cmd, byte param, byte[] data) {
        TxPacket packet = new TxPacket(cmd, param);
        if (data != null) {
            packet.addBytes(data);
        }
        packet.setRequiresReponse(false); //NO response
        updatePacketQueue.add(packet);
    }



    private void sendNextFlashCommand() {
        // Progress is the share of packets already sent; for example, 68 built and 34 left gives
        // 0.5.
        float progress = (float) (updatePacketsInitialCount - updatePacketQueue.size()) / updatePacketsInitialCount;
        sendUpdateFlashingProgressBroadcast(progress);

        if (updatePacketQueue != null) {
            if (updatePacketQueue.isEmpty()) { //empty queue

                // Completion is reported before the disconnect timer is posted, because
                // actionCompleted clears all handler callbacks and would cancel that timer.
                actionCompleted(0);
                startDisconnectTimer(2000); //disconnect after 2s

            } else { //there are more packets to be sent


                TxPacket packet = updatePacketQueue.get(0);
                if (packet != null) {                
                    sendPacket(packet);
                    // The packet is removed only after sendPacket, which has already restarted the
                    // timer for it.
                    updatePacketQueue.remove(0);
                }
            }
        }
    }

    private void actionCompleted(int error) {
        handler.removeCallbacksAndMessages(null);
        // The queue is dropped so a finished or failed run holds no packets.
        updatePacketQueue = null;
        sendActionCompletedBroadcast(UtilityFirmwareManager.ActionFlash, error);
    }

    private void startDisconnectTimer(int delay_ms) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                manager.disconnect();
            }
        }, delay_ms);
    }

    private void startTimer() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerEvent();
            }
        }, TIMER_PERIOD);
    }

    private void timerEvent() {
        if (!manager.getPrivateAccess().getConnectionManager().hasDataPending()) { 
            sendNextFlashCommand();
        } else {
            busyTime += TIMER_PERIOD;
            // Each busy tick adds 100 ms, so the timeout fires on the 50th busy tick in a row.
            if (busyTime == MAX_BUSY_TIME) { //operation took too long (5000ms)
                actionCompleted(ACTION_ERROR_FW_UPDATE_TIMEOUT_ERROR);
            } else {
                startTimer();
            }
        }
    }

    private void sendPacket(TxPacket packet) {
        busyTime = 0;
        startTimer();
        manager.sendPacket(packet); 
    }

    public void actionFlashNRF(Context context, int resId) {             
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);      

            byte[] settings = new byte[8];
            // The 160 KB buffer is prefilled with 0xff, so the unused tail of the last page is
            // sent as 0xff.
            byte[] data = new byte[ 10 * 16 * 1024];

            Arrays.fill(data, (byte) 0xff);

            // The first 8 bytes of the resource are held back and sent last, in the 0x74 packet.
            new DataInputStream(inputStream).readFully(settings);
            int bytesRead = FirmwareHelper.readImage(inputStream, data);
            inputStream.close();
            // Rounds up to whole 4 KB pages; 5000 bytes gives 1 page, and since 4096 is not 5000
            // the count becomes 2.
            int pages = bytesRead / (4 * 1024);
            if (pages * 4 * 1024 != bytesRead) {
                pages++;
            }

            int page = 0;
            int step = 0;
            int packetNr = 0;
            byte[] temp = new byte[128];
            TxPacket packet;

            updatePacketQueue = new ArrayList<TxPacket>();

            addPacketToUpdateQueue((byte) 0x70, (byte) 0x21, null);

            // Each page is 32 packets of 128 bytes with step 0 to 31, followed by a 0x73 packet
            // carrying the page index. Two pages give 68 queued packets: 64 data, 2 page, the
            // first and the last. The do-while emits at least one page even when no bytes were
            // read.
            do {
                System.arraycopy(data, packetNr * 128, temp, 0, 128);
                addPacketToUpdateQueue((byte) 0x72, (byte) step, temp);
                packetNr++;
                step++;
                if (step == 32) {
                    step = 0;
                    addPacketToUpdateQueue((byte) 0x73, (byte) page, null);
                    page++;
                }                          
            } while (page < pages);

            addPacketToUpdateQueue((byte) 0x74, (byte) 0x37, settings);
            updatePacketsInitialCount = updatePacketQueue.size();

            // If the link is already busy, the run ends at once with error 35 and nothing is sent.
            if (manager.getPrivateAccess().getConnectionManager().hasDataPending()) {
                actionCompleted(ACTION_ERROR_FW_UPDATE_BUSY_ERROR);	
            } else {
                // The 0x71 packet is sent directly and is not counted in the queue, so progress
                // starts from 0.
                packet = new TxPacket((byte) 0x71, (byte) 0x00);
                sendPacket(packet); 
            }      
        } catch (Exception e) {
            // Any read or build failure is reported as a read-file error.
            actionCompleted(UtilityFirmwareManager.ACTION_ERROR_FW_UPDATE_READ_FILE_ERROR);
        }
    }


    private void sendActionCompletedBroadcast(int action, int error) {
        Intent intent = new Intent();
        intent.setAction("ACTION_ACTION_COMPLETED");
        intent.putExtra("ACTION", action);
        intent.putExtra("ERROR_CODE", error);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendUpdateFlashingProgressBroadcast(float progress) {
        Intent intent = new Intent();
        intent.setAction("ACTION_FLASHING_PROGRESS_UPDATE");
        intent.putExtra("UPDATE_PROGRESS", progress);
        localBroadcastManager.sendBroadcast(intent);
    }
}
