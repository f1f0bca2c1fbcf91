/*
 * Shows the history text of the temple passed as the "temple" intent extra. HistoryLoadTask,
 * started in onPostCreate, reads a bundled asset for offline temples or asks the connector for the
 * text otherwise. On the main thread it puts the result into historyLabel, or a fixed error
 * message if the load failed. The header and ad banner work the same way as on the other detail
 * screens.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.os.AsyncTask;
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

import java.io.InputStream;

import org.json.JSONObject;

public class HistoryActivity extends Activity {

	private ImageButton settingButton ;
	private ImageButton backButton ;
	private TextView nameLabel ;
	private TextView historyLabel ;

	private TempleInfo temple ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView( R.layout.activity_history ) ;

		// The extra is required; onStart and the load task both read it.
		this.temple = (TempleInfo) getIntent().getSerializableExtra( "temple" ) ;

		this.nameLabel = (TextView) findViewById( R.id.nameLabel ) ;
		nameLabel.setText( temple.nameEnglish ) ;

		this.settingButton = (ImageButton) findViewById( R.id.settingButton ) ;
		this.backButton = (ImageButton) findViewById( R.id.backButton ) ;
		this.historyLabel = (TextView) findViewById( R.id.historyLabel ) ;

		this.settingButton.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View view) {
				SeamSiUtils.showSettingMenu(HistoryActivity.this) ;
			}
		});

		this.backButton.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish() ;
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		new HistoryLoadTask().execute() ;
	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().setContext( this ) ;
		EasyTracker.getTracker().sendView( "History - " + temple.nameEnglish ) ;
	}

	@Override
	protected void onResume() {
		super.onResume();

		SeamSiUtils.setUpAds( (LinearLayout) findViewById( R.id.adsView ) ) ;
	}

	@Override
	protected void onDestroy() {

		SeamSiUtils.destroyAds( (LinearLayout) findViewById( R.id.adsView ) ) ;

		super.onDestroy();
	}


	private class HistoryLoadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String summary = null ;

			try {

				// The offline flag picks the source; for example, a temple whose templeId is 12
				// reads the asset "history_12.txt".
				if( temple.offline ){
					InputStream input = getResources().getAssets().open( "history_" + temple.templeId + ".txt" ) ;
					try {
						summary = SeamSiUtils.readToString(input) ;
					} finally {
						// The stream is closed even if reading fails, and the exception then
						// reaches the catch below.
						input.close();
					}

				} else {
					JSONObject json = SeamSiUtils.readToJSONObject(SeamSiUtils.getConnectorUrl() + "?cmd=gethistory&id=" + temple.templeId + "&sid=" + SeamSiUtils.getSessionId(HistoryActivity.this) + "&p=android") ;
					summary = json.getString("history")  ;
				}

			} catch( Exception ignored ){
				Log.e( getClass().getName(), "can't load history", ignored ) ;

				// The label is given a readable message instead of null whenever the asset, the
				// request or the "history" key fails.
				summary = "Can't load history" ;
			}

			return summary ;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.d( getClass().getName(), "history=" + result ) ;

			historyLabel.setText( result ) ;
		}
	}
}
