/*
 * Feeds JSON answers with "image" and "link" straight into AdsLoadTask.onPostExecute, without
 * running the task, and checks which view ends up as the single child of the ads layout. A real
 * image with a link gives a clickable view that opens the link. An image of "NULL" with a numeric
 * link picks a banner: an ImageView for 2 and an AdView for any other number. A non-numeric link
 * leaves the layout unchanged. All steps share one layout, so each starts from the previous step's
 * child.
 */
package com.quaveza.seamsi.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.quaveza.seamsi.util.SeamSiUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsLoadTaskTest {

	/**
	 * Builds a new task for the same layout on every call.
	 */
	private static void answer(LinearLayout adsView, String image, String link) throws Exception {
		new AdsLoadTask(adsView).onPostExecute(new JSONObject().put("image", image).put("link", link));
	}

	@Test
	public void footerAdKindFollowsImageAndLink() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout adsView = new LinearLayout(activity);

		answer(adsView, "http://service.example/footer.jpg", "http://service.example/promo.html");
		assertEquals(1, adsView.getChildCount());
		adsView.getChildAt(0).performClick();
		// The click starts an ACTION_VIEW intent for the link, read from the application's shadow.
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://service.example/promo.html", opened.getDataString());

		// any number but 2 is AdMob, which replaces the image
		answer(adsView, "NULL", "1");
		assertEquals(1, adsView.getChildCount());
		AdView adView = (AdView) adsView.getChildAt(0);

		// 2 is BuzzCity's banner in an image view; the AdView goes
		answer(adsView, "NULL", "2");
		assertEquals(1, adsView.getChildCount());
		assertTrue(adsView.getChildAt(0) instanceof ImageView);
		assertFalse(ShadowLog.getLogsForTag("BCAdsClientBanner").isEmpty());
		assertEquals(2, ShadowLog.getLogsForTag("AdView").size());

		// a link that is no number changes nothing
		answer(adsView, "", "abc");
		assertTrue(adsView.getChildAt(0) instanceof ImageView);

		// Link 5 creates another AdView. destroyAds then logs its destruction as the fourth AdView
		// log entry, and the child left is not the first banner.
		answer(adsView, "NULL", "5");
		SeamSiUtils.destroyAds(adsView);
		assertEquals("AdMob banner destroyed", ShadowLog.getLogsForTag("AdView").get(3).msg);
		assertNotSame(adView, adsView.getChildAt(0));
	}
}
