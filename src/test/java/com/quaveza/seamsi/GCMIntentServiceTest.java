/*
 * Feeds GCMIntentService the intents the push host would send and checks the results through log
 * lines, notifications and the screen a notification opens. Registration results and errors are
 * read from ShadowLog. An alert without a type becomes a notification that opens
 * NotificationActivity, while a message with msgtype goes to the ads library and posts no
 * notification.
 */
package com.quaveza.seamsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.quaveza.seamsi.util.SeamSiUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

public class GCMIntentServiceTest extends AppTestBase {

	private GCMIntentService service;

	@Before
	public void createService() {
		// Each test gets a fresh service, and each intent is handed to it directly through
		// onStartCommand.
		service = Robolectric.buildService(GCMIntentService.class).create().get();
	}

	/** Hands the intent to the service as the push host does, and waits for the log line it leads to. */
	private String deliver(Intent intent, String tag, String prefix) {
		// The work finishes after onStartCommand returns, so the log is polled until a matching
		// line appears.
		service.onStartCommand(intent, 0, 1);
		String[] found = new String[1];
		settle(() -> {
			// A later match overwrites an earlier one, so the newest matching message is returned.
			for (LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.startsWith(prefix)) {
					found[0] = item.msg;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Intent registration(String key, String value) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(key, value);
	}

	@Test
	public void registrationTellsTheAdsLibraryAndTheConnector() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Before registering, the test stores a real session id from the connector's newsession
		// command.
		SeamSiUtils.setSessionId(context, SeamSiUtils.readToJSONObject(SeamSiUtils.getConnectorUrl() + "?cmd=newsession").getString("sessionid"));
		assertEquals("push registration reg-1", deliver(registration("registration_id", "reg-1"), "AdsUtils", "push"));
		String tag = GCMIntentService.class.getName();
		// The connector's result is logged under the class's full name, while the error below uses
		// the short tag GCMIntentService.
		assertEquals("GCM register result = token saved", deliver(new Intent(), tag, "GCM register"));
		assertEquals("GCM unregister result = token removed",
				deliver(registration("unregistered", "com.quaveza.seamsi"), tag, "GCM unregister"));
		// An error extra leads only to this log message.
		assertEquals("can't register with GCM : errorId=SERVICE_NOT_AVAILABLE",
				deliver(registration("error", "SERVICE_NOT_AVAILABLE"), "GCMIntentService", "can't"));
	}

	@Test
	public void alertBecomesANotificationThatOpensIt() {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "New temple: Wat Arun");
		service.onStartCommand(message, 0, 1);
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted from background work, so the test waits for it.
		settle(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		// The content PendingIntent saves the intent that tapping the notification would start.
		Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());

		NotificationActivity activity = start(NotificationActivity.class, open);
		assertEquals("New temple: Wat Arun", dialogMessage());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void messageWithATypeGoesToTheAdsLibrary() {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msgtype", "promo").putExtra("alert", "hi");
		deliver(message, "AdsUtils", "push message promo");
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// deliver waited for the ads library's log line, so the service has handled the message
		// before this check runs.
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}
}
