/* Stand-in for Google Analytics v2's EasyTracker (not served here): hands out the one Tracker, which only logs. */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	/** The real tracker reads its settings from the context; this one needs none. */
	public void setContext(Context context) {
	}

	public static Tracker getTracker() {
		return TRACKER;
	}
}
