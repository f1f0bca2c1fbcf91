/*
 * Shows a temple's location on an embedded Google map with a marker and offers to install Google
 * Maps when it is missing. onCreate builds a MapView whose camera starts at the temple.
 * onPostCreate adds the marker once the map exists, then checks for the Maps app. Every lifecycle
 * callback forwards to mapView. Ads are set up on each resume and torn down on destroy, and
 * analytics records a view on start.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends Activity {

	private TempleInfo temple;
	private TextView nameLabel;
	private ImageButton settingButton;
	private ImageButton backButton;
	private LinearLayout mapLayout;
	/**
	 * Built in code rather than from the layout, so every forwarding lifecycle method relies on
	 * onCreate having created it.
	 */
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		temple = (TempleInfo) getIntent().getSerializableExtra("temple");		
		
		nameLabel = (TextView)findViewById(R.id.nameLabel);
		nameLabel.setText(temple.nameEnglish);
		settingButton = (ImageButton)findViewById(R.id.settingButton);
		backButton = (ImageButton)findViewById(R.id.backButton);		
		mapLayout = (LinearLayout)findViewById(R.id.mapLayout);
		
		//create map view
		GoogleMapOptions mapOptions = new GoogleMapOptions();
		mapOptions.zoomControlsEnabled(false);
		
		//center map at temple location
		LatLng templeLocation = new LatLng(temple.latitude, temple.longitude);
		// The camera starts centred on the temple at zoom 14. Passing it through the options
		// avoids a later camera move.
		CameraPosition cameraPosition = CameraPosition.builder().target(templeLocation).zoom(14).build();
		mapOptions.camera(cameraPosition);
		mapView = new MapView(MapActivity.this, mapOptions);
		mapLayout.addView(mapView);		

		try {			
			// Any Throwable here is only logged as a warning. The activity stays open and the map
			// may stay blank.
			mapView.onCreate(savedInstanceState);
		} catch (Throwable t) {
			Log.w(getClass().getName(), "can't create map view", t);
		}
		
		settingButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View view) {
				SeamSiUtils.showSettingMenu(MapActivity.this);				
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();				
			}
		});
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// getMap can return null. Then no marker is added and only a debug line is logged.
		GoogleMap googleMap = mapView.getMap();
		if (googleMap != null) {
			//add marker to temple
			LatLng templeLocation = new LatLng(temple.latitude, temple.longitude);
			googleMap.addMarker(new MarkerOptions()
				.position(templeLocation)
				.title(temple.nameEnglish));
		} else {
			Log.d(getClass().getName(), "map is not ready");
		}
		
		// The check runs whether or not the map itself shows.
		if (!isGoogleMapsInstalled()) {
			
	        AlertDialog dialog = new AlertDialog.Builder(this)
	        	.setMessage("You have not installed Google Maps. Do you want to install it ?")
	        	.setPositiveButton("Yes", 
        		new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

						Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=com.google.android.apps.maps"));
						startActivity(marketIntent);
						// Either answer closes this activity, so the dialog is the last thing the
						// user sees here.
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						finish();
					}
				})
				.create();
	        
	        dialog.show();
		}		
	}
	
	public boolean isGoogleMapsInstalled()
	{
		boolean installed = true;
	    try
	    {
	        // NameNotFoundException means the Maps package is not installed. The 0 asks for no
	        // extra flags.
	        getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        installed = false;
	    }

	    return installed;
	}



	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().setContext(this);
    	EasyTracker.getTracker().sendView("Map - " + temple.nameEnglish);
	}

	@Override
	protected void onDestroy() {
		// Ads are torn down before super.onDestroy, which matches setUpAds running on every
		// resume.
		SeamSiUtils.destroyAds((LinearLayout)findViewById(R.id.adsView));
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		SeamSiUtils.setUpAds((LinearLayout)findViewById(R.id.adsView));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MapView keeps its own state in the same bundle, and onCreate passes that bundle back to
		// it.
		mapView.onSaveInstanceState(outState);
	}
}
