/*
 * Exercises the stick-shaking screen. startShaking launches ShakingActivity for a temple and sets
 * the ShakingView surface size by hand. Tests then drive the view with clicks or accel readings,
 * and read its private sticks array and each stick's fields by reflection. endOfRound calls
 * surfaceCreated and returns whichever outcome appears first: a started screen or a dialog.
 * stopGame stops the view after every test, so each test must call startShaking first to set view.
 */
package com.quaveza.seamsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;

import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ShakingActivityTest extends AppTestBase {

	/**
	 * Set by startShaking and reused by the helpers and by stopGame.
	 */
	private ShakingActivity activity;
	private ShakingView view;

	/** Starts the screen for the first built-in temple and gives its view a surface, as the device does. */
	private void startShaking(boolean instructionViewed) {
		startShaking(instructionViewed, builtInTemple(0));
	}

	private void startShaking(boolean instructionViewed, TempleInfo temple) {
		Context context = RuntimeEnvironment.getApplication();
		// Stored under "instructionViewed02". False makes the screen show its instruction overlay,
		// as the last test checks.
		SeamSiUtils.setPreferenceBoolean(context, "instructionViewed02", instructionViewed);
		Intent intent = new Intent(context, ShakingActivity.class).putExtra("temple", temple);
		activity = start(ShakingActivity.class, intent);
		// The ShakingView is the first child of the content frame, and any overlay sits after it.
		view = (ShakingView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Called by hand because no real surface reaches the view under Robolectric. This gives
		// the view a 320 by 470 size before any click.
		view.surfaceChanged(view.getHolder(), 0, 320, 470);
	}

	/**
	 * The element type of sticks is private to ShakingView. The array is therefore copied one
	 * element at a time through java.lang.reflect.Array into a plain Object[].
	 */
	private Object[] sticks() throws Exception {
		Field field = ShakingView.class.getDeclaredField("sticks");
		field.setAccessible(true);
		Object array = field.get(view);
		Object[] sticks = new Object[Array.getLength(array)];
		for (int i = 0; i < sticks.length; i++) {
			sticks[i] = Array.get(array, i);
		}
		return sticks;
	}

	/**
	 * Reads one private field of a stick by name, such as "falling", "stickNumber" or "y".
	 */
	private static Object stickField(Object stick, String name) throws Exception {
		Field field = stick.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(stick);
	}

	/** Lets the game run until the round ends, then returns the screen it opened, or null for a dialog. */
	private Intent endOfRound() {
		view.surfaceCreated(view.getHolder());
		// A one-element array, so the lambda can store the intent it finds.
		Intent[] next = new Intent[1];
		// Stops on either outcome. If only a dialog appears, next[0] stays null and null is
		// returned.
		settle(() -> (next[0] = nextStarted()) != null || ShadowDialog.getLatestDialog() != null);
		return next[0];
	}

	@Test
	public void tapsShakeOutAStickAndOneStickOpensItsOracle() throws Exception {
		startShaking(true);
		// Clicks until the view reports a falling stick, capped at 1000 clicks so the loop always
		// ends.
		for (int taps = 0; !view.falling && taps < 1000; taps++) {
			view.performClick();
		}
		assertTrue(view.falling);
		// Collects the number of every stick flagged as falling once the view has turned to
		// falling.
		List<Integer> fallen = new ArrayList<>();
		for (Object stick : sticks()) {
			if ((Boolean) stickField(stick, "falling")) {
				fallen.add((Integer) stickField(stick, "stickNumber"));
			}
		}
		Intent next = endOfRound();
		// One falling stick opens OracleActivity with that stick's number and the temple with id
		// 1. Two or more falling sticks give the "N sticks came off" dialog instead.
		if (fallen.size() == 1) {
			assertEquals(OracleActivity.class.getName(), next.getComponent().getClassName());
			assertEquals((int) fallen.get(0), next.getIntExtra("stickNumber", 0));
			assertEquals(1, ((TempleInfo) next.getSerializableExtra("temple")).templeId);
		} else {
			assertEquals(fallen.size() + " sticks came off, please shake it again.", dialogMessage());
		}
	}

	@Test
	public void sticksPastTheTopFallOnTheNextShake() throws Exception {
		startShaking(true);
		Field top = ShakingView.class.getDeclaredField("stickTopY");
		top.setAccessible(true);
		Object[] sticks = sticks();
		Field y = sticks[0].getClass().getDeclaredField("y");

		// the first shake of a round only arms
		view.performClick();
		assertTrue(view.nextShakeTime > 0);
		assertEquals(0f, view.shakePower, 0f);

		// Sticks 4 and 9 are placed 50 above stickTopY, so the next shake has two sticks out and
		// ends in the two-stick dialog.
		y.setInt(sticks[4], top.getInt(view) - 50);
		y.setInt(sticks[9], top.getInt(view) - 50);
		view.performClick();
		assertTrue(view.falling);
		assertNull(endOfRound());
		assertEquals("2 sticks came off, please shake it again.", dialogMessage());

		// a new round after OK; one stick past the top opens its oracle
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(view.shaking);
		assertFalse(view.falling);
		view.doPause();
		// The sticks are read again after the new round begins, so the y writes below reach the
		// sticks now in play.
		sticks = sticks();
		// As in the first round, this click only arms the shake.
		view.performClick();
		// Array index 6 is moved out, and the oracle receives stickNumber 7: stick numbers run one
		// above their index.
		y.setInt(sticks[6], top.getInt(view) - 50);
		view.performClick();
		// Clears the earlier two-stick dialog. Otherwise endOfRound would stop on it instead of
		// returning the oracle intent.
		ShadowDialog.reset();
		assertEquals(7, endOfRound().getIntExtra("stickNumber", 0));
	}

	@Test
	public void accelerationAboveTheThresholdShakesWithCappedPower() {
		startShaking(true);
		// A non-zero nextShakeTime arms shaking without a click.
		view.nextShakeTime = 1;
		// the first reading is only the baseline
		view.accel(1f, 1f, 1f);
		view.accel(1f, 1f, 9f);
		// From the baseline (1, 1, 1) to z = 9, the power is 6.
		assertEquals(6f, view.shakePower, 0.001f);
		// Power and the arm time are reset so the next readings start clean.
		view.shakePower = 0f;
		view.nextShakeTime = 1;
		view.accel(1f, 1f, 10f);
		// Going from z = 9 to z = 10 leaves power at 0. Going on to 12.5 gives 5, below the 6 that
		// the much larger earlier jump produced.
		assertEquals(0f, view.shakePower, 0f);
		view.accel(1f, 1f, 12.5f);
		assertEquals(5f, view.shakePower, 0.001f);
	}

	@Test
	public void aFallingStickIsSilentWhenSoundIsOff() throws Exception {
		startShaking(true);
		Field field = ShakingActivity.class.getDeclaredField("fallSound");
		field.setAccessible(true);
		MediaPlayer fallSound = (MediaPlayer) field.get(activity);
		Field top = ShakingView.class.getDeclaredField("stickTopY");
		top.setAccessible(true);
		// Sound is turned off before the stick falls. The finally block turns it back on for other
		// tests.
		SeamSiUtils.setSoundOn(activity, false);
		try {
			view.performClick();
			Object stick = sticks()[3];
			// Stick 3 is placed 50 above stickTopY, so the second click makes it fall.
			stick.getClass().getDeclaredField("y").setInt(stick, top.getInt(view) - 50);
			view.performClick();
			assertTrue(view.falling);
			// Advances the main looper by 200 ms before checking that the fall sound is not
			// playing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			assertFalse(fallSound.isPlaying());
		} finally {
			SeamSiUtils.setSoundOn(activity, true);
		}
	}

	@Test
	public void stageImageNotYetFetchedStillDealsTheSticks() throws Exception {
		startShaking(true, syncedTemple(0));
		// This temple deals six sticks even though its stage image is not in the cache.
		assertEquals(6, sticks().length);
	}

	@Test
	public void instructionOverlayHoldsShakingUntilTapped() {
		startShaking(false);
		FrameLayout content = activity.findViewById(android.R.id.content);
		assertFalse(view.shaking);
		view.performClick();
		// While the overlay is up, a click leaves nextShakeTime at 0, so no shake is armed.
		assertEquals(0, view.nextShakeTime);

		// The overlay is the last child of the content frame. Tapping it starts shaking and stores
		// "instructionViewed02" as true.
		content.getChildAt(content.getChildCount() - 1).performClick();
		assertTrue(view.shaking);
		assertTrue(SeamSiUtils.getPreferenceBoolean(activity, "instructionViewed02", false));
	}

	@After
	public void stopGame() {
		view.doStop();
	}
}
