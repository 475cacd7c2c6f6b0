/*
 * Holds one device's USB descriptor settings: the configuration id, vendor and product ids, device
 * release, endpoint packet size and whether the string descriptors are hidden. The constructor
 * starts from fixed defaults and overwrites them from a received packet when that packet carries
 * data. getUSBConfigurationPacket encodes the settings into an outgoing packet, and sends 18 bytes
 * of 0xFF when every field equals its default. isValidConfiguration rejects custom settings that
 * still use the default vendor and product pair.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import com.raldefen.api.Util;
import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;

public class USBConfig {

	final public static int DefaultConfigurationId = 6;
	final public static int DefaultVID = 0x16D0;
	final public static int DefaultPID = 0x0D3C;
	final public static int DefaultDeviceRelease = 0x0100;
	final public static int DefaultMaxPacket = 8;
	final public static boolean DefaultHideStrings = false;
	
	int configurationId;
	int vid;
	int pid;
	int deviceRelease;
	int maxPacket;
	boolean hideStrings;

	/**
	 * Defaults are assigned first, so a null packet, or one whose byte 2 is 0xFF, still yields a
	 * complete default configuration.
	 */
	public USBConfig(RxPacket rxPacket) {
		super();
		
		configurationId = DefaultConfigurationId;
		vid = DefaultVID;
		pid = DefaultPID;
		deviceRelease = DefaultDeviceRelease;
		maxPacket = DefaultMaxPacket;
		hideStrings = DefaultHideStrings;
		
		if (rxPacket == null) {
			return;
		}
		byte[] data = rxPacket.getData();
		if (data[2] == (byte)0xFF) {
			return;
		}
		
		// The signed byte is copied without masking, unlike the fields below.
		configurationId = data[3];
		
		// Any value other than 64 keeps the default of 8.
		if (Util.getInt(data[9]) == 64) {
			maxPacket = 64;
		}
			
		// Little-endian: the low byte comes first, so bytes 0xD0, 0x16 give 0x16D0.
		vid = Util.getInt(data[10]) + (Util.getInt(data[11]) * 256);
		pid = Util.getInt(data[12]) + (Util.getInt(data[13]) * 256);
		deviceRelease = Util.getInt(data[14]) + (Util.getInt(data[15]) * 256);
		
        // Three zero bytes mean the strings are hidden; the packet builder below writes zero
        // manufacturer and product indices in that case.
        if ((data[16] == 0) && (data[17] == 0) && (data[18] == 0)) {
        	hideStrings = true;
		}
	}
	
	boolean isDefaultConfiguration() {
		if (configurationId != DefaultConfigurationId) return false;
		if (vid != DefaultVID) return false;
		if (pid != DefaultPID) return false;
		if (deviceRelease != DefaultDeviceRelease) return false;
		if (maxPacket != DefaultMaxPacket) return false;
		if (hideStrings != DefaultHideStrings) return false;
		return true;
	}
	
	/**
	 * A custom configuration may keep the default vendor/product pair only if every other field is
	 * also default, e.g. the default pair with maxPacket 64 returns false.
	 */
	boolean isValidConfiguration() {
		if ((vid == DefaultVID) && (pid == DefaultPID)) {
			return isDefaultConfiguration();
		}
		return true;
	}
	
	public TxPacket getUSBConfigurationPacket() {
		TxPacket txPacket = new TxPacket((byte) 20, (byte) 2); 
		// Both branches add 18 bytes after the packet header.
		if (isDefaultConfiguration()) {
			for (int i = 0; i<18; i++) {
				txPacket.addByte((byte) 0xFF);
			}
		} else {
			txPacket.addByte((byte)0); //desc len
			txPacket.addByte((byte)configurationId); 
			txPacket.addByte((byte)0); //attr
			txPacket.addByte((byte)0x02); //mpow
			txPacket.addByte((byte)0); //class
			txPacket.addByte((byte)0); //subclass
			txPacket.addByte((byte)0); //protocol
			if (maxPacket == 8) {
				txPacket.addByte((byte)8); //max packet 
			} else {
				txPacket.addByte((byte)64); //max packet 
			}
			// The value is split low byte first to match the constructor's parsing, e.g. 0x0D3C
			// becomes 0x3C then 0x0D.
			txPacket.addByte((byte)(vid%256)); 
			txPacket.addByte((byte)(vid/256)); //vid
			txPacket.addByte((byte)(pid%256)); 
			txPacket.addByte((byte)(pid/256)); //pid
			txPacket.addByte((byte)(deviceRelease%256));
			txPacket.addByte((byte)(deviceRelease/256));//device release
			if (hideStrings) {
				txPacket.addByte((byte)0x00); //h mfg
				txPacket.addByte((byte)0x00); //h prod
			} else {
				txPacket.addByte((byte)1); //h mfg
				txPacket.addByte((byte)2); //h prod
			}
			txPacket.addByte((byte)0); //h serial
			txPacket.addByte((byte)1);  //conf count (1)
		}
		txPacket.setRequiresReponse(true);
		return txPacket;
	}
	
	/**
	 * The id is zero-padded to four uppercase hex digits, e.g. 3388 gives "0D3C".
	 */
	String getHexVID() {
		return String.format("%04x", vid).toUpperCase();
	}
	
	String getHexPID() {
		return String.format("%04x", pid).toUpperCase();
	}
	
	String getHexDeviceRelease() {
		return String.format("%04x", deviceRelease).toUpperCase();
	}
	
	
	/**
	 * Ids 1 to 5 each get their own product id; any other id, including 6, falls back to
	 * DefaultPID.
	 */
	static int getDefaultPIDForConfiguration(final int configurationId){
		int pid;
		switch (configurationId) {
		case 1:
			pid = 0xEEF1; //61169
			break;
		case 2:
			pid = 0xEEF2; //61170
			break;
		case 3:
			pid = 0xEEF3; //61171
			break;
		case 4:
			pid = 0xEEF4; //61172
			break;
		case 5:
			pid = 0xEEE5; //61157
			break;
		default:
			pid = DefaultPID; //0x0D3C = 3388 
			break;
		}
		return pid;
	}
	
	
	
}
