package com.quaveza.seamsi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;

import connector.ConnectorServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for every test: the connector replacement on the proxy port the build points the
 * app at, and media for MediaPlayer.create.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String PROXY_PORT = System.getProperty("http.proxyPort");
	private static ConnectorServer connector;

	@Before
	public void startHost() throws IOException {
		if (connector == null) {
			connector = new ConnectorServer(Integer.parseInt(PROXY_PORT), new File("stubs/connector/data"));
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void settle(BooleanSupplier condition) {
		long end = System.nanoTime() + 15_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("the app did not settle");
	}

	/** A temple as the connector lists it, as the app has it after a sync. */
	static TempleInfo syncedTemple(int index) throws Exception {
		return new TempleInfo(SeamSiUtils.readToJSONObject(SeamSiUtils.getConnectorUrl() + "?cmd=listtemple")
				.getJSONArray("templelist").getJSONObject(index));
	}

	static TempleInfo builtInTemple(int index) {
		return SeamSiUtils.getTempleList(RuntimeEnvironment.getApplication(), false).get(index);
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean showsBitmap(View view) {
		Drawable drawable = ((ImageView) view).getDrawable();
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	/** Presses a button of the dialog showing and lets its click run. */
	static void answerDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
