/*
 * Launches one screen the way the home screen would and prints what it shows to standard output:
 * the action bar title, each list entry numbered from one, the current track, the times and which
 * button is shown. The screen name and an optional track number come from the system properties
 * "screen" and "play". When play is set, that entry is clicked, pending work runs, the host's
 * clock is moved forward by 3000, and the state is printed again. StreamTracksTest also uses
 * launch, taking the activity from the controller it returns.
 */
package com.JalsaVo.Fullalbum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches a screen from its launcher entry under Robolectric and prints what it shows.
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio452767 [-Dplay=1] (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// Without the property, Audio452762 is opened.
		String screen = System.getProperty("screen", "Audio452762");
		AndroidHost host = new AndroidHost();
		Activity activity = launch(host, screen, new Intent()).get();
		print(activity);
		String play = System.getProperty("play");
		if (play != null) {
			RecyclerView list = activity.findViewById(R.id.recycler);
			// play counts from one, so "1" clicks adapter position 0. A value that is not a
			// number, or a row with no view holder, ends the run with an exception.
			list.findViewHolderForAdapterPosition(Integer.parseInt(play) - 1).itemView.performClick();
			host.idle();
			host.advance(3000);
			print(activity);
		}
	}

	/** Starts the screen whose launcher entry names the class, as the home screen would, with the extras. */
	static ActivityController<? extends Activity> launch(AndroidHost host, String screen, Intent extras)
			throws ClassNotFoundException {
		// Setting the package limits the query to this application's own launcher entries.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			// Matching on "." plus the name means "Audio452762" does not match a class whose
			// simple name only ends in it. The first matching entry wins.
			if (info.activityInfo.name.endsWith("." + screen)) {
				// Copying main keeps the launcher action and category, so the screen sees a
				// launcher start, and the caller's extras are added on top.
				Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
						.putExtras(extras);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
				host.idle();
				return controller;
			}
		}
		throw new IllegalArgumentException("No launcher entry for " + screen);
	}

	private static void print(Activity activity) {
		System.out.println("Screen:  " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		// A list with no adapter prints no entries instead of failing.
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			AudioItem item = adapter.getItem(i);
			System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
		}
		System.out.println("Now playing: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		System.out.println("Button shown: "
				+ (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause (playing)" : "play"));
	}

	private static String text(Activity activity, int id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
