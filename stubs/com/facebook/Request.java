/* Stand-in for Facebook SDK 3's Request (not served here; no Graph API): a photo upload answers on the main
 * thread, without error when the session is open and the photo file is an image. */
package com.facebook;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public class Request {
	private final Session session;
	private final File file;
	private final Callback callback;
	private final Bundle parameters = new Bundle();

	public interface Callback {
		void onCompleted(Response response);
	}

	private Request(Session session, File file, Callback callback) {
		this.session = session;
		this.file = file;
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, File file, Callback callback) {
		return new Request(session, file, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			FacebookRequestError error = null;
			BitmapFactory.Options photo = new BitmapFactory.Options();
			photo.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), photo);
			if (!session.isOpened()) {
				error = new FacebookRequestError(190, "Error validating access token: the session is closed.");
			} else if (photo.outWidth <= 0) {
				error = new FacebookRequestError(324, "Requires upload file");
			} else {
				Log.i("Request", "photo " + photo.outWidth + "x" + photo.outHeight + " uploaded, caption: " + parameters.getString("name"));
			}
			callback.onCompleted(new Response(error));
		});
	}
}
