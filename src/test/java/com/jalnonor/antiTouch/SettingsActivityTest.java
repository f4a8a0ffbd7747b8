/*
 * Robolectric tests of SettingsActivity. The screen shows the saved choices from the default
 * shared preferences and writes each pick back at once. MainActivity reads those picks when it
 * resumes and puts them into the alarm it schedules. open() supplies the START1 flag that the
 * activity needs to stay open. pick() drives one row's single-choice dialog.
 */
package com.jalnonor.antiTouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * These are the same default preferences that SettingsActivity writes and MainActivity reads.
	 */
	final SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	static SettingsActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
				.putExtra("START1", true);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	static String text(SettingsActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheSavedChoicesWithTheirDefaultsAndEndlessWithoutAfter() {
		SettingsActivity settings = open();
		assertEquals("Melody And Vibration", text(settings, R.id.txtAlarmType));
		assertEquals("After 10 seconds", text(settings, R.id.txtStart));
		assertEquals("After 10 seconds", text(settings, R.id.txtStop));
		assertEquals("Default Ringtone", text(settings, R.id.txtSound));

		// commit() writes synchronously, so the activity opened next already sees STOP 3, which is
		// shown as "Endless" with no "After".
		preferences.edit().putInt("STOP", 3).commit();
		assertEquals("Endless", text(open(), R.id.txtStop));
	}

	/** Picks a choice in a row's dialog, after checking that the current choice is checked. */
	static void pick(SettingsActivity settings, int row, int current, int choice) {
		settings.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must open with the saved choice already checked before a new one is clicked.
		assertEquals(current, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(choice);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void eachRowSavesItsPickAtOnceAndMainActivityUsesItOnResume() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)
				.setup();
		// Main is paused while settings are open, so its later resume is when the new preferences
		// are read.
		main.pause();
		SettingsActivity settings = open();
		// The rows start at their defaults: ALARMTYPE 2, START 0, STOP 0 and SOUNDTYPE 2.
		pick(settings, R.id.alarmtype, 2, 1);
		pick(settings, R.id.start_time, 0, 3);
		pick(settings, R.id.stop_time, 0, 3);
		pick(settings, R.id.sound, 2, 0);

		assertEquals("Vibration", text(settings, R.id.txtAlarmType));
		assertEquals("After 5 minutes", text(settings, R.id.txtStart));
		assertEquals("Endless", text(settings, R.id.txtStop));
		assertEquals("Horror 1", text(settings, R.id.txtSound));
		assertEquals(1, preferences.getInt("ALARMTYPE", -1));
		assertEquals(3, preferences.getInt("START", -1));
		assertEquals(3, preferences.getInt("STOP", -1));
		assertEquals(0, preferences.getInt("SOUNDTYPE", -1));

		main.resume();
		long before = System.currentTimeMillis();
		main.get().findViewById(R.id.imgAction).performClick();
		AlarmManager alarms = (AlarmManager) main.get().getSystemService(
				Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// START index 3 is "After 5 minutes", which is 300000 ms, so the alarm must be at least
		// that far ahead.
		assertTrue(alarm.triggerAtTime >= before + 300000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(1, intent.getIntExtra("ALARMTYPE", -1));
		assertEquals(3, intent.getIntExtra("STOP", -1));
		assertEquals(0, intent.getIntExtra("SOUNDTYPE", -1));
	}

	@Test
	public void withoutStart1ItSendsToMainAndBackOnTheTaskRootOpensMain() {
		// Without START1, the activity sends the user to MainActivity and finishes immediately.
		SettingsActivity stray = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(stray).getNextStartedActivity().getComponent().getClassName());
		assertTrue(stray.isFinishing());

		SettingsActivity settings = open();
		// As the task root there is no screen beneath it, so Back must start MainActivity instead
		// of simply leaving.
		shadowOf(settings).setIsTaskRoot(true);
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent main = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}
}
