/*
 * Controls a one-off news message shown as a dialog-style screen and as a notification.
 * canShowNews decides whether it may appear, from the NEWS_ENABLED switch, the text constants and
 * a boolean preference whose key is NEWS_PREF plus NEWS_ID. The two buttons, the back key and
 * deleting the notification through NotificationDeleteReceiver all go through dismissNews, which
 * cancels the notification and sets that preference to false. With NEWS_ENABLED false, canShowNews
 * returns false, so showNewsActivity and showNewsNotification do nothing.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NewsActivity extends Activity {

	public static final boolean NEWS_ENABLED = false;
	
	public static final String NEWS_ID = "4"; //change this to display news again!
	public static final String NEWS_PREF = "news_";
	public static final String NEWS_TITLE = "RaldeFen Mod";
	public static final String NEWS_TEXT = "Support RaldeFen Mod in Transform the Smartphone Challenge (MotoMods). Get RaldeFen at reduced price!\n\n\n\n";
	public static final String NEWS_URL = "http://blog.vendor.example/news/mod.html";
	
	private TextView textViewNews;
	private Button buttonNewsMore, buttonNewsDismiss;
	
	private static long lastTimeDisplayed;
	
	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setTheme(android.R.style.Theme_Holo_Dialog);
		}
		
		setContentView(R.layout.activity_news);
		
		textViewNews = (TextView) findViewById(R.id.textViewNews);
		
		buttonNewsMore = (Button) findViewById(R.id.buttonNewsMore);
		buttonNewsMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The news is marked as read before the browser opens, so it is not offered again
				// even if the user comes back.
				dismissNews(NewsActivity.this);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(NEWS_URL));
				startActivity(browserIntent);
			}
		});
		if (NEWS_URL == null) {
			buttonNewsMore.setEnabled(false);
		}
		
		buttonNewsDismiss = (Button) findViewById(R.id.buttonNewsDismiss);
		buttonNewsDismiss.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissNews(NewsActivity.this);
				finish();
			}
		});
	
		textViewNews.setText(NEWS_TEXT);
	}	

	@Override
	public void onResume() {
		super.onResume();
		
		lastTimeDisplayed = System.currentTimeMillis();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the screen first; the news is then recorded as dismissed,
		// the same as with the dismiss button.
		dismissNews(this);
	}
	
	public static final boolean canShowNews(Context ctx) {		
		if (!NEWS_ENABLED) {
			return false;
		}
		
		if ( (ctx == null) || (NEWS_TEXT == null) || (NEWS_TITLE == null) || (NEWS_URL == null) ) {
			return false;
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Example: with NEWS_ID "4" the key is "news_4". It defaults to true, so the news shows
		// until dismissNews writes false, and a new NEWS_ID starts from an unset key.
		if (sharedPref.getBoolean(NEWS_PREF + NEWS_ID, true)) {			
			return true;
		} else {
			return false;
		}		
	}
	
	public static final void dismissNews(Context ctx) {
		hideNewsNotification(ctx);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(NEWS_PREF + NEWS_ID, false);
		// apply() updates the in-memory preferences at once and writes to disk later, so
		// canShowNews sees false right away.
		editor.apply();
	}
	
	public static final void showNewsActivity(Context ctx) {
		if (canShowNews(ctx)) {
			Intent intent = new Intent(ctx, NewsActivity.class); 
			ctx.startActivity(intent);
		}
	}
	
	public static final void hideNewsNotification(Context ctx) {
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 2 is the id that showNewsNotification posts with, so the two must stay equal.
		mNotificationManager.cancel(2);
		
	}
	
	@SuppressLint("InlinedApi")
	public static final void showNewsNotification(Context ctx, boolean sound) {		
		if (ctx == null) {
			return;
		}
		if (!canShowNews(ctx)) {
			return;
		}
		
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);	
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
		
		Intent intent = new Intent(ctx, NewsActivity.class); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_IMMUTABLE);		
		PendingIntent pendingIntent;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// On API 11 and up a tap opens the news in a cleared task, and FLAG_CANCEL_CURRENT
			// replaces any earlier pending intent with request code 1.
			pendingIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_IMMUTABLE);		
		}

		boolean newIcons;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			newIcons = true;
		} else {
			newIcons = false;
		}


		if (newIcons) {
			mBuilder.setSmallIcon(R.drawable.ic_stat_important);
		} else {
			mBuilder.setSmallIcon(R.drawable.ic_status_important);
		}
		
		mBuilder.setPriority(Notification.PRIORITY_HIGH);	
		if (sound) {
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		mBuilder.setContentTitle(ctx.getString(R.string.news_title_main));
		mBuilder.setContentText(NEWS_TITLE);
	
		mBuilder.setContentIntent(pendingIntent);

		Notification notification = mBuilder.build();
		
		// Removing the notification fires NotificationDeleteReceiver, which counts as dismissing
		// the news.
		Intent deleteIntent = new Intent(ctx, NotificationDeleteReceiver.class); 
		notification.deleteIntent = PendingIntent.getBroadcast(ctx, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
		
		mNotificationManager.notify(2, notification);
	}

}
