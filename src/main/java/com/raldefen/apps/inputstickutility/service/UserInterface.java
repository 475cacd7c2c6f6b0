/*
 * Groups static user-facing calls for the service behind an eagerly created singleton;
 * cancelNotification removes a notification by id through the application context stored by
 * RaldeFenService.
 */
package com.raldefen.apps.inputstickutility.service;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.utils.NotificationHelper;

public class UserInterface {

    /**
     * Created when the class is loaded, so getInstance never returns null and needs no locking.
     */
    private static UserInterface instance = new UserInterface();

    public static UserInterface getInstance(){
        return instance;
    }

    private UserInterface(){

    }

    /**
     * Removes the app's notification with that id (1: the service's status) once the service has
     * run in this process.
     */
    public static void cancelNotification(int id) {
        // Without a stored context there is no notification manager to reach, so the call does
        // nothing.
        if (RaldeFenService.sAppContext != null) {
            NotificationHelper.getNotificationManager(RaldeFenService.sAppContext).cancel(id);
        }
    }

    protected static void displayMessage(String msg){
        displayMessage(msg, false);
    }
    protected static void displayMessage(String msg, boolean onlyOnce){


    }

    protected static void remind(RaldeFenDeviceData deviceData, boolean firstTime) {

    }

    protected static void showUpdateFirmwareDialog(int oldFw){


    }

    protected static void showUpdateAppsDialog(){


    }

    protected static void showUpdateNotification(){


    }

}
