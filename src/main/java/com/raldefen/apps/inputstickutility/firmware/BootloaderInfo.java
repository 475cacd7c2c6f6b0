/*
 * Parses a bootloader status reply into fields. The reply counts as valid only when its first two
 * bytes are 0x05 and 0x01, and in that case bytes 2 to 6 are copied. toString formats the version,
 * revision and flash size, or reports invalid data.
 */
package com.raldefen.apps.inputstickutility.firmware;

public class BootloaderInfo {
	
	private byte startup_status;
	private byte reset_source;
	private byte max_flash_page;
	private byte bootloader_version;
	private byte hardware_version;
	
    private boolean validData;
    
    /**
     * Only the two header bytes are checked before indexing, so a reply with a matching header
     * needs at least 7 bytes. When the header does not match, every field stays 0.
     */
    public BootloaderInfo(byte[] data){
        if ((data[0] == 0x05) && (data[1] == 0x01)) {
        	startup_status = data[2];
        	reset_source = data[3];
        	max_flash_page = data[4];
        	bootloader_version = data[5];
        	hardware_version = data[6];
            validData = true;
        } else {
            validData = false;
        }
    }
    
    /**
     * Returns 0 when the data was invalid, because the field is never assigned in that case.
     */
    public byte getFlashCapacity(){
    	return max_flash_page;
    }
    
    @Override
    public String toString() {
        String result = "";
        if (validData){     
            // The version shown is one less than the raw byte; for example, a raw value of 3
            // prints as "v1.2".
            result += "v1." + String.valueOf(bootloader_version - 1);
            result += " REV: " + String.valueOf(hardware_version);
            result += " FLASH: " + String.valueOf(max_flash_page) + "KB";
        } else {
            result += "Invalid data!";
        }
        return result;
    }
}
