/*
 * Robolectric tests of AlarmService that drive it through a simulated accelerometer, vibrator,
 * media player and wake lock. device() runs before each test to install the accelerometer and
 * record every sound source and player the service creates. start() builds a service from an
 * intent, either one the main screen scheduled or one made by hand, and keeps its controller so
 * destroyServices() can end it afterwards. move() and fire() then feed readings to the listener,
 * and the tests check how the service rings, vibrates, stops listening or stops itself.
 */
package com.jalnonor.antiTouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	final Context app = RuntimeEnvironment.getApplication();
	final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	/**
	 * Every data source handed to a MediaPlayer, in order, so a test can read the sound the newest
	 * service picked from the last entry.
	 */
	final List<DataSource> sounds = new ArrayList<>();
	/**
	 * Every MediaPlayer created during the test, in creation order.
	 */
	final List<MediaPlayer> players = new ArrayList<>();
	final List<ServiceController<AlarmService>> services = new ArrayList<>();
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	final DataSource defaultRingtone = DataSource.toDataSource(
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
	/**
	 * Set only by scheduledStart(); the stop-timer test reads its image after the service ends.
	 */
	MainActivity main;

	/** What the device does in the app's place: an accelerometer, ring volume, known sounds. */
	@Before
	public void device() {
		shadowOf(sensors).addSensor(accelerometer);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Each source is described as a 1000 ms sound with no preparation delay, so a player can
		// prepare and start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Opens the main screen, taps start and returns the intent that the alarm will deliver. */
	Intent scheduledStart() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.imgAction).performClick();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The saved intent of the pending alarm carries the extras that MainActivity chose, so
		// start() receives exactly what the alarm would deliver.
		return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
	}

	AlarmService start(Intent intent) {
		services.add(Robolectric.buildService(AlarmService.class, intent).create()
				.startCommand(0, 1));
		// Returns the newest service, the one the controller just created and started.
		return services.get(services.size() - 1).get();
	}

	/** Destroys each service, so that no stop timer runs on into the next test. */
	@After
	public void destroyServices() {
		for (ServiceController<AlarmService> service : services)
			service.destroy();
	}

	void move(float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}

	/** A baseline, then a move of 5 m/s² on X. */
	void fire() {
		move(0, 0, 0);
		move(5, 0, 0);
	}

	boolean ringing() {
		// Looks only at the last player created, so with several services it reports on the most
		// recent one; it fails if no player exists yet.
		return players.get(players.size() - 1).isPlaying();
	}

	@Test
	public void scheduledStartListensHoldsWakeLockAndPicksDefaultRingtone() {
		AlarmService service = start(scheduledStart());

		// The listener field is read directly to confirm it is the object registered for the
		// accelerometer.
		assertTrue(shadowOf(sensors).hasListener(service.listener, accelerometer));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The scheduled intent carries SOUNDTYPE 2, and type 2 is expected to give the default
		// ringtone.
		assertEquals(Arrays.asList(defaultRingtone), sounds);
		// Stopped before any movement, it stops listening.
		services.get(0).destroy();
		// Destroying the service must unregister the listener from every sensor, not only from the
		// accelerometer.
		assertFalse(shadowOf(sensors).hasListener(service.listener));
	}

	@Test
	public void soundTypePicksItsInAppSound() {
		// Type 2 is left out because it gives the default ringtone instead of a raw resource;
		// types[i] pairs with raw[i].
		int[] types = { 0, 1, 3, 4, 5 };
		int[] raw = { R.raw.horror3, R.raw.dont_touch, R.raw.horror2, R.raw.horror1,
				R.raw.hardkiss_smg };
		for (int i = 0; i < types.length; i++) {
			start(new Intent(app, AlarmService.class).putExtra("SOUNDTYPE", types[i]));
			// An in-app sound is expected as an android.resource URI made from the package name
			// and the raw resource id.
			assertEquals(DataSource.toDataSource("android.resource://com.jalnonor.antiTouch/"
					+ raw[i]), sounds.get(sounds.size() - 1));
		}
	}

	@Test
	public void firstMoveAfterBaselineVibratesInPatternAndRings() {
		AlarmService service = start(scheduledStart());
		fire();

		assertTrue(shadowOf(vibrator).isVibrating());
		// The vibrator pattern means no delay, then 400 ms on and 500 ms off.
		assertArrayEquals(new long[] { 0, 400, 500 }, shadowOf(vibrator).getPattern());
		// A repeat index of 0 loops the pattern from its start until it is cancelled.
		assertEquals(0, shadowOf(vibrator).getRepeat());
		assertTrue(ringing());
		// After it fires, the service unregisters, so later movement cannot fire it again.
		assertFalse(shadowOf(sensors).hasListener(service.listener));
	}

	@Test
	public void onlyAnUnevenXOrYChangeOfNoiseOrMoreFires() {
		AlarmService service = start(new Intent(app, AlarmService.class));
		// The first reading only sets the baseline, so even large values do not fire.
		move(20, 20, 20); // the baseline, however far from rest
		move(20, 20, 28); // Z alone
		// X and Y each change by 1.5 from the baseline.
		move(21.5f, 18.5f, 28); // below NOISE on X and Y
		// X rises by 2 and Y also rises by 2 from the previous reading; equal changes are expected
		// not to fire.
		move(23.5f, 20.5f, 28); // equal changes of NOISE on X and Y
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(shadowOf(sensors).hasListener(service.listener));

		// Only Y changes, by 2, so the X and Y changes differ and the alarm fires.
		move(23.5f, 22.5f, 28); // NOISE on Y alone
		assertTrue(shadowOf(vibrator).isVibrating());
		assertFalse(shadowOf(sensors).hasListener(service.listener));
	}

	@Test
	public void alarmTypeZeroOnlyRingsAndOneOnlyVibrates() {
		// Each service stops listening once it fires, so the second fire() below reaches only the
		// second service.
		start(new Intent(app, AlarmService.class).putExtra("ALARMTYPE", 0));
		fire();
		assertTrue(ringing());
		assertFalse(shadowOf(vibrator).isVibrating());

		start(new Intent(app, AlarmService.class).putExtra("ALARMTYPE", 1));
		fire();
		assertFalse(ringing());
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void missingExtrasMeanBothDefaultRingtoneAndNoStopTimer() throws Exception {
		AlarmService service = start(new Intent(app, AlarmService.class));
		fire();

		assertTrue(ringing());
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(defaultRingtone, sounds.get(0));
		// mTimer is private; with no STOP extra it must stay null, so nothing ends the alarm
		// later.
		Field timer = AlarmService.class.getDeclaredField("mTimer");
		timer.setAccessible(true);
		assertNull(timer.get(service));
		// A sticky restart delivers a null intent.
		services.add(Robolectric.buildService(AlarmService.class).create());
		AlarmService restarted = services.get(1).get();
		restarted.onStartCommand(null, 0, 1);
		// A null intent must still lead to listening, using the same defaults as missing extras.
		assertTrue(shadowOf(sensors).hasListener(restarted.listener));
	}

	@Test
	public void stopZeroEndsTheAlarmTenSecondsAfterItFiresAndResetsTheMainScreen()
			throws Exception {
		AlarmService service = start(scheduledStart());
		fire();
		// The stop timer runs in real time, so the test sleeps. After 8 s the alarm must still be
		// on, and the polling below waits at most 40 × 100 ms more, so the stop has to come
		// between 8 and 12 s after the alarm fires.
		Thread.sleep(8000);
		assertTrue(shadowOf(vibrator).isVibrating());
		for (int i = 0; i < 40 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(100);

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(ringing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Runs the work posted to the main thread, so MainActivity can react to the stop before
		// its image is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.start, MainActivityTest.image(main));
		assertNull(shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(0));
	}
}
