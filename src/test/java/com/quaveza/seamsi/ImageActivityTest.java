/*
 * Tests ImageActivity's pager of TouchImageViews: the pinch zoom limit, taps that toggle the bars,
 * the error for a missing asset, the saved state while a share waits for login, and which image a
 * share posts after a swipe. Touch events are built by hand, each 20 ms after the last, and
 * dispatched straight to the image view.
 */
package com.quaveza.seamsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quaveza.seamsi.bean.ImageInfo;
import com.quaveza.seamsi.part.TouchImageView;
import com.quaveza.seamsi.util.SeamSiUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class ImageActivityTest extends AppTestBase {

	private long eventTime;

	/**
	 * Opens one image, given by its URL, for the first built-in temple.
	 */
	private static Intent single(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
				.putExtra("temple", builtInTemple(0)).putExtra("singleImageUrl", url);
	}

	/**
	 * Each pager child is a group whose first child is the TouchImageView.
	 */
	private static TouchImageView page(ImageActivity activity, int index) {
		ViewPager pager = activity.findViewById(R.id.viewPager);
		return (TouchImageView) ((ViewGroup) pager.getChildAt(index)).getChildAt(0);
	}

	/** A touch with one or two fingers at the given x positions, all at y 200. */
	private MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		eventTime += 20;
		// The event has down time 0, no meta or button state, precision 1, and zero for device,
		// edge flags, source and flags.
		return MotionEvent.obtain(0, eventTime, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Only the x scale is read. The view sets its matrix to the fitted one at zoom 1 and changes
	 * it only by postScale, so dividing this value by the fitted scale gives the zoom.
	 */
	private static float scale(TouchImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void imageZoomsUpToFourTimesAndATapTogglesTheBars() {
		ImageActivity activity = start(ImageActivity.class, single("file:///android_asset/TrimirthNo03.jpg"));
		TouchImageView image = page(activity, 0);
		assertEquals(View.VISIBLE, image.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// The fitted scale depends on the laid-out view size, so it is read after the looper has
		// run.
		float fitted = scale(image);

		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 140));
		// The second finger goes down at x 180, 40 px from the first, and its pointer index is
		// shifted into the upper bits of the action.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180));
		// Spreading the fingers from 40 px up to 1960 px asks for far more than four times, but
		// onScale clamps each factor so the zoom stops at the maximum. The view's default maximum
		// is 3, so the asserted 4 means the activity set a maximum of 4.
		for (float x = 300; x <= 2100; x += 200) {
			image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, x));
		}
		// The second finger going down cleared the tap flag, so these ups do not reach the click
		// listener.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 2100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140));
		assertEquals(4f, scale(image) / fitted, 0.01f);
		// laying out the pager scrolled it, which hid the bars; the pinch was no tap
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.navBar).getVisibility());

		// A down and an up at one spot with no move counts as a tap, which reaches the click
		// listener and toggles the bars.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.navBar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.shareButton).getVisibility());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.navBar).getVisibility());
	}

	@Test
	public void missingAssetSaysSo() {
		ImageActivity activity = start(ImageActivity.class, single("file:///android_asset/NoSuchImage.jpg"));
		assertEquals("Can't load image file", dialogMessage());
		// With no image loaded, the share button reports the same error again.
		activity.findViewById(R.id.shareButton).performClick();
		assertEquals("Can't load image file", dialogMessage());
	}

	@Test
	public void aShareWaitingForLoginKeepsItsPhotoOutOfTheSavedState() throws Exception {
		ActivityController<ImageActivity> screen = Robolectric.buildActivity(ImageActivity.class, single("file:///android_asset/TrimirthNo03.jpg")).setup();
		// This click starts a share that then waits for login.
		screen.get().findViewById(R.id.shareButton).performClick();
		Bundle state = new Bundle();
		screen.saveInstanceState(state);
		// No top-level key of the saved state may hold a Bitmap, and the key is used as the
		// failure message.
		for (String key : state.keySet()) {
			assertFalse(key, state.get(key) instanceof Bitmap);
		}

		// The state goes to both create and restoreInstanceState, as it does when the platform
		// re-creates an activity.
		ImageActivity restored = Robolectric.buildActivity(ImageActivity.class, single("file:///android_asset/TrimirthNo03.jpg"))
				.create(state).start().restoreInstanceState(state).get();
		// pendingBitmap is private, so it is read by reflection, and the restored activity has its
		// photo back even though no saved key held one.
		Field pending = ImageActivity.class.getDeclaredField("pendingBitmap");
		pending.setAccessible(true);
		assertEquals(300, ((Bitmap) pending.get(restored)).getHeight());
	}

	@Test
	public void shareAfterASwipePostsTheImageShown() throws Exception {
		// The gallery comes from the connector, so the images match what the synced temple shows.
		JSONArray gallery = SeamSiUtils.readToJSONArray(SeamSiUtils.getConnectorUrl() + "?cmd=getgallery&id=3");
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		for (int i = 0; i < gallery.length(); i++) {
			images.add(new ImageInfo(gallery.getJSONObject(i)));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
				.putExtra("temple", syncedTemple(0)).putExtra("imageInfos", images).putExtra("position", 0);
		ImageActivity activity = start(ImageActivity.class, intent);
		ViewPager pager = activity.findViewById(R.id.viewPager);
		// Jumping to the third page without smooth scrolling still hides the bars.
		pager.setCurrentItem(2, false);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.navBar).getVisibility());
		// the shown pages have loaded
		settle(() -> page(activity, 0).getVisibility() == View.VISIBLE && page(activity, 1).getVisibility() == View.VISIBLE);

		// The share posts the current page's bitmap, and the request is logged under the tag
		// Request with the photo's size first.
		activity.findViewById(R.id.shareButton).performClick();
		settle(() -> "The photo has been posted to Facebook".equals(dialogMessage()));
		// the third gallery image is the square one
		assertTrue(ShadowLog.getLogsForTag("Request").get(0).msg, ShadowLog.getLogsForTag("Request").get(0).msg.startsWith("photo 250x250 "));
	}
}
