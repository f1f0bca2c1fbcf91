/*
 * Starts the app from its launcher intent and follows every activity it starts. For each screen it
 * prints the visible texts and the message of any alert dialog showing, and it stops once three
 * seconds pass without a new screen.
 */
package com.quaveza.seamsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric: the launcher activity of the manifest, with the connector
 * replacement answering (AppTestBase), then each screen the app starts, until nothing changes for three
 * seconds. Prints each screen and its visible texts. Not a test; the README's start command runs it.
 */
public class AppHost extends AppTestBase {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so the first screen is the one the
		// manifest marks as launcher.
		Activity screen = show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		long quietSince = System.nanoTime();
		// quietSince is reset whenever a new screen starts, so the loop ends only after three
		// quiet seconds.
		while (System.nanoTime() - quietSince < 3_000_000_000L) {
			// idleFor moves the main looper's clock forward 100 ms and runs what falls due in that
			// time, and the sleep gives background threads real time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			Intent next = nextStarted();
			// An intent without a component names no activity class here, so it is skipped.
			if (next != null && next.getComponent() != null) {
				screen = show(next);
				quietSince = System.nanoTime();
			}
		}
		print("settled on", screen);
	}

	private static Activity show(Intent intent) throws Exception {
		// The class is loaded by name, and asSubclass throws if the named class is not an
		// Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		print("started", activity);
		return activity;
	}

	private static void print(String what, Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println(what + " " + activity.getClass().getSimpleName() + ": " + texts);
		// Only the latest dialog is checked, and it is printed only if it is an AlertDialog that
		// is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		}
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false when the view or any of its ancestors is hidden, so hidden subtrees are
		// left out whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
