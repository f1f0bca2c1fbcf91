/*
 * Drives the settings menu and the footer ad area through Robolectric activities. Each test starts
 * a screen, opens the menu with openMenu, picks items by index, and checks the preference, session
 * state or started intent that the item leaves behind. The ad test works differently: it reads the
 * log lines that AdsLoadTask writes under its class name to see which kind of ad each resume
 * loaded. The sound test turns sound back on in a finally block, so the stored flag is left at its
 * default.
 */
package com.quaveza.seamsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.facebook.Session;
import com.quaveza.seamsi.ads.AdsLoadTask;
import com.quaveza.seamsi.util.SeamSiUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

public class SettingsAndAdsTest extends AppTestBase {

	/**
	 * Clicks the settings button and returns the shadow of the newest dialog. Tests call it again
	 * after each item click, so the labels and item count they read match the current state.
	 */
	private static ShadowAlertDialog openMenu(android.app.Activity activity) {
		activity.findViewById(R.id.settingButton).performClick();
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsMenuTurnsSoundOffAndOnAndTheClickSoundObeys() throws Exception {
		SeamSiUtils.setPreferenceBoolean(RuntimeEnvironment.getApplication(), "instructionViewed01", true);
		TempleSelectActivity activity = start(TempleSelectActivity.class, null);
		// The clickSound field is private, so it is read by reflection. The test then checks this
		// player after each touch on seamsiButton.
		Field field = TempleSelectActivity.class.getDeclaredField("clickSound");
		field.setAccessible(true);
		MediaPlayer clickSound = (MediaPlayer) field.get(activity);
		// One ACTION_DOWN event at (1, 1) is built once and dispatched for both touches.
		MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
		try {
			// From the default on state, item 0 turns sound off and stores false under "sound".
			openMenu(activity).clickOnItem(0);
			assertFalse(SeamSiUtils.getPreferenceBoolean(activity, "sound", true));
			activity.findViewById(R.id.seamsiButton).dispatchTouchEvent(down);
			assertFalse(clickSound.isPlaying());

			// the setting is read back from the preferences when the app starts again
			Field loaded = SeamSiUtils.class.getDeclaredField("_soundLoaded");
			loaded.setAccessible(true);
			// The field is static, so it is set on null. It is cleared so that the sound state is
			// taken from the stored preference again.
			loaded.setBoolean(null, false);
			// With sound off, item 0 is labelled "Turn on sound", the counterpart of "Turn off
			// sound".
			assertEquals("Turn on sound", openMenu(activity).getItems()[0]);
			openMenu(activity).clickOnItem(0);
			assertTrue(SeamSiUtils.isSoundOn(activity));
			activity.findViewById(R.id.seamsiButton).dispatchTouchEvent(down);
			assertTrue(clickSound.isPlaying());
		} finally {
			// Runs even if an assertion failed, so the stored sound flag always ends up on.
			SeamSiUtils.setSoundOn(activity, true);
		}
	}

	@Test
	public void settingsMenuLogsOffFacebookOpensContactAndShowsLicences() {
		ContactActivity activity = start(ContactActivity.class, null);
		// An open session adds "Log off Facebook" as item 1 of four.
		Session.openActiveSession(activity, true, null);
		ShadowAlertDialog menu = openMenu(activity);
		assertEquals(Arrays.asList("Turn off sound", "Log off Facebook", "Contact Us", "Open Source Software License Info"),
				Arrays.asList(menu.getItems()));
		// Item 1 closes the session. The menu then has three items, so index 1 becomes the contact
		// screen and index 2 the licence info.
		menu.clickOnItem(1);
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(3, openMenu(activity).getItems().length);

		openMenu(activity).clickOnItem(1);
		assertEquals(ContactActivity.class.getName(), nextStarted().getComponent().getClassName());
		openMenu(activity).clickOnItem(2);
		assertTrue(dialogMessage().contains("Google Play services"));
	}

	@Test
	public void footerAdsFromTheConnectorOnEveryResume() throws Exception {
		ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class,
				new Intent().putExtra("temple", syncedTemple(0))).setup();
		LinearLayout adsView = screen.get().findViewById(R.id.adsView);
		Set<String> kinds = new HashSet<String>();
		for (int resume = 1; resume <= 3; resume++) {
			if (resume > 1) {
				screen.pause().resume();
			}
			// Copied to an effectively final local, because the lambda cannot capture the changing
			// loop variable.
			int shown = resume;
			// The condition holds once there is one "load " log line per resume so far. For
			// example, it needs two lines after the first pause and resume.
			settle(() -> ShadowLog.getLogsForTag(AdsLoadTask.class.getName()).stream().filter(log -> log.msg.startsWith("load ")).count() == shown);
			List<LogItem> logs = ShadowLog.getLogsForTag(AdsLoadTask.class.getName());
			kinds.add(logs.get(logs.size() - 1).msg);
			// Each load leaves exactly one child in the footer, whatever kind was loaded.
			assertEquals(1, adsView.getChildCount());
			if (logs.get(logs.size() - 1).msg.equals("load in-house ads")) {
				// Only the in-house kind gets clicked. Clicking it must start a view of the promo
				// page.
				adsView.getChildAt(0).performClick();
				assertTrue(nextStarted().getDataString().endsWith("/files/promo.html"));
			}
		}
		// Three resumes must have produced three different kinds.
		assertEquals(new HashSet<String>(Arrays.asList("load in-house ads", "load buzzcity ads", "load admob ads")), kinds);
	}
}
