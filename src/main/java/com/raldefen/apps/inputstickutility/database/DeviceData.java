/*
 * A serializable record of one device in the old app database: name, MAC address, type,
 * verification status, key and its plain text, default flag, firmware and hardware version,
 * low-energy flag and pairing pin. DeviceDatabase writes these objects to its file with Java
 * serialization, so field changes affect reading files that are already stored.
 */
package com.raldefen.apps.inputstickutility.database;

import java.io.Serializable;
import java.util.Date;

public class DeviceData implements Serializable {

	/**
	 * Fixed at 1 so that serialized records in stored files keep matching this class.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String macAddress;
	private int type;
	private int verificationStatus;
	private boolean portable;
	private byte[] key;
	private String plainText;
	private boolean defaultDevice;
	private Date addedOn;
	private Date lastUsed;
	private int location;

	private String pairingPin;

	private int fw_major;
	private int fw_minor;
	private int fw_type;
	
	private int hw_revision;
	
	private boolean is40;
	
	/**
	 * Values intended for the type field; the constructor uses 0, TYPE_DEFAULT.
	 */
	public final static int TYPE_DEFAULT = 0;
	public final static int TYPE_DESKTOP = 1;
	public final static int TYPE_LAPTOP = 2;
	public final static int TYPE_CONSOLE = 3;
	
	/**
	 * Security states; the constructor's verificationStatus of 0 equals SECURITY_UNLOCKED.
	 */
	public final static int SECURITY_UNKNOWN = -1;
	public final static int SECURITY_UNLOCKED = 0;
	public final static int SECURITY_LOCKED_OK = 1;
	public final static int SECURITY_LOCKED_ERROR = 2;
	
	private boolean useGlobalPassword;
	private boolean isPasswordProtected;
    
	private byte[] extraData;

	/**
	 * Fields not set here, such as pairingPin, the dates, location and the password flags, keep
	 * Java defaults of null, 0 or false.
	 */
	public DeviceData() {
		this.name = "RaldeFen";
		this.macAddress = "00:00:00:00:00:00";
		this.type = 0;
		this.verificationStatus = 0;
		this.portable = false;
		this.key = null;
		this.plainText = null;

		this.fw_major = 0;
		// A new record therefore reports firmware 90 from getFirmwareVersion (0 * 100 + 90).
		this.fw_minor = 90;
		this.fw_type = 0;
		this.hw_revision = 0;
		this.is40 = false;
	}
	
	public int getFirmwareVersionMinor() {
		return fw_minor;
	}
	
	public int getFirmwareVersionMajor() {
		return fw_major;
	}
	
	public int getFirmwareVersion() {
		// Packs the version as major * 100 + minor; for example, major 1 and minor 5 give 105.
		// This only round-trips while minor stays below 100.
		return fw_major * 100 + fw_minor;
	}
	
	public void setFirmwareVersionMinor(int minor) {
		this.fw_minor = minor;
	}
	
	public void setFirmwareVersionMajor(int major) {
		this.fw_major = major;
	}
	
	/**
	 * Inverts getFirmwareVersion for majors 0 to 2: 215 gives 2 and 15, 105 gives 1 and 5, and 350
	 * gives 2 and 150, because no branch exists above 200.
	 */
	public void setFirmwareVersion(int fwVersion) {
		if (fwVersion >= 200) {
			this.fw_major = 2;
			this.fw_minor = fwVersion - 200;
		} else if (fwVersion >= 100) {
			this.fw_major = 1;
			this.fw_minor = fwVersion - 100;
		} else {
			this.fw_major = 0;
			this.fw_minor = fwVersion;
		}
	}

	public boolean isDefaultDevice() {
		return defaultDevice;
	}

	public void setDefaultDevice(boolean defaultDevice) {
		this.defaultDevice = defaultDevice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getVerificationStatus() {
		return verificationStatus;
	}

	public void setPortable(boolean portable) {
		this.portable = portable;
	}

	public boolean isPortable() {
		return portable;
	}

	public void setVerificationStatus(int verificationStatus) {
		this.verificationStatus = verificationStatus;
	}

	/**
	 * Key bytes and plain text are always replaced together.
	 */
	public void setKey(byte[] key, String plainText) {
		this.key = key;
		this.plainText = plainText;
	}

	public byte[] getKey() {
		return key;
	}

	public String getPlainText() {
		return plainText;
	}

	public void setPairingPin(String pairingPin) {
		this.pairingPin = pairingPin;
	}

	public String getPairingPin() {
		if (pairingPin == null) { //default pin
			return "1234";
		}
		return pairingPin;
	}

	/**
	 * The is40 field holds the low-energy flag.
	 */
	public void setLowEnergy(boolean is40) {
		this.is40 = is40;
	}

	public boolean isLowEnergy() {
		return is40;
	}
	
	public static String getTypeString(int type) {
		return "MyType";
	}
	
	public int getImageResource() {
		return 0;	//default
	}

	public int setSecurityStatus(boolean isProtected, int securityStatus) {
		return SECURITY_UNKNOWN;
	}
	
}
