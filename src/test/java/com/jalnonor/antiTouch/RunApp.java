/*
 * Launches the app's launcher activity under Robolectric and prints its view tree to standard
 * output. run() finds the activity class named by the launch intent and sets it up. It then hands
 * the content view to print(), which walks the tree depth-first, one line per view.
 */
package com.jalnonor.antiTouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a launcher would, and prints its screen:
 * mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jalnonor.antiTouch");
		// The class is loaded by name from the launch intent, so the activity shown is whichever
		// one the manifest marks as the launcher.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName())
						.asSubclass(Activity.class), launch).setup().get();
		System.out.println("Showing " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		// Views without an id show only their class name.
		if (view.getId() != View.NO_ID)
			line += " " + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof ImageView) {
			// Gives the name of the resource the drawable was created from, for example "start" on
			// the main screen.
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			line += " showing " + view.getResources().getResourceEntryName(image);
		}
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
