/* Stand-in for the old AdMob SDK's AdView (not served here): an empty banner-sized view; no ad is fetched. */
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setMinimumHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "AdMob banner requested");
	}

	public void destroy() {
		Log.i("AdView", "AdMob banner destroyed");
	}
}
