package com.raldefen.api;

import android.os.Handler;

import com.raldefen.api.connection.packet.FirmwareInfo;
import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.security.EncryptionManager;
import com.raldefen.apps.inputstickutility.utils.UtilConst;

/**
 * Brings a connection to a working HID state: mode (cmd 1; a device in its bootloader is told to
 * start the firmware with cmd 4, and one with no valid firmware, which answers 17, is dropped with
 * error 768), firmware info (cmd 16), then authentication with the stored key of the device. Once
 * the device is unlocked, the USB state of its status updates (cmd 47) sets the connection state:
 * configured is READY, suspended is USB_SUSPENDED (with the resume dialog), anything else
 * USB_NOT_READY. A device that does not answer within INIT_TIMEOUT_PERIOD is dropped with 769.
 */
public class HIDFirmwareManager implements FirmwareManager {

    private static final int INIT_TIMEOUT_PERIOD = 5000;

    private RaldeFenManager manager;
    private EncryptionManager encryptionManager;
    private Handler handler;

    private RaldeFenDeviceData deviceData;
    private boolean rebootOnDisconnect;
    private boolean unlocked;

    //password the user has just typed, stored once the device accepts it
    private byte[] tmpKey;
    private String plainTextToSet;

    public HIDFirmwareManager(RaldeFenManager manager) {
        this.manager = manager;
        encryptionManager = manager.getPrivateAccess().getEncryptionManager();
        handler = new Handler();
    }

    /**
     * When set, the device is asked (cmd 49/5) to restart its USB HID interface when the link
     * drops, so that nothing stays pressed on the host.
     */
    public void setRebootOnDisconnect(boolean rebootOnDisconnect) {
        this.rebootOnDisconnect = rebootOnDisconnect;
    }

    @Override
    public void startInitialization() {
        deviceData = manager.getPrivateAccess().addConectedDeviceToDatabase();
        unlocked = false;
        tmpKey = null;
        plainTextToSet = null;
        startInitTimeoutTimer();
        sendRespPacket((byte) 1);
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        unlocked = false;
        tmpKey = null;
        plainTextToSet = null;
    }

    @Override
    public void processPacket(RxPacket packet) {
        if ((packet == null) || (deviceData == null)) {
            return;
        }
        byte[] data = packet.getData();
        switch (packet.getCmd()) {
            case 1:
                if (data[0] == 76) { //bootloader runs: start the firmware
                    sendRespPacket((byte) 4);
                } else {
                    sendRespPacket((byte) 16);
                }
                break;
            case 4:
                sendRespPacket((byte) 16);
                break;
            case 17: //safe mode: no valid firmware
            case 30:
                failed(768);
                break;
            case 16:
                FirmwareInfo info = new FirmwareInfo(packet);
                if (!info.isValid()) {
                    failed(773);
                    break;
                }
                handler.removeCallbacksAndMessages(null);
                deviceData.updateDeviceInfo(info);
                checkPasswordProtection(info.isPasswordProtectionEnabled());
                break;
            case 18:
            case 48:
                if ((packet.getRespCode() == 1) && encryptionManager.verifyAuthenticationResponsePacket(packet)) {
                    if (tmpKey != null) {
                        deviceData.setKey(tmpKey, plainTextToSet);
                    }
                    manager.getPrivateAccess().setEncryptionStatus(true);
                    deviceData.setPasswordProtectionStatus(RaldeFenManager.PasswordProtectionEnabledOK);
                    didAuthenticate();
                } else if ((packet.getRespCode() == 1) || (packet.getRespCode() == 32)) {
                    deviceData.setPasswordProtectionStatus(RaldeFenManager.PasswordProtectionEnabledInvalidKey);
                    manager.getPrivateAccess().showEncryptionKeyDialog(deviceData, (tmpKey != null) ? RaldeFenManager.KEY_REQUEST_KEY_INVALID : RaldeFenManager.KEY_REQUEST_KEY_CHANGED);
                } else if (packet.getRespCode() == 33) { //no password set
                    checkPasswordProtection(false);
                } else {
                    failed(1280);
                }
                tmpKey = null;
                plainTextToSet = null;
                break;
            case 47:
                manager.getPrivateAccess().setUSBState(data[0]);
                if (unlocked) {
                    updateConnectionState();
                }
                break;
        }
    }

