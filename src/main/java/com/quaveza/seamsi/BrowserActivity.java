package com.quaveza.seamsi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the link of a tapped splash ad, passed under "url", in a WebView. The done button closes
 * it.
 */
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState) ;

		setContentView( R.layout.activity_browser ) ;

		WebView webView = (WebView) findViewById( R.id.webView ) ;
		// Links followed from the ad stay in this WebView.
		webView.setWebViewClient( new WebViewClient() ) ;
		webView.loadUrl( getIntent().getStringExtra( "url" ) ) ;

		findViewById( R.id.doneButton ).setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish() ;
			}
		});
	}
}
