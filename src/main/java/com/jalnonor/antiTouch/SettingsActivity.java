/*
 * Settings screen for four indices: alarm type, start delay, stop delay and sound. Each row opens
 * a single-choice dialog with the current index checked. A pick updates the field and summary text
 * and is committed at once to default SharedPreferences, under the keys MainActivity reads on
 * resume and forwards to AlarmService. The START1 extra marks a launch from MainActivity's menu;
 * without it onResume sends the user to MainActivity and finishes, and pressing back at the root
 * of the task does the same with START1 set.
 */
package com.jalnonor.antiTouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingsActivity extends Activity {

	SharedPreferences preferences;
	private Dialog dialog;
	private int start, stop, alarmType, soundType;
	private TextView txtStart, txtStop, txtAlarmType, txtSound;
	/**
	 * Stays false unless the launching intent carries START1 true.
	 */
	private Boolean start1=false;
	final CharSequence[] startTimes = { "10 seconds", "30 seconds",
			"1 minute", "5 minutes" };

	final CharSequence[] stopTimes = { "10 seconds", "30 seconds",
			"1 minutes", "Endless" };
	
final CharSequence[] alarmTypes = { "Melody", "Vibration",
			"Melody And Vibration" };
	final CharSequence[] soundTypes = { "Horror 1", "Dont touch",
			"Default Ringtone", "Horror 2", "Horror 3", "Phone Na chuki" };

	final int[] startIntervals = { 10, 30, 60, 300 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start1 = getIntent().getBooleanExtra("START1", false);
		setContentView(R.layout.settings);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		start = preferences.getInt("START", 0);
		stop = preferences.getInt("STOP", 0);
		alarmType = preferences.getInt("ALARMTYPE", 2);
		// Defaults match MainActivity, so both screens agree before anything is saved: the first
		// start and stop entries, "Melody And Vibration" and "Default Ringtone".
		soundType = preferences.getInt("SOUNDTYPE", 2);
		setOptions();

		// This local RelativeLayout hides the int field of the same name only inside onCreate; the
		// dialogs read and write the field, and the same holds for soundType below.
		RelativeLayout alarmType = (RelativeLayout) findViewById(R.id.alarmtype);
		alarmType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog = onCreateAlarmTypeDialog();
				dialog.show();
			}
		});

		RelativeLayout start_time = (RelativeLayout) findViewById(R.id.start_time);
		start_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog = onCreateStartTimeDialog();
				dialog.show();
			}
		});

		RelativeLayout stop_time = (RelativeLayout) findViewById(R.id.stop_time);
		stop_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog = onCreateStopTimeDialog();
				dialog.show();
			}
		});

		RelativeLayout soundType = (RelativeLayout) findViewById(R.id.sound);
		soundType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog = onCreatesoundDialog();
				dialog.show();
			}
		});
	}
	



	@Override
	protected void onResume() {
		super.onResume();
		Log.e("onresum", start1.toString());
		// onResume also runs right after onCreate, so a launch without START1 never shows this
		// screen and goes straight to MainActivity.
		if (start1 != true) {
			Intent mainIntent = new Intent(SettingsActivity.this,
					MainActivity.class);

			startActivity(mainIntent);

			finish();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// At the root of the task there is no MainActivity beneath to return to, so one is started
		// with START1 true and this screen finishes; elsewhere back keeps its default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot()) {

			Intent mainIntent = new Intent(SettingsActivity.this,
					MainActivity.class);
			mainIntent.putExtra("START1",true);
			startActivity(mainIntent);
			finish();

		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private Context getContext() {

		return null;
	}

	private void setOptions() {
		txtAlarmType = (TextView) findViewById(R.id.txtAlarmType);
		// Preferences hold only indices picked from these same arrays, so each lookup stays in
		// range.
		txtAlarmType.setText(alarmTypes[alarmType]);

		txtStart = (TextView) findViewById(R.id.txtStart);
		txtStart.setText("After " + startTimes[start]);

		txtStop = (TextView) findViewById(R.id.txtStop);
		// The last stop entry is shown without the "After" prefix: stop 3 shows "Endless", while
		// stop 1 shows "After 30 seconds".
		if (stop == (stopTimes.length - 1)) {
			txtStop.setText(stopTimes[stop]);
		} else {
			txtStop.setText("After " + stopTimes[stop]);
		}

		txtSound = (TextView) findViewById(R.id.txtSound);
		txtSound.setText(soundTypes[soundType]);
	}

	private void updatePreferenceValue(String key, int value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(key, value);
		// commit() writes synchronously before returning, so the value is stored by the time
		// MainActivity resumes and reads it.
		edit.commit();

	}

	public Dialog onCreateAlarmTypeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// which is the tapped row's index and is stored as is; the dialog closes after a single
		// pick.
		builder.setTitle("Alarm Type").setSingleChoiceItems(alarmTypes,
				alarmType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alarmType = which;

						txtAlarmType.setText(alarmTypes[alarmType]);
						updatePreferenceValue("ALARMTYPE", alarmType);
						dialog.dismiss();

					}
				});
		return builder.create();
	}

	public Dialog onCreateStartTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Start After").setSingleChoiceItems(startTimes, start,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// start indexes MainActivity's startIntervals, so 3 means a 300 second
						// delay.
						start = which;
						txtStart.setText("After " + startTimes[start]);
						updatePreferenceValue("START", start);
						dialog.dismiss();

					}
				});
		return builder.create();
	}

	public Dialog onCreateStopTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Stop After").setSingleChoiceItems(stopTimes, stop,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// stop 3 is the value AlarmService treats as endless; 0 to 2 index its
						// stopIntervals.
						stop = which;
						if (stop == (stopTimes.length - 1)) {
							txtStop.setText(stopTimes[stop]);
						} else {
							txtStop.setText("After " + stopTimes[stop]);
						}
						updatePreferenceValue("STOP", stop);
						dialog.dismiss();

					}
				});
		return builder.create();
	}

	public Dialog onCreatesoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick Tone").setSingleChoiceItems(soundTypes,
				soundType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The stored index is the same number AlarmService branches on to pick the
						// default ringtone or a raw sound.
						soundType = which;
						if (soundType == (soundTypes.length - 1)) {
							txtSound.setText(soundTypes[soundType]);
						} else {
							txtSound.setText(soundTypes[soundType]);
						}
						updatePreferenceValue("SOUNDTYPE", soundType);
						dialog.dismiss();

					}
				});
		return builder.create();
	}

}
