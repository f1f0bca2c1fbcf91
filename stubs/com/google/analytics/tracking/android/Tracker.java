/* Stand-in for Google Analytics v2's Tracker (not served here): logs each screen view instead of sending it. */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	public void sendView(String screenName) {
		Log.i("Tracker", "view " + screenName);
	}
}
