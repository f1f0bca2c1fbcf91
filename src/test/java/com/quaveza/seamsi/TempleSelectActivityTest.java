/*
 * Checks the landing start button and the temple-picking screen: the name label and background
 * follow the selected temple, four buttons open that temple's screens, an overlay appears on first
 * run only, and the strip is rebuilt when synced temples arrive. strip and templeButton reach
 * views by position. The strip is the only child of a HorizontalScrollView held in
 * templeScrollViewLayout, and each temple's Button is wrapped in one strip child. Most tests store
 * "instructionViewed01" first so no overlay covers the screen. Scroll positions are measured in
 * slots of 240 density-independent pixels.
 */
package com.quaveza.seamsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TempleSelectActivityTest extends AppTestBase {

	/**
	 * The strip is the scroll view's only child, and holds one child per temple after the margin.
	 */
	private static LinearLayout strip(TempleSelectActivity activity) {
		HorizontalScrollView scrollView = (HorizontalScrollView) ((ViewGroup) activity.findViewById(R.id.templeScrollViewLayout)).getChildAt(0);
		return (LinearLayout) scrollView.getChildAt(0);
	}

	/** The button of temple i: child 0 of the strip is the left margin. */
	private static Button templeButton(TempleSelectActivity activity, int i) {
		return (Button) ((ViewGroup) strip(activity).getChildAt(i + 1)).getChildAt(0);
	}

	@Test
	public void landingStartOpensTempleSelect() {
		LandingActivity landing = start(LandingActivity.class, null);
		landing.findViewById(R.id.startButton).performClick();
		assertEquals(TempleSelectActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void tappingATempleSelectsItAndItsButtonsOpenItsScreens() {
		SeamSiUtils.setPreferenceBoolean(RuntimeEnvironment.getApplication(), "instructionViewed01", true);
		TempleSelectActivity activity = start(TempleSelectActivity.class, null);
		// On start, the first temple is selected and its name is shown.
		assertEquals("Wat Benchamabophit", text(activity, R.id.nameLabel));
		assertTrue(templeButton(activity, 0).isSelected());

		// Selecting temple 1 updates the name and moves the selected state from button 0 to button
		// 1. It also puts a bitmap into the background.
		templeButton(activity, 1).performClick();
		settle(() -> text(activity, R.id.nameLabel).equals("Golden Buddha"));
		assertTrue(templeButton(activity, 1).isSelected());
		assertFalse(templeButton(activity, 0).isSelected());
		assertTrue(showsBitmap(activity.findViewById(R.id.bgImageView)));

		// Parallel arrays: button i must start screens[i], and every intent carries templeId 2.
		int[] buttons = { R.id.seamsiButton, R.id.galleryButton, R.id.historyButton, R.id.mapButton };
		Class<?>[] screens = { ShakingActivity.class, GalleryActivity.class, HistoryActivity.class, MapActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			Intent intent = nextStarted();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(2, ((TempleInfo) intent.getSerializableExtra("temple")).templeId);
		}
	}

	@Test
	public void scrollingSelectsTheNearestSlotWithinTheList() throws Exception {
		SeamSiUtils.setPreferenceBoolean(RuntimeEnvironment.getApplication(), "instructionViewed01", true);
		TempleSelectActivity activity = start(TempleSelectActivity.class, null);
		HorizontalScrollView scrollView = (HorizontalScrollView) strip(activity).getParent();
		// A slot is 240 dp in pixels, scaled by the display density. For example, density 1.5
		// gives 360.
		int slot = (int) (240 * activity.getResources().getDisplayMetrics().density);
		// Half a slot minus 1 px keeps temple 0, and half a slot plus 1 px gives temple 1, so the
		// nearest slot wins.
		scrollView.scrollTo(slot / 2 - 1, 0);
		assertEquals("Wat Benchamabophit", text(activity, R.id.nameLabel));
		scrollView.scrollTo(slot / 2 + 1, 0);
		assertEquals("Golden Buddha", text(activity, R.id.nameLabel));
		// scrolled as far right as it goes, the last temple stays selected
		scrollView.scrollTo(slot * 5, 0);
		assertEquals("Golden Buddha", text(activity, R.id.nameLabel));

		// a change while the swoosh still plays plays it again; the player keeps a device's states
		Field field = TempleSelectActivity.class.getDeclaredField("changeSound");
		field.setAccessible(true);
		MediaPlayer swoosh = (MediaPlayer) field.get(activity);
		// EMULATE makes the shadow player handle calls made in an invalid state the way a device
		// does.
		shadowOf(swoosh).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The swoosh from the previous change is still playing when the next change comes.
		assertTrue(swoosh.isPlaying());
		scrollView.scrollTo(0, 0);
		assertEquals("Wat Benchamabophit", text(activity, R.id.nameLabel));
		assertTrue(swoosh.isPlaying());
	}

	@Test
	public void aRecreatedScreenKeepsItsSelection() {
		SeamSiUtils.setPreferenceBoolean(RuntimeEnvironment.getApplication(), "instructionViewed01", true);
		// setup drives create, start and resume. recreate below rebuilds the activity with its
		// saved state.
		ActivityController<TempleSelectActivity> screen = Robolectric.buildActivity(TempleSelectActivity.class).setup();
		templeButton(screen.get(), 1).performClick();
		settle(() -> text(screen.get(), R.id.nameLabel).equals("Golden Buddha"));

		TempleSelectActivity activity = screen.recreate().get();
		// Runs the work the new instance posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Golden Buddha", text(activity, R.id.nameLabel));
		assertTrue(templeButton(activity, 1).isSelected());
		int slot = (int) (240 * activity.getResources().getDisplayMetrics().density);
		// The restored scroll position is exactly one slot, the slot of temple 1.
		assertEquals(slot, ((HorizontalScrollView) strip(activity).getParent()).getScrollX());
	}

	@Test
	public void instructionOverlayOnFirstRunOnly() {
		// "instructionViewed01" is not stored here, so the first start shows an ImageView overlay
		// as the last child of content.
		TempleSelectActivity first = start(TempleSelectActivity.class, null);
		FrameLayout content = first.findViewById(android.R.id.content);
		View overlay = content.getChildAt(content.getChildCount() - 1);
		assertTrue(overlay instanceof ImageView);
		overlay.performClick();
		// Tapping the overlay removes it from the frame. The second start then has only one child.
		assertEquals(-1, content.indexOfChild(overlay));

		TempleSelectActivity second = start(TempleSelectActivity.class, null);
		assertEquals(1, ((FrameLayout) second.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void stripIsRebuiltWithSyncedTemplesWhenTheirDataArrives() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SeamSiUtils.setPreferenceBoolean(context, "instructionViewed01", true);
		Field loading = SeamSiUtils.class.getDeclaredField("_templeLoading");
		loading.setAccessible(true);
		// The static loading flag is set before start, so the strip shows a ProgressBar at child
		// 3, after the margin and the two built-in temples. The flag is cleared right after start.
		loading.setBoolean(null, true);
		TempleSelectActivity activity = start(TempleSelectActivity.class, null);
		loading.setBoolean(null, false);
		LinearLayout strip = strip(activity);
		assertTrue(strip.getChildAt(3) instanceof ProgressBar);

		SeamSiUtils.syncTemples(context);
		// After syncTemples, the strip reaches six children. The button of the fourth temple then
		// shows "Wat Arun" with a background bitmap.
		settle(() -> strip(activity).getChildCount() == 6);
		templeButton(activity, 3).performClick();
		settle(() -> text(activity, R.id.nameLabel).equals("Wat Arun"));
		assertTrue(showsBitmap(activity.findViewById(R.id.bgImageView)));
	}
}
