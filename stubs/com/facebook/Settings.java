/* Stand-in for Facebook SDK 3's Settings (not served here): the install is only logged. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("Settings", "install of " + context.getPackageName() + " for app " + applicationId);
	}
}
