/*
 * Shows one card for each missing requirement, each with a button that asks for it: Bluetooth
 * permission, location permission, enabled location and drawing over other apps. The cards are
 * refreshed in onResume, so returning from a permission dialog or the settings screen hides
 * whatever was granted. The screen can also send actions to RaldeFenService, and does so once in
 * onCreate when it is launched with extras.
 */
package com.raldefen.apps.inputstickutility;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.ui.RaldeFenAndroidUtils;
import com.raldefen.api.ui.RaldeFenUI;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Used only to check whether the device supports Bluetooth.
     */
    private RaldeFenManager manager;

    private CardView cardViewPermissionsBluetoothPermission;
    private CardView cardViewPermissionsLocationPermission;
    private CardView cardViewPermissionsLocationEnable;

    private CardView cardViewPermissionsOverlayPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        cardViewPermissionsBluetoothPermission = findViewById(R.id.cardViewPermissionsBluetoothPermission);
        cardViewPermissionsLocationPermission = findViewById(R.id.cardViewPermissionsLocationPermission);
        cardViewPermissionsLocationEnable = findViewById(R.id.cardViewPermissionsLocationEnable);
        cardViewPermissionsOverlayPermission = findViewById(R.id.cardViewPermissionsOverlayPermission);

        Button buttonBluetoothPermission = findViewById(R.id.buttonPermissionsBluetoothPermission);
        buttonBluetoothPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RaldeFenAndroidUtils.requestBluetoothPermission(PermissionsActivity.this);
            }
        });

        Button buttonLocationPermission = findViewById(R.id.buttonPermissionsLocationPermission);
        buttonLocationPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RaldeFenAndroidUtils.requestLocationPermission(PermissionsActivity.this);
            }
        });

        Button buttonLocationEnable = findViewById(R.id.buttonPermissionsLocationEnable);
        buttonLocationEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RaldeFenAndroidUtils.enableLocation(PermissionsActivity.this);
            }
        });

        Button buttonOverlayPermission = findViewById(R.id.buttonPermissionsOverlayPermission);
        buttonOverlayPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay permission settings screen exists from API 23; on older versions the
                // tap does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        manager = AndroidHelper.getRaldeFenManager(getApplication());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When launched with any extras, the screen sends SERVICE_CANCEL to RaldeFenService.
            serviceAction("com.raldefen.apps.inputstickutility.SERVICE_CANCEL", null);
        }
    }

    /**
     * Starts RaldeFenService with the given action and optional extras; with null extras the
     * intent carries only the action.
     */
    public void serviceAction(String action, Bundle extras) {
        Intent intent = new Intent(this, RaldeFenService.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // From Android 8, a service started this way must go through startForegroundService, and
        // the service is then expected to call startForeground soon after.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        } else {
            startForegroundService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed on without an activity or fragment manager, and the return value is
        // ignored; the cards update in onResume, which runs after the permission dialog closes.
        RaldeFenUI.onRequestPermissionsResult(null, null, permissions, grantResults, requestCode);
    }

    /**
     * Visibility is recomputed on every resume, so each card reflects the current state rather
     * than the state at creation.
     */
    private void refreshView() {
        if (manager.isBluetoothSupported()) {
            if (RaldeFenAndroidUtils.hasBluetoothPermission(this)) {
                cardViewPermissionsBluetoothPermission.setVisibility(View.GONE);
            } else {
                cardViewPermissionsBluetoothPermission.setVisibility(View.VISIBLE);
            }

            // The location-enable card is updated only once location permission is granted;
            // otherwise it keeps its previous visibility.
            if (RaldeFenAndroidUtils.hasLocationPermission(this)) {
                cardViewPermissionsLocationPermission.setVisibility(View.GONE);
                if (RaldeFenAndroidUtils.isLocationEnabled(this)) {
                    cardViewPermissionsLocationEnable.setVisibility(View.GONE);
                } else {
                    cardViewPermissionsLocationEnable.setVisibility(View.VISIBLE);
                }
            } else {
                cardViewPermissionsLocationPermission.setVisibility(View.VISIBLE);
            }
        } else {
            //bluetooth not supported
            cardViewPermissionsBluetoothPermission.setVisibility(View.GONE);
            cardViewPermissionsLocationPermission.setVisibility(View.GONE);
            cardViewPermissionsLocationEnable.setVisibility(View.GONE);
        }

        // The overlay card is checked whether or not Bluetooth is supported.
        if (RaldeFenAndroidUtils.hasOverlayPermission(this)) {
            cardViewPermissionsOverlayPermission.setVisibility(View.GONE);
        } else {
            cardViewPermissionsOverlayPermission.setVisibility(View.VISIBLE);
        }
    }

}
