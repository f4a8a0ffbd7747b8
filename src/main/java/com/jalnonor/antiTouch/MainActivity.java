/*
 * Main screen that arms and disarms the alarm. The first tap on imgAction posts a notification and
 * asks AlarmManager to start AlarmService after the chosen delay, passing the setting indices as
 * extras. Tapping again, opening settings, or a SERVICE_STATUS broadcast from AlarmService all go
 * through stopAlarmService, which cancels the pending alarm, stops the service and removes the
 * notification. The indices are read from default SharedPreferences on create and again on every
 * resume, since SettingsActivity writes them there. An ad banner is loaded into adLayout.
 */
package com.jalnonor.antiTouch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Calendar;

public class MainActivity extends Activity {

	final CharSequence[] startTimes = { "10 seconds", "30 seconds",
			"1 minute", "5 minutes" };
	final CharSequence[] stopTimes = { "10 seconds", "30 seconds",
			"1 minutes", "Endless" };
	final CharSequence[] alarmTypes = { "Melody", "Vibration",
			"Melody And Vibration" };
	final CharSequence[] soundTypes = { "Horror 1", "Dont touch",
			"Default Ringtone", "Horror 2", "Horror 3", "Phone Na chuki" };

	/**
	 * Delays in seconds for the start indices, matching the startTimes labels.
	 */
	final int[] startIntervals = { 10, 30, 60, 300 };
	SharedPreferences preferences;

	private PendingIntent pendingIntent;
	private int start;
	private int stop;
	private int alarmType;
	private int soundType;
	private ImageView imgAction;
	/**
	 * True from the arming tap until the alarm is disarmed; chooses which branch the next
	 * imgAction tap takes.
	 */
	private boolean started;
	private BroadcastReceiver mReceiver;
	private ImageButton bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		bt = (ImageButton) findViewById(R.id.settings);
		bt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				// ACTION_DOWN opens the options menu at once and tints the button white as pressed
				// feedback, and ACTION_UP removes the tint. Returning true for both consumes the
				// gesture, so no click event follows.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					openOptionsMenu();
					bt.setColorFilter(Color.argb(255, 255, 255, 255));
					ret = true;
					break;

				case MotionEvent.ACTION_UP:
					bt.clearColorFilter();

					ret = true;
					break;
				}
				return ret;
			}
		});

		String AD_ID = getString(R.string.admob_publisher_id);
		boolean isTestingAds = BuildConfig.DEBUG;
		// Build.BRAND is lowercased before the comparison, so "Generic" also counts.
		boolean inEmulator = "generic".equals(Build.BRAND.toLowerCase());

		AdView adView = new AdView(this, AdSize.SMART_BANNER, AD_ID);
		AdRequest adRequest = new AdRequest();
		// BuildConfig.DEBUG is false, so this test-ad setup is skipped and a normal request is
		// sent.
		if (isTestingAds) {
			if (inEmulator) {
				adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			} else {
				adRequest.addTestDevice("11111111101111111110111111111011");
			}
			adRequest.setTesting(true);
		}

		adView.loadAd(adRequest);
		((LinearLayout) findViewById(R.id.adLayout)).addView(adView);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		start = preferences.getInt("START", 0);
		stop = preferences.getInt("STOP", 0);
		alarmType = preferences.getInt("ALARMTYPE", 2);
		soundType = preferences.getInt("SOUNDTYPE", 2);
		started = false;
		imgAction = (ImageView) findViewById(R.id.imgAction);

		imgAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (started == false) {
					started = true;
					imgAction.setImageResource(R.drawable.stop);
					showNotification();
					Intent intent = new Intent(MainActivity.this,
							AlarmService.class);

					intent.putExtra("START", start);
					intent.putExtra("STOP", stop);
					intent.putExtra("ALARMTYPE", alarmType);
					intent.putExtra("SOUNDTYPE", soundType);
					// FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier tap,
					// and FLAG_ONE_SHOT lets it fire only once.
					pendingIntent = PendingIntent.getService(MainActivity.this,
							0, intent, PendingIntent.FLAG_ONE_SHOT
									| PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Calendar calendar = Calendar.getInstance();

					calendar.setTimeInMillis(System.currentTimeMillis());
					// Example: start 2 gives startIntervals[2] = 60, so the service starts one
					// minute after the tap; RTC_WAKEUP delivers it even while the device sleeps.
					calendar.add(Calendar.SECOND, startIntervals[start]);
					alarmManager
							.set(AlarmManager.RTC_WAKEUP,
									calendar.getTimeInMillis(), pendingIntent);
				} else {

					started = false;
					stopAlarmService();

				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Leaving this screen for good also disarms the alarm and stops any running service.
		stopAlarmService();
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read here because SettingsActivity may have changed the values while this screen was
		// paused.
		start = preferences.getInt("START", 0);
		stop = preferences.getInt("STOP", 0);
		alarmType = preferences.getInt("ALARMTYPE", 2);
		soundType = preferences.getInt("SOUNDTYPE", 2);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
		// The receiver of an earlier resume goes, so that only one stays registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// AlarmService sends false, so the next tap arms a new alarm instead of stopping
				// one.
				started = intent.getBooleanExtra("SERVICE_STATUS", false);
				stopAlarmService();

			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent mainIntent = new Intent(MainActivity.this,
					SettingsActivity.class);
			// START1 true tells SettingsActivity it was opened from here, so it stays open instead
			// of redirecting back.
			mainIntent.putExtra("START1", true);
			startActivity(mainIntent);
			// A running alarm is disarmed, so the next start uses the changed settings.
			if (started) {
				started = false;
				stopAlarmService();
			}
			break;
		}
		return true;
	}

	public void showNotification() {
		Intent intent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity.
		PendingIntent pIntent = PendingIntent
				.getActivity(this, 0, intent, 0);

		Notification mNotification = new NotificationCompat.Builder(this)
				.setContentTitle("Anti-touch alarm is running")
				.setTicker("Anti-touch alarm is started")
				.setWhen(System.currentTimeMillis()).setContentIntent(pIntent)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setSmallIcon(R.drawable.ic_launcher).build();

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		// Id 0 is the one stopAlarmService passes to cancelNotification.
		notificationManager.notify(0, mNotification);
	}

	public void cancelNotification(int notificationId) {

		if (Context.NOTIFICATION_SERVICE != null) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) getApplicationContext()
					.getSystemService(ns);
			nMgr.cancel(notificationId);
		}
	}

	private void stopAlarmService() {
		imgAction.setImageResource(R.drawable.start);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancelling covers the case where the start delay has not yet passed. stopService covers
		// a service already running, whose onDestroy stops sound, vibration and the wake lock.
		alarmManager.cancel(pendingIntent);
		stopService(new Intent(MainActivity.this, AlarmService.class));
		cancelNotification(0);

	}

}
