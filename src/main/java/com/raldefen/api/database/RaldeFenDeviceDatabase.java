package com.raldefen.api.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved devices: one SQLite table, one row per MAC address, in the order they were added.
 * Every instance reads the same file, and RaldeFenDeviceData setters write through and getters
 * read through, so changes made through one instance or object are seen by any other.
 */
public class RaldeFenDeviceDatabase {

    static final String TABLE = "devices";
    static final String COL_MAC = "mac";
    static final String COL_NAME = "name";
    static final String COL_MODE = "mode";
    static final String COL_HARDWARE_TYPE = "hardware_type";
    static final String COL_FIRMWARE_VERSION = "firmware_version";
    static final String COL_FIRMWARE_FEATURES = "firmware_features";
    static final String COL_KEY = "key";
    static final String COL_PLAIN_TEXT = "plain_text";
    static final String COL_PASSWORD_PROTECTION = "password_protection";
    static final String COL_PIN = "pin";
    static final String COL_DEFAULT = "is_default";
    static final String COL_REMINDER = "update_reminder";

    private static final String DATABASE_NAME = "raldefen_devices.db";

    // One open database for all instances in the process (a new one only when the application
    // changes, as it does between Robolectric tests).
    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;

    private final SQLiteOpenHelper mHelper;

    public RaldeFenDeviceDatabase(Context context) {
        mHelper = getHelper(context.getApplicationContext());
    }

    private static synchronized SQLiteOpenHelper getHelper(Context appContext) {
        if (sHelperContext != appContext) {
            if (sHelper != null) {
                sHelper.close();
            }
            sHelperContext = appContext;
            sHelper = new SQLiteOpenHelper(appContext, DATABASE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + COL_MAC + " TEXT NOT NULL UNIQUE, " + COL_NAME + " TEXT, "
                            + COL_MODE + " INTEGER, " + COL_HARDWARE_TYPE + " INTEGER, "
                            + COL_FIRMWARE_VERSION + " INTEGER, " + COL_FIRMWARE_FEATURES + " INTEGER, "
                            + COL_KEY + " BLOB, " + COL_PLAIN_TEXT + " TEXT, "
                            + COL_PASSWORD_PROTECTION + " INTEGER, " + COL_PIN + " TEXT, "
                            + COL_DEFAULT + " INTEGER, " + COL_REMINDER + " INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper;
    }

    public int getCount() {
        Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * A snapshot: later changes to the database do not change the list.
     */
    public List<RaldeFenDeviceData> getDevices() {
        return query(null, null);
    }

    /**
     * By position in getDevices(); null when out of range.
     */
    public RaldeFenDeviceData getDeviceData(int index) {
        List<RaldeFenDeviceData> devices = getDevices();
        if ((index < 0) || (index >= devices.size())) {
            return null;
        }
        return devices.get(index);
    }

    /**
     * Null when the MAC is null or not stored.
     */
    public RaldeFenDeviceData getDeviceData(String mac) {
        if (mac == null) {
            return null;
        }
        List<RaldeFenDeviceData> devices = query(COL_MAC + " = ?", new String[] {mac});
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * Stores the device (replacing an entry with the same MAC) and binds it to this database, so
     * its setters persist from now on.
     */
    public void addDeviceData(RaldeFenDeviceData device) {
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, device.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        device.bind(this);
    }

    public void removeDeviceData(RaldeFenDeviceData device) {
        mHelper.getWritableDatabase().delete(TABLE, COL_MAC + " = ?", new String[] {device.getMacAddress()});
        device.bind(null);
    }

    /**
     * The first of prefix0, prefix1, ... that no device uses.
     */
    public String getNextAvailableName(String prefix) {
        int i = 0;
        while (!canUseName(prefix + i)) {
            i++;
        }
        return prefix + i;
    }

    /**
     * False when some device already has this name.
     */
    public boolean canUseName(String name) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, new String[] {COL_MAC}, COL_NAME + " = ?", new String[] {name}, null, null, null);
        try {
            return cursor.getCount() == 0;
        } finally {
            cursor.close();
        }
    }

    public RaldeFenDeviceData getDefaultDevice() {
        List<RaldeFenDeviceData> devices = query(COL_DEFAULT + " = 1", null);
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * Makes the device the only default one; null clears the default.
     */
    public void setDefaultDevice(RaldeFenDeviceData device) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_DEFAULT, 0);
        db.update(TABLE, values, null, null);
        if (device != null) {
            device.setDefault(true);
            values.put(COL_DEFAULT, 1);
            db.update(TABLE, values, COL_MAC + " = ?", new String[] {device.getMacAddress()});
        }
    }

    void reload(RaldeFenDeviceData device) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, COL_MAC + " = ?", new String[] {device.getMacAddress()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                device.load(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    void update(String mac, ContentValues values) {
        mHelper.getWritableDatabase().update(TABLE, values, COL_MAC + " = ?", new String[] {mac});
    }

    private List<RaldeFenDeviceData> query(String selection, String[] selectionArgs) {
        List<RaldeFenDeviceData> devices = new ArrayList<RaldeFenDeviceData>();
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                devices.add(new RaldeFenDeviceData(cursor, this));
            }
        } finally {
            cursor.close();
        }
        return devices;
    }
}
