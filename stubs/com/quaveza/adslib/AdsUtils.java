/* Stand-in for the ads library (com.quaveza.adslib, not in this repository): logs what it is handed. */
package com.quaveza.adslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdsUtils {
	public static void setup(Activity activity) {
		Log.i("AdsUtils", "setup " + activity.getClass().getSimpleName());
	}

	public static void handleGcmMessage(Context context, Intent intent) {
		Log.i("AdsUtils", "push message " + intent.getStringExtra("msgtype"));
	}

	public static void handleGcmRegistration(Context context, String registrationId) {
		Log.i("AdsUtils", "push registration " + registrationId);
	}
}
