/* Stand-in for Google Play services' GooglePlayServicesUtil (not served here). */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Google Play services is replaced by a stand-in in this build; it bundles no third-party software.";
	}
}
