/*
 * Shows temple images in a swipeable, zoomable pager and posts the image on screen to Facebook as
 * a photo. The pager shows either one image from singleImageUrl or the ImageInfo list. Images
 * whose URL starts with the asset prefix are decoded at once from the APK; other URLs load through
 * UrlImageViewHelper. A share runs share button → bitmap load → facebookShare, which stores
 * pendingBitmap and opens a session → SessionCallback → share, whose asynchronous upload clears
 * pendingBitmap and re-enables the button. The pending bitmap and the session outlive activity
 * recreation through the saved state, and login results come back through onActivityResult.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.quaveza.seamsi.bean.ImageInfo;
import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.part.TouchImageView;
import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ImageActivity extends Activity implements OnClickListener {

	/**
	 * Required intent extra: onCreate reads its nameEnglish at once, so a launch without "temple"
	 * fails there.
	 */
	private TempleInfo temple;
	private ImageView navBar;
	private TextView nameLabel;
	private ImageButton settingButton;
	private ImageButton backButton;
	private Button shareButton;
	private ViewPager viewPager;
	/**
	 * Index of the page on screen. It starts from the "position" extra (default 0) and follows
	 * onPageSelected, and the share button reads it. It has no effect when singleImageUrl is set.
	 */
	private int position;
	private List<ImageInfo> imageInfos;
	/**
	 * When non-null, the pager has exactly one page with this URL, imageInfos is not read, and
	 * analytics reports an oracle image rather than a gallery photo.
	 */
	private String singleImageUrl;
	/**
	 * Session from the last open or restore; login results and the saved state both go through it.
	 */
	private Session fbSession;
	/**
	 * Bitmap waiting to be uploaded. It is non-null only while a share is pending, and it is kept
	 * across activity recreation in a cache file whose path is in the saved state.
	 */
	private Bitmap pendingBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		
		temple = (TempleInfo)getIntent().getSerializableExtra("temple");		
		position = getIntent().getIntExtra("position", 0);
		imageInfos = (List<ImageInfo>) getIntent().getSerializableExtra("imageInfos");
		singleImageUrl = getIntent().getStringExtra("singleImageUrl");
		
		navBar = (ImageView)findViewById(R.id.navBar);
		nameLabel = (TextView)findViewById(R.id.nameLabel);
		nameLabel.setText(temple.nameEnglish);
		settingButton = (ImageButton)findViewById(R.id.settingButton);
		backButton = (ImageButton)findViewById(R.id.backButton);
		shareButton = (Button)findViewById(R.id.shareButton);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		
		settingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {				
				SeamSiUtils.showSettingMenu(ImageActivity.this);
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();				
			}
		});
		
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				// Stays disabled until the upload callback, SessionCallback or a failure turns it back
				// on, so repeated taps cannot start a second upload.
				shareButton.setEnabled(false);
						
				String imageUrl;
				if (singleImageUrl != null) {
					imageUrl = singleImageUrl;
				} else {
					// Because position follows onPageSelected, this picks the image on screen.
					ImageInfo imageInfo = imageInfos.get(position);
					imageUrl = imageInfo.imageUrl;
				}

				if (imageUrl.startsWith("file:///android_asset/")) {
					String filename = imageUrl.substring("file:///android_asset/".length());
					try {
						InputStream in = getAssets().open(filename);
						try {
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							facebookShare(bitmap);
						} finally {
							in.close();
						}
					} catch (Exception e) {
						Log.e(getClass().getName(), "can't load file");
						AlertDialog alertDialog = new AlertDialog.Builder(ImageActivity.this)
								.setMessage("Can't load image file")
								.setPositiveButton("OK", null)
								.create();
						alertDialog.show();
						shareButton.setEnabled(true);
					}
				} else {				
					// Remote images are fetched without a target view.
					UrlImageViewHelper.loadUrlDrawable(ImageActivity.this, imageUrl, 
						new UrlImageViewCallback() {
							
							@Override
							public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
									boolean loadedFromCache) {

								facebookShare(loadedBitmap);
							}
						});
				}
			}
		});
		
		viewPager.setAdapter(new MyPagerAdapter());
		// The adapter must be set first so the index exists. The listener is added after this, so
		// the jump does not go through onPageSelected; position already holds the intent value.
		viewPager.setCurrentItem(position);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				ImageActivity.this.position = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any movement, even a partial swipe, hides the bars. A tap on an image shows them
				// again through onClick.
				setNavBarVisible(false);
			}
			
			@Override
			public void onPageScrollStateChanged(int position) {
				
			}
		});
	}
	
	/**
	 * Each page is a RelativeLayout holding a TouchImageView and a centred spinner. That layout is
	 * the page's key object, which is why isViewFromObject compares by identity and destroyItem
	 * removes it directly.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			if (singleImageUrl != null) {
				return 1;
			}
			return imageInfos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(getClass().getSimpleName(), "destroyItem position = " + position);
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			RelativeLayout layout = new RelativeLayout(ImageActivity.this);
			final TouchImageView imageView = new TouchImageView(ImageActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			imageView.setMaxZoom(4f);
			// The image stays hidden while the spinner shows. A load swaps them.
			imageView.setVisibility(View.GONE);
			// Taps go to the activity's onClick, which toggles the nav bar.
			imageView.setOnClickListener(ImageActivity.this);
			layout.addView(imageView);
			
			final ProgressBar progress = new ProgressBar(ImageActivity.this);
			// 32 dp in pixels: at density 2.0 the spinner is 64 by 64 px.
			LayoutParams progressParams = new LayoutParams((int)(32 * getResources().getDisplayMetrics().density)
					, (int)(32 * getResources().getDisplayMetrics().density));
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progress.setLayoutParams(progressParams);
			layout.addView(progress);
			
			String imageUrl;
			if (singleImageUrl != null) {
				imageUrl = singleImageUrl;
			} else {
				ImageInfo imageInfo = imageInfos.get(position);
				imageUrl = imageInfo.imageUrl;
			}
			
			if (imageUrl.startsWith("file:///android_asset/")) {
				String filename = imageUrl.substring("file:///android_asset/".length());
				try {
					InputStream in = getAssets().open(filename);
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						imageView.setImageBitmap(bitmap);
						// Asset decoding is synchronous, so the swap happens before the page is
						// added.
						progress.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);						
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "can't load file");
					AlertDialog alertDialog = new AlertDialog.Builder(ImageActivity.this)
							.setMessage("Can't load image file")
							.setPositiveButton("OK", null)
							.create();
					alertDialog.show();
				}
			} else {				
				// Remote load; only its callback swaps the spinner for the image.
				UrlImageViewHelper.setUrlDrawable(imageView, imageUrl, new UrlImageViewCallback() {
				
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
						progress.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);
					}
				});
			}
			
			container.addView(layout);
			
			return layout;
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
				
		EasyTracker.getInstance().setContext(this);
    	// The screen name sent to analytics depends on the mode, with the temple name appended.
    	if (singleImageUrl != null) {
    		EasyTracker.getTracker().sendView("Oracle Image - " + temple.nameEnglish);
    	} else {
    		EasyTracker.getTracker().sendView("Gallery Photo - " + temple.nameEnglish);
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			String pendingBitmapFile = savedInstanceState.getString("pendingBitmapFile");
			// The file holds the PNG written by onSaveInstanceState. It is deleted right after
			// decoding because each save writes a new temp file.
			if (pendingBitmapFile != null) {
				pendingBitmap = BitmapFactory.decodeFile(pendingBitmapFile);
				new File(pendingBitmapFile).delete();
			}
			// The restored session gets a fresh SessionCallback. If it reaches the opened state
			// while pendingBitmap is set, the upload resumes.
			fbSession = Session.restoreSession(ImageActivity.this, null, new SessionCallback(), savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A full-size bitmap can pass the saved state's size limit, so only its file is named there.
		if (pendingBitmap != null) {
			try {
				// createTempFile gives a unique name in the app cache directory, so repeated saves
				// do not overwrite each other.
				File pendingFile = File.createTempFile("pending", ".png", getCacheDir());
				OutputStream fo = new FileOutputStream(pendingFile);
				try {
					// PNG is lossless, so the quality argument 100 has no effect.
					pendingBitmap.compress(CompressFormat.PNG, 100, fo);
				} finally {
					fo.close();
				}
				outState.putString("pendingBitmapFile", pendingFile.getPath());
			} catch (Exception e) {
				Log.e(getClass().getName(), "can't keep the pending photo", e);
			}
		}
		Session.saveSession(fbSession, outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		// Null until a share has opened or restored a session. Otherwise the session gets the
		// result of the Facebook login screen it may have started.
		if (fbSession != null) {
			fbSession.onActivityResult(ImageActivity.this, requestCode, resultCode, data);
		}
	}

	/**
	 * Precondition: pendingBitmap is non-null, which SessionCallback checks before calling. Writes
	 * the bitmap as a JPEG at quality 80 into the cache and uploads that file with the session.
	 */
	private void share(Session session) {
		try {
			Log.d(getClass().getName(), "create temp file ...");
			
			File outputFile = File.createTempFile("share", ".jpg", getCacheDir());
			OutputStream fo = new FileOutputStream(outputFile);
			try {
				pendingBitmap.compress(CompressFormat.JPEG, 80, fo);
			} finally {
				fo.close();
			}
			
			Request request = Request.newUploadPhotoRequest(session, outputFile, new Request.Callback() {
				
				@Override
				public void onCompleted(Response response) {
					if (response.getError() == null) {
						AlertDialog alertDialog = new AlertDialog.Builder(ImageActivity.this)
								.setMessage("The photo has been posted to Facebook")
								.setNegativeButton("OK", null)
								.create();
						alertDialog.show();
					} else if (response.getError().getErrorCode() == 190) {
						AlertDialog alertDialog = new AlertDialog.Builder(ImageActivity.this)
								.setMessage("Can't upload photo. Please try again.")
								.setNegativeButton("OK", null)
								.create();
						alertDialog.show();
						Log.e(getClass().getName(), "can't upload photo : " + response.getError().getErrorCode() 
								+ " : " + response.getError().getErrorMessage());

						//log off facebook
						try {							
							Session.getActiveSession().closeAndClearTokenInformation();
						} catch (Exception e) {
							Log.e(getClass().getName(), "can't log off facebook", e);
						}
						
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(ImageActivity.this)
								.setMessage("Can't upload photo : " + response.getError().getErrorMessage())
								.setNegativeButton("OK", null)
								.create();
						alertDialog.show();
						Log.e(getClass().getName(), "can't upload photo : " + response.getError().getErrorCode() 
								+ " : " + response.getError().getErrorMessage());
					}
					
					// This runs for every response, so a new share can start whatever the outcome.
					pendingBitmap = null;
					shareButton.setEnabled(true);
				}
			});
			
			// Caption sent with the photo as the "name" parameter.
			request.getParameters().putString("name", "โหลดฟรี!! เซียมซีวัดดังทั่วไทย...คลิ๊กที่นี่ http://m.fortune.example/app/");
			
			request.executeAsync();
			
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error occurs", e);
			AlertDialog alertDialog = new AlertDialog.Builder(ImageActivity.this)
							.setMessage("Can't upload photo : " + e.getClass().getName())
							.setNegativeButton("OK", null)
							.create();
			alertDialog.show();
			pendingBitmap = null;
			shareButton.setEnabled(true);
		}
	}
	
	private void facebookShare(Bitmap bitmap) {
		// Set before the session opens because SessionCallback uploads only while pendingBitmap is
		// non-null.
		this.pendingBitmap = bitmap;
		// Passing true allows the login UI, whose result returns through onActivityResult.
		this.fbSession = Session.openActiveSession(ImageActivity.this, true, new SessionCallback());
	}
	
	/**
	 * Runs on every session state change. It uploads only when the session is open and a bitmap is
	 * waiting; any other state re-enables the share button.
	 */
	class SessionCallback implements StatusCallback {
		
		@Override
		public void call(Session session, SessionState state, Exception ex) {
			
			if (state.isOpened() && pendingBitmap != null) {
				
				share(session);
				
			} else {
				shareButton.setEnabled(true);
			}
		}
	}

	/**
	 * Toggles the bars by the nav bar's current visibility.
	 */
	@Override
	public void onClick(View view) {
		if (navBar.getVisibility() == View.VISIBLE) {
			setNavBarVisible(false);
		} else {
			setNavBarVisible(true);
		}
	}
	
	public void setNavBarVisible(boolean visible) {
		// INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
		int visibility = visible? View.VISIBLE : View.INVISIBLE;
		navBar.setVisibility(visibility);
		nameLabel.setVisibility(visibility);
		backButton.setVisibility(visibility);
		settingButton.setVisibility(visibility);
		shareButton.setVisibility(visibility);
	}

}
