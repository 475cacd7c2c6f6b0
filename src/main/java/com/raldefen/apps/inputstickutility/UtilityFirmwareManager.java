/*
 * Runs management actions on a connected device over a request/reply packet link: initialization
 * and authentication, password changes, Bluetooth name and PIN, USB configuration, key generation
 * and firmware flashing. Each action starter stores its id in the single action field, arms a
 * timeout on the shared Handler and sends a request. Replies enter through processPacket, which
 * first updates mode, firmware info and USB state, then hands the packet to the parser for the
 * current action. Parsers finish through actionCompleted, which resets action to ActionNone,
 * clears per-action state, cancels the timer and broadcasts the result in-process. Only one action
 * can be tracked at a time, because starting another overwrites action and replaces the pending
 * timer.
 */
package com.raldefen.apps.inputstickutility;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.FirmwareManager;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.packet.FirmwareInfo;
import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.security.EncryptionManager;
import com.raldefen.apps.inputstickutility.devicemanagement.USBConfig;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.utils.FirmwareHelper;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Holds per-connection state that packet handling and timer callbacks both change without locking.
 * Both run on the Looper the Handler was bound to in the constructor.
 */
public class UtilityFirmwareManager implements FirmwareManager {
    private RaldeFenManager manager;
    private RaldeFenDeviceData deviceData;
    private USBConfig usbConfig;
    private LocalBroadcastManager localBroadcastManager;
    private EncryptionManager encryptionManager;
    /**
     * Used for both the action timeout and the post-flash disconnect delay; every cancel removes
     * all pending callbacks, so at most one of these timers is live.
     */
    private Handler handler;

    /**
     * Replaced on every cmd 16 reply, before the action parser runs, so parseResponseForInitAction
     * reads the info from the same packet.
     */
    private FirmwareInfo firmwareInfo;
    /**
     * Cleared when init or re-authentication starts and refilled from firmware info;
     * getAccessLevel uses the unlocked flag to choose between limited and full access.
     */
    private boolean remoteDeviceUnlocked;
    private boolean remoteDeviceAuthenticated;
    /**
     * Becomes true after a cmd 4 packet or a cmd 1 packet with mode byte 66. Becomes false after
     * cmd 3, cmd 17 or a cmd 1 packet with mode byte 76. When false, getAccessLevel reports
     * bootloader access.
     */
    private boolean firmwareMode;

    /**
     * Id of the running action, or ActionNone when idle. Before any action starts it holds the int
     * default 0, which matches no Action constant, so processPacket routes replies to no parser.
     */
    private int action;
    /**
     * Starts at 1 in actionInit; a timeout resends the init request only while this is below
     * MAX_INIT_ATTEMPTS. With the limit of 2, the first timeout raises it to 2 and resends, and
     * the second timeout ends init as timed out.
     */
    private int initAttempts;
    /**
     * Counted on every authentication reply and cleared by actionCompleted and reset. With
     * MAX_VERIFICATION_ATTEMPTS at 3, replies 1 and 2 that fail verification trigger a retry, and
     * reply 3 reports an invalid key.
     */
    private int authenticationAttempts;

    /**
     * MD5 of a candidate password from verify or set. It becomes the stored device key only after
     * the device accepts it, and actionCompleted nulls it.
     */
    private byte[] tmpKey;
    /**
     * Plain password kept with the key only when the caller asks for it; otherwise null.
     */
    private String plainTextToSet;
    /**
     * PIN awaiting confirmation; written to deviceData only on a successful cmd 24 reply and
     * cleared after either result.
     */
    private String tmpPIN;
    /**
     * Set when a cmd 5 reply arrives during ActionInit. actionCompleted consumes it once, turning
     * a following timeout into a successful safe-mode result.
     */
    private boolean initSafeModeHax;
    /**
     * False during the flash start handshake and true once the device has accepted the start,
     * after which every reply sends the next queued packet.
     */
    private boolean isFlashing;
    /**
     * Ordered flash packets. The head is sent and removed for each accepted reply. The queue is
     * null when no flash is running.
     */
    private ArrayList<TxPacket> updatePacketQueue;
    /**
     * Queue size at build time, used as the progress denominator. For example, 101 queued with 41
     * left gives (101 - 41) / 101, about 0.59.
     */
    private int updatePacketsInitialCount;
    /**
     * Page count checked against the capacity the STM bootloader reports before writing starts.
     */
    private int updatePagesRequired;
    /**
     * Command byte of the most recently sent flash packet, checked by the STM parser when it meets
     * a reply with cmd 0.
     */
    private Byte flashLastSentCmd;

    /**
     * Key and plain text from keygenVerifyAction; saved to deviceData only when the device accepts
     * the verification.
     */
    private String keygenPlainTextToSet;
    private byte[] keygenVerificationKey;


    /**
     * Local broadcast sent when any action ends; extras carry the action id and one of the
     * ACTION_ERROR_* codes.
     */
    public static final String ACTION_ACTION_COMPLETED = "ACTION_ACTION_COMPLETED";
    public static final String EXTRA_ACTION = "ACTION";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String ACTION_USB_STATE_UPDATE = "ACTION_USB_STATE_UPDATE";
    public static final String EXTRA_USB_STATE = "USB_STATE";

    /**
     * Timeouts in milliseconds: 3 s for ordinary commands, 15 s for each flash page window and for
     * key generation or testing.
     */
    private static final int COMMAND_TIMEOUT_PERIOD = 3000;
    private static final int FLASH_TIMEOUT_PERIOD = 15000;
    private static final int KEYGEN_TIMEOUT_PERIOD = 15000;


    /**
     * Result codes put into EXTRA_ERROR_CODE; ACTION_ERROR_NONE marks success.
     */
    public static final int ACTION_ERROR_NONE = 0;
    public static final int ACTION_ERROR_TIMEDOUT = 1;
    public static final int ACTION_ERROR_HOST_NOT_READY = 2;
    public static final int ACTION_ERROR_VERIFY_PASSWORD_INVALID_KEY = 10;
    public static final int ACTION_ERROR_SET_PASSWORD_FAILED = 11;
    public static final int ACTION_ERROR_SET_USB_CONFIG_FAILED = 21;
    public static final int ACTION_ERROR_GET_USB_CONFIG_FAILED = 22;
    public static final int ACTION_ERROR_SET_BT_NAME_FAILED = 23;
    public static final int ACTION_ERROR_SET_BT_PIN_FAILED = 24;
    public static final int ACTION_ERROR_FW_UPDATE_UNEXPECTED_RESP = 31;
    public static final int ACTION_ERROR_FW_UPDATE_MAX_PAGE = 32;
    public static final int ACTION_ERROR_FW_UPDATE_READ_FILE_ERROR = 33;


