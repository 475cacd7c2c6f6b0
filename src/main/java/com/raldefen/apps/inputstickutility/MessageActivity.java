/*
 * Shows the "message" extra in a dialog-style screen with a dismiss button. When the "alert" extra
 * is true, the remind-method preference picks vibration, sound or both, and the vibration is
 * stopped on dismiss and on pause. playNotificationSound is public and static and takes any
 * context, so callers can use it without this screen.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MessageActivity extends Activity {
	private Vibrator vibrator;
	private boolean vibrateOn;
	
	/**
	 * Vibrator pattern: start at once, then four 100 ms pulses with 100 ms gaps and a final 2000
	 * ms of silence, about 2.7 s in all. The -1 repeat index passed below plays it once.
	 */
	private static final long[] pattern = {0, 100, 100, 100, 100, 100, 100, 100, 2000};
		
	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setTheme(android.R.style.Theme_Holo_Dialog);
		}
		
		setContentView(R.layout.activity_message);
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		vibrateOn = false;
		
		// The result is set before anything else, so the caller gets RESULT_OK with "mac" set to
		// "empty" however the screen closes.
		Intent intent = new Intent();
		intent.putExtra("mac", "empty");
		setResult(RESULT_OK, intent);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		String message = "No message to display";
		boolean alert = false;
		if (b != null) {
			message = b.getString("message");
			alert = b.getBoolean("alert", false);
		}
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String method = sharedPref.getString("settings_remind_method", "POPUP_VIBRATION_SOUND");
				
		// These are substring checks: the default "POPUP_VIBRATION_SOUND" matches both this test
		// and the SOUND test below.
		if (alert && method.contains("VIBRATION")) {
			vibrator.vibrate(pattern, -1);			
			vibrateOn = true;
		}		

		if (alert && method.contains("SOUND")) {	
			playNotificationSound(this, sharedPref);
		}
		
		TextView tv = (TextView) findViewById(R.id.textViewMessage);
		tv.setText(message);

		Button btn = (Button) findViewById(R.id.buttonDismiss);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (vibrateOn) {
					vibrator.cancel();
				}
				
				finish();
			}
		});
	}	

	@Override
	public void onResume() {
		super.onResume();
		
		
	}

	@Override
    public void onPause() {
		if (vibrateOn) {
			vibrator.cancel();
		}
		super.onPause();
	}
	
	public static void playNotificationSound(Context ctx, SharedPreferences sharedPreferences) {
		try {			
			// Any value other than the three listed keeps resId at 0 and falls through to the
			// system default notification sound.
			String sound = sharedPreferences.getString("settings_remind_sound", "SOUND_DEFAULT");
			int resId = 0;

			if ("SOUND_1".equals(sound)) {
				resId = R.raw.sound1;
			} else if ("SOUND_2".equals(sound)) {
				resId = R.raw.sound2;
			} else if ("SOUND_3".equals(sound)) {
				resId = R.raw.sound3;
			}			

			if (resId == 0) {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(ctx, notification);
				r.play();
			} else {
				MediaPlayer mp = MediaPlayer.create(ctx, resId);
				// Each player releases itself when playback ends, since no reference to it is kept
				// after this method returns.
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
