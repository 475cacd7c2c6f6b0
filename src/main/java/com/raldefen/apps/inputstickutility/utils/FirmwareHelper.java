/*
 * Reads firmware image bytes from a stream and offers the user a firmware update.
 * showFirmwareUpdateDialog takes a version number from UtilConst for the device, stores it with
 * the device MAC address in the dialog's arguments, and shows FirmwareUpdateDialogFragment. When
 * the user confirms, the fragment checks through ActionHelper that the flash action is allowed. If
 * it is, the fragment starts FirmwareUpdateActivity with the same two values as extras.
 */
package com.raldefen.apps.inputstickutility.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.devicemanagement.DeviceManagementActivity;
import com.raldefen.apps.inputstickutility.devicemanagement.FirmwareUpdateActivity;

import java.io.IOException;
import java.io.InputStream;

public class FirmwareHelper {

    /**
     * Reads the stream into image until the image is full or the stream ends, and returns the
     * number of bytes read. A read may give fewer bytes than asked, so it is repeated.
     */
    public static int readImage(InputStream in, byte[] image) throws IOException {
        int size = 0;
        int n;
        // The loop stops when the array is full or when read returns -1. For a 1000-byte array
        // filled by reads of 600 and then 400 bytes, it returns 1000 without another read. If the
        // stream ends after 700 bytes, it returns 700 and the rest of the array is left unchanged.
        // An empty array returns 0 without reading.
        while ((size < image.length) && ((n = in.read(image, size, image.length - size)) != -1)) {
            size += n;
        }
        return size;
    }

    public static void showFirmwareUpdateDialog(FragmentManager fragmentManager, RaldeFenDeviceData deviceData) {
        int latestAvailableFW = UtilConst.getLatestFirmwareVersion(deviceData);

        FirmwareUpdateDialogFragment firmwareUpdateDialog = new FirmwareUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("mac_address", deviceData.getMacAddress());
        args.putInt("firmware_version", latestAvailableFW);
        firmwareUpdateDialog.setArguments(args);

        firmwareUpdateDialog.show(fragmentManager);
    }











    public static class FirmwareUpdateDialogFragment extends DialogFragment {

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity;
            final String mac;
            final int firmwareVersion;
            final AlertDialog.Builder builder;

            activity = requireActivity();
            mac = getArguments().getString("mac_address");
            firmwareVersion = getArguments().getInt("firmware_version");

            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.firmware_dialog_title_update);
            builder.setMessage(R.string.firmware_dialog_text_update);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    DeviceManagementActivity deviceManagementActivity;
                    FragmentManager fragmentManager;
                    Intent intent;

                    // The cast means this dialog must be hosted by DeviceManagementActivity, since
                    // any other host throws ClassCastException here.
                    deviceManagementActivity = (DeviceManagementActivity) getActivity();
                    fragmentManager = getFragmentManager();
                    // When access is denied, checkUtilityActionAccess has already shown an error
                    // dialog, so nothing more is done here.
                    if ((deviceManagementActivity != null) && ActionHelper.checkUtilityActionAccess(getContext(), deviceManagementActivity.getFirmwareManager(), fragmentManager, UtilityFirmwareManager.ActionFlash)) {
                        intent = new Intent(getActivity(), FirmwareUpdateActivity.class);
                        intent.putExtra("firmware_version", firmwareVersion);
                        intent.putExtra("mac_address", mac);
                        startActivity(intent);
                    }
                }

            });
            builder.setNegativeButton(R.string.action_cancel, null);

            return builder.create();
        }

        /**
         * Not shown again while a dialog tagged with this class name is attached, so repeated
         * calls do not stack update prompts.
         */
        public void show(FragmentManager fragmentManager) {
            final String TAG = getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                show(fragmentManager, TAG);
            }
        }
    }

}
