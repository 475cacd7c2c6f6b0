/*
 * Keeps every DeviceData of the process in one static Vector and saves it to a private app file as
 * a sequence of serialized objects. Most accessors load the file lazily on first use and then work
 * in memory. Each change rewrites the whole file through saveData, which also marks the first
 * device as default when none is set. Ids are Vector indexes, so a removal shifts later ids, and
 * names act as unique keys, checked by isNameAvailable on add and edit. The singleton instance
 * holds no state of its own.
 */
package com.raldefen.apps.inputstickutility.database;

import android.app.Application;
import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class DeviceDatabase {

    public static boolean skipVerification = false;
    public static boolean flashMode = false;
    private final static String FILENAME = "db_file";
    /**
     * Null until the first loadData; any read or write before that goes through the lazy load.
     */
    private static Vector<DeviceData> data;
    private static DeviceDatabase instance = new DeviceDatabase();

    public static DeviceDatabase getInstance() {
        return instance;
    }

    private DeviceDatabase() {
    }

    public static String getNameByMac(Context ctx, String mac) {
        if (data == null) {
            loadData(ctx);
        }
        for (DeviceData d : data) {
            if (d.getMacAddress().equals(mac)) {
                return d.getName();
            }
        }
        return null;
    }

    /**
     * Tries prefix0, prefix1 and so on, returning the first free name; with "Dev0" and "Dev1"
     * taken, the prefix "Dev" gives "Dev2".
     */
    public static String getAvailableName(Context ctx, String namePrefix) {
        if (data == null) {
            loadData(ctx);
        }
        int i = 0;
        while (true) {
            String s = namePrefix + i;
            if (isNameAvailable(s, -1)) {
                return s;
            }
            i++;
        }
    }

    public static void removeAllDevices(Context ctx) {
        // Saving an empty Vector leaves a file with no records, which loads back as an empty list.
        data = new Vector<DeviceData>();
        saveData(ctx);
    }

    public static void store(Context ctx) {
        saveData(ctx);
    }

    /**
     * The index must be valid and data already loaded. Setting a default clears the first other
     * default found. Unsetting leaves no default until saveData marks index 0 again: unsetting
     * index 2 moves the default to index 0, and unsetting index 0 restores it.
     */
    public static void toggleDefaultDevice(Context ctx, int index, Application application) {
        DeviceData deviceData = data.elementAt(index);
        if (!deviceData.isDefaultDevice()) {     //set default:
            for (DeviceData d : data) {
                if (d.isDefaultDevice()) {
                    d.setDefaultDevice(false);
                    break;
                }
            }
            deviceData.setDefaultDevice(true);
        } else {   //unset default
            deviceData.setDefaultDevice(false);
        }

        saveData(ctx);
    }

    public static int getDevicesCount(Context ctx) {
        if (data == null) {
            loadData(ctx);
        }
        return data.size();
    }

    /**
     * Does not load by itself, so data must already be loaded by an earlier call.
     */
    public static DeviceData getDefaultDevice(Context ctx) {
        for (DeviceData d : data) {
            if (d.isDefaultDevice()) {
                return d;
            }
        }
        return null;
    }

    /**
     * The id is a vector index; an out-of-range id, such as -1 for a missing extra, gives null.
     */
    public static DeviceData getDevice(Context ctx, int id) {
        if (data == null) {
            loadData(ctx);
        }
        return ((id >= 0) && (id < data.size())) ? data.elementAt(id) : null;
    }

    public static DeviceData getDevice(Context ctx, String name) {
        if (data == null) {
            loadData(ctx);
        }
        for (DeviceData d : data) {
            // Exact, case-sensitive match; the first match wins.
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    public static Vector<DeviceData> getDevices(Context ctx) {
        if (data == null) {
            loadData(ctx);
        }
        return data;
    }

    public static void editDevice(Context ctx, DeviceData device, int id) {
        if (data == null) {
            loadData(ctx);
        }

        // The device's own index is skipped, so keeping its name is allowed. A name taken at
        // another index makes the edit do nothing, with no save.
        if (isNameAvailable(device.getName(), id)) {
            data.set(id, device);
            saveData(ctx);
        }
    }

    public static int getDeviceId(Context ctx, DeviceData device) {
        if (data == null) {
            loadData(ctx);
        }

        for (int i = 0; i < data.size(); i++) {
            // Matches by name rather than by object, so any record with the same name gives that
            // index.
            if (data.elementAt(i).getName().equals(device.getName())) {
                return i;
            }
        }
        return -1;
    }

    public static int addItem(Context ctx, DeviceData device) {
        if (data == null) {
            loadData(ctx);
        }

        // Returns the new element's index, which is the last one, or -1 if the name is already
        // used.
        if (isNameAvailable(device.getName(), -1)) {
            data.addElement(device);
            saveData(ctx);
            return data.indexOf(device);
        } else {
            return -1;
        }
    }

    public static void removeDevice(Context ctx, int id) {
        if (data == null) {
            loadData(ctx);
        }
        // Later devices move down one index; an id out of range throws from Vector.
        data.removeElementAt(id);
        saveData(ctx);
    }

    public static void removeAllBut1st(Context ctx) {
        if (data == null) {
            loadData(ctx);
        }

        // Repeatedly drops index 1 until one device is left; an empty list stays empty and is
        // still saved.
        while (data.size() > 1) {
            data.remove(1);
        }
        saveData(ctx);
    }

    public static CharSequence[] getDeviceNames(Context ctx) {
        if (data == null) {
            loadData(ctx);
        }

        // Names come in Vector order, so an array index equals the device id.
        String[] names = new String[data.size()];
        int i = 0;
        for (DeviceData d : data) {
            names[i] = d.getName();
            i++;
        }
        return names;
    }

    public static int[] getDeviceTypes(Context ctx) {
        if (data == null) {
            loadData(ctx);
        }

        int[] types = new int[data.size()];
        int i = 0;
        for (DeviceData d : data) {
            types[i] = d.getType();
            i++;
        }
        return types;
    }

    public static boolean hasDatabaseFile(Context ctx) {
        try {
            // Opening and closing the file only probes whether it exists; any exception counts as
            // no file.
            ctx.openFileInput(FILENAME).close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void deleteDatabaseFile(Context ctx) {
        ctx.deleteFile(FILENAME);
    }

    /**
     * An ignoredIndex of -1 matches no position, so every device is compared.
     */
    private static boolean isNameAvailable(String name, int ignoredIndex) {
        int i = 0;
        for (DeviceData d : data) {
            if ((i != ignoredIndex) && (d.getName().equals(name))) {
                return false;
            }
            i++;
        }
        return true;
    }

    @SuppressWarnings("unlikely-arg-type")
    private static void loadData(Context ctx) {
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        PreferenceManager.getDefaultSharedPreferences(ctx);

        // Reset before reading, so a missing or broken file leaves an empty list or the records
        // read so far.
        DeviceDatabase.data = new Vector<DeviceData>();
        try {
            fis = ctx.openFileInput(FILENAME);
            ois = new ObjectInputStream(fis);
            DeviceData temp;
            // The file holds only the written objects, so the loop normally ends when readObject
            // throws at end of file. The catch below then keeps what was already read.
            while ((temp = (DeviceData) ois.readObject()) != null) {
                DeviceDatabase.data.add(temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void saveData(Context ctx) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any existing file, so the write is always the full current
            // list.
            fos = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);

            if (data.size() >= 1) {  //if data not empty:
                boolean hasDefaultDevice = false;
                for (DeviceData d : data) {
                    if (d.isDefaultDevice()) {
                        hasDefaultDevice = true;
                        break;
                    }
                }
                if (!hasDefaultDevice) { //no default selected? Select first one
                    // This changes the in-memory record too, before it is written.
                    data.elementAt(0).setDefaultDevice(true);
                }
            }

            // Records are written back to back with no count, which matches the
            // read-until-exception loop in loadData.
            for (DeviceData d : data) {
                oos.writeObject(d);
            }
        } catch (IOException e) {
        } finally {
            // Closing the object stream flushes the buffered data before the file stream is
            // closed.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
