/*
 * Hosts a shaking view for the temple passed in the launching intent and feeds it both
 * accelerometer readings and taps. onCreate builds the screen: the view goes beneath the layout,
 * and the activity creates four sound players and hands them to the view, along with the start
 * overlay. The first time the screen is shown, an instruction overlay keeps shaking off until it
 * is tapped. Lifecycle callbacks pair up: onPause unregisters the sensor listener and pauses the
 * view, and onResume registers it again and resumes the view. onDestroy stops the view, removes
 * ads and releases the players.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;
import com.google.analytics.tracking.android.EasyTracker;

public class ShakingActivity extends Activity{
	
	private SensorManager mSensorManager;
    private ShakingView shakingView;
    private MediaPlayer shakeSound;
    private MediaPlayer fallSound;
    private TempleInfo temple;
    private TextView nameLabel;
    private ImageButton settingButton;
    private ImageButton backButton;
    private MediaPlayer gongSound;
	private MediaPlayer oracleSound;
	private View startView;
	
	/**
	 * Passes each reading's three axis values unchanged to the shaking view, and drops any reading
	 * that arrives while shakingView is still null.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent se) {
	    	float x = se.values[0];
	    	float y = se.values[1];
	    	float z = se.values[2];
	    	if (shakingView!=null)
	    		shakingView.accel(x, y, z);
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shaking);
		// let the volume keys control the media stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The "temple" extra must be present, because nameEnglish is read from it on the next
        // lines and again in onStart.
        temple = (TempleInfo)getIntent().getSerializableExtra("temple");
    	
    	nameLabel = (TextView)findViewById(R.id.nameLabel);
    	nameLabel.setText(temple.nameEnglish);
        settingButton = (ImageButton)findViewById(R.id.settingButton);
    	backButton = (ImageButton)findViewById(R.id.backButton);
        settingButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SeamSiUtils.showSettingMenu(ShakingActivity.this);
			}
        });
        backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        // Tapping the start overlay only hides it, and showStartView makes it visible again.
        startView = findViewById(R.id.startView);
        startView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				startView.setVisibility(View.GONE);
			}
        });
        
        // make sure to show the shaking view behind the bottom buttons
    	FrameLayout contentView = (FrameLayout)findViewById(android.R.id.content);
    	// The view is inserted at index 0 of the content frame, so it is drawn beneath the
    	// inflated layout and its buttons.
    	shakingView = new ShakingView(this , temple);
    	shakingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		contentView.addView(shakingView, 0);
		shakeSound = MediaPlayer.create(this, R.raw.shake);
		shakeSound.setLooping(false);
		fallSound = MediaPlayer.create(this, R.raw.falling);
		fallSound.setLooping(false);
		gongSound = MediaPlayer.create(this, R.raw.gong);
		gongSound.setLooping(false);
		oracleSound = MediaPlayer.create(this, R.raw.oracle);
		oracleSound.setLooping(false);
		// The activity keeps its own references to these players because it, not the view, stops
		// and releases them in onDestroy.
		shakingView.setSound(shakeSound, fallSound, gongSound, oracleSound);
		shakingView.setStartView(startView);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// onResume registers the listener again and onPause unregisters it, so readings reach the
		// view only while the screen is in the foreground.
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        shakingView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A tap calls doShake with a fixed strength of 6.0, which shakes without moving
				// the device.
				shakingView.doShake(6.0F);
			}
        });
        // show instruction
        if (!SeamSiUtils.getPreferenceBoolean(this, "instructionViewed02", false))
        {
        	shakingView.setShaking(false);
        	ImageView instructionView = new ImageView(this);
        	instructionView.setImageResource(R.drawable.tranparent_02);
        	instructionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        	instructionView.setScaleType(ScaleType.FIT_XY);
        	// The overlay is added last, so it sits above both the layout and the shaking view and
        	// catches the first tap.
        	contentView.addView(instructionView);
            instructionView.setOnClickListener(new OnClickListener(){
    			@Override
    			public void onClick(View view) {
    				SeamSiUtils.setPreferenceBoolean(view.getContext(), "instructionViewed02", true);
    				view.setVisibility(View.GONE);
    		    	FrameLayout contentView = (FrameLayout)findViewById(android.R.id.content);
    		    	contentView.removeView(view);
    		    	shakingView.setShaking(true);
    		    	shakingView.doStart();
    			}
            });
        }
        else
        {
        	shakingView.setShaking(true);
        }
    }
	
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		// This pairs with doPause in onPause.
		shakingView.doResume();
		// set up ads
		SeamSiUtils.setUpAds((LinearLayout)findViewById(R.id.adsView));
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
		EasyTracker.getInstance().setContext(this);
    	// temple is set in onCreate, which always runs before onStart.
    	EasyTracker.getTracker().sendView("Seamsi - "+temple.nameEnglish);
  	}
 
    @Override
    protected void onPause() {
    	super.onPause();
		mSensorManager.unregisterListener(mSensorListener);
		shakingView.doPause();
    }
    
    @Override
    protected void onDestroy() {
    	// The view is stopped first, and each player is then stopped and released in its own try
    	// block, so a failure on one player does not skip the rest.
    	shakingView.doStop();
		SeamSiUtils.destroyAds((LinearLayout)findViewById(R.id.adsView));
        super.onDestroy();
        try{ shakeSound.stop(); }catch(Exception ex){}
    	try{ shakeSound.release(); }catch(Exception ex){}
    	try{ fallSound.stop(); }catch(Exception ex){}
    	try{ fallSound.release(); }catch(Exception ex){}
    	try{ gongSound.stop(); }catch(Exception ex){}
    	try{ gongSound.release(); }catch(Exception ex){}
    	try{ oracleSound.stop(); }catch(Exception ex){}
    	try{ oracleSound.release(); }catch(Exception ex){}
    }
    
    /**
     * Makes visible again the start overlay that its own tap handler hid.
     */
    public void showStartView() {
    	startView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1 with RESULT_FIRST_USER closes this screen; every other result is ignored.
		if (requestCode == 1 && resultCode == RESULT_FIRST_USER)
			finish();
    }
}
