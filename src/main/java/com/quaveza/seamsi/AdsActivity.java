/*
 * Shows a full-screen ad when the app starts, then moves on to LandingActivity. onCreate binds the
 * three views and shows only the loading text, and onPostCreate starts AdsLoadTask. That task gets
 * or creates a session id, registers for push messages and then asks the connector for an ad that
 * fits the screen. On the main thread its result either reveals the ad image and close button or,
 * when there is no ad or the load failed, goes straight to the landing page. In every case where
 * the activity is not finishing, the temple sync task is started in the background.
 */
package com.quaveza.seamsi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Settings;
import com.quaveza.adslib.AdsUtils;
import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.kopfgeldjaeger.ratememaybe.RateMeMaybe;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Date;

import org.json.JSONObject;

public class AdsActivity extends FragmentActivity {

    /**
     * These views are assigned in onCreate and read later by AdsLoadTask's callbacks, which works
     * because the task is only started in onPostCreate.
     */
    TextView loadingText ;
	View imageButton ;
	View closeButton ;


	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendView("Ads");

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ads);

		loadingText = (TextView) findViewById(R.id.loadingText) ;
		imageButton = findViewById(R.id.imageButton) ;
		closeButton = findViewById(R.id.closeButton) ;

		// Only the loading text shows at first; onPostExecute reveals the image button, and the
		// close button appears after the image loads or after 5 seconds.
		loadingText.setVisibility(View.VISIBLE);
		imageButton.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.INVISIBLE);

		// Closing starts the landing page and finishes this activity, so Back from the landing
		// page does not return to the ad.
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d( getClass().getName(), "go to landing page ..." ) ;
				AdsActivity.this.startActivity( new Intent(AdsActivity.this, LandingActivity.class) ) ;
				AdsActivity.this.finish() ;
			}
		});

		AdsUtils.setup(this) ;
	};


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// load ads data
		new AdsLoadTask().execute() ;

		RateMeMaybe rmm = new RateMeMaybe(this);
		rmm.setPromptMinimums(10, 7, 10, 30);
		rmm.run() ;
	};


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not once per install, using the app_id string resource.
        Settings.publishInstallAsync(this, getString(R.string.app_id));
    }


	/**
	 * Does all network work off the main thread and returns the ad JSON, or null on any failure,
	 * which onPostExecute treats as "no ad".
	 */
	private class AdsLoadTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {

			JSONObject json = null ;

			try {

				Log.d( getClass().getName(), "prepare session id .." ) ;

				Context context = AdsActivity.this ;
				String sid = SeamSiUtils.getSessionId(context) ;
				// A null id means none is stored yet, so a new session is requested and saved, and
				// later requests from this and other screens reuse it.
				if( sid == null ){

					json = SeamSiUtils.readToJSONObject(SeamSiUtils.getConnectorUrl() + "?cmd=newsession&time=" + new Date().getTime() + "&p=android") ;
					sid = json.getString( "sessionid" ) ;

					Log.d( getClass().getName(), "new session id = " + sid ) ;

					SeamSiUtils.setSessionId(context, sid) ;

				} else {
					Log.d( getClass().getName(), "old session id = " + sid ) ;
				}

				// Registration runs after the session id is stored, because
				// GCMIntentService.onRegistered reads that stored id when it reports the token.
				SeamSiUtils.registerGcm(AdsActivity.this) ;

				// The pixel size and density are sent with the request; for example, a 1080x1920
				// screen with density 3.0 adds "width=1080&height=1920&scale=3.0".
				int width = context.getResources().getDisplayMetrics().widthPixels ;
				int height = context.getResources().getDisplayMetrics().heightPixels ;
				float scale = context.getResources().getDisplayMetrics().density ;

				json = SeamSiUtils.readToJSONObject(SeamSiUtils.getConnectorUrl() + "?cmd=ads&width=" + width + "&height=" + height + "&scale=" + scale + "&time=" + new Date().getTime() + "&sid=" + sid + "&p=android") ;

			} catch( Exception ignored ){
				// Any failure, including a reply without "sessionid", leaves json null.
				Log.e( getClass().getName(), "can't load ads", ignored ) ;
				json = null ;
			}

			return json ;
		}

		@Override
		protected void onPostExecute(final JSONObject json) {
			super.onPostExecute(json);

			// If the user left while the ad was loading, nothing is shown, no navigation happens
			// and the temple sync is not started.
			if( AdsActivity.this.isFinishing() ){
				Log.d( getClass().getName(), "activity is finishing, do nothing" ) ;
			} else {

				new SyncTempleTask().execute() ;

				String image = null ;
				String link = null ;

				try {

					if( json != null ){
						image = json.getString("image") ;
						link = json.getString("link") ;
					}

					// A null image (no reply) or the literal text "NULL" means no ad, so the user
					// is sent on to the landing page.
					if( image == null || "NULL".equals( image ) ){

						Log.d( getClass().getName(), "no ads data, go to landing page" ) ;
						AdsActivity.this.startActivity( new Intent(AdsActivity.this, LandingActivity.class) ) ;
						AdsActivity.this.finish() ;

					} else {

						final String myImageLink = link ;
						Log.d( getClass().getName(), "ads data received, image=" + image + ", link=" + link ) ;
						// The bitmap loads asynchronously; the button is made visible right away
						// but stays blank until onLoaded sets the image and reveals the close
						// button.
						UrlImageViewHelper.loadUrlDrawable(AdsActivity.this, image, new UrlImageViewCallback() {

							@Override
	                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
		                        ((ImageButton)imageButton).setImageBitmap(loadedBitmap);
		                        closeButton.setVisibility( View.VISIBLE );
	                        }
						});

						loadingText.setVisibility(View.INVISIBLE);
						imageButton.setVisibility(View.VISIBLE);

						// Fallback so that the close button appears within 5000 ms even if the
						// image never loads.
						closeButton.postDelayed( new Runnable(){
							@Override
							public void run() {
								closeButton.setVisibility( View.VISIBLE );
							}
						}, 5000) ;

						// The ad opens in BrowserActivity with the link under "url", and this
						// activity is kept, so Back returns to the ad.
						imageButton.setOnClickListener( new OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.d( getClass().getName(), "ads clicked" ) ;
								Intent intent = new Intent( AdsActivity.this, BrowserActivity.class ) ;
								intent.putExtra("url", myImageLink) ;
								AdsActivity.this.startActivity( intent ) ;
							}
						});
					}

				} catch( Exception ignored ){
					// A reply without the image or link is no ad either.
					Log.e( getClass().getName(), "can't set ads, go to landing page", ignored ) ;
					AdsActivity.this.startActivity( new Intent(AdsActivity.this, LandingActivity.class) ) ;
					AdsActivity.this.finish() ;
				}
			}
		}
	}


	/**
	 * Runs SeamSiUtils.syncTemples on a background thread and returns nothing; no callback follows
	 * it.
	 */
	private class SyncTempleTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			SeamSiUtils.syncTemples(AdsActivity.this) ;

			return null ;
		}

	}
}
