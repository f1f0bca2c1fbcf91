/* Stand-in for Facebook SDK 3's Session (not served here; no sign-in service): opening a session opens it
 * at once, as if the user logged in, and tells the callback of every state change. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Session {
	private static final String SAVED_KEY = "com.facebook.Session";
	private static Session activeSession;

	private final StatusCallback callback;
	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(StatusCallback callback) {
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session(callback);
		activeSession.setState(SessionState.OPENED);
		return activeSession;
	}

	/** cachingStrategy: the SDK's token cache; the app passes null for the default one. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		return bundle.getBoolean(SAVED_KEY) ? activeSession : null;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putBoolean(SAVED_KEY, session != null);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED);
	}

	/** No login activity runs here, so no result belongs to a session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void setState(SessionState newState) {
		state = newState;
		if (callback != null) {
			callback.call(this, newState, null);
		}
	}
}