    /**
     * Authenticates again with MD5(password) and stores the key once the device accepts it. A null
     * password drops the stored key and checks the device again.
     */
    @Override
    public void updateDevicePassword(String password, boolean keepPlainText) {
        if (deviceData == null) {
            return;
        }
        if (password == null) {
            deviceData.setKey(null, null);
            sendRespPacket((byte) 16);
        } else {
            tmpKey = EncryptionManager.getMD5(password);
            plainTextToSet = keepPlainText ? password : null;
            authenticate(tmpKey);
        }
    }

    private void checkPasswordProtection(boolean enabled) {
        if (enabled) {
            if (tmpKey != null) {
                authenticate(tmpKey);
            } else if (deviceData.getKey() == null) {
                deviceData.setPasswordProtectionStatus(RaldeFenManager.PasswordProtectionEnabledNoKey);
                manager.getPrivateAccess().showEncryptionKeyDialog(deviceData, RaldeFenManager.KEY_REQUEST_KEY_MISSING);
            } else {
                authenticate(deviceData.getKey());
            }
        } else if (deviceData.getKey() != null) {
            deviceData.setPasswordProtectionStatus(RaldeFenManager.PasswordProtectionDisabledHasKey);
            manager.getPrivateAccess().showEncryptionKeyDialog(deviceData, RaldeFenManager.KEY_REQUEST_KEY_REMOVED);
        } else {
            deviceData.setPasswordProtectionStatus(RaldeFenManager.PasswordProtectionDisabledOK);
            didAuthenticate();
        }
    }

    private void authenticate(byte[] key) {
        manager.getPrivateAccess().setEncryptionStatus(false);
        encryptionManager.resetState(key);
        manager.sendPacket(encryptionManager.prepareAuthenticatePacket(deviceData.supportsHMAC()));
    }

    private void didAuthenticate() {
        unlocked = true;
        if (manager.getFirmwareVersion() >= 100) {
            //notify device about successful authentication
            TxPacket p = new TxPacket((byte) 49, (byte) 4);
            p.setRequiresReponse(false);
            manager.sendPacket(p);
        }
        if (rebootOnDisconnect) {
            TxPacket p = new TxPacket((byte) 49, (byte) 5);
            p.setRequiresReponse(false);
            manager.sendPacket(p);
        }
        if ((deviceData.getFirmwareVersion() < UtilConst.getLatestFirmwareVersion(deviceData)) && deviceData.isFirmwareUpdateReminderDue()) {
            manager.getPrivateAccess().showFirmwareUpdateDialog(deviceData);
        }
        updateConnectionState();
    }

    private void updateConnectionState() {
        int usbState = manager.getUSBState();
        if (usbState == RaldeFenManager.USB_CONFIGURED) {
            manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_READY);
        } else if (usbState == RaldeFenManager.USB_SUSPENDED) {
            if (manager.getConnectionState() != RaldeFenManager.STATE_USB_SUSPENDED) {
                manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_USB_SUSPENDED);
                manager.getPrivateAccess().showUSBHostResumeDialog();
            }
        } else {
            manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_USB_NOT_READY);
        }
    }

    private void failed(int errorCode) {
        handler.removeCallbacksAndMessages(null);
        manager.getPrivateAccess().disconnect(errorCode);
    }

    private void startInitTimeoutTimer() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                failed(769);
            }
        }, INIT_TIMEOUT_PERIOD);
    }

    private void sendRespPacket(byte cmd) {
        TxPacket packet = new TxPacket(cmd, (byte) 0);
        packet.setRequiresReponse(true);
        manager.sendPacket(packet);
    }
}
