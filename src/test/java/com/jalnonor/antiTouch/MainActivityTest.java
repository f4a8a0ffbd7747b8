/*
 * Robolectric tests of MainActivity: launching it, the start and stop button, the settings popup,
 * and its teardown. A fresh activity is set up for each test in the main field. The tests check
 * the drawable on the action button, the notification with id 0, and the alarm that AlarmManager
 * holds for AlarmService. image() is static so AlarmServiceTest can check the button too.
 */
package com.jalnonor.antiTouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	final Application app = RuntimeEnvironment.getApplication();
	final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own set-up activity.
	 */
	final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	static int image(MainActivity activity) {
		ImageView view = (ImageView) activity.findViewById(R.id.imgAction);
		// Compares drawables by the resource id they were created from, because the drawable
		// objects themselves differ.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launcherStartsMainScreenAndRequestsAnAdOutOfTestMode() {
		// Resolves the launcher entry from the manifest, then checks that it names MainActivity
		// before the activity is built from it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertNotNull(activity.findViewById(R.id.settings));
		assertEquals(R.drawable.start, image(activity));
		assertTrue(((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0)
				instanceof AdView);
		String ad = ShadowLog.getLogsForTag("Ads").get(0).msg;
		// AdView.loadAd appends " in test mode on …" only when the request is in testing mode, so
		// a message without "test" means a live request.
		assertTrue(ad, ad.startsWith("Banner SMART_BANNER requested") && !ad.contains("test"));
	}

	@Test
	public void tappingStartPostsNotificationAndSchedulesTheServiceTenSecondsAhead() {
		// The trigger time must fall between before + 10000 ms and now + 10000 ms, which brackets
		// a start delay of 10 seconds.
		long before = System.currentTimeMillis();
		main.findViewById(R.id.imgAction).performClick();

		assertEquals(R.drawable.stop, image(main));
		Notification running = shadowOf(notifications).getNotification(0);
		assertEquals("Anti-touch alarm is running",
				running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 10000
				&& alarm.triggerAtTime <= System.currentTimeMillis() + 10000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
		// The extras hold index defaults: START 0 and STOP 0 show as "After 10 seconds", ALARMTYPE
		// 2 as "Melody And Vibration" and SOUNDTYPE 2 as "Default Ringtone" in SettingsActivity.
		assertEquals(0, intent.getIntExtra("START", -1));
		assertEquals(0, intent.getIntExtra("STOP", -1));
		assertEquals(2, intent.getIntExtra("ALARMTYPE", -1));
		assertEquals(2, intent.getIntExtra("SOUNDTYPE", -1));
	}

	@Test
	public void tappingStopCancelsTheStartStopsTheServiceAndRemovesTheNotification() {
		ImageView action = (ImageView) main.findViewById(R.id.imgAction);
		action.performClick();
		// The first click starts the alarm and the second click stops it.
		action.performClick();

		assertEquals(R.drawable.start, image(main));
		// peekNextScheduledAlarm returns null once the pending start has been cancelled.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertEquals(AlarmService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void settingsButtonOpensMenuWhoseItemOpensSettingsAndStopsTheAlarm() {
		ImageView settings = (ImageView) main.findViewById(R.id.settings);
		main.findViewById(R.id.imgAction).performClick();

		// A press tints the button white with SRC_ATOP, and releasing it must clear the tint.
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP),
				settings.getColorFilter());
		ShadowWindowManagerImpl windows = Shadow.extract(main.getWindowManager());
		ArrayList<View> items = new ArrayList<>();
		// The popup menu opens in its own window, so the "Settings" item is searched for in every
		// window the window manager holds.
		for (View window : windows.getViews())
			window.findViewsWithText(items, "Settings", View.FIND_VIEWS_WITH_TEXT);
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertNull(settings.getColorFilter());

		assertTrue(items.get(0).performClick());
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
		// SettingsActivity sends the user back to the main screen unless START1 is true.
		assertTrue(opened.getBooleanExtra("START1", false));
		// Opening settings must also reset the button and cancel the pending start.
		assertEquals(R.drawable.start, image(main));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void destroyingStopsTheAlarmAndUnregistersTheReceiver() throws Exception {
		// LocalBroadcastManager outlives each test's activities; a new one holds only this test's.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static singleton makes the next getInstance create a new manager.
		instance.set(null, null);
		ActivityController<MainActivity> leaving = Robolectric.buildActivity(MainActivity.class)
				.setup();
		leaving.get().findViewById(R.id.imgAction).performClick();
		// Each resume registers a receiver; the one of the earlier resume must go.
		leaving.pause().resume().pause().stop().destroy();

		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(0));
		assertNotNull(shadowOf(app).getNextStoppedService());
		// sendBroadcast returns false when no receiver matches, which proves the destroyed
		// activity unregistered every receiver it added.
		assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(Intent.ACTION_MAIN)));
		// Destroyed before any start, it has no pending start to cancel.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
	}
}
