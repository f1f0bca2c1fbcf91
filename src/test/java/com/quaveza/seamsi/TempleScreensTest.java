/*
 * Opens the gallery, history, map and contact screens, each given a temple extra through open, and
 * checks what each one shows or starts. Synced and built-in temples come from AppTestBase helpers.
 * Setting templeId to 99 on a synced temple, or 7 on a built-in one, gives ids the screens cannot
 * load, and the tests check the empty or "Can't load history" result.
 */
package com.quaveza.seamsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.quaveza.seamsi.bean.ImageInfo;
import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The screens TempleSelectActivity and the settings menu open for a temple. */
public class TempleScreensTest extends AppTestBase {

	/**
	 * Builds an explicit intent for the screen class with the temple as a Serializable extra under
	 * "temple" and starts it. The generic type returns the activity already typed.
	 */
	private static <T extends android.app.Activity> T open(Class<T> type, TempleInfo temple) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("temple", temple));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void galleryShowsThumbnailsThatOpenTheViewer() throws Exception {
		GalleryActivity activity = open(GalleryActivity.class, syncedTemple(1));
		GridView grid = activity.findViewById(R.id.gridView);
		// The adapter appears only once the image list has arrived. This temple has three images.
		settle(() -> grid.getAdapter() != null);
		assertEquals(3, grid.getAdapter().getCount());
		assertTrue(((ImageInfo) grid.getAdapter().getItem(0)).thumbUrl.endsWith("/files/temple4/thumb1.jpg"));

		// Clicks position 1. The viewer must get that position plus the whole list of three
		// images.
		grid.performItemClick(null, 1, 1);
		Intent intent = nextStarted();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("position", -1));
		assertEquals(3, ((List<ImageInfo>) intent.getSerializableExtra("imageInfos")).size());
	}

	@Test
	public void galleryOfAnUnknownTempleStaysEmpty() throws Exception {
		TempleInfo temple = syncedTemple(0);
		temple.templeId = 99;
		GalleryActivity activity = open(GalleryActivity.class, temple);
		GridView grid = activity.findViewById(R.id.gridView);
		// the footer ad's answer comes after the gallery's
		settle(() -> ((LinearLayout) activity.findViewById(R.id.adsView)).getChildCount() > 0);
		// With id 99, no adapter is ever set, so the grid stays empty.
		assertNull(grid.getAdapter());
	}

	@Test
	public void historyOfBuiltInAndSyncedTemples() throws Exception {
		HistoryActivity builtIn = open(HistoryActivity.class, builtInTemple(1));
		// Built-in temple 1 must show its history text.
		settle(() -> text(builtIn, R.id.historyLabel).startsWith("Wat Traimit"));

		HistoryActivity synced = open(HistoryActivity.class, syncedTemple(0));
		// The synced temple must show its history text too.
		settle(() -> text(synced, R.id.historyLabel).startsWith("Wat Pho, the Temple of the Reclining Buddha"));

		TempleInfo unknown = syncedTemple(0);
		unknown.templeId = 99;
		HistoryActivity failed = open(HistoryActivity.class, unknown);
		// A synced temple with unknown id 99 ends with the failure text.
		settle(() -> text(failed, R.id.historyLabel).equals("Can't load history"));

		TempleInfo noAsset = builtInTemple(0);
		noAsset.templeId = 7;
		HistoryActivity missing = open(HistoryActivity.class, noAsset);
		// A built-in temple with id 7 fails the same way.
		settle(() -> text(missing, R.id.historyLabel).equals("Can't load history"));
	}

	@Test
	public void mapCentresOnTheTempleAndOffersTheMapsApp() {
		TempleInfo temple = builtInTemple(0);
		MapActivity activity = open(MapActivity.class, temple);
		// The MapView is the first child of mapLayout.
		GoogleMap map = ((MapView) ((LinearLayout) activity.findViewById(R.id.mapLayout)).getChildAt(0)).getMap();
		// The camera targets the temple's own latitude and longitude at zoom 14, with a marker
		// titled with the temple's name.
		assertEquals(temple.latitude, map.getCameraPosition().target.latitude, 0);
		assertEquals(temple.longitude, map.getCameraPosition().target.longitude, 0);
		assertEquals(14f, map.getCameraPosition().zoom, 0);
		assertEquals("Wat Benchamabophit", map.getMarkers().get(0).getTitle());

		// With no maps app installed, the screen asks straight away. Answering yes opens the store
		// listing and finishes the screen.
		assertEquals("You have not installed Google Maps. Do you want to install it ?", dialogMessage());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.google.android.apps.maps", nextStarted().getDataString());
		assertTrue(activity.isFinishing());

		MapActivity again = open(MapActivity.class, temple);
		// Answering no also finishes the screen.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
	}

	@Test
	public void contactLoadsTheContactPage() {
		ContactActivity activity = start(ContactActivity.class, null);
		// The web view's last loaded URL must equal getContactUrl() exactly.
		assertEquals(SeamSiUtils.getContactUrl(), shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
