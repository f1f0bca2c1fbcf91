/*
 * Shows the oracle paper for a stick number drawn at a temple, both passed in as the intent extras
 * "temple" and "stickNumber". onCreate wires the views and sounds and hides the keep, share and
 * return buttons. onPostCreate then loads the oracle image, from bundled assets or from a URL,
 * into oracleBitmap and oracleImageUrl, and reveals those buttons. Keep writes that bitmap as a
 * JPEG into the public pictures directory. Share sets pendingFacebookRequest and opens a Facebook
 * session whose SessionCallback uploads a temporary JPEG copy once the session is open. The
 * pending flag and the session are carried across activity recreation through the saved instance
 * state.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;
import com.quaveza.seamsi.util.SingleMediaScanner;
import com.google.analytics.tracking.android.EasyTracker;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launching intent must carry a TempleInfo under "temple", because onCreate, onPostCreate and
 * onStart all read its fields directly.
 */
public class OracleActivity extends Activity {
	private TempleInfo temple;
	/**
	 * Defaults to 0 when the extra is absent; it is shown as the label text and used as the
	 * argument when formatting the oracle image name.
	 */
	private int stickNumber;
	private ImageButton oracleImageView;
	private ProgressBar progressBar;
	private TextView nameLabel;
	private ImageButton homeButton;
	private ImageButton backButton;
	private ImageButton settingButton;
	/**
	 * Set only by onPostCreate, on either the asset or the URL path. Keep and share compress it,
	 * which is why their buttons stay invisible until it has been assigned.
	 */
	private Bitmap oracleBitmap;
	private String oracleImageUrl;
	private Session fbSession;
	/**
	 * True from a share press until the upload finishes or fails. SessionCallback uploads only
	 * while this is set, so session changes that did not come from a share press post nothing.
	 */
	private boolean pendingFacebookRequest;
	private Button keepButton;
	private Button shareButton;
	private Button returnButton;
    private MediaPlayer clickSound;
    private MediaPlayer returnSound;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oracle);
		// Lets the hardware volume keys adjust the music stream, the stream MediaPlayer.create
		// plays these sounds on by default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        clickSound = MediaPlayer.create(this, R.raw.countpoints);
        clickSound.setLooping(false);
        returnSound = MediaPlayer.create(this, R.raw.swoosh);
        returnSound.setLooping(false);
        
		// Plays on ACTION_DOWN only, and only when the sound setting is on. It returns false so
		// the touch is not consumed and the button still receives its click.
		OnTouchListener buttonSoundOnTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN && SeamSiUtils.isSoundOn(OracleActivity.this)) {
					clickSound.start();
				}
				return false;
			}
		};
	        
		temple = (TempleInfo) getIntent().getSerializableExtra("temple");
		stickNumber = getIntent().getIntExtra("stickNumber", 0);
		
		ImageView stickImageView = (ImageView) findViewById(R.id.stickImageView);
		// stickType values 1 to 4 pick a matching drawable; any other value keeps maipuay01.
		int stickResId = R.drawable.maipuay01;
		switch(temple.stickType) {
		case 1:
			stickResId = R.drawable.maipuay01;
			break;
		case 2:
			stickResId = R.drawable.maipuay02;
			break;
		case 3:
			stickResId = R.drawable.maipuay03;
			break;
		case 4:
			stickResId = R.drawable.maipuay04;
			break;
		}
		stickImageView.setImageResource(stickResId);
		
		oracleImageView = (ImageButton) findViewById(R.id.oracleImageView);
		// Passes whatever URL onPostCreate has stored; before loading completes, oracleImageUrl is
		// still null.
		oracleImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OracleActivity.this, ImageActivity.class);
				intent.putExtra("temple", temple);
				intent.putExtra("singleImageUrl", oracleImageUrl);
				startActivity(intent);
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		TextView stickNumberLabel = (TextView) findViewById(R.id.stickNumberLabel);
		stickNumberLabel.setText(String.valueOf(stickNumber));
		
		nameLabel = (TextView) findViewById(R.id.nameLabel);
		nameLabel.setText(temple.nameEnglish);

		settingButton = (ImageButton) findViewById(R.id.settingButton);
		backButton = (ImageButton) findViewById(R.id.backButton);
		homeButton = (ImageButton) findViewById(R.id.homeButton);
		
		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	SeamSiUtils.showSettingMenu(OracleActivity.this);
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes with RESULT_FIRST_USER instead of the default result, so the caller can
				// tell a home press apart from the back button.
				setResult(Activity.RESULT_FIRST_USER);
		    	finish();
			}
		});
		
		keepButton = (Button) findViewById(R.id.keepButton);
		shareButton = (Button) findViewById(R.id.shareButton);
		returnButton = (Button) findViewById(R.id.returnButton);
		
		keepButton.setOnTouchListener(buttonSoundOnTouchListener);
		shareButton.setOnTouchListener(buttonSoundOnTouchListener);
		returnButton.setOnTouchListener(buttonSoundOnTouchListener);
		
		// Hidden until onPostCreate has a bitmap for them to act on.
		keepButton.setVisibility(View.INVISIBLE);
		shareButton.setVisibility(View.INVISIBLE);
		returnButton.setVisibility(View.INVISIBLE);
		
		keepButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled while writing and re-enabled in the outer finally, on both success and
				// failure.
				keepButton.setEnabled(false);
				File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// The result of mkdirs is ignored; if the directory cannot be created, the
				// FileOutputStream below throws and the failure dialog is shown.
				imageDir.mkdirs();
				// Names have one-second resolution, so two saves within the same second write to
				// the same file. Locale.US keeps the digits ASCII whatever the device language is.
				String filename = "seamsi_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
				File imageFile = new File(imageDir, filename);
				
				Log.d(getClass().getName(), "save to file " + imageFile);

				try {
					OutputStream fo = new FileOutputStream(imageFile);
					// The inner finally closes the stream even if compress throws; the exception
					// still reaches the outer catch and its dialog.
					try {
						// Quality 80 on the 0 to 100 JPEG scale.
						oracleBitmap.compress(CompressFormat.JPEG, 80, fo);
					} finally {
						fo.close();
					}
					new AlertDialog.Builder(OracleActivity.this)
					.setMessage("The image has been saved to pictures directory.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create().show();
					// add the file to MediaStore
					new SingleMediaScanner(OracleActivity.this, imageFile);
				} catch (Exception e) {
					Log.e(getClass().getName(), "error occurs", e);
					new AlertDialog.Builder(OracleActivity.this)
					.setMessage("Can't save image.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create().show();
				} finally {
					keepButton.setEnabled(true);
				}
			}
		});
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stays disabled until SessionCallback or the upload callbacks in share re-enable
				// it.
				shareButton.setEnabled(false);
				facebookShare(oracleBitmap);
			}
		});
		
		returnButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(OracleActivity.this)
					.setTitle("Return")
					.setMessage("Do you really want to return the oracle to the temple ?")
					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The AnimationSet shares one interpolator and applies its 1000 ms
							// duration to both children. The scale shrinks the view to nothing
							// about its top-left corner while it moves up and left by its own
							// width and height. fillAfter keeps the view in that final, invisible
							// state.
							AnimationSet animationSet = new AnimationSet(true);
							animationSet.setDuration(1000L);
							Animation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f);
							animationSet.addAnimation(scaleAnimation);
							Animation translateAnimation = new TranslateAnimation(0, - oracleImageView.getWidth(), 0, - oracleImageView.getHeight());
							animationSet.addAnimation(translateAnimation);
							animationSet.setFillAfter(true);
							oracleImageView.startAnimation(animationSet);
							// Hides the action buttons so the returned oracle cannot then be kept
							// or shared.
							keepButton.setVisibility(View.INVISIBLE);
							shareButton.setVisibility(View.INVISIBLE);
							returnButton.setVisibility(View.INVISIBLE);
						}
					})
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create().show();
			}
		});
		
		// A first-visit overlay covering the whole content frame. Tapping it stores the flag and
		// removes it, so it shows only until dismissed once. Any error is only logged, so the
		// screen still works without it.
		if(!SeamSiUtils.getPreferenceBoolean(this, "instructionViewed03", false)) {
			try {
				FrameLayout contentView = (FrameLayout) findViewById(android.R.id.content);
				
				ImageView instructionView = new ImageView(this);
				instructionView.setImageResource(R.drawable.tranparent_03);
				instructionView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				instructionView.setScaleType(ScaleType.FIT_XY);
				instructionView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						SeamSiUtils.setPreferenceBoolean(view.getContext(), "instructionViewed03", true);
						view.setVisibility(View.GONE);
						FrameLayout contentView = (FrameLayout) findViewById(android.R.id.content);
						contentView.removeView(view);
					}
				});
				
				contentView.addView(instructionView);
			} catch(Throwable t) {
				Log.e(getClass().getName(), "Error occurs", t);
			}
		}
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// oracleImageName is a format pattern filled with the stick number; for example the
		// pattern "o_%02d.png" and stick 7 give "o_07.png".
		if(temple.offline) {
			String filename = String.format(temple.oracleImageName, stickNumber);
			Log.d(getClass().getName(), "get oracle from offline filename=" + filename);
			try {
				// Decodes sampled down to the screen size, keeping the bitmap no larger than the
				// display needs.
				int maxWidth = getResources().getDisplayMetrics().widthPixels;
				int maxHeight = getResources().getDisplayMetrics().heightPixels;
				oracleBitmap = SeamSiUtils.decodeSampledBitmapFromAsset(getResources(), filename, maxWidth, maxHeight);
				// An asset URL, so ImageActivity can open the same image that was decoded here.
				oracleImageUrl = "file:///android_asset/" + filename; 
				oracleImageView.setImageBitmap(oracleBitmap);
				keepButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				returnButton.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				new AlertDialog.Builder(this)
					.setMessage("Can't get the oracle")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create().show();
			}
		} else {
			String imageUrl = String.format(temple.oracleImageName, stickNumber);
			Log.d(getClass().getName(), "get oracle from url=" + imageUrl);
			// Shown until onLoaded hides it; onLoaded also reveals the action buttons.
			progressBar.setVisibility(View.VISIBLE);
			UrlImageViewHelper.loadUrlDrawable(this, imageUrl, new UrlImageViewCallback() {
				
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
						boolean loadedFromCache) {
					// The keep and share buttons use this bitmap.
					oracleBitmap = loadedBitmap;
					oracleImageUrl = url;
					oracleImageView.setImageBitmap(oracleBitmap);
					progressBar.setVisibility(View.INVISIBLE);
					keepButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					returnButton.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().setContext(this);
	    EasyTracker.getTracker().sendView("Oracle - " + temple.nameEnglish);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Ads are set up on each resume and torn down in onDestroy.
		SeamSiUtils.setUpAds((LinearLayout)findViewById(R.id.adsView));
	}
	
	@Override
	protected void onDestroy() {
		SeamSiUtils.destroyAds((LinearLayout)findViewById(R.id.adsView));
		super.onDestroy();
		// Each stop and release is wrapped separately, so a failure in one still lets the others
		// run; exceptions are discarded.
		try {clickSound.stop();} catch(Exception e){}
		try {clickSound.release();} catch(Exception e){}
		try {returnSound.stop();} catch(Exception e){}
		try {returnSound.release();} catch(Exception e){}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores with a fresh SessionCallback so that a login in progress before recreation
		// still reaches share when the session opens.
		if(savedInstanceState != null) {
			pendingFacebookRequest = savedInstanceState.getBoolean("pendingFacebookRequest", false);
			fbSession = Session.restoreSession(this, null, new SessionCallback(), savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saved together with the session so that onRestoreInstanceState can bring back both.
	    outState.putBoolean("pendingFacebookRequest", pendingFacebookRequest);
	    Session.saveSession(fbSession, outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result of the Facebook login activity so that the session can finish
		// opening; fbSession is null unless a share was started or a session was restored.
		if(fbSession != null) {
			fbSession.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	/**
	 * Compresses oracleBitmap into a temp JPEG in the cache directory and uploads it
	 * asynchronously. Every path through the callback, and the catch below, clears
	 * pendingFacebookRequest and re-enables the share button; the callback also deletes the temp
	 * file.
	 */
	private void share(final Session session) {
		try {
			Log.d(getClass().getName(), "create temp file ...");
			final File outputFile = File.createTempFile("share", ".jpg", getCacheDir());
			OutputStream fo = new FileOutputStream(outputFile);
			try {
				oracleBitmap.compress(CompressFormat.JPEG, 80, fo);
			} finally {
				fo.close();
			}
			
			Log.d(getClass().getName(), "open feed dialog ...");
			Request request = Request.newUploadPhotoRequest(session, outputFile, new Request.Callback() {
				
				@Override
				public void onCompleted(Response response) {
					Log.d(getClass().getName(), "onCompleted !");
					if(response.getError() == null) {
						new AlertDialog.Builder(OracleActivity.this)
							.setMessage("The image has been posted to Facebook")
							.setNegativeButton("OK", null)
							.create().show();
						shareButton.setEnabled(true);
					} else if(response.getError().getErrorCode() == 190) {
						new AlertDialog.Builder(OracleActivity.this)
							.setMessage("Can't upload photo. Please try again.")
							.setNegativeButton("OK", null)
							.create().show();
						Log.e(getClass().getName(), "can't upload photo : " + response.getError().getErrorCode() + " : " + response.getError().getErrorMessage());
						try {
							Session.getActiveSession().closeAndClearTokenInformation();
						} catch(Exception e) {
							Log.e(getClass().getName(), "can't log off facebook", e);
						}
					} else {
						new AlertDialog.Builder(OracleActivity.this)
							.setMessage("Can't upload photo : " + response.getError().getErrorMessage())
							.setNegativeButton("OK", null)
							.create().show();
						Log.e(getClass().getName(), "can't upload photo : " + response.getError().getErrorCode() + " : " + response.getError().getErrorMessage());
					}
					pendingFacebookRequest = false;
					shareButton.setEnabled(true);
					outputFile.delete();
				}
			});
			// Attaches a caption text under the "name" parameter of the upload.
			request.getParameters().putString("name", "โหลดฟรี!! เซียมซีวัดดังทั่วไทย...คลิ๊กที่นี่ http://m.app.example/seamsi/");
			// Runs in the background; the result arrives in onCompleted above.
			request.executeAsync();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error occurs", e);
			new AlertDialog.Builder(OracleActivity.this)
			.setMessage("Can't upload photo : " + e.getClass().getName())
			.setNegativeButton("OK", null)
			.create().show();
			// Reached when the temp file or compression fails before the request is sent; the same
			// state reset applies as in the callback.
			pendingFacebookRequest = false;
			shareButton.setEnabled(true);
		}
	}
	
	private void facebookShare(final Bitmap bitmap) {
		// The flag is set before opening because the callback may fire right away if a session is
		// already open, and it uploads only when the flag is set.
		pendingFacebookRequest = true;
		fbSession = Session.openActiveSession(this, true, new SessionCallback());
	}
	
	/**
	 * Called on every session state change. It uploads only when the state is opened and a share
	 * is pending. Any other combination, including intermediate states such as opening, re-enables
	 * the share button without uploading.
	 */
	class SessionCallback implements StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(getClass().getName(), "session is callbacked ... state = " + state.isOpened() + " , pendingFacebookRequest=" + pendingFacebookRequest);
			if(state.isOpened() && pendingFacebookRequest) {
				share(session);
			} else {
				shareButton.setEnabled(true);
			}
		}		
	}
}
