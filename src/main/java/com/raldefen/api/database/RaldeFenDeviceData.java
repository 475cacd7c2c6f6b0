/*
 * Holds one saved device's settings, keyed by its MAC address. An object starts unbound, either
 * from the public constructors or from the old-database migration constructor, and then keeps its
 * values only in its fields. The database binds it through addDeviceData or the Cursor
 * constructor. While bound, each getter calls refresh, which reloads the whole row by MAC into the
 * fields through load. Each setter updates its field and then writes only its own columns through
 * save. Because of this, every bound object for the same MAC reflects the latest stored values.
 */
package com.raldefen.api.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.packet.FirmwareInfo;

import java.util.Locale;

/**
 * One saved device. Once added to (or read from) a RaldeFenDeviceDatabase, every setter writes
 * its value to the database at once and every getter reads the stored value.
 */
public class RaldeFenDeviceData {

    /** Mode bitmap bits. */
    private static final int MODE_BLUETOOTH_LE = 0x01;
    /**
     * The bits combine: BT40 devices get both, a bitmap of 3.
     */
    private static final int MODE_BLUETOOTH_DEVICE = 0x02;

    /** Firmware-update reminder: 0 remind, -1 off, otherwise postponed until this time (ms). */
    private static final long REMINDER_OFF = -1;

    /**
     * Null while unbound; then refresh and save do nothing, so getters and setters work on the
     * fields alone.
     */
    private RaldeFenDeviceDatabase mDatabase;

    private String mName;
    /**
     * Final because reload and update find the row by this value; changing it would detach the
     * object from its row.
     */
    private final String mMacAddress;
    private int mModeBitmap;
    private int mHardwareType;
    private int mFirmwareVersion;
    private int mFirmwareFeatures;
    private byte[] mKey;
    private String mPlainText;
    private int mPasswordProtectionStatus;
    /**
     * Only a default for objects that are not loaded from the database, since load overwrites it
     * with the stored column.
     */
    private String mPIN = "1234";
    private boolean mDefault;
    /**
     * Starts at 0, so a new device's reminder is due at once (any current time is at least 0).
     */
    private long mReminder;

    public RaldeFenDeviceData(String name, String mac, int hardwareType) {
        mName = name;
        mMacAddress = mac;
        mHardwareType = hardwareType;
        // Any other hardware type leaves the bitmap 0, so isBluetoothDevice and isBluetoothLE both
        // return false.
        if (hardwareType == RaldeFenManager.HARDWARE_TYPE_BT20_HC) {
            mModeBitmap = MODE_BLUETOOTH_DEVICE;
        } else if ((hardwareType == RaldeFenManager.HARDWARE_TYPE_BT40_HM) || (hardwareType == RaldeFenManager.HARDWARE_TYPE_BT40_NRF)) {
            mModeBitmap = MODE_BLUETOOTH_DEVICE | MODE_BLUETOOTH_LE;
        }
    }

    /**
     * For devices migrated from the old database: keyAvailable becomes the password-protection
     * status (1 protected with a stored key, 0 not protected).
     */
    public RaldeFenDeviceData(String name, String mac, int modeBitmap, int firmwareVersion, byte[] key, String plainText, int keyAvailable, String pairingPin) {
        mName = name;
        mMacAddress = mac;
        mModeBitmap = modeBitmap;
        // The LE bit is tested first, so bitmap 3 maps to BT40_HM, never BT40_NRF. A bitmap with
        // neither bit leaves the hardware type 0.
        if ((modeBitmap & MODE_BLUETOOTH_LE) != 0) {
            mHardwareType = RaldeFenManager.HARDWARE_TYPE_BT40_HM;
        } else if ((modeBitmap & MODE_BLUETOOTH_DEVICE) != 0) {
            mHardwareType = RaldeFenManager.HARDWARE_TYPE_BT20_HC;
        }
        mFirmwareVersion = firmwareVersion;
        mKey = key;
        mPlainText = plainText;
        mPasswordProtectionStatus = keyAvailable;
        // A null PIN keeps the "1234" default.
        if (pairingPin != null) {
            mPIN = pairingPin;
        }
    }

