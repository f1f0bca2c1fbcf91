/*
 * Tests SeamSiUtils and the bean constructors in isolation. It covers TempleInfo and ImageInfo
 * parsing, how getTempleList combines the saved "templelist.json" with the two built-in temples, a
 * full syncTemples run against a local ConnectorServer serving a copy of the stub data, and the
 * sampled bitmap decoding helpers. The sync test routes HTTP through that server by pointing the
 * http.proxyPort system property at it. It restores the property and stops the server in a finally
 * block.
 */
package com.quaveza.seamsi.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quaveza.seamsi.bean.ImageInfo;
import com.quaveza.seamsi.bean.TempleInfo;

import connector.ConnectorServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeamSiUtilsTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * One complete temple record. Tests drop a key from it to show that each key is required.
	 */
	private static final String TEMPLE = "{\"temple_id\":5,\"name_en\":\"Wat Saket\",\"name_th\":\"วัดสระเกศ\",\"bgimage\":\"b\",\"stageimage\":\"s\","
			+ "\"oracleimage\":\"o%02d\",\"latitude\":13.75,\"longitude\":100.5,\"stickcount\":9,\"sticktype\":1,"
			+ "\"lang_th\":true,\"lang_en\":true,\"lang_cn\":false}";

	/**
	 * Writes the list under the same private file name that the sync test checks for.
	 */
	private void writeTempleList(String json) throws Exception {
		try (FileOutputStream out = context.openFileOutput("templelist.json", Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	@Test
	public void beansNeedEveryKey() throws Exception {
		TempleInfo temple = new TempleInfo(new JSONObject(TEMPLE));
		assertEquals(5, temple.templeId);
		assertEquals("Wat Saket", temple.nameEnglish);
		assertEquals("o%02d", temple.oracleImageName);
		assertEquals(9, temple.stickCount);
		assertFalse(temple.hasChinese);
		JSONObject noName = new JSONObject(TEMPLE);
		noName.remove("name_en");
		// A single missing key makes the constructor throw JSONException instead of using a
		// default.
		assertThrows(JSONException.class, () -> new TempleInfo(noName));

		assertEquals("t", new ImageInfo(new JSONObject("{\"thumb\":\"t\",\"image\":\"i\"}")).thumbUrl);
		assertThrows(JSONException.class, () -> new ImageInfo(new JSONObject("{\"thumb\":\"t\"}")));
	}

	@Test
	public void templeListAddsTheSavedTemplesOnlyWhenAskedAndReadable() throws Exception {
		// With no saved file, only the two built-in temples are listed.
		assertEquals(2, SeamSiUtils.getTempleList(context, true).size());

		writeTempleList("{\"templelist\":[" + TEMPLE + "]}");
		// With false, the saved file is ignored. With true, its temple is appended after the
		// built-ins at index 2.
		assertEquals(2, SeamSiUtils.getTempleList(context, false).size());
		assertEquals("Wat Saket", SeamSiUtils.getTempleList(context, true).get(2).nameEnglish);

		// A saved temple missing "stickcount", or a truncated file, causes the saved list to be
		// skipped, leaving only the two built-ins.
		writeTempleList("{\"templelist\":[" + TEMPLE.replace("\"stickcount\":9,", "") + "]}");
		assertEquals(2, SeamSiUtils.getTempleList(context, true).size());
		writeTempleList("{\"templelist\":");
		assertEquals(2, SeamSiUtils.getTempleList(context, true).size());
	}

	@Test
	public void syncWithAMissingImageSavesNoListButStillTells() throws Exception {
		Path data = temporary.getRoot().toPath();
		// Resolved from the working directory. The stub data is copied so that one image can be
		// deleted without touching the original tree.
		Path source = Paths.get("stubs/connector/data");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = data.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		// Deleting temple4's stage image makes one download fail during the sync.
		Files.delete(data.resolve("files/temple4/stage.jpg"));
		int port;
		// Binding port 0 gets a free port from the OS. The socket is closed so the server can take
		// that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ConnectorServer server = new ConnectorServer(port, data.toFile());
		String proxyPort = System.getProperty("http.proxyPort");
		// A one-element array lets the anonymous receiver record that "templeDataLoaded" was
		// broadcast.
		boolean[] told = new boolean[1];
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				told[0] = true;
			}
		}, new IntentFilter("templeDataLoaded"));
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			SeamSiUtils.syncTemples(context);
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
			server.stop();
		}
		// Idling the main looper delivers the queued local broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(told[0]);
		// The failed image means no list file is saved and loading is cleared. The background
		// image is still in the cache.
		assertFalse(context.getFileStreamPath("templelist.json").exists());
		assertFalse(SeamSiUtils.isTempleLoading());
		String bg = SeamSiUtils.getCachedFilePathForImage("http://service.example/apps/seamsee/files/temple4/bg.jpg");
		assertTrue(context.getFileStreamPath(bg).exists());
	}

	@Test
	public void decodingSamplesDownByTheSmallerRatio() throws Exception {
		Resources res = context.getResources();
		// bg_wat_benchama.jpg is 320x480
		Bitmap full = SeamSiUtils.decodeSampledBitmapFromAsset(res, "bg_wat_benchama.jpg", 640, 960);
		assertEquals(320, full.getWidth());
		// 80 by 120 is a quarter each way, which gives a width of 80.
		Bitmap quarter = SeamSiUtils.decodeSampledBitmapFromAsset(res, "bg_wat_benchama.jpg", 80, 120);
		assertEquals(80, quarter.getWidth());
		// ratios 3.2 and 4.8 round to 3 and 5; the smaller one keeps the image at least as large as asked
		File file = new File(temporary.getRoot(), "bg.jpg");
		Files.copy(res.getAssets().open("bg_wat_benchama.jpg"), file.toPath());
		// A sample size of 3 gives 320 / 3 = 106 wide from the File overload, and 480 / 3 = 160
		// high from the path overload.
		assertEquals(106, SeamSiUtils.decodeSampledBitmapFromFile(file, 100, 100).getWidth());
		assertEquals(160, SeamSiUtils.decodeSampledBitmapFromFile(file.getPath(), 100, 100).getHeight());
		// scaling keeps the image's own shape inside the box
		Bitmap fitted = SeamSiUtils.createScaledBitmap(full, 100, 240);
		assertEquals(100, fitted.getWidth());
		assertEquals(150, fitted.getHeight());
	}
}
