package com.raldefen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Test helper: before each test, a fresh RaldeFenManager (its static state cleared), a fresh
 * LocalBroadcastManager, Bluetooth on and the given devices in range; after it, every link closed
 * and every device out of range.
 */
public class StandInRule extends ExternalResource {

    private final RaldeFenDevice[] devices;

    public StandInRule(RaldeFenDevice... devices) {
        this.devices = devices;
    }

    @Override
    protected void before() throws Exception {
        clearStatics(RaldeFenManager.class);
        clearStatics(LocalBroadcastManager.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RaldeFenDevice.putInRange(devices);
    }

    @Override
    protected void after() {
        manager().getPrivateAccess().getConnectionManager().disconnect();
        RaldeFenDevice.clearRange();
    }

    public RaldeFenManager manager() {
        return RaldeFenManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper (without moving its clock) until the condition holds; fails after 5 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Sets the static fields (instance, numbers, flags, strings) back to their defaults.
     */
    private static void clearStatics(Class<?> c) throws IllegalAccessException {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            boolean reset = f.getType().isPrimitive() || (f.getType() == String.class) || (f.getType() == c);
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && reset) {
                f.setAccessible(true);
                f.set(null, f.getType().isPrimitive() ? defaultOf(f.getType()) : null);
            }
        }
    }

    private static Object defaultOf(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }
}
