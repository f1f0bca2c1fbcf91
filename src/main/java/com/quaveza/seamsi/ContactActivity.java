/*
 * Shows the contact page in a black-background WebView, with a settings button that opens the
 * shared settings menu and a back button that finishes the screen. An ad banner in adsView is set
 * up on every resume and torn down in onDestroy.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.analytics.tracking.android.EasyTracker;

public class ContactActivity extends Activity {

	private ImageButton settingButton ;
	private ImageButton backButton ;
	private WebView webView ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState) ;

		setContentView( R.layout.activity_contact ) ;

		settingButton = (ImageButton) findViewById( R.id.settingButton ) ;
		backButton = (ImageButton) findViewById( R.id.backButton ) ;
		webView = (WebView) findViewById( R.id.webView ) ;

		settingButton.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				SeamSiUtils.showSettingMenu(ContactActivity.this) ;
			}
		});

		backButton.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish() ;
			}
		});

		webView.setBackgroundColor( Color.BLACK ) ;
		webView.loadUrl( SeamSiUtils.getContactUrl() ) ;
	}


	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().setContext( this ) ;
		EasyTracker.getTracker().sendView( "Contact" ) ;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The banner is set up again on each resume, not only on create, so it is refreshed
		// whenever the screen comes back into view.
		SeamSiUtils.setUpAds( (LinearLayout) findViewById( R.id.adsView ) ) ;
	}

	@Override
	protected void onDestroy() {

		// Ads are destroyed before super.onDestroy, while the layout is still attached.
		SeamSiUtils.destroyAds( (LinearLayout) findViewById( R.id.adsView ) ) ;

		super.onDestroy();
	}
}
