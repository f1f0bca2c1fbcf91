/*
 * Shows a horizontal strip of temple buttons over a full-screen background image, and opens the
 * shaking, gallery, history or map screen for the temple that is centred. onCreate wires the
 * views, sounds and buttons and loads the temple list. onPostCreate then builds the strip with
 * setUpScrollView and selects a temple. Scrolling drives selection: TempleScrollView turns its
 * scroll offset into the nearest index and calls onSelectTemple, which highlights that button,
 * updates the label and background and records lastSelectPosition, while scrollToTemple moves the
 * strip to an index. While temple data is still loading, a broadcast receiver rebuilds the strip
 * once loading finishes and restores the selection.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class TempleSelectActivity extends Activity {
	private ImageView bgImageView;
	private TextView nameLabel;
	private ImageButton settingButton;
	private Button seamsiButton, galleryButton, historyButton, mapButton;
	private LinearLayout templeScrollViewLayout;
	/**
	 * Strip built by the latest setUpScrollView call; it is null until onPostCreate, so
	 * scrollToTemple does nothing before then.
	 */
	private TempleScrollView templeScrollView;
	
	/**
	 * Gap between adjacent temple buttons in pixels; the tab width, scroll targets and the
	 * offset-to-index conversion all include it, so they stay consistent with each other.
	 */
	int buttonSpacing;
	int tabHeight; // height of a button
	int buttonWidth; // width of a button
	int templeFontSize;
	/**
	 * Width of the empty view on each side of the strip: half the screen width left over by one
	 * button, so a button scrolled to the strip's left edge sits centred.
	 */
	int margin;
	private MediaPlayer clickSound, changeSound;
	/**
	 * Index into temples of the highlighted temple, -1 before the first selection; the four action
	 * buttons read it and it is saved across recreation.
	 */
	private int lastSelectPosition = -1;
	private List<TempleInfo> temples;
	private BroadcastReceiver receiver;
	
    /**
     * Local broadcast action that the receiver registered in setUpScrollView listens for, to learn
     * that temple data has finished loading.
     */
    static final String TEMPLE_DATA_LOADED_INTENT = "templeDataLoaded";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_templeselect);
		
		// The volume keys on this screen then adjust the music stream, which governs the sound
		// effects.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		
 		bgImageView = (ImageView)findViewById(R.id.bgImageView);
		nameLabel = (TextView)findViewById(R.id.nameLabel);
		settingButton = (ImageButton)findViewById(R.id.settingButton);
		seamsiButton = (Button)findViewById(R.id.seamsiButton);
		galleryButton = (Button)findViewById(R.id.galleryButton);
		historyButton = (Button)findViewById(R.id.historyButton);
		mapButton = (Button)findViewById(R.id.mapButton);
		templeScrollViewLayout = (LinearLayout)findViewById(R.id.templeScrollViewLayout);
		
		clickSound = MediaPlayer.create(this, R.raw.countpoints);
		clickSound.setLooping(false);
		
		changeSound = MediaPlayer.create(this, R.raw.swoosh);
		changeSound.setLooping(false);
				
		settingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SeamSiUtils.showSettingMenu(TempleSelectActivity.this);				
			}
			
		});
		
		// Plays the click sound on finger down when sound is enabled; returning false leaves the
		// event unconsumed, so the button's own click handling still runs.
		OnTouchListener buttonSoundOnTouchListener = new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (SeamSiUtils.isSoundOn(TempleSelectActivity.this)) {
						clickSound.start();
					}
				}
				return false;
			}
		};
		seamsiButton.setOnTouchListener(buttonSoundOnTouchListener);
		galleryButton.setOnTouchListener(buttonSoundOnTouchListener);
		historyButton.setOnTouchListener(buttonSoundOnTouchListener);
		mapButton.setOnTouchListener(buttonSoundOnTouchListener);
		
		
		// Each of the four action buttons opens its own screen and passes the selected TempleInfo
		// as the "temple" extra.
		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TempleInfo temple = temples.get(lastSelectPosition);
				Intent intent = new Intent(TempleSelectActivity.this, MapActivity.class);
				intent.putExtra("temple", temple);
				startActivity(intent);
			}			
		});
		
		historyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TempleInfo temple = temples.get(lastSelectPosition);
				Intent intent = new Intent(TempleSelectActivity.this, HistoryActivity.class);
				intent.putExtra("temple", temple);
				startActivity(intent);
			}			
		});
		
		galleryButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				TempleInfo temple = temples.get(lastSelectPosition);
				Intent intent = new Intent(TempleSelectActivity.this, GalleryActivity.class);
				intent.putExtra("temple", temple);
				startActivity(intent);
			}
		});
		seamsiButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				TempleInfo temple = temples.get(lastSelectPosition);
				Intent intent = new Intent(TempleSelectActivity.this, ShakingActivity.class);
				intent.putExtra("temple", temple);
				startActivity(intent);
			}
		});
		
		// The list is loaded here so that onPostCreate can build the strip from it; the current
		// connectivity state is passed along to getTempleList.
		temples = SeamSiUtils.getTempleList(this, isConnected());
		
        // show instruction on first run
        if (SeamSiUtils.getPreferenceBoolean(TempleSelectActivity.this, "instructionViewed01", false) == false) {
        	// On first run a full-screen image is layered over the whole content frame; tapping it
        	// stores the instructionViewed01 preference and removes the image, so later launches
        	// skip it.
        	FrameLayout contentView = (FrameLayout)findViewById(android.R.id.content);
        	ImageView instructionView = new ImageView(this);
        	instructionView.setImageResource(R.drawable.tranparent_01);
        	instructionView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            instructionView.setScaleType(ImageView.ScaleType.FIT_XY);
            
        	contentView.addView(instructionView);

        	instructionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					SeamSiUtils.setPreferenceBoolean(view.getContext(), "instructionViewed01", true);
					view.setVisibility(View.GONE);
					
		        	FrameLayout contentView = (FrameLayout)findViewById(android.R.id.content);
					contentView.removeView(view);
				}
    		});
    	}
	}

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().setContext(this);
	    EasyTracker.getTracker().sendView("Temple Select");
    }
	
	/**
	 * Returns true when an active network exists and is connected or connecting; with no active
	 * network the info is null and the result is false.
	 */
	private boolean isConnected() {
	    ConnectivityManager cm =
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		}
		
	    return false; 
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Builds the strip after onCreate has loaded temples. A saved position is selected, and
		// the strip scrolls to it once laid out.
		setUpScrollView();
		
		// restore state
		if (savedInstanceState != null) {
			int position = savedInstanceState.getInt("lastSelectPosition", -1);
			if (position >= 0) {
				onSelectTemple(position);
				scrollToTemple(position, false);
			}
		}

		// if lastSelectPosition is not set, show the first one
		if (lastSelectPosition < 0) {
			// On a fresh start, or when the saved index was -1, the first temple is selected; no
			// change sound plays because there was no previous selection.
			onSelectTemple(0);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The selection is saved as its index; the strip itself is rebuilt in onPostCreate.
		outState.putInt("lastSelectPosition", lastSelectPosition);
	}
	
	
	private void setUpScrollView() {
		// On a 1080-pixel-wide screen with density 2, tabHeight is 160, buttonWidth is 480 and
		// margin is (1080 - 480) / 2 = 300.
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// height of a button
		tabHeight = (int) (80.0f * getResources().getDisplayMetrics().density);
		// width of a button 
		buttonWidth = (int)(240.0f * getResources().getDisplayMetrics().density);
		// font size in scaled pixels
		templeFontSize = (int)(18.0f * getResources().getDisplayMetrics().scaledDensity);
		// left and right margin
		margin = (screenWidth - buttonWidth) / 2;
		
	    Log.d(getClass().getName(), "screenWidth=" + screenWidth +
    		", buttonWidth=" + buttonWidth + ", templeFontSize=" + templeFontSize
     		+ ", tabHeight=" + tabHeight + ", margin=" + margin);

		// New temple scroll view
		templeScrollViewLayout.removeAllViews();
		// Any previous strip is discarded and a new one is built, so this method can run again
		// when data arrives.
		TempleScrollView scrollView = new TempleScrollView(this);
		ViewGroup.LayoutParams scrollViewParams = new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(scrollViewParams);
		
		templeScrollViewLayout.addView(scrollView);

		// tab view contains button view
		LinearLayout tabView = new LinearLayout(this);
	    // The total width covers both margins, every button and the gaps between them; with the
	    // numbers above, five temples and no spacing, it is 600 + 2400 = 3000 pixels.
	    ViewGroup.LayoutParams tabViewParams = new ViewGroup.LayoutParams(
	    		margin*2 + temples.size()*buttonWidth + (temples.size()-1)*buttonSpacing, tabHeight);
		tabView.setLayoutParams(tabViewParams);

	    Log.d(getClass().getName(), "tabWidth=" + (margin*2 + temples.size()*buttonWidth+(temples.size()-1)*buttonSpacing)
	    		+ ", tabHeight=" + (tabHeight));

	    // for left margin
	    View leftMarginView = new View(this);
		// The left margin view is child 0 of tabView, which is why onSelectTemple finds temple i
		// at child i + 1.
		ViewGroup.LayoutParams marginParams = new ViewGroup.LayoutParams(
				margin, tabHeight);
		leftMarginView.setLayoutParams(marginParams);
		tabView.addView(leftMarginView);
		
		// click listener for button
		OnClickListener onTempleClickListener = new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// select the clicked button
				int position = (Integer)v.getTag();
				// Tapping a button only scrolls to it; the resulting scroll change then selects it
				// through onScrollChanged.
				scrollToTemple(position, true);
			}
		};
		
		// show each temple button
		for (int i = 0; i < temples.size(); i ++) {
			TempleInfo info = temples.get(i);
			// Each temple gets a RelativeLayout that holds the background button as child 0 and
			// two centred labels above it; onSelectTemple relies on this child order.
			RelativeLayout buttonRelativeLayout = new RelativeLayout(this);
			ViewGroup.LayoutParams buttonRelativeLayoutParams = new ViewGroup.LayoutParams(
			    buttonWidth, tabHeight);
			buttonRelativeLayout.setLayoutParams(buttonRelativeLayoutParams);
			tabView.addView(buttonRelativeLayout);

			Button button = new Button(this);
		    ViewGroup.LayoutParams buttonParams = new ViewGroup.LayoutParams(
		        buttonWidth, tabHeight);
		    button.setLayoutParams(buttonParams);
		    button.setBackgroundResource(R.drawable.button_wat);
		    buttonRelativeLayout.addView(button);
		    
		    button.setTag(i);
		    button.setOnClickListener(onTempleClickListener);
		    
		    TextView engText = new TextView(this);
		    RelativeLayout.LayoutParams engParams = new RelativeLayout.LayoutParams(
		        buttonWidth, tabHeight/2);
		    // The English band starts at one sixth of the height and the Thai band at one third,
		    // each half the height tall, so with tabHeight 160 they span 26 to 106 and 53 to 133
		    // pixels.
		    engParams.topMargin = tabHeight/6;
	    	engParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    engText.setGravity(Gravity.CENTER);
		    engText.setLayoutParams(engParams);
		    engText.setTypeface(SeamSiUtils.getBoldTypeface(this));
		    engText.setText(info.nameEnglish);
		    engText.setTextColor(Color.WHITE);
		    buttonRelativeLayout.addView(engText);

		    TextView thaiText = new TextView(this);
		    RelativeLayout.LayoutParams thaiParams = new RelativeLayout.LayoutParams(
		        buttonWidth, tabHeight/2);
		    thaiParams.topMargin = tabHeight/3;
		    thaiParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    thaiText.setGravity(Gravity.CENTER);
		    thaiText.setLayoutParams(thaiParams);
		    thaiText.setTypeface(SeamSiUtils.getBoldTypeface(this));
		    thaiText.setText(info.nameThai);
		    thaiText.setTextColor(0xFFFFFF00);
		    buttonRelativeLayout.addView(thaiText);
		}
		
		// show progress if data is not loaded yet
		if (SeamSiUtils.isTempleLoading()) {
			// A spinner is appended after the last temple while data loads; it is not a
			// RelativeLayout, so the highlight loop skips it.
			Log.d(getClass().getName(), "temple data is loading, add spinner");
	    	// show loading spinner
	    	ProgressBar spinner = new ProgressBar(this);
		    LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(tabHeight/2, tabHeight/2);
		    spinnerLayout.gravity = Gravity.CENTER_VERTICAL;
		    spinner.setLayoutParams(spinnerLayout);
	    	tabView.addView(spinner);
	    	
	    	// register for notification
	    	receiver = new BroadcastReceiver() {
	    	    @Override
	    	    public void onReceive(Context context, Intent intent) {
		    		Log.d(getClass().getName(), "receive intent " + intent.getAction() + ", set up scroll view now");
	    	    	
		    		// The index is captured first because setUpScrollView replaces the buttons
		    		// while lastSelectPosition still holds the old value.
		    		int position = lastSelectPosition;
	    	    	temples = SeamSiUtils.getTempleList(TempleSelectActivity.this, isConnected());
		    		setUpScrollView();
		    		
		    		if (position >= 0) {
		    			// None of the new buttons is selected yet, so the selection is made again.
		    			lastSelectPosition = -1;
		    			onSelectTemple(position);
		    			scrollToTemple(position, false);
		    		}
	    	    }
	    	};
	    	
	    	// LocalBroadcastManager delivers only broadcasts sent within this app's process.
	    	LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
	    	      new IntentFilter(TEMPLE_DATA_LOADED_INTENT)
	    	);
	    }
		
		// The right margin lets the last button scroll to the centre, as the left margin does for
		// the first.
		View rightMarginView = new View(this);
		ViewGroup.LayoutParams rightMarginParams = new ViewGroup.LayoutParams(
				margin, tabHeight);
		rightMarginView.setLayoutParams(rightMarginParams);
		tabView.addView(rightMarginView);
		
		// draw new view
		scrollView.removeAllViews();
		scrollView.addView(tabView);
		templeScrollView = scrollView;
	}
	
    private void scrollToTemple(int position, boolean smooth) {
    	if (templeScrollView != null) {
	    	// The cast applies only to 0.5 + position, so x is position * (buttonWidth +
	    	// buttonSpacing); scrolling by that offset puts the button just after the left margin,
	    	// centred. For example, position 2 with width 480 and no spacing gives 960.
	    	final int x = (int)(0.5 + position) * (buttonWidth + buttonSpacing);
	    	
	    	if (smooth) {
	    		templeScrollView.smoothScrollTo(x, 0);
	    	} else {
	    		// A strip that is not laid out yet has no width and would clamp the scroll to 0, so
	    		// the scroll waits for the layout.
	    		templeScrollView.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				templeScrollView.scrollTo(x, 0);
	    			}
	    		});
	    	}
    	}
    }
    
    
    private void onSelectTemple(int position) {
    	// Repeated calls for the current index do nothing, which matters because onScrollChanged
    	// calls this on every scroll change.
    	if (position != lastSelectPosition) {
        	Log.d(getClass().getName(), "select temple " + position);
        	
        	// The change sound is skipped on the first selection; a sound that is still playing is
        	// rewound, so quick changes restart it from the beginning.
        	if (lastSelectPosition != -1) {
        		// play sound
        		if (changeSound.isPlaying()) {
        			changeSound.pause();
        			changeSound.seekTo(0);
        		}
  				if (SeamSiUtils.isSoundOn(this)) {
  					changeSound.start();
  				}
        	}
        	
	    	lastSelectPosition = position;
	    	
	    	// hilight temple button view
	    	TempleScrollView sv = (TempleScrollView)templeScrollViewLayout.getChildAt(0);
	    	// Reads the strip through the layout's first child. Button position sits at tabView
	    	// child position + 1, after the left margin view, and only RelativeLayout children are
	    	// temple buttons.
	    	if (sv != null) {
		    	LinearLayout tabView = (LinearLayout)sv.getChildAt(0);
		    	if (tabView != null) {
		    		for (int i = tabView.getChildCount() - 1; i >= 0; i --) {
		    			View view = tabView.getChildAt(i);
		    			if (view instanceof RelativeLayout) {
		    				RelativeLayout layout = (RelativeLayout)view;
		    				Button button = (Button) layout.getChildAt(0);
		    				if (i == position+1) {
		    					Log.d(getClass().getName(), "select button " + position);
		    					button.setSelected(true);
		    				} else {
		    					button.setSelected(false);
		    				}
		    			}
		    		}
		    	}
	    	}
	    	
			// Any exception here, from a bad index or a failed decode, is only logged, so the
			// selection and highlight still stand.
			try {
				TempleInfo temple = temples.get(position);
				
				nameLabel.setText(temple.nameEnglish);
				
	    		// show background image
				int reqWidth = getResources().getDisplayMetrics().widthPixels;
				int reqHeight = getResources().getDisplayMetrics().heightPixels;

				// Images are decoded and sampled down toward the screen size. Offline temples read
				// from bundled assets; the others read from the cached file in the app's private
				// file directory.
				if (temple.offline) {
					Bitmap bitmap = SeamSiUtils.decodeSampledBitmapFromAsset(getResources(), temple.bgImageName, reqWidth, reqHeight);
		    		bgImageView.setImageBitmap(bitmap);
				} else {
					String filePath = SeamSiUtils.getCachedFilePathForImage(temple.bgImageName);
					Bitmap bitmap = SeamSiUtils.decodeSampledBitmapFromFile(getFileStreamPath(filePath), reqWidth, reqHeight);
		    		bgImageView.setImageBitmap(bitmap);
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "can't set background image", ex);
			}
    	}
    }

	@Override
	protected void onResume() {
		// Ads are set up on every resume and torn down in onDestroy.
		super.onResume();
		
		// set up ads
		SeamSiUtils.setUpAds((LinearLayout)findViewById(R.id.adsView));
	}
    
	@Override
	protected void onDestroy() {
		SeamSiUtils.destroyAds((LinearLayout)findViewById(R.id.adsView));
		
		super.onDestroy();
		
		// A receiver exists only if the strip was built while data was loading.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
		
		// Each stop and release is wrapped separately, so a failure in one, such as stopping a
		// player in the wrong state, still lets the others run.
		try {
			clickSound.stop();
		} catch (Exception e) {}
		try {
			clickSound.release();
		} catch (Exception e) {}
		
		try {
			changeSound.stop();
		} catch (Exception e) {}
		try {
			changeSound.release();
		} catch (Exception e) {}
	}
	
	
	
    ///////////////////////////////////////////////////////////////////////////////////
    // custom scroll view

    private class TempleScrollView extends HorizontalScrollView {

		/**
		 * Horizontal strip with no scroll bar; the activity fills it with a single LinearLayout of
		 * margins and temple buttons.
		 */
		public TempleScrollView(Context context) {
			super(context);
			setHorizontalScrollBarEnabled(false);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			
			// Rounds the scroll offset to the nearest button index and clamps it to the list
			// bounds. With width 480 and no spacing, l = 700 gives 700 / 480 + 0.5 = 1.96, which
			// is index 1.
			int position = (int) (0.5 + (float)l / (buttonWidth + buttonSpacing));
	    	if (position < 0) {
	    		position = 0;
	    	} else if (position >= temples.size()) {
	    		position = temples.size() - 1;
	    	}
	    	onSelectTemple(position);
		}

		// when user drag finger, make sure the temple if centered
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// On finger lift the strip snaps smoothly to the selected temple, and the event is
			// consumed so the base class does not handle the release itself.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				scrollToTemple(lastSelectPosition, true);
				return true;
			}
			return super.onTouchEvent(ev);
		}
    }

}
