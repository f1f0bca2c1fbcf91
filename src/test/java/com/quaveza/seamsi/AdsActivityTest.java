/*
 * Drives the splash ad screen, AdsActivity, under Robolectric and checks where it leads: to the
 * landing screen after close, when no ad fits the screen, when the service is unreachable or
 * answers with an error, and to the browser when the ad is tapped. It also checks that a stored
 * session is reused, that temples sync after the ad and that the rate prompt appears. Tests that
 * redirect the app's HTTP traffic change the process-wide http.proxyPort property and put
 * PROXY_PORT back in finally, because every later test needs the connector replacement again.
 */
package com.quaveza.seamsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AdsActivityTest extends AppTestBase {

	@Test
	public void splashAdShowsWithSessionAndCloseLeadsToLanding() {
		// setup() runs create, start and resume, but the ad arrives from background work, so
		// settle waits for the close button to appear before anything is read.
		AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
		View close = activity.findViewById(R.id.closeButton);
		settle(() -> close.getVisibility() == View.VISIBLE);
		// By now the first launch has fetched a session id and stored it.
		String sid = SeamSiUtils.getSessionId(activity);
		assertNotNull(sid);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton).getVisibility());
		close.performClick();
		// nextStarted pops the application's queue of started intents, so each call returns the
		// next one.
		assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// a later launch reuses the stored session
		AdsActivity again = Robolectric.buildActivity(AdsActivity.class).setup().get();
		// Waiting for the second screen to show its ad lets its session handling finish before the
		// ids are compared.
		settle(() -> again.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE);
		assertEquals(sid, SeamSiUtils.getSessionId(again));
	}

	@Test
	public void tappedAdOpensItsLinkInTheBrowser() {
		AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
		settle(() -> activity.findViewById(R.id.imageButton).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.imageButton).performClick();
		Intent intent = nextStarted();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("url").endsWith("/files/promo.html"));

		// The browser is started with the intent the ad click produced, as the system would start
		// it.
		BrowserActivity browser = start(BrowserActivity.class, intent);
		WebView webView = browser.findViewById(R.id.webView);
		assertEquals(intent.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
		browser.findViewById(R.id.doneButton).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	@Config(qualifiers = "w200dp-h300dp")
	public void noAdForTheScreenGoesStraightToLanding() {
		AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
		// At a 200x300 dp screen no ad is shown, so the activity finishes by itself and the test
		// waits for that.
		settle(activity::isFinishing);
		assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton).getVisibility());
	}

	@Test
	public void serviceDownGoesToLanding() {
		// Pointing the proxy at port 1 makes the connector unreachable for this launch.
		System.setProperty("http.proxyPort", "1");
		try {
			AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
			settle(activity::isFinishing);
			assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
			// With the service down, no session id is ever stored.
			assertNull(SeamSiUtils.getSessionId(activity));
		} finally {
			System.setProperty("http.proxyPort", PROXY_PORT);
		}
	}

	@Test
	public void errorReplyInsteadOfAnAdGoesToLanding() throws Exception {
		// Port 0 lets the system pick a free loopback port, and every path answers 200 with a JSON
		// error object instead of an ad.
		HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		service.createContext("/", exchange -> {
			byte[] body = "{\"error\":\"no ads today\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		// A session is stored first, and the first test shows that a stored session is reused
		// rather than replaced.
		SeamSiUtils.setSessionId(RuntimeEnvironment.getApplication(), "known");
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		try {
			AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
			settle(activity::isFinishing);
			assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
		} finally {
			System.setProperty("http.proxyPort", PROXY_PORT);
			// stop(0) closes the server at once, without waiting for open exchanges.
			service.stop(0);
		}
	}

	@Test
	public void templesAreSyncedAfterTheAd() {
		Context context = RuntimeEnvironment.getApplication();
		// The receiver is an inner class, so it sets a one-element array that the lambda below
		// reads.
		boolean[] loaded = new boolean[1];
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				loaded[0] = true;
			}
		}, new IntentFilter("templeDataLoaded"));
		Robolectric.buildActivity(AdsActivity.class).setup();
		// The test waits for both the broadcast and the written list file.
		settle(() -> loaded[0] && context.getFileStreamPath("templelist.json").exists());

		assertTrue(context.getFileStreamPath("templelist.json").exists());
		// Read with true after the sync, the list has four temples, and the third carries the
		// connector's values with offline false.
		List<TempleInfo> temples = SeamSiUtils.getTempleList(context, true);
		assertEquals(4, temples.size());
		assertEquals(1, temples.get(0).templeId);
		assertEquals(2, temples.get(1).templeId);
		TempleInfo synced = temples.get(2);
		assertEquals(3, synced.templeId);
		assertEquals("Wat Pho", synced.nameEnglish);
		assertEquals(6, synced.stickCount);
		assertFalse(synced.offline);
		// The sync also stored images: the third temple's background and the fourth's stage image
		// exist as cached files.
		assertTrue(context.getFileStreamPath(SeamSiUtils.getCachedFilePathForImage(synced.bgImageName)).exists());
		assertTrue(context.getFileStreamPath(SeamSiUtils.getCachedFilePathForImage(temples.get(3).stageImageName)).exists());
	}

	@Test
	public void ratePromptAfterTenLaunchesAndSevenDays() {
		// All ten launches run with the connector unreachable.
		System.setProperty("http.proxyPort", "1");
		try {
			List<AdsActivity> launches = new java.util.ArrayList<>();
			for (int launch = 1; launch <= 10; launch++) {
				// From the second launch on, the stored start time lies eight days back, past the
				// seven days the prompt needs.
				if (launch == 2) {
					// the first launch was eight days ago
					RuntimeEnvironment.getApplication().getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE).edit()
							.putLong("since", System.currentTimeMillis() - Duration.ofDays(8).toMillis()).commit();
				}
				// This check runs before every launch, so the dialog must not appear until the
				// tenth launch.
				assertNull(ShadowDialog.getLatestDialog());
				// Each launch runs only create and postCreate, with no start or resume.
				launches.add(Robolectric.buildActivity(AdsActivity.class).create().postCreate(null).get());
			}
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// The prompt does not hold the launches back: every one of them still finishes.
			settle(() -> launches.stream().allMatch(AdsActivity::isFinishing));
		} finally {
			System.setProperty("http.proxyPort", PROXY_PORT);
		}
	}
}
