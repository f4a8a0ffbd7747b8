/*
 * Runs the anti-touch alarm in the background. Each start reads the ringtone, alarm mode and stop
 * delay from the intent extras, holds a partial wake lock and listens to the accelerometer. The
 * first reading becomes a baseline. A later reading whose X or Y change passes the noise threshold
 * calls vibrate(), which stops listening, starts vibration and/or the ringtone and, unless the
 * stop setting is endless, schedules StopServiceTask. That task ends the alarm, broadcasts
 * SERVICE_STATUS false locally for MainActivity and stops the service, after which onDestroy
 * repeats the cleanup behind guards.
 */
package com.jalnonor.antiTouch;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {
	private Vibrator vibrator;
	private PowerManager.WakeLock wakeLock;
	/**
	 * False until the first accelerometer event, which only records a baseline.
	 */
	private boolean mInitialized;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private float mLastX, mLastY, mLastZ;
	private boolean isVibrate, isRingtone, isFirst;
	private Timer mTimer = null;
	private Ringtone ringtone;
	/**
	 * Minimum change on an axis that counts as movement; smaller X or Y changes are treated as
	 * zero.
	 */
	private final float NOISE = 2.0f;

	/**
	 * Index into stopIntervals, or ENDLESS_STOP to keep the alarm going until the service is
	 * stopped from outside.
	 */
	private int stop;
	private int alarmType;
	private int soundType;

	private final int ENDLESS_STOP = 3;
	final int[] stopIntervals = new int[] { 10000, 30000, 60000 };

	@Override
	public void onCreate() {
		isVibrate = true;
		isRingtone = true;
		isFirst = true;
		mInitialized = false;
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Missing extras fall back to endless stop, melody and vibration, and the default
		// ringtone. A sticky restart delivers no intent, which counts as no extras.
		if (intent == null)
			intent = new Intent();
		stop = intent.getIntExtra("STOP", ENDLESS_STOP);
		alarmType = intent.getIntExtra("ALARMTYPE", 2);
		soundType = intent.getIntExtra("SOUNDTYPE", 2);

		// 2 uses the system default ringtone. Other values load a raw resource of this package
		// through an android.resource URI, and anything outside 0 to 4 gets the last one.
		if (soundType == 2) {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtone = RingtoneManager.getRingtone(getApplicationContext(),
					notification);
		} else {
			Uri inAppsoundUri;
			if (soundType == 0)
				inAppsoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
						+ "://" + getPackageName() + "/" + R.raw.horror3);
			else if (soundType == 1)
				inAppsoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
						+ "://" + getPackageName() + "/" + R.raw.dont_touch);
			else if (soundType == 3)
				inAppsoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
						+ "://" + getPackageName() + "/" + R.raw.horror2);
			else if (soundType == 4)
				inAppsoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
						+ "://" + getPackageName() + "/" + R.raw.horror1);
			else
				inAppsoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
						+ "://" + getPackageName() + "/" + R.raw.hardkiss_smg);
			ringtone = RingtoneManager.getRingtone(getApplicationContext(),
					inAppsoundUri);
		}

		// 0 means melody only and 1 means vibration only; 2 or any other value leaves both flags
		// as they stand, which is true after onCreate.
		switch (alarmType) {
		case 0:
			isVibrate = false;
			isRingtone = true;
			break;
		case 1:
			isVibrate = true;
			isRingtone = false;
			break;
		}

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(
				Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(listener, mAccelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);

		// The partial wake lock keeps the CPU running with the screen off, so sensor events and
		// the stop timer still arrive.
		wakeLock = ((PowerManager) getApplicationContext().getSystemService(
				Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "TAG");
		wakeLock.acquire();
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startid) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mSensorManager.unregisterListener(listener);
		if (mTimer != null) {
			mTimer.cancel();
		}
		vibrator.cancel();
		if (ringtone.isPlaying())
			ringtone.stop();

		// StopServiceTask may already have released the lock before its stopSelf leads here.
		if (wakeLock.isHeld())
			wakeLock.release();
		stopSelf();
	}

	SensorEventListener listener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			if (!mInitialized) {
				mLastX = x;
				mLastY = y;
				mLastZ = z;
				mInitialized = true;
			} else {
				// Example: baseline X 0.5 and new X 3.0 give deltaX 2.5, which is kept, while a Y
				// change of 1.2 becomes 0, so the alarm fires.
				float deltaX = Math.abs(mLastX - x);
				float deltaY = Math.abs(mLastY - y);
				float deltaZ = Math.abs(mLastZ - z);
				if (deltaX < NOISE)
					deltaX = 0.0f;
				if (deltaY < NOISE)
					deltaY = 0.0f;
				mLastX = x;
				mLastY = y;
				mLastZ = z;
				// Fires only when the filtered X and Y changes differ, so a reading with both
				// zeroed does nothing; the Z change plays no part in this test.
				if (deltaX > deltaY) {
					vibrate();
				} else if (deltaY > deltaX) {
					vibrate();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private void vibrate() {
		// Unregistering first makes this run once per start; later movement cannot restart the
		// sound or the timer.
		mSensorManager.unregisterListener(listener);
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Starts at once, vibrates 400 ms, pauses 500 ms, and with repeat index 0 loops until
		// vibrator.cancel().
		long[] pattern = { 0, 400, 500 };
		if (isVibrate) {
			vibrator.vibrate(pattern, 0);
		}
		if (isRingtone && !ringtone.isPlaying()) {
			ringtone.play();
		}
		// Example: stop 1 gives stopIntervals[1] = 30000, so the alarm ends 30 s after it starts;
		// ENDLESS_STOP schedules nothing.
		if (stop < ENDLESS_STOP) {
			mTimer = new Timer();
			int interval = stopIntervals[stop];
			mTimer.scheduleAtFixedRate(new StopServiceTask(), 0, interval);
		}
	}

	class StopServiceTask extends TimerTask {
		@Override
		public void run() {
			// The first run fires immediately; the alarm stops on the second.
			if (isFirst) {
				isFirst = false;
			} else {
				// Silences everything, then tells MainActivity through a local ACTION_MAIN
				// broadcast so it resets its button and notification, before releasing the wake
				// lock and stopping the service.
				isFirst = true;
				mTimer.cancel();
				vibrator.cancel();
				if (ringtone.isPlaying())
					ringtone.stop();
				Intent i = new Intent(Intent.ACTION_MAIN)
						.putExtra("SERVICE_STATUS", false);
				LocalBroadcastManager.getInstance(AlarmService.this)
						.sendBroadcast(i);
				wakeLock.release();
				stopSelf();
			}
		}
	}
}
