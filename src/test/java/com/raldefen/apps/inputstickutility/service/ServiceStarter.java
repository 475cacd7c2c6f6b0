package com.raldefen.apps.inputstickutility.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: plays Android's part for RaldeFenService. Hands it the intents that the app (and
 * other apps' broadcasts through HIDReceiver) started for it; a service that stopped itself is
 * destroyed and a new one created.
 */
public class ServiceStarter {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RaldeFenService> controller;

    public RaldeFenService service() {
        return controller.get();
    }

    /** Creates the service, as a binding client would. */
    public RaldeFenService create() {
        controller = Robolectric.buildService(RaldeFenService.class).create();
        return service();
    }

    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if ((controller != null) && shadowOf(service()).isStoppedBySelf()) {
                destroy();
            }
            if (controller == null) {
                create();
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Another app's HID broadcast with these extras (name, value, ...), then delivers. */
    public void broadcast(Object... extras) {
        Intent intent = new Intent("com.raldefen.apps.inputstickutility.HID");
        for (int i = 0; i < extras.length; i += 2) {
            String name = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof String) {
                intent.putExtra(name, (String) value);
            } else if (value instanceof Integer) {
                intent.putExtra(name, (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(name, (boolean) (Boolean) value);
            } else {
                intent.putExtra(name, (int[]) value);
            }
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    public void destroy() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }
}
