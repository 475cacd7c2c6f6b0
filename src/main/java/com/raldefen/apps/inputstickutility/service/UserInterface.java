package com.raldefen.apps.inputstickutility.service;

import com.raldefen.api.database.RaldeFenDeviceData;

public class UserInterface {

    /**
     * A single instance is created eagerly, and all other members are static.
     */
    private static UserInterface instance = new UserInterface();

    public static UserInterface getInstance(){
        return instance;
    }

    private UserInterface(){

    }

    protected static void displayMessage(String msg){
        displayMessage(msg, false);
    }
    protected static void displayMessage(String msg, boolean onlyOnce){


    }

    protected static void remind(RaldeFenDeviceData flb, boolean firstTime) {

    }

    protected static void showUpdateFirmwareDialog(int oldFw){


    }

    protected static void showUpdateAppsDialog(){


    }

    protected static void showUpdateNotification(){


    }

}