    public static final int ACTION_ERROR_KEYGEN_FAILED = 41;
    public static final int ACTION_ERROR_KEYGEN_INVALID_KEY = 42;
    public static final int ACTION_ERROR_KEYGEN_INVALID_STATE = 43;

    /**
     * Raw response codes from keygen replies. The keygen parsers map them to ACTION_ERROR_* codes,
     * with the not-ready code reported as ACTION_ERROR_HOST_NOT_READY.
     */
    private static final byte ERROR_KEYGEN_NOT_READY = 0x30;
    private static final byte ERROR_KEYGEN_INVALID_KEY = 0x31;
    private static final byte ERROR_KEYGEN_INVALID_STATE = 0x32;



    /**
     * Access levels are returned by getAccessLevel and AccessError codes by canExecuteAction.
     * Values overlap between the two groups and within them, so an int only has meaning together
     * with the method that returned it.
     */
    public static final int AccessOK = 0;
    public static final int AccessDisconnected = 0;
    public static final int AccessBootloader = 1;
    public static final int AccessNone = 2;
    public static final int AccessLimited = 3;
    public static final int AccessFull = 4;
    public static final int AccessErrorDisconnected = 1;
    public static final int AccessErrorBootloader = 2;
    public static final int AccessErrorNotSupported = 3;
    public static final int AccessErrorLimitedAccess = 4;
    public static final int AccessErrorNoAccess = 5;
    public static final int AccessErrorHostNotReady = 6;
    public static final int AccessErrorHostSuspended = 7;


    /**
     * Action ids stored in action, broadcast as EXTRA_ACTION and checked by canExecuteAction.
     */
    public static final int ActionNone = 1;
    public static final int ActionInit = 2;
    public static final int ActionReAuthenticate = 3;
    public static final int ActionSafeMode = 4;
    public static final int ActionFlash = 5;
    public static final int ActionSetPassword = 6;
    public static final int ActionRemovePassword = 7;
    public static final int ActionVerifyPassword = 8;
    public static final int ActionKeygenGenerate = 9;
    public static final int ActionKeygenVerify = 10;
    public static final int ActionKeygenTest = 11;
    public static final int ActionSetBTName = 12;
    public static final int ActionSetUSBConfiguration = 13;
    public static final int ActionGetUSBConfiguration = 14;
    public static final int ActionType = 15;
    public static final int ActionSetBTPIN = 16;
    public static final int ActionRemoveEncryptionKey = 17;


    public static final String ACTION_FLASHING_PROGRESS_UPDATE = "ACTION_FLASHING_PROGRESS_UPDATE";
    public static final String EXTRA_UPDATE_PROGRESS = "UPDATE_PROGRESS";

    public static final String ACTION_PASSWORD_PROTECTION_STATE_UPDATE = "ACTION_PASSWORD_PROTECTION_STATE_UPDATE";
    public static final String EXTRA_PASSWORD_PROTECTION_STATE = "PASSWORD_PROTECTION_STATE";

    /**
     * Init is tried at most twice, and an authentication reply is checked at most three times
     * before the key is reported invalid.
     */
    private static final int MAX_INIT_ATTEMPTS = 2;
    private static final int MAX_VERIFICATION_ATTEMPTS = 3;


    /**
     * The no-argument Handler binds to the constructing thread's Looper. deviceData stays null
     * until startInitialization runs.
     */
    public UtilityFirmwareManager(Context context, RaldeFenManager manager) {
        this.manager = manager;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        encryptionManager = manager.getPrivateAccess().getEncryptionManager();
        handler = new Handler();
    }

    @Override
    public void startInitialization() {
        // Re-read on every init so that data for the currently connected device is used.
        deviceData = manager.getConnectedRaldeFenDeviceData();
        // Does nothing if an init is already pending.
        actionInit();
    }

    @Override
    public void reset() {
        // Reports both service tasks as idle and drops the current action without any completion
        // broadcast. Connection-level state such as firmwareMode, firmwareInfo, usbConfig and
        // tmpPIN is kept.
        RaldeFenService.reportFirmwareUpdateTaks(false);
        RaldeFenService.reportManagementTaks(false);

        action = ActionNone;
        // Also cancels a pending post-flash disconnect, because the Handler's callbacks are all
        // removed.
        invalidateActionTimeoutTimer();
        tmpKey = null;
        authenticationAttempts = 0;
        plainTextToSet = null;
        isFlashing = false;
        if (updatePacketQueue != null) {
            updatePacketQueue.clear();
            updatePacketQueue = null;
        }
        keygenVerificationKey = null;
        keygenPlainTextToSet = null;
        initSafeModeHax = false;
    }

    @Override
    public void processPacket(RxPacket packet) {
        if (packet == null) {
            return;
        }
        // Any received packet marks a management task as active in the service.
        RaldeFenService.reportManagementTaks(true);
        byte[] data = packet.getData();


        // This first switch updates connection-wide state whatever action is running; the
        // action-specific handling follows below.
        switch (packet.getCmd()) {
            // A cmd 1 packet carries a mode byte: 66 marks firmware mode, 76 clears it and turns
            // encryption off, and any other value changes nothing here.
            case 1:
                byte value = data[0];
                if (value == 66) {
                    firmwareMode = true;
                } else if (value == 76) {
                    firmwareMode = false;
                    manager.getPrivateAccess().setEncryptionStatus(false);
                }
                break;
            case 4:
                firmwareMode = true;
                break;
            case 3:
                firmwareMode = false;
                manager.getPrivateAccess().setEncryptionStatus(false);
                break;
            // Overwrites action before actionCompleted, so the broadcast reports ActionSafeMode
            // whatever was running, and the connection is then marked ready.
            case 17:
                firmwareMode = false;
                manager.getPrivateAccess().setEncryptionStatus(false);
                action = ActionSafeMode;
                actionCompleted();
                manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_READY);
                break;
            // failed disconnects and sets action to ActionNone, so the action switch below does
            // nothing for this packet.
            case 30:
                failed(768);
                break;
            case 16:
                // An invalid info disconnects through failed. That also sets ActionNone, so the
                // init parser never sees invalid info.
                firmwareInfo = new FirmwareInfo(packet);
                if (firmwareInfo.isValid()) {
                    deviceData.updateDeviceInfo(firmwareInfo);
                    remoteDeviceUnlocked = firmwareInfo.isUnlocked();
                    remoteDeviceAuthenticated = firmwareInfo.isAuthenticated();
                } else {
                    failed(773);
                }
                break;
            case 47:
                // USB host state is stored and broadcast only when it differs from the value the
                // manager already holds.
                byte usbState = data[0];
                if (manager.getUSBState() != usbState) {
                    manager.getPrivateAccess().setUSBState(usbState);
                    sendUpdateUSBStateBroadcast(usbState);
                }
                break;
        }

