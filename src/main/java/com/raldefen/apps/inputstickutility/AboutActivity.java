/*
 * Builds an about screen whose buttons open the full change log dialog, a Bluetooth LE readiness
 * report, the log screen, or a browser on one of two fixed web pages. Every listener is an
 * anonymous class attached in onCreate, and the listeners share no state beyond the activity
 * itself.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import sheetrock.panda.changelog.ChangeLog;

/**
 * Suppresses lint's warning about calling toUpperCase() without a locale, which uses the device's
 * default locale.
 */
@SuppressLint("DefaultLocale")
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, or those lookups return null.
		setContentView(R.layout.activity_about);
		
		Button buttonChangeLog = (Button) findViewById(R.id.buttonAboutChangeLog);
		buttonChangeLog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  ChangeLog cl = new ChangeLog(AboutActivity.this);
				  cl.getFullLogDialog().show();
				
			}
		});
		
		Button buttonBle = (Button)findViewById(R.id.buttonAboutBLE);
		buttonBle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message is built one line per check, and any failed check clears success.
				// For example, an API 17 device with LE hardware gets NO for the version line, YES
				// for the hardware line, and then the failure text.
				String msg = "";
				boolean success = true;
				msg += getString(R.string.about_text_android43)+" ";
				// JELLY_BEAN_MR2 is API level 18.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					msg += getString(R.string.yes).toUpperCase();
				} else {
					msg += getString(R.string.no).toUpperCase();
					success = false;
				}
				msg += "\n";
				msg += getString(R.string.about_text_bt40)+" ";
				// This checks the hardware feature independently of the OS version check above.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					msg += getString(R.string.yes).toUpperCase();
				} else {
					msg += getString(R.string.no).toUpperCase();
					success = false;
				}
				msg += "\n\n";
				if (success) {
					msg += getString(R.string.about_text_bt40success).toUpperCase();
				} else {
					msg += getString(R.string.about_text_bt40failure).toUpperCase();
				}
				SecurityDialogs.displaySimpleDialog(AboutActivity.this, R.string.dialog_title_info, msg, null);
			}
		});
		
		Button buttonSystemLog = (Button)findViewById(R.id.buttonAboutSystemLog);
		buttonSystemLog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, LogActivity.class);
				startActivity(intent);
			}
		});
		
		Button buttonUrl = (Button)findViewById(R.id.buttonAboutURL);
		buttonUrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example"));
				startActivity(browserIntent);
			}
		});
		
		Button buttonHelp = (Button)findViewById(R.id.buttonAboutHelp);
		buttonHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/help"));
				startActivity(browserIntent);
			}
		});
	}
	
	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
