/*
 * Tests OracleActivity: the drawn stick and oracle image for built-in and synced temples, opening
 * that image in ImageActivity, returning the oracle, going home, keeping the image in Pictures and
 * sharing it. Every test starts the screen through oracle(), which marks the instruction as viewed
 * and then waits until the keep button shows, the point at which the oracle has loaded.
 */
package com.quaveza.seamsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Session;
import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class OracleActivityTest extends AppTestBase {

	private static OracleActivity oracle(TempleInfo temple, int stickNumber) {
		SeamSiUtils.setPreferenceBoolean(RuntimeEnvironment.getApplication(), "instructionViewed03", true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OracleActivity.class)
				.putExtra("temple", temple).putExtra("stickNumber", stickNumber);
		OracleActivity activity = start(OracleActivity.class, intent);
		settle(() -> activity.findViewById(R.id.keepButton).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void builtInOracleShowsStickAndAssetImageThatOpensInTheViewer() {
		OracleActivity activity = oracle(builtInTemple(0), 5);
		assertEquals("5", text(activity, R.id.stickNumberLabel));
		// The stick image is checked by the resource it was created from, read through its shadow.
		assertEquals(R.drawable.maipuay02, shadowOf(((ImageView) activity.findViewById(R.id.stickImageView)).getDrawable()).getCreatedFromResId());
		// The oracle image must be a decoded bitmap, not an empty or placeholder drawable.
		assertTrue(showsBitmap(activity.findViewById(R.id.oracleImageView)));

		activity.findViewById(R.id.oracleImageView).performClick();
		Intent intent = nextStarted();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		// A built-in oracle is an asset, and stick 5 of the first temple maps to this file.
		assertEquals("file:///android_asset/BenjamaNo05.jpg", intent.getStringExtra("singleImageUrl"));
	}

	@Test
	public void syncedOracleComesFromItsUrlPattern() throws Exception {
		// The temple comes from the connector's list, as a sync would store it, with stick 3.
		OracleActivity activity = oracle(syncedTemple(0), 3);
		assertTrue(showsBitmap(activity.findViewById(R.id.oracleImageView)));
		activity.findViewById(R.id.oracleImageView).performClick();
		// The URL follows the temple's pattern, so stick 3 yields oracle03.
		assertTrue(nextStarted().getStringExtra("singleImageUrl").endsWith("/files/temple3/oracle03.jpg"));
	}

	@Test
	public void returnAsksThenTakesTheOracleAway() {
		OracleActivity activity = oracle(builtInTemple(1), 2);
		activity.findViewById(R.id.returnButton).performClick();
		assertEquals("Do you really want to return the oracle to the temple ?", dialogMessage());
		// Confirming starts the leave animation and hides the keep button.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(activity.findViewById(R.id.oracleImageView).getAnimation());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.keepButton).getVisibility());
	}

	@Test
	public void homeClosesTheOracleAndTheShakingScreen() {
		OracleActivity activity = oracle(builtInTemple(0), 1);
		activity.findViewById(R.id.homeButton).performClick();
		assertTrue(activity.isFinishing());
		// RESULT_FIRST_USER is the code that also closes the screen below.
		int result = shadowOf(activity).getResultCode();
		assertEquals(Activity.RESULT_FIRST_USER, result);

		SeamSiUtils.setPreferenceBoolean(activity, "instructionViewed02", true);
		// ShakingActivity's own instruction flag is set first, and then it receives the result as
		// if the oracle screen had returned to it.
		ShakingActivity shaking = start(ShakingActivity.class, new Intent().putExtra("temple", builtInTemple(0)));
		shaking.onActivityResult(1, result, null);
		assertTrue(shaking.isFinishing());
	}

	@Test
	public void keepWritesAJpegToPicturesAndTellsTheMediaScanner() throws Exception {
		OracleActivity activity = oracle(builtInTemple(0), 7);
		activity.findViewById(R.id.keepButton).performClick();
		assertEquals("The image has been saved to pictures directory.", dialogMessage());
		// Only the saved image may be in Pictures.
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		// The first two bytes must be the JPEG start-of-image marker.
		try (FileInputStream in = new FileInputStream(saved[0])) {
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		// Keep is usable again once the save has finished.
		assertTrue(activity.findViewById(R.id.keepButton).isEnabled());
		// no media provider runs here, so the scanner reports the file it was asked for as not scanned
		settle(() -> !ShadowLog.getLogsForTag("MediaScannerConnection").isEmpty());
		// The scanner's log line names the path it was asked to scan, which shows the saved file
		// was handed to it.
		assertTrue(ShadowLog.getLogsForTag("MediaScannerConnection").get(0).msg.contains(saved[0].getPath()));
	}

	@Test
	public void keepFailureSaysSo() throws Exception {
		OracleActivity activity = oracle(builtInTemple(0), 7);
		// a folder stands where the image would go this second or the next
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The loop bound re-reads the clock on each pass, so the folders cover this second and at
		// least the two after it.
		for (long t = System.currentTimeMillis(); t < System.currentTimeMillis() + 3000; t += 1000) {
			new File(pictures, "seamsi_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(t)) + ".jpg").mkdir();
		}
		// A folder already has the image's file name, so the save fails.
		activity.findViewById(R.id.keepButton).performClick();
		assertEquals("Can't save image.", dialogMessage());
	}

	@Test
	public void shareUploadsThePhotoWithItsCaption() {
		OracleActivity activity = oracle(builtInTemple(0), 9);
		activity.findViewById(R.id.shareButton).performClick();
		// Share stays disabled while the upload runs.
		assertFalse(activity.findViewById(R.id.shareButton).isEnabled());
		// Running the looper lets the upload finish and show its result dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The image has been posted to Facebook", dialogMessage());
		// The caption is read from the first Request log line.
		assertTrue(ShadowLog.getLogsForTag("Request").get(0).msg.contains("เซียมซีวัดดังทั่วไทย"));
		assertTrue(activity.findViewById(R.id.shareButton).isEnabled());
		// After the upload, no file in the cache has a name starting with share.
		assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("share")).length);
	}

	@Test
	public void expiredTokenLogsOff() {
		OracleActivity activity = oracle(builtInTemple(0), 9);
		activity.findViewById(R.id.shareButton).performClick();
		// the token expires before the upload reaches the service
		Session.getActiveSession().closeAndClearTokenInformation();
		// The upload then fails, and the app reports the failure in a dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Can't upload photo. Please try again.", dialogMessage());
		// After the failure, the active session is no longer open.
		assertFalse(Session.getActiveSession().isOpened());
	}
}
