package com.quaveza.seamsi.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

import java.io.File;

/**
 * Asks the media scanner to add one file to the MediaStore, so a saved image shows in the gallery.
 * It connects on creation and disconnects once the scan completes.
 */
public class SingleMediaScanner implements MediaScannerConnectionClient
{
	private final MediaScannerConnection connection;
	private final File file;

	public SingleMediaScanner(final Context context, final File file)
	{
		this.file = file;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected()
	{
		connection.scanFile(file.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri)
	{
		connection.disconnect();
	}
}
