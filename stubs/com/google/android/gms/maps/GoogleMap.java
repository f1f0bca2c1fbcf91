/* Stand-in for Google Play services' GoogleMap (not served here): keeps its camera and the markers added. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final CameraPosition camera;
	private final List<MarkerOptions> markers = new ArrayList<>();

	GoogleMap(CameraPosition camera) {
		this.camera = camera;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	/** The markers added so far; the real map draws them instead. */
	public List<MarkerOptions> getMarkers() {
		return markers;
	}
}
