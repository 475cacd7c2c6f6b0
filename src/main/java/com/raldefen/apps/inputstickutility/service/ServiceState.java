/*
 * Holds a snapshot of the service's connection state, error code, pre-connection state and device
 * MAC, and carries it between components as a Parcelable. A snapshot is built either from live
 * values plus optional device data, or read back from a Parcel that writeToParcel filled.
 */
package com.raldefen.apps.inputstickutility.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;

public class ServiceState implements Parcelable {

    private int mConnectionState;
    private int mErrorCode;
    private int mPreConnectionState;
    /**
     * MAC of the device the state refers to; null when the state was built without device data.
     */
    private String mMac;

    public ServiceState(int connectionState, int errorCode, int preConnectionState, RaldeFenDeviceData deviceData) {
        mConnectionState = connectionState;
        mErrorCode = errorCode;
        mPreConnectionState = preConnectionState;
        if (deviceData == null){
            mMac = null;
        } else {
            mMac = deviceData.getMacAddress();
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts the values, e.g. swapping the first two reads would put the error code into
     * mConnectionState.
     */
    public ServiceState(Parcel in) {
        mConnectionState = in.readInt();
        mErrorCode = in.readInt();
        mPreConnectionState = in.readInt();
        mMac = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mConnectionState);
        dest.writeInt(mErrorCode);
        dest.writeInt(mPreConnectionState);
        dest.writeString(mMac);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances, which it does through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ServiceState> CREATOR = new Parcelable.Creator<ServiceState>() {
        public ServiceState createFromParcel(Parcel in) {
            return new ServiceState(in);
        }

        public ServiceState[] newArray(int size) {
            return new ServiceState[size];
        }
    };

    public int getConnectionState() {
        return mConnectionState;
    }
    public int getErrorCode() {
        return mErrorCode;
    }
    public int getPreConnectionState() {
        return mPreConnectionState;
    }
    public String getMac() {
        return mMac;
    }

    // disconnected and no connection attempt pending
    public boolean isIdle(){
        return ((mConnectionState == RaldeFenManager.STATE_DISCONNECTED) && (mPreConnectionState == RaldeFenService.PRE_CONNECTION_STATE_NONE));
    }

}
