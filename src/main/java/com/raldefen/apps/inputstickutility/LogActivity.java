/*
 * Displays, copies and clears the library's log through Util. What gets recorded is set by initLog
 * from the "settings_system_log" preference. "ALL" enables every flag, "BUTPACKETS" all but two
 * bits, and anything else turns logging off and empties the log. The view is refreshed on each
 * resume and by the refresh and clear buttons.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.api.Util;

public class LogActivity extends Activity {
	
	private TextView textViewSystemLog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		
		textViewSystemLog = (TextView)findViewById(R.id.textViewSystemLog);
		
		
		Button buttonClear = (Button) findViewById(R.id.buttonSystemLogClear);
		buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Util.clearLog();
            	refreshLog();
            }
        });
		
		Button buttonRefresh = (Button) findViewById(R.id.buttonSystemLogRefresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	refreshLog();
            }
        });
		
		Button buttonCopy = (Button) findViewById(R.id.buttonSystemLogCopy);
		buttonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Copies the same full log that refreshLog displays.
            	String log = Util.getLog(-1);
            	copyToClipboard(LogActivity.this, log);
            }
        });

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshLog();
	}
	
	/**
	 * "NONE", which is also the default when unset, shows a hint to enable logging; otherwise a
	 * null log shows "--- empty ---".
	 */
	private void refreshLog() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String value = sharedPref.getString("settings_system_log", "NONE");
		
		if ("NONE".equals(value)) {
			textViewSystemLog.setText(R.string.log_text_enable);
		} else {
			String log = Util.getLog(-1);
			if (log == null) {
				log = "--- empty ---";
			}
			textViewSystemLog.setText(log);
		}		
	}
		
	
	@SuppressLint("NewApi")
	private void copyToClipboard(Context context, String text) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
			            .getSystemService(Context.CLIPBOARD_SERVICE);
			    clipboard.setText(text);
			} else {
			    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
			            .getSystemService(Context.CLIPBOARD_SERVICE);
			    android.content.ClipData clip = android.content.ClipData
			            .newPlainText("RaldeFenUtility log", text);
			    clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(context, R.string.log_text_copied, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			//ignore
		}
	}
	
	
	/**
	 * All flags are -1; "BUTPACKETS" clears bits 0x400 and 0x80000, giving 0xFFF7FBFF; any other
	 * value, "NONE" included, sets 0 and clears the existing log.
	 */
	public static void initLog(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		String value = sharedPref.getString("settings_system_log", "NONE");
		if ("ALL".equals(value)) {
			Util.setLogOptions(-1, true);
		} else if ("BUTPACKETS".equals(value)) {
			int flags = -1;
			flags &= ~0x400; //clear bits
			flags &= ~0x80000;
			Util.setLogOptions(flags, true);
		} else {			
			Util.setLogOptions(0, true);
			Util.clearLog();
		}
	}
}
