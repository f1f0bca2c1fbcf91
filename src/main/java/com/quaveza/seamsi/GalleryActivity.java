/*
 * Shows a temple's images as a thumbnail grid and opens ImageActivity on a tap. The temple comes
 * from the "temple" intent extra. GalleryLoadTask, started in onPostCreate, fetches the gallery
 * JSON array and turns it into ImageInfo objects. On success it stores the list in imageInfos and
 * attaches GalleryAdapter. The adapter and the click listener both read that shared field, so the
 * grid is empty and has no clickable items until the load succeeds.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaveza.seamsi.bean.ImageInfo;
import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class GalleryActivity extends Activity {

	private ImageButton settingButton ;
	private ImageButton backButton ;
	private TextView nameLabel ;
	private GridView gridView ;

	private TempleInfo temple ;
	private List<ImageInfo> imageInfos ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView( R.layout.activity_gallery ) ;

		// The caller must pass the temple as a Serializable extra; onCreate, onStart and the load
		// task all read it.
		this.temple = (TempleInfo) getIntent().getSerializableExtra( "temple" ) ;

		this.nameLabel = (TextView) findViewById( R.id.nameLabel ) ;
		nameLabel.setText( temple.nameEnglish ) ;

		this.settingButton = (ImageButton) findViewById( R.id.settingButton ) ;
		this.backButton = (ImageButton) findViewById( R.id.backButton ) ;
		this.gridView = (GridView) findViewById( R.id.gridView ) ;

		this.settingButton.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View view) {
				SeamSiUtils.showSettingMenu(GalleryActivity.this) ;
			}
		});

		this.backButton.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish() ;
			}
		});

		this.gridView.setOnItemClickListener( new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Log.d( getClass().getName(), "on click image " + position ) ;

				Intent intent = new Intent( GalleryActivity.this, ImageActivity.class ) ;
				intent.putExtra( "temple", temple ) ;
				// The cast holds because the load task builds an ArrayList, which putExtra needs
				// as a Serializable; the whole list and the tapped index are passed so
				// ImageActivity can start at that image.
				intent.putExtra( "imageInfos", (ArrayList<ImageInfo>) imageInfos ) ;
				intent.putExtra( "position", position ) ;
				GalleryActivity.this.startActivity( intent ) ;
			}
		}) ;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		new GalleryLoadTask().execute() ;
	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().setContext( this ) ;
		EasyTracker.getTracker().sendView( "Gallery - " + temple.nameEnglish ) ;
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


	private class GalleryLoadTask extends AsyncTask<Void, Void, List<ImageInfo>> {

		@Override
		protected List<ImageInfo> doInBackground(Void... params) {

			List<ImageInfo> imageInfos = null ;

			try {

				// Any exception throws away a partly filled list and returns null, so the grid
				// stays as it was.
				imageInfos = new ArrayList<ImageInfo>() ;

				JSONArray json = SeamSiUtils.readToJSONArray(SeamSiUtils.getConnectorUrl() + "?cmd=getgallery&id=" + temple.templeId + "&time=" + new Date().getTime() + "&sid=" + SeamSiUtils.getSessionId(GalleryActivity.this) + "&p=android") ;

				// Items keep the server's order, so grid positions match the indexes passed to
				// ImageActivity.
				for( int i = 0 ; i < json.length() ; i++ ){
					ImageInfo image = new ImageInfo( json.getJSONObject(i) ) ;
					imageInfos.add(image) ;
				}

			} catch( Exception ignored ){
				Log.e( getClass().getName(), "can't load gallery", ignored ) ;
				imageInfos = null ;
			}

			return imageInfos ;
		}

		@Override
		protected void onPostExecute(List<ImageInfo> result) {
			super.onPostExecute(result);

			if( result != null ){

				imageInfos = result ;
				gridView.setAdapter( new GalleryAdapter() ) ;
				// 100 dp in pixels; for example, density 2.0 gives a column width of 200 px.
				gridView.setColumnWidth( (int) ( 100 * getResources().getDisplayMetrics().density ) );
			}
		}
	}


	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 while nothing has been loaded.
			return imageInfos == null ? 0 : imageInfos.size() ;
		}

		@Override
		public Object getItem(int position) {
			return imageInfos.get( position ) ;
		}

		@Override
		public long getItemId(int position) {
			return position ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageInfo imageInfo = (ImageInfo) getItem( position ) ;

			ImageView imageView = null ;

			// New cells are 87x117 dp with padding of 9, 5, 7 and 9 dp (left, top, right, bottom);
			// at density 1.5 the size becomes 130x175 px after the int casts truncate. Recycled
			// cells keep these settings.
			if( convertView == null ){
				imageView = new ImageView( GalleryActivity.this ) ;

				imageView.setLayoutParams(new AbsListView.LayoutParams( (int) ( 87 * getResources().getDisplayMetrics().density ), (int) ( 117 * getResources().getDisplayMetrics().density ) ) );
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding( (int) ( 9 * getResources().getDisplayMetrics().density ), (int) ( 5 * getResources().getDisplayMetrics().density ), (int) ( 7 * getResources().getDisplayMetrics().density ), (int) ( 9 * getResources().getDisplayMetrics().density ) ) ;

				imageView.setBackgroundResource( R.drawable.border_pic ) ;

			} else {
				imageView = (ImageView) convertView ;
			}

			// Set on every call, for new and recycled cells alike, so a reused cell shows the
			// thumbnail for its new position.
			UrlImageViewHelper.setUrlDrawable( imageView, imageInfo.thumbUrl ) ;

			return imageView ;
		}
	}
}
