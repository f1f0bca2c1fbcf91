/* Replacement for the RateMeMaybe library (not served here): counts launches and days in the app's
 * preferences and, once both minimums are met, asks in a dialog whether the user will rate the app. */
package com.kopfgeldjaeger.ratememaybe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

public class RateMeMaybe {
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final FragmentActivity activity;
	private final SharedPreferences preferences;
	private int launchesBeforeFirstPrompt;
	private int daysBeforeFirstPrompt;
	private int launchesBeforeNextPrompt;
	private int daysBeforeNextPrompt;

	public RateMeMaybe(FragmentActivity activity) {
		this.activity = activity;
		preferences = activity.getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
	}

	public void setPromptMinimums(int launchesBeforeFirstPrompt, int daysBeforeFirstPrompt, int launchesBeforeNextPrompt,
			int daysBeforeNextPrompt) {
		this.launchesBeforeFirstPrompt = launchesBeforeFirstPrompt;
		this.daysBeforeFirstPrompt = daysBeforeFirstPrompt;
		this.launchesBeforeNextPrompt = launchesBeforeNextPrompt;
		this.daysBeforeNextPrompt = daysBeforeNextPrompt;
	}

	/** Counts this launch and asks when due. The count runs from the first launch, or from the last "Later". */
	public void run() {
		if (preferences.getBoolean("stopAsking", false)) {
			return;
		}
		long now = System.currentTimeMillis();
		int launches = preferences.getInt("launches", 0) + 1;
		long since = preferences.getLong("since", now);
		preferences.edit().putInt("launches", launches).putLong("since", since).commit();

		boolean prompted = preferences.getBoolean("prompted", false);
		int minLaunches = prompted ? launchesBeforeNextPrompt : launchesBeforeFirstPrompt;
		int minDays = prompted ? daysBeforeNextPrompt : daysBeforeFirstPrompt;
		if (launches >= minLaunches && now - since >= minDays * DAY_MILLIS) {
			ask();
		}
	}

	private void ask() {
		new AlertDialog.Builder(activity)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, would you take a moment to rate it?")
				.setPositiveButton("Rate it", (dialog, which) -> {
					preferences.edit().putBoolean("stopAsking", true).commit();
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + activity.getPackageName())));
				})
				.setNeutralButton("Later", (dialog, which) -> preferences.edit().putInt("launches", 0)
						.putLong("since", System.currentTimeMillis()).putBoolean("prompted", true).commit())
				.setNegativeButton("Never", (dialog, which) -> preferences.edit().putBoolean("stopAsking", true).commit())
				.create().show();
	}
}