        // USB state notifications can arrive at any time, so they are never treated as a reply to
        // the running action.
        if (packet.getCmd() != 47) {
            switch (action) {
                case ActionInit:
                case ActionReAuthenticate:
                case ActionVerifyPassword:
                    parseResponseForInitAction(packet);
                    break;
                case ActionSetPassword:
                case ActionRemovePassword:
                    parseResponseForSetRemotePasswordAction(packet);
                    break;
                case ActionSetBTName:
                    parseResponseForSetBTNameAction(packet);
                    break;

                case ActionSetBTPIN:
                    parseResponseForSetBTPINAction(packet);
                    break;

                case ActionSetUSBConfiguration:
                    parseResponseForSetUSBConfigurationAction(packet);
                    break;

                case ActionGetUSBConfiguration:
                    parseResponseForGetUSBConfigurationAction(packet);
                    break;
                case ActionFlash:
                    // Uses the same hardware check as actionFlash, so replies reach the parser
                    // that matches the queue that was built.
                    if (deviceData.getHardwareType() == RaldeFenManager.HARDWARE_TYPE_BT40_NRF) {
                        parseResponseForFlashActionNRF(packet);
                    } else {
                        parseResponseForFlashActionSTM(packet);
                    }
                    break;
                case ActionKeygenTest:
                    parseResponseForKeygenTestAction(packet);
                    break;
                case ActionKeygenGenerate:
                    parseResponseForKeygenGenerateAction(packet);
                    break;
                case ActionKeygenVerify:
                    parseResponseForKeygenVerifyAction(packet);
                    break;
            }
        }
    }

    /**
     * Waits for a cmd 20 reply; response code 1 means success here and in the other parsers. Other
     * packets are ignored, and the running timer still ends the action if no reply comes.
     */
    private void parseResponseForSetUSBConfigurationAction(RxPacket packet) {
        if (packet.getCmd() == 20) {
            if (packet.getRespCode() == 1) {
                actionCompleted();
            } else {
                actionCompleted(ACTION_ERROR_SET_USB_CONFIG_FAILED);
            }
        }
    }

    private void parseResponseForGetUSBConfigurationAction(RxPacket packet) {
        // The reply counts as valid only with response code 1 and leading data bytes 2 and 18;
        // only then is usbConfig replaced.
        if (packet.getCmd() == 23) {
            byte[] data = packet.getData();
            if ((packet.getRespCode() == 1) && (data[0] == (byte) 2) && (data[1] == (byte) 18)) {
                usbConfig = new USBConfig(packet);
                actionCompleted();
            } else {
                actionCompleted(ACTION_ERROR_GET_USB_CONFIG_FAILED);
            }
        }
    }


    private void parseResponseForSetRemotePasswordAction(RxPacket packet) {
        if (packet.getCmd() == 20) {
            // The key is stored before actionCompleted, because actionCompleted nulls tmpKey and
            // plainTextToSet.
            if (packet.getRespCode() == 1) {
                if (action == ActionSetPassword) {
                    deviceData.setKey(tmpKey, plainTextToSet);
                } else if (action == ActionRemovePassword) {
                    deviceData.setKey(null, null);
                }
                actionCompleted();
            } else {
                // After success or failure, re-authentication starts at once, so the completion
                // broadcast is followed by a fresh firmware-info exchange.
                actionCompleted(ACTION_ERROR_SET_PASSWORD_FAILED);
            }
            //reauthenticate now
            actionReAuthenticate();
        }
    }

    private void parseResponseForSetBTNameAction(RxPacket packet) {
        if (packet.getCmd() == 28) {
            if (packet.getRespCode() == 1) {
                actionCompleted();
            } else {
                actionCompleted(ACTION_ERROR_SET_BT_NAME_FAILED);
            }
        }
    }

    private void parseResponseForSetBTPINAction(RxPacket packet) {
        if (packet.getCmd() == 24) {
            // The PIN is saved after the completion broadcast, and only on success.
            if (packet.getRespCode() == 1) {
                actionCompleted();
                deviceData.setPIN(tmpPIN);
            } else {
                actionCompleted(ACTION_ERROR_SET_BT_PIN_FAILED);
            }
            tmpPIN = null;
        }
    }

    /**
     * Progress is broadcast before the empty check, so the last call reports 1.0. When the queue
     * is empty, nRF hardware is disconnected 2 s later, and other hardware is initialized again.
     * actionCompleted cancels the timer first, so the disconnect timer is not cleared by it.
     */
    private void sendNextFlashCommand() {
        int restCmds = updatePacketQueue.size();

        sendUpdateFlashingProgressBroadcast((float)(updatePacketsInitialCount - restCmds) / (float)updatePacketsInitialCount);
        if (updatePacketQueue.isEmpty()) {
            actionCompleted();
            if (deviceData.getHardwareType() == RaldeFenManager.HARDWARE_TYPE_BT40_NRF) {
                startDisconnectTimer(2000);
            } else {
                actionInit();
            }
        } else {
            sendNextFlashPacket();
        }
    }

    /**
     * Before flashing it waits only for the reply to start request 113. Afterwards, every reply
     * with response code 1 sends the next packet, and any other code aborts.
     */
    private void parseResponseForFlashActionNRF(RxPacket packet) {
        if (isFlashing) {
            if (packet.getRespCode() != 1) {
                actionCompleted(ACTION_ERROR_FW_UPDATE_UNEXPECTED_RESP);
            }
            // actionCompleted clears isFlashing, so this second check stops sending after an
            // abort.
            if (isFlashing) { //check again, if actionCompleted() has been called
                sendNextFlashCommand();
            }
        } else {
            if (packet.getCmd() == 113) {
                if (packet.getRespCode() == 1) {
                    isFlashing = true;
                    sendNextFlashPacket();
                } else {
                    actionCompleted(ACTION_ERROR_FW_UPDATE_UNEXPECTED_RESP);
                }
            }
        }
    }


    /**
     * Handshake: the reply to request 3 triggers request 5, and the reply to 5 reports page
     * capacity in data[2]. For example, a 20-page image needs 28 pages including the 8 reserved
     * ones; a reported 64 lets writing start.
     */
    private void parseResponseForFlashActionSTM(RxPacket packet) {
        if (isFlashing) {
            if ((packet.getRespCode() != 1) &&
                    (!((packet.getCmd() == 0) && (flashLastSentCmd == 4)))) { //a reply with cmd 0 to command 4 is tolerated
                actionCompleted(ACTION_ERROR_FW_UPDATE_UNEXPECTED_RESP);
            }
            if (isFlashing) { //check again, if actionCompleted() has been called
                sendNextFlashCommand();
            }
        } else {
            if (packet.getCmd() == 3) {
                sendRespPacket((byte) 5);
            }
            if (packet.getCmd() == 5) {
                byte maxPages = packet.getData()[2];
                if (updatePagesRequired > maxPages) {
                    actionCompleted(ACTION_ERROR_FW_UPDATE_MAX_PAGE); //device cannot hold this many pages
                } else {
                    isFlashing = true;
                    sendNextFlashPacket();
                }
            }
        }
    }


    /**
     * Handles replies for init, re-authentication and password verification. Each step either
     * sends the next request or ends the action through updatePasswordProtectionStatus or a
     * safe-mode completion.
     */
    private void parseResponseForInitAction(RxPacket packet) {
        byte[] data = packet.getData();
        switch (packet.getCmd()) {
            case 1:
                byte value = data[0];
                // Mode byte 66 asks for firmware info (16); 76 asks for request 5 instead.
                if (value == 66) {
                    sendRespPacket((byte) 16);
                } else if (value == 76) {
                    sendRespPacket((byte) 5);
                }
                break;
            case 4:
                sendRespPacket((byte) 16);
                break;
            case 5:
                // If flag bit 0x08 is set, request 4 is sent and the action continues. Otherwise
                // the device is reported as in safe mode and the connection is marked ready.
                byte flags = data[0];
                if (action == ActionInit) {
                    // If request 4 then gets no reply, the timeout is reported as a safe-mode
                    // success instead of an error.
                    initSafeModeHax = true;
                }
                if ((flags & 8) != 0) {
                    sendRespPacket((byte) 4);
                } else {
                    action = ActionSafeMode;
                    actionCompleted();
                    manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_READY);
                }
                break;
            case 16:
                manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_READY);
                // The stored key and the device's protection flag decide the status. A key is
                // needed but missing gives no-key. A key is stored and needed, so authentication
                // is sent and the action stays open. No key is used and none is stored, which
                // counts as authenticated. A key is stored but unused.
                if (firmwareInfo.isValid()) {
                    if (firmwareInfo.isPasswordProtectionEnabled()) {
                        if (deviceData.getKey() == null) {
                            updatePasswordProtectionStatus(RaldeFenManager.PasswordProtectionEnabledNoKey);
                        } else {
                            authenticateWithStoredKey();
                        }
                    } else {
                        if (deviceData.getKey() == null) {
                            updatePasswordProtectionStatus(RaldeFenManager.PasswordProtectionDisabledOK);
                            didAuthenticate();
                        } else {
                            updatePasswordProtectionStatus(RaldeFenManager.PasswordProtectionDisabledHasKey);
                        }
                    }
                }
                // When init is still open here, because stored-key authentication was sent, the
                // timer is cancelled, so no timeout covers that reply.
                if (action == ActionInit) {
                    invalidateActionTimeoutTimer();
                }
                break;
            case 18:
            case 48:
                // Counted before the result is checked, so the retry limit includes the current
                // reply.
                authenticationAttempts++;
                switch (packet.getRespCode()) {
                    case 1:
                        // The reply is verified against the key that the shared encryptionManager
                        // was last reset with. That is tmpKey during verify, otherwise the stored
                        // key.
                        if (encryptionManager.verifyAuthenticationResponsePacket(packet)) {
                            if (tmpKey != null) {
                                //remote & local PW is the same
                                deviceData.setKey(tmpKey, plainTextToSet);
                                tmpKey = null;
                                plainTextToSet = null;
                            }
                            manager.getPrivateAccess().setEncryptionStatus(true);
                            updatePasswordProtectionStatus(RaldeFenManager.PasswordProtectionEnabledOK);

                            didAuthenticate();
                        } else {
                            //invalid response, retry
                            if (authenticationAttempts < MAX_VERIFICATION_ATTEMPTS) {
                                if (tmpKey != null) {
                                    authenticateWithTmpKey();
                                } else {
                                    authenticateWithStoredKey();
                                }
                            } else {
                                updatePasswordProtectionStatus(RaldeFenManager.PasswordProtectionEnabledInvalidKey);
                            }
                        }
                        break;
                    case 32:
                        updatePasswordProtectionStatus(RaldeFenManager.PasswordProtectionEnabledInvalidKey);
                        break;
                    case 33:
                        updatePasswordProtectionStatus(RaldeFenManager.PasswordProtectionDisabledHasKey);
                        break;
                    // Response code -1 and any code not handled above both disconnect, with
                    // different error codes.
                    case -1:
                        failed(1282);
                        break;
                    default:
                        failed(1280);
                        break;
                }
                break;
        }
    }

    private void parseResponseForKeygenTestAction(RxPacket packet) {
        // A failed 0x34 reply ends the test at once. A successful one is ignored while waiting for
        // the 0x36 state report, which must show state 4.
        if ((packet.getCmd() == (byte) 0x34) && (packet.getRespCode() != 1)) {
            if (packet.getRespCode() == ERROR_KEYGEN_NOT_READY) {
                actionCompleted(ACTION_ERROR_HOST_NOT_READY);
            } else {
                actionCompleted(ACTION_ERROR_KEYGEN_FAILED);
            }
        }
        if (packet.getCmd() == (byte) 0x36) {
            if (packet.getData()[0] == (byte) 0x04) { //expected keygen state after test
                actionCompleted();
            } else {
                actionCompleted(ACTION_ERROR_KEYGEN_FAILED);
            }
        }
    }

    private void parseResponseForKeygenGenerateAction(RxPacket packet) {
        // Same pattern as the test: a failed 0x33 reply ends the action, and the 0x36 state report
        // must show state 3.
        if ((packet.getCmd() == (byte) 0x33) && (packet.getRespCode() != 1)) {
            if (packet.getRespCode() == ERROR_KEYGEN_NOT_READY) {
                actionCompleted(ACTION_ERROR_HOST_NOT_READY);
            } else {
                actionCompleted(ACTION_ERROR_KEYGEN_FAILED);
            }
        }
        if (packet.getCmd() == (byte) 0x36) {
            if (packet.getData()[0] == (byte) 0x03) { //expected keygen state after generation
                actionCompleted();
            } else {
                actionCompleted(ACTION_ERROR_KEYGEN_FAILED);
            }
        }

    }

    private void parseResponseForKeygenVerifyAction(RxPacket packet) {
        if (packet.getCmd() == (byte) 0x35) {
            if (packet.getRespCode() == 1) {
                // The key is stored before actionCompleted, and re-authentication then uses it as
                // the stored key.
                deviceData.setKey(keygenVerificationKey, keygenPlainTextToSet);
                actionCompleted();
                //reauthenticate now
                actionReAuthenticate();
            } else {
                // Maps the device's keygen error codes to broadcast codes; unknown codes become
                // ACTION_ERROR_KEYGEN_FAILED.
                if (packet.getRespCode() == ERROR_KEYGEN_INVALID_KEY) {
                    actionCompleted(ACTION_ERROR_KEYGEN_INVALID_KEY);
                } else if (packet.getRespCode() == ERROR_KEYGEN_INVALID_STATE) {
                    actionCompleted(ACTION_ERROR_KEYGEN_INVALID_STATE);
                } else {
                    actionCompleted(ACTION_ERROR_KEYGEN_FAILED);
                }
            }
        }
    }

    /**
     * Always ends the current action. Only password verification treats a status other than
     * enabled-OK as an error.
     */
    private void updatePasswordProtectionStatus(int status) {
        deviceData.setPasswordProtectionStatus(status);
        sendPasswordProtectionStatusBroadcast(localBroadcastManager, status);
        if (action == ActionVerifyPassword) {
            if (status == RaldeFenManager.PasswordProtectionEnabledOK) {
                actionCompleted();
            } else {
                actionCompleted(ACTION_ERROR_VERIFY_PASSWORD_INVALID_KEY);
            }
        } else {
            actionCompleted();
        }
    }

    private void didAuthenticate() {
        // Firmware at version 100 or later gets a cmd 49, type 4 notice that expects no reply, so
        // it never reaches a parser.
        if (manager.getFirmwareVersion() >= 100) {
            //notify device about successful authentication
            TxPacket p = new TxPacket((byte) 49, (byte) 4);
            p.setRequiresReponse(false);
            manager.sendPacket(p);
        }
    }

    /**
     * Sends a request with type 0 and no payload that expects a reply.
     */
    private void sendRespPacket(byte cmd) {
        TxPacket packet = new TxPacket(cmd, (byte) 0);
        packet.setRequiresReponse(true);
        manager.sendPacket(packet);
    }

    private TxPacket getSetPasswordPacket(byte[] bytes) {
        // Payload is the 16-byte key, or 16 bytes of 0xFF to clear protection.
        TxPacket packet = new TxPacket((byte) 20, (byte) 1);
        if (bytes == null) {
            //no password: all 16 bytes set to 0xFF
            for (int i = 0; i < 16; i++) {
                packet.addByte((byte) 0xFF);
            }
        } else {
            packet.addBytes(bytes);
        }
        packet.setRequiresReponse(true);
        return packet;
    }

    private void sendNextFlashPacket() {
        //updatePacketQueue may be null, if error was detected
        if (updatePacketQueue != null) {
            // Callers only call this with a non-empty queue, because get(0) throws on an empty
            // list.
            TxPacket packet = updatePacketQueue.get(0);
            if (packet != null) {
                flashLastSentCmd = packet.getCmd();
                manager.sendPacket(packet);
                updatePacketQueue.remove(0);

                // The 15 s timer is re-armed only at the command queued after each full page. Each
                // window therefore covers one page's data packets and its page command.
                if (packet.getCmd() == 115) {
                    startActionTimeoutTimer(FLASH_TIMEOUT_PERIOD);
                }
                if (packet.getCmd() == 8) {
                    startActionTimeoutTimer(FLASH_TIMEOUT_PERIOD);
                }
            }
        }
    }

    /**
     * Ends the action without a completion broadcast and drops the connection with the given code.
     */
    private void failed(int errorCode) {
        action = ActionNone;
        invalidateActionTimeoutTimer();
        manager.getPrivateAccess().disconnect(errorCode);
    }

    private void actionCompleted() {
        actionCompleted(ACTION_ERROR_NONE);
    }

    private void actionCompleted(int errorCode) {
        // Keeps a local copy so the broadcast names the action that finished, while the field is
        // already ActionNone for receivers that start a new one.
        int action = this.action;
        this.action = ActionNone;
        boolean failToSafeMode = false;
        if (action == ActionFlash) {
            RaldeFenService.reportFirmwareUpdateTaks(false);
        }
        invalidateActionTimeoutTimer();
        if (initSafeModeHax) {
            initSafeModeHax = false;
            // Only a timeout that follows a cmd 5 reply during init is converted; the broadcast
            // then reports ActionSafeMode with no error.
            if (errorCode == ACTION_ERROR_TIMEDOUT) { //timeout after safe mode status -> report as safe mode
                action = ActionSafeMode;
                errorCode = ACTION_ERROR_NONE;
                failToSafeMode = true;
            }
        }

        // Dropping the queue and isFlashing makes later flash replies and pending sends do
        // nothing.
        updatePacketQueue = null;
        isFlashing = false;
        tmpKey = null;
        plainTextToSet = null;
        authenticationAttempts = 0;
        sendActionCompletedBroadcast(action, errorCode);

        if (failToSafeMode) {
            //make sure connection status is up-to-date
            manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_READY);
        }
    }

    /**
     * Removes every pending callback, including a scheduled disconnect.
     */
    private void invalidateActionTimeoutTimer() {
        handler.removeCallbacksAndMessages(null);
    }

    private void startDisconnectTimer(int timeout) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                manager.disconnect();
            }
        }, timeout);
    }

    private void startActionTimeoutTimer() {
        startActionTimeoutTimer(COMMAND_TIMEOUT_PERIOD);
    }

    /**
     * Re-arming replaces the previous timeout, so only the latest action's deadline is live.
     */
    private void startActionTimeoutTimer(int timeout) {
        invalidateActionTimeoutTimer();
        handler.postDelayed(new Runnable() {
            public void run() {
                actionTimeoutEvent();
            }
        }, timeout);
    }

    private void actionTimeoutEvent() {
        // Init resends request 1 and re-arms the timer until the attempt limit is reached. Any
        // other action times out at once. Both paths go through actionCompleted, so the safe-mode
        // conversion still applies.
        if (action == ActionInit) { //init may be retried
            if ((initAttempts < MAX_INIT_ATTEMPTS)) {
                initAttempts++;
                startActionTimeoutTimer();
                sendRespPacket((byte) 1);
            } else {
                actionCompleted(ACTION_ERROR_TIMEDOUT);
            }
        } else {
            actionCompleted(ACTION_ERROR_TIMEDOUT);
        }
    }

    private void actionInit() {
        // A second call during init keeps the current attempt count and timer.
        if (action == ActionInit) return;
        // Until new firmware info arrives, getAccessLevel reports at most limited access.
        remoteDeviceAuthenticated = false;
        remoteDeviceUnlocked = false;

        action = ActionInit;
        initAttempts = 1;
        startActionTimeoutTimer();
        sendRespPacket((byte) 1);
    }

    /**
     * Overwrites any running action without a broadcast and asks for firmware info, which
     * parseResponseForInitAction case 16 processes as for init.
     */
    public void actionReAuthenticate() {
        remoteDeviceAuthenticated = false;
        remoteDeviceUnlocked = false;
        action = ActionReAuthenticate;
        startActionTimeoutTimer();
        sendRespPacket((byte) 16);
    }

    /**
     * Chooses the image layout and protocol by hardware type; processPacket makes the same choice
     * for replies.
     */
    public void actionFlash(Context context, int resourceID) {
        if (deviceData.getHardwareType() == RaldeFenManager.HARDWARE_TYPE_BT40_NRF) {
            actionFlashNRF(context, resourceID);
        } else {
            actionFlashSTM(context, resourceID);
        }
    }

    private void actionFlashNRF(Context context, int resourceID) {
        try {
            // Layout: an 8-byte header, then the image padded with 0xFF into 4096-byte pages of 32
            // chunks of 128 bytes. The queue is start 112/33, one 114 packet per chunk with its
            // offset, a 115 packet with the page index after every 32nd chunk, and finally 116/55
            // carrying the header.
            InputStream is = context.getResources().openRawResource(resourceID);

            //first 8 bytes of the file: header sent at the end of the update
            byte[] userData = new byte[8];
            byte[] data = new byte[163840]; //160 KiB
            //unused space stays 0xFF
            Arrays.fill(data, (byte) 0xFF);

            new DataInputStream(is).readFully(userData);
            int totalSize = FirmwareHelper.readImage(is, data);
            is.close();
            // Rounds up. For example, totalSize 10000 gives pages 3, because 8192 is less than
            // 10000. That means 96 chunks and 3 page commands, 101 packets in all.
            int pages = totalSize / 4096;
            if (pages * 4096 != totalSize) {
                pages++;
            }
            updatePacketQueue = new ArrayList<>();

            addPacketToUpdateQueue((byte) 112, (byte) 33, null);

            byte[] dataPayload = new byte[128];
            byte writeOffset = 0;
            byte page = 0;
            for (int i = 0; true; i++) {
                System.arraycopy(data, i*128, dataPayload, 0, 128);
                addPacketToUpdateQueue((byte) 114, writeOffset, dataPayload);
                writeOffset++;
                if (writeOffset == 32) {
                    writeOffset = 0;
                    addPacketToUpdateQueue((byte) 115, page++, null);
                }
                // Stops after pages * 32 chunks, so the last page command is always queued.
                if (i >= (pages * 32 - 1)) break;
            }

            addPacketToUpdateQueue((byte) 116, (byte) 55, userData);

            updatePacketsInitialCount = updatePacketQueue.size();
            updatePagesRequired = pages;

            action = ActionFlash;
            startActionTimeoutTimer(FLASH_TIMEOUT_PERIOD);

            // Encryption is turned off before the start request 113, whose reply begins the queue.
            manager.getPrivateAccess().setEncryptionStatus(false);
            sendRespPacket((byte) 113); //start flashing

        } catch (Exception e) {
            action = ActionFlash;
            actionCompleted(ACTION_ERROR_FW_UPDATE_READ_FILE_ERROR);
        }
    }

    /**
     * Image is padded with 0xFF into 1024-byte pages and written from page 8 onward. It is
     * preceded by an erased block, a metadata block and a cmd 8 type 4 packet. It is followed by
     * two cmd 4 packets, cmd 16 and, when a key is stored, a set-password packet.
     */
    private void actionFlashSTM(Context context, int resourceID) {
        try {
            InputStream is = context.getResources().openRawResource(resourceID);

            byte[] packetData = new byte[256];
            byte[] data = new byte[57344];
            for (int i = 0; i < 57344; i++) { //unused space stays 0xFF
                data[i] = (byte) 0xFF;
            }
            int totalSize = FirmwareHelper.readImage(is, data);
            is.close();
            int pages = totalSize / 1024;
            if (pages * 1024 != totalSize) {
                pages++;
            }
            // The image starts at page 8. For example, totalSize 3000 gives 3 pages and lastPage
            // 11, so pages 8, 9 and 10 are written.
            int lastPage = pages + 8;

            //calculate CRC
            CRC32 crc32 = new CRC32();
            crc32.reset();
            // The CRC covers whole pages including the 0xFF padding, not just totalSize bytes.
            crc32.update(data, 0, pages * 1024); //pages
            long crcValue = crc32.getValue();


            updatePacketQueue = new ArrayList<TxPacket>();
            for (int i = 0; i < 256; i++) {
                packetData[i] = (byte) 0xFF; //always clear
            }


            // Four 256-byte chunks of 0xFF at offsets 0 to 3 make one 1024-byte block, followed by
            // cmd 6 type 1.
            addPacketToUpdateQueue((byte) 7, (byte) 0, packetData);
            addPacketToUpdateQueue((byte) 7, (byte) 1, packetData);
            addPacketToUpdateQueue((byte) 7, (byte) 2, packetData);
            addPacketToUpdateQueue((byte) 7, (byte) 3, packetData);
            addPacketToUpdateQueue((byte) 6, (byte) 1, null);


            //prepare metadata: CRC, page count, then zeros
            for (int i = 0; i < 256; i++) {
                packetData[i] = (byte) 0xFF; //always clear
            }

            // Metadata chunk: the CRC least significant byte first in bytes 0 to 3, the page count
            // in byte 4, zeros in bytes 5 to 7, and 0xFF in the rest.
            packetData[0] = (byte) crcValue;
            packetData[1] = (byte) (crcValue >> 8);
            packetData[2] = (byte) (crcValue >> 16);
            packetData[3] = (byte) (crcValue >> 24);

            packetData[4] = (byte) pages; //LSB
            packetData[5] = (byte) 0; //MSB
            packetData[6] = 0;
            packetData[7] = 0;

            addPacketToUpdateQueue((byte) 7, (byte) 0, packetData);
            for (int i = 0; i < 256; i++) {
                packetData[i] = (byte) 0xFF; //always clear
            }
            addPacketToUpdateQueue((byte) 7, (byte) 1, packetData);
            addPacketToUpdateQueue((byte) 7, (byte) 2, packetData);
            addPacketToUpdateQueue((byte) 7, (byte) 3, packetData);
            addPacketToUpdateQueue((byte) 8, (byte) 4, null);


            // Each page is four 256-byte chunks with offsets 0 to 3, followed by cmd 8 with the
            // page number. The loop stops once the page after the last written one is reached. For
            // 3 pages that is 12 chunks and 3 page commands, 28 packets in all without a key.
            byte page = 8;
            byte writeOffset = 0;
            for (int i = 0; true; i++) {
                for (int j = 0; j < 256; j++) {
                    packetData[j] = data[(i * 256) + j];
                }
                addPacketToUpdateQueue((byte) 7, writeOffset, packetData);
                writeOffset++;
                if (writeOffset == 4) {
                    writeOffset = 0;
                    addPacketToUpdateQueue((byte) 8, page++, null);
                }
                if (page == lastPage) {
                    break;
                }
            }
            addPacketToUpdateQueue((byte) 4, (byte) 0, null);
            addPacketToUpdateQueue((byte) 4, (byte) 0, null);

            addPacketToUpdateQueue((byte) 16, (byte) 0, null);

            // Re-sends the stored key so that password protection set before the update stays in
            // force.
            if (deviceData.getKey() != null){
                updatePacketQueue.add(getSetPasswordPacket(deviceData.getKey())); //keep password we used for authentication
            }

            updatePacketsInitialCount = updatePacketQueue.size();
            updatePagesRequired = lastPage;

            action = ActionFlash;
            startActionTimeoutTimer(FLASH_TIMEOUT_PERIOD);
            // The reply to request 3 starts the handshake in parseResponseForFlashActionSTM.
            sendRespPacket((byte) 3);
        } catch (Exception e) {
            action = ActionFlash;
            actionCompleted(ACTION_ERROR_FW_UPDATE_READ_FILE_ERROR);
        }
    }

    /**
     * Every queued packet expects a reply, because each reply is what sends the next one.
     */
    private void addPacketToUpdateQueue(byte cmd, byte cmdType, byte[] data) {
        TxPacket packet = new TxPacket(cmd, cmdType);
        if (data != null) {
            packet.addBytes(data);
        }
        packet.setRequiresReponse(true);
        updatePacketQueue.add(packet);
    }

    @Override
    public void updateDevicePassword(String newPassword, boolean keepPlainPassword) {
        //not used here
    }

    /**
     * The reply arrives as cmd 18 or 48 and is handled by parseResponseForInitAction. tmpKey is
     * stored as the device key only if verification succeeds.
     */
    public void verifyPasswordAction(String passwordPlain, boolean keepPlainPassword) {
        action = ActionVerifyPassword;
        startActionTimeoutTimer();

        generateTmpKey(passwordPlain);
        plainTextToSet = null;
        if (keepPlainPassword) {
            plainTextToSet = passwordPlain;
        }
        authenticateWithTmpKey();
    }

    public void setPasswordAction(String passwordPlain, boolean keepPlainPassword) {
        action = ActionSetPassword;
        startActionTimeoutTimer();

        // The 16-byte digest goes into a cmd 20 type 1 packet;
        // parseResponseForSetRemotePasswordAction stores it only on success.
        tmpKey = EncryptionManager.getMD5(passwordPlain);
        plainTextToSet = null;
        if (keepPlainPassword) {
            plainTextToSet = passwordPlain;
        }
        manager.sendPacket(getSetPasswordPacket(tmpKey));
    }

    public void removePasswordAction() {
        action = ActionRemovePassword;
        startActionTimeoutTimer();

        // Sends the all-0xFF key, which clears protection, and the stored key is removed when the
        // device confirms.
        TxPacket packet = getSetPasswordPacket(null);
        manager.sendPacket(packet);
    }

    /**
     * Local only: the stored key is dropped, success is broadcast at once with no device exchange,
     * and re-authentication follows.
     */
    public void removeEncryptionKeyAction() {
        action = ActionRemoveEncryptionKey;
        deviceData.setKey(null, null);
        actionCompleted();
        actionReAuthenticate();
    }

    public void setBTNameAction(String name) {
        action = ActionSetBTName;
        startActionTimeoutTimer();
        // Sends a length byte followed by each char cast to its low 8 bits.
        int len = name.length();
        TxPacket packet = new TxPacket((byte) 28, (byte) 0);
        packet.addByte((byte) len);
        for (int i = 0; i < len; i++) {
            packet.addByte((byte) name.charAt(i));
        }
        packet.setRequiresReponse(true);
        manager.sendPacket(packet);
    }

    public void setBTNPINAction(String pin) {
        action = ActionSetBTPIN;
        startActionTimeoutTimer();

        tmpPIN = pin;

        // Requires at least four chars, since charAt throws otherwise; only the first four are
        // sent, after a count byte of 4.
        int digit1 = pin.charAt(0);
        int digit2 = pin.charAt(1);
        int digit3 = pin.charAt(2);
        int digit4 = pin.charAt(3);

        TxPacket packet = new TxPacket((byte) 24, (byte) 0);
        packet.addByte((byte) 4);
        packet.addByte((byte) digit1);
        packet.addByte((byte) digit2);
        packet.addByte((byte) digit3);
        packet.addByte((byte) digit4);
        packet.setRequiresReponse(true);
        manager.sendPacket(packet);
    }

    public void setUSBConfigurationAction(USBConfig config) {
        action = ActionSetUSBConfiguration;
        startActionTimeoutTimer();

        // The config builds its own request; the cmd 20 reply is checked by
        // parseResponseForSetUSBConfigurationAction.
        manager.sendPacket(config.getUSBConfigurationPacket());
    }

    public void getUSBConfigurationAction() {
        action = ActionGetUSBConfiguration;
        startActionTimeoutTimer();
        // Type 2 matches the first data byte the reply parser requires.
        TxPacket packet = new TxPacket((byte) 23, (byte) 0x02);
        packet.setRequiresReponse(true);
        manager.sendPacket(packet);
    }

    public void keygenGenerateAction(byte type) {
        action = ActionKeygenGenerate;
        // The type byte is sent as the packet type, and the longer keygen timeout covers the 0x36
        // state report that follows.
        startActionTimeoutTimer(KEYGEN_TIMEOUT_PERIOD);
        TxPacket p = new TxPacket((byte) 0x33, type);
        p.setRequiresReponse(true);
        manager.sendPacket(p);
    }

    public void keygenTestAction(byte type) {
        action = ActionKeygenTest;
        startActionTimeoutTimer(KEYGEN_TIMEOUT_PERIOD);
        TxPacket p = new TxPacket((byte) 0x34, type);
        p.setRequiresReponse(true);
        manager.sendPacket(p);
    }

    /**
     * The reply is checked by parseResponseForKeygenVerifyAction; the key is stored only when the
     * device accepts it.
     */
    public void keygenVerifyAction(String password) {
        action = ActionKeygenVerify;
        startActionTimeoutTimer();

        keygenVerificationKey = EncryptionManager.getMD5(password);
        keygenPlainTextToSet = password;

        // A separate EncryptionManager is used, so the shared session state used for
        // authentication is left untouched.
        EncryptionManager enc = new EncryptionManager();
        enc.resetState(keygenVerificationKey);

        TxPacket p = new TxPacket((byte) 0x35, (byte) 0);
        p.setRequiresReponse(true);
        CRC32 crc32 = new CRC32();
        // Payload is the IV followed by one encrypted 16-byte block.
        p.addBytes(enc.getIV());

        byte[] bytes = EncryptionManager.randomData(16);
        crc32.reset();
        // The first four bytes get the CRC32 of the 12 random bytes after them, most significant
        // byte first.
        crc32.update(bytes, 4, 12); //CRC of the last 12 bytes goes into the first four
        long crcValue = crc32.getValue();
        bytes[3] = (byte) crcValue;
        bytes[2] = (byte) (crcValue >> 8);
        bytes[1] = (byte) (crcValue >> 16);
        bytes[0] = (byte) (crcValue >> 24);

        p.addBytes(enc.encrypt(bytes));
        manager.sendPacket(p);
    }


    /**
     * Checked in order: a missing connection, a device not in firmware mode, a missing or rejected
     * key, then the unlocked flag from the latest firmware info.
     */
    public int getAccessLevel() {
        if (manager.raldeFenReady()) {
            if (!firmwareMode) {
                return AccessBootloader;
            } else {
                if ((deviceData.getPasswordProtectionStatus() == RaldeFenManager.PasswordProtectionEnabledInvalidKey) || (deviceData.getPasswordProtectionStatus() == RaldeFenManager.PasswordProtectionEnabledNoKey)) {
                    return AccessNone;
                } else {
                    if (!remoteDeviceUnlocked) {
                        return AccessLimited;
                    } else {
                        return AccessFull;
                    }
                }
            }
        } else {
            return AccessDisconnected;
        }
    }

    /**
     * Checks run in order and the first failure is returned: access level, then USB host state for
     * typing and keygen test or generate, then feature support. For example, keygen generation
     * with full access and a suspended host returns AccessErrorHostSuspended before support is
     * checked.
     */
    public int canExecuteAction(int action) {
        switch (getAccessLevel()) {
            case AccessDisconnected:
                return AccessErrorDisconnected;
            case AccessBootloader:
                if ((action == ActionFlash)
                        || (action == ActionInit)
                        || (action == ActionReAuthenticate)
                        || (action == ActionRemoveEncryptionKey)) {
                    //OK
                } else {
                    return AccessErrorBootloader;
                }
                break;
            case AccessNone:
                if ((action == ActionInit)
                        || (action == ActionReAuthenticate)
                        || (action == ActionVerifyPassword)
                        || (action == ActionRemoveEncryptionKey)) {
                    //OK
                } else {
                    return AccessErrorNoAccess;
                }
                break;
            case AccessLimited:
                if ((action == ActionInit)
                        || (action == ActionReAuthenticate)
                        || (action == ActionVerifyPassword)
                        || (action == ActionRemoveEncryptionKey)
                        || (action == ActionType)) {
                    //OK
                } else {
                    return AccessErrorLimitedAccess;
                }
                break;
            case AccessFull:
            default:
                //OK
                break;
        }
        //basic access is OK, now verify USB host status
        if (((action == ActionType) || (action == ActionKeygenTest) || (action == ActionKeygenGenerate))) {
            // A suspended host is reported separately; any other state except configured counts as
            // not ready.
            int usbHostState = manager.getUSBState();
            if (usbHostState == RaldeFenManager.USB_SUSPENDED) {
                return AccessErrorHostSuspended;
            }
            if (usbHostState != RaldeFenManager.USB_CONFIGURED) {
                return AccessErrorHostNotReady;
            }
        }


        if ((action == ActionSetBTName) || (action == ActionSetBTPIN)) {
            if (!deviceData.supportsBTConfig()) {
                return AccessErrorNotSupported;
            }
        }

        if (action == ActionSetUSBConfiguration) {
            if (!deviceData.supportsUSBConfig()) {
                return AccessErrorNotSupported;
            }
        }

        if ((action == ActionKeygenGenerate) || (action == ActionKeygenTest) || (action == ActionKeygenVerify)) {
            if (!deviceData.supportsKeygen()) {
             return AccessErrorNotSupported;
            }
        }
        return AccessOK;
    }


    /**
     * The 16-byte digest of the password is the key used for authentication and for the device's
     * password.
     */
    private void generateTmpKey(String passwordPlain) {
        tmpKey = EncryptionManager.getMD5(passwordPlain);
    }

    /**
     * Both authenticate methods reset the shared encryptionManager with a key, which is what the
     * reply is later verified against. The HMAC form is used when the device supports it.
     */
    private void authenticateWithTmpKey() {
        encryptionManager.resetState(tmpKey);
        boolean supportsHmacAuth = deviceData.supportsHMAC();
        manager.sendPacket(encryptionManager.prepareAuthenticatePacket(supportsHmacAuth));
    }

    private void authenticateWithStoredKey() {
        encryptionManager.resetState(deviceData.getKey());
        boolean supportsHmacAuth = deviceData.supportsHMAC();
        manager.sendPacket(encryptionManager.prepareAuthenticatePacket(supportsHmacAuth));
    }

    /**
     * Null until startInitialization has run.
     */
    public RaldeFenDeviceData getDeviceData() {
        return deviceData;
    }

    public USBConfig getUSBConfig() {
        return usbConfig;
    }

    /**
     * LocalBroadcastManager delivers only inside this app process.
     */
    private void sendActionCompletedBroadcast(int action, int errorCode) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ACTION_COMPLETED);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendUpdateUSBStateBroadcast(int state) {
        Intent intent = new Intent();
        intent.setAction(ACTION_USB_STATE_UPDATE);
        intent.putExtra(EXTRA_USB_STATE, state);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static so that other code can send the same status broadcast through its own
     * LocalBroadcastManager.
     */
    public static void sendPasswordProtectionStatusBroadcast(LocalBroadcastManager bm, int status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PASSWORD_PROTECTION_STATE_UPDATE);
        intent.putExtra(EXTRA_PASSWORD_PROTECTION_STATE, status);
        bm.sendBroadcast(intent);
    }

    /**
     * Progress is a fraction from 0 to 1, not a percentage.
     */
    private void sendUpdateFlashingProgressBroadcast(float progress) {
        Intent intent = new Intent();
        intent.setAction(ACTION_FLASHING_PROGRESS_UPDATE);
        intent.putExtra(EXTRA_UPDATE_PROGRESS, progress);
        localBroadcastManager.sendBroadcast(intent);
    }
}