    RaldeFenDeviceData(Cursor c, RaldeFenDeviceDatabase database) {
        mDatabase = database;
        // The MAC is read here rather than in load because it is final and never reloaded.
        mMacAddress = c.getString(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_MAC));
        load(c);
    }

    /**
     * Takes the stored values, so every object of a stored device shows the current ones.
     */
    void load(Cursor c) {
        // Every stored column except the MAC is copied, so any in-memory value is replaced by the
        // row's.
        mName = c.getString(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_NAME));
        mModeBitmap = c.getInt(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_MODE));
        mHardwareType = c.getInt(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_HARDWARE_TYPE));
        mFirmwareVersion = c.getInt(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_FIRMWARE_VERSION));
        mFirmwareFeatures = c.getInt(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_FIRMWARE_FEATURES));
        mKey = c.getBlob(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_KEY));
        mPlainText = c.getString(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_PLAIN_TEXT));
        mPasswordProtectionStatus = c.getInt(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_PASSWORD_PROTECTION));
        mPIN = c.getString(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_PIN));
        // The flag is stored as an integer; any nonzero value counts as default.
        mDefault = c.getInt(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_DEFAULT)) != 0;
        mReminder = c.getLong(c.getColumnIndexOrThrow(RaldeFenDeviceDatabase.COL_REMINDER));
    }

    /**
     * Builds a full row including the MAC, so addDeviceData's insert-or-replace overwrites every
     * column of an existing entry.
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(RaldeFenDeviceDatabase.COL_MAC, mMacAddress);
        values.put(RaldeFenDeviceDatabase.COL_NAME, mName);
        values.put(RaldeFenDeviceDatabase.COL_MODE, mModeBitmap);
        values.put(RaldeFenDeviceDatabase.COL_HARDWARE_TYPE, mHardwareType);
        values.put(RaldeFenDeviceDatabase.COL_FIRMWARE_VERSION, mFirmwareVersion);
        values.put(RaldeFenDeviceDatabase.COL_FIRMWARE_FEATURES, mFirmwareFeatures);
        values.put(RaldeFenDeviceDatabase.COL_KEY, mKey);
        values.put(RaldeFenDeviceDatabase.COL_PLAIN_TEXT, mPlainText);
        values.put(RaldeFenDeviceDatabase.COL_PASSWORD_PROTECTION, mPasswordProtectionStatus);
        values.put(RaldeFenDeviceDatabase.COL_PIN, mPIN);
        values.put(RaldeFenDeviceDatabase.COL_DEFAULT, mDefault ? 1 : 0);
        values.put(RaldeFenDeviceDatabase.COL_REMINDER, mReminder);
        return values;
    }

    /**
     * Passing null, as removeDeviceData does, makes later setters stop persisting.
     */
    void bind(RaldeFenDeviceDatabase database) {
        mDatabase = database;
    }

    /**
     * Sets only the field; setDefaultDevice writes the column itself after clearing it on all
     * rows.
     */
    void setDefault(boolean isDefault) {
        mDefault = isDefault;
    }

    /**
     * When the row no longer exists, reload leaves the fields as they were.
     */
    private void refresh() {
        if (mDatabase != null) {
            mDatabase.reload(this);
        }
    }

    /**
     * Updates only the columns in values, leaving the rest of the row untouched.
     */
    private void save(ContentValues values) {
        if (mDatabase != null) {
            mDatabase.update(mMacAddress, values);
        }
    }

    public String getName() {
        refresh();
        return mName;
    }

    public void setName(String name) {
        mName = name;
        ContentValues values = new ContentValues();
        values.put(RaldeFenDeviceDatabase.COL_NAME, name);
        save(values);
    }

    /**
     * No refresh here because the MAC never changes.
     */
    public String getMacAddress() {
        return mMacAddress;
    }

    public boolean isBluetoothDevice() {
        refresh();
        return (mModeBitmap & MODE_BLUETOOTH_DEVICE) != 0;
    }

    public boolean isBluetoothLE() {
        refresh();
        return (mModeBitmap & MODE_BLUETOOTH_LE) != 0;
    }

    public int getHardwareType() {
        refresh();
        return mHardwareType;
    }

    /**
     * major * 100 + minor.
     */
    public int getFirmwareVersion() {
        refresh();
        return mFirmwareVersion;
    }

    /**
     * 110 gives "1.10".
     */
    public String getFirmwareVersionString() {
        refresh();
        // Example: 105 gives "1.05" and 1234 gives "12.34". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d.%02d", mFirmwareVersion / 100, mFirmwareVersion % 100);
    }

    /**
     * Stores the firmware version and feature flags of a valid firmware info reply.
     */
    public void updateDeviceInfo(FirmwareInfo info) {
        // Both fields are set before the single update, so the two columns change together.
        mFirmwareVersion = info.getFirmwareVersion();
        mFirmwareFeatures = info.getFeatures();
        ContentValues values = new ContentValues();
        values.put(RaldeFenDeviceDatabase.COL_FIRMWARE_VERSION, mFirmwareVersion);
        values.put(RaldeFenDeviceDatabase.COL_FIRMWARE_FEATURES, mFirmwareFeatures);
        save(values);
    }

    public boolean supportsBTConfig() {
        refresh();
        // Each feature is one bit of the stored flags; 0 means none are supported.
        return (mFirmwareFeatures & FirmwareInfo.FEATURE_BT_CONFIG) != 0;
    }

    public boolean supportsUSBConfig() {
        refresh();
        return (mFirmwareFeatures & FirmwareInfo.FEATURE_USB_CONFIG) != 0;
    }

    public boolean supportsKeygen() {
        refresh();
        return (mFirmwareFeatures & FirmwareInfo.FEATURE_KEYGEN) != 0;
    }

    public boolean supportsHMAC() {
        refresh();
        return (mFirmwareFeatures & FirmwareInfo.FEATURE_HMAC) != 0;
    }

    /**
     * The 16-byte key, or null when none is stored.
     */
    public byte[] getKey() {
        refresh();
        return mKey;
    }

    /**
     * (null, null) removes the stored key.
     */
    public void setKey(byte[] key, String plainText) {
        // Key and readable text are written in one update, so a null pair clears both columns
        // together.
        mKey = key;
        mPlainText = plainText;
        ContentValues values = new ContentValues();
        values.put(RaldeFenDeviceDatabase.COL_KEY, key);
        values.put(RaldeFenDeviceDatabase.COL_PLAIN_TEXT, plainText);
        save(values);
    }

    public String getPlainText() {
        refresh();
        return mPlainText;
    }

    /**
     * Null removes only the readable password; the key stays.
     */
    public void setPlainText(String plainText) {
        mPlainText = plainText;
        ContentValues values = new ContentValues();
        values.put(RaldeFenDeviceDatabase.COL_PLAIN_TEXT, plainText);
        save(values);
    }

    /**
     * 0 disabled, 1 enabled with the key stored, 2 disabled but a key stored, 3 enabled with no
     * key stored, 4 enabled with an invalid key.
     */
    public int getPasswordProtectionStatus() {
        refresh();
        return mPasswordProtectionStatus;
    }

    public void setPasswordProtectionStatus(int status) {
        // The value is stored as given; only the getter's comment assigns meanings to 0 through 4.
        mPasswordProtectionStatus = status;
        ContentValues values = new ContentValues();
        values.put(RaldeFenDeviceDatabase.COL_PASSWORD_PROTECTION, status);
        save(values);
    }

    public void setPIN(String pin) {
        mPIN = pin;
        ContentValues values = new ContentValues();
        values.put(RaldeFenDeviceDatabase.COL_PIN, pin);
        save(values);
    }

    public boolean isDefaultDevice() {
        refresh();
        return mDefault;
    }

    public void postponeFirmwareUpdateReminder(int seconds) {
        // The long multiplier avoids int overflow: 3,000,000 seconds times 1000 exceeds the int
        // range.
        setReminder(System.currentTimeMillis() + seconds * 1000L);
    }

    public void disableFirmwareUpdateReminder() {
        setReminder(REMINDER_OFF);
    }

    /**
     * True unless the reminder is off or postponed to a later time.
     */
    public boolean isFirmwareUpdateReminderDue() {
        refresh();
        // Example: a stored 0 is due, -1 is never due, and a time ten minutes ahead becomes due
        // only once the clock reaches it.
        return (mReminder != REMINDER_OFF) && (System.currentTimeMillis() >= mReminder);
    }

    private void setReminder(long reminder) {
        // The field is set before save so unbound objects also keep the reminder.
        mReminder = reminder;
        ContentValues values = new ContentValues();
        values.put(RaldeFenDeviceDatabase.COL_REMINDER, reminder);
        save(values);
    }
}
