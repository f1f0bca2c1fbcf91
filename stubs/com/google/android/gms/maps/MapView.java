/* Stand-in for Google Play services' MapView (not served here; no map renderer): an empty view holding a
 * GoogleMap that keeps the camera and markers it was given. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map;

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
		map = new GoogleMap(options.getCamera());
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
