/*
 * Runs a stick-shaking game on a SurfaceView: a background, a box and a row of numbered sticks are
 * drawn each frame by a background GameThread. Accelerometer samples passed to accel become shake
 * strengths for doShake, which pushes sticks upward at random; a stick that rises past stickTopY
 * starts falling. One second after the latest fall, updatePhysics counts fallen sticks and, on the
 * UI thread, either offers a retry dialog or opens OracleActivity with the stick's number.
 * surfaceChanged must size everything before gameTick does any work, and the lifecycle methods and
 * each frame share the SurfaceHolder as their lock.
 */
package com.quaveza.seamsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quaveza.seamsi.bean.TempleInfo;
import com.quaveza.seamsi.util.SeamSiUtils;

import java.io.Serializable;
import java.util.Random;

public class ShakingView extends SurfaceView implements
		SurfaceHolder.Callback {

	private Random random = new Random();

	/**
	 * started gates doResume, so a resume before any doStart does nothing; paused makes gameTick
	 * skip physics and drawing.
	 */
	private boolean started = false;
	private boolean stopped = false;
	private boolean paused = false;

	private GameThread gameThread;

	private TempleInfo temple;

	private MediaPlayer shakeSound;
	private MediaPlayer fallSound;
	private MediaPlayer gongSound;
	private MediaPlayer oracleSound;

	// 基本系側
	private boolean gameInitialized = false;
	/**
	 * Last surface size, also used to ignore repeated surfaceChanged calls with the same size.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	private Bitmap backgroundBitmap;

	/**
	 * Scales the background to cover the surface and centres it; built in surfaceChanged.
	 */
	private Matrix backgroundMatrix;
	private Bitmap boxBitmap;
	// 搖晃系
	/**
	 * 搖晃的感應敏感度
	 */
	private float kShakeThreshold = 2.0f;

	private int boxX;
	private int boxY;

	private int boxWidth;
	private int boxHeight;

	private Bitmap stickBitmap;
	/**
	 * stickTopY is the line a stick's top must rise above to fall out; stickBottomBound is the
	 * resting y of every stick.
	 */
	private int stickTopY;
	private int stickBottomBound;

	/**
	 * Horizontal range for a stick's left edge, slightly wider than the box by stickInset on each
	 * side.
	 */
	private int stickLeftBound;
	private int stickRightBound;

	private int stickInset;
	private int stickWidth;
	private int stickHeight;

	// 搖籤系
	private class Stick implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Top-left drawing position while the stick rests or rises; ignored for drawing once it
		 * falls.
		 */
		public int x, y;

		// volatile: the game thread that sees falling also sees fallingMatrix, set before it
		private volatile boolean falling;

		/**
		 * Translation plus rotation used to draw the stick after it starts falling.
		 */
		private Matrix fallingMatrix;

		public int stickNumber;

	}

	/**
	 * Empty until prepareBoxAndSticks runs, so loops over sticks do nothing before the surface is
	 * sized.
	 */
	private Stick[] sticks = new Stick[0];

	private View startView;

	public ShakingView(Context context, TempleInfo temple) {
		super(context);

		this.temple = temple;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		this.setFocusable(true);
	}

	/**
	 * 準備聲音資源
	 * 
	 * @param shakeSound
	 * @param fallSound
	 * @param gongSound
	 * @param oracleSound
	 */
	public void setSound(MediaPlayer shakeSound, MediaPlayer fallSound,
			MediaPlayer gongSound, MediaPlayer oracleSound) {
		this.shakeSound = shakeSound;
		this.fallSound = fallSound;
		this.gongSound = gongSound;
		this.oracleSound = oracleSound;
	}

	/**
	 * 開始養遊戲
	 */
	public void doStart() {
		Log.d(getClass().getName(), "doStart");
		// synchronized to make sure these all change atomically
		synchronized (getHolder()) {
			started = true;
			stopped = false;
			paused = false;

			// A running thread is reused; a new one starts only when there is none or its stop
			// flag is set.
			if (gameThread == null || gameThread.isStopped()) {
				gameThread = new GameThread();
				gameThread.start();
			}
		}
	}

	/**
	 * 暫停
	 */
	public void doPause() {
		Log.d(getClass().getName(), "doPause");
		synchronized (getHolder()) {
			paused = true;

			if (gameThread != null) {

				// GameThread.doStop only sets a flag, so the old thread may finish its current
				// tick; clearing the field makes the next start create a fresh thread.
				gameThread.doStop();
				gameThread = null;
			}
		}
	}

	/**
	 * 從新開始遊戲
	 */
	public void doResume() {
		Log.d(getClass().getName(), "doResume");
		synchronized (getHolder()) {
			if (started) {
				paused = false;
				if (gameThread == null || gameThread.isStopped()) {
					// 重建執行緒
					gameThread = new GameThread();
					gameThread.start();
				}

				// While a round is in progress, the start view is shown again after resuming.
				if (shaking) {
					showStartView();
				}
			}
		}
	}

	/**
	 * 結束遊戲
	 */
	public void doStop() {
		Log.d(getClass().getName(), "doStop");
		synchronized (getHolder()) {
			stopped = true;

			if (gameThread != null) {

				gameThread.doStop();
				gameThread = null;
			}
		}
	}

	/* Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Returning early keeps the current stick layout when the same size is reported again.
		if (surfaceWidth == width && surfaceHeight == height) {
			return;
		}
		surfaceWidth = width;
		surfaceHeight = height;

		Log.d(getClass().getName(), "surface size = " + surfaceWidth + "x"
				+ surfaceHeight);

		try {
			if (temple.offline) {
				backgroundBitmap = SeamSiUtils.decodeSampledBitmapFromAsset(
						getResources(), temple.stageImageName, surfaceWidth,
						surfaceHeight);
			} else {
				String filePath = SeamSiUtils
						.getCachedFilePathForImage(temple.stageImageName);
				backgroundBitmap = SeamSiUtils.decodeSampledBitmapFromFile(
						getContext().getFileStreamPath(filePath),
						surfaceWidth, surfaceHeight);
			}
		} catch (Exception e) {
			// can't open image
			Log.e(getClass().getName(), "can't set background image", e);
		}

		// Without a background the game still runs; drawCanvas skips it.
		if (backgroundBitmap != null) {
			Log.d(getClass().getName(),
					"background size = " + backgroundBitmap.getWidth() + "x"
							+ backgroundBitmap.getHeight());

			float backgroundScaleX = ((float) surfaceWidth)
					/ backgroundBitmap.getWidth();
			float backgroundScaleY = ((float) surfaceHeight)
					/ backgroundBitmap.getHeight();

			// Taking the larger scale covers the surface, cropping the overflow: surface 1080x1920
			// and image 720x1080 give scales 1.5 and about 1.78, so width becomes 1280 and the x
			// offset is (1080-1280)/2 = -100.
			float backgroundScale = Math.max(backgroundScaleX, backgroundScaleY);

			Log.d(getClass().getName(), "backgroundScale = " + backgroundScale);

			float bwScaled = backgroundScale * backgroundBitmap.getWidth();
			float bhScaled = backgroundScale * backgroundBitmap.getHeight();

			backgroundMatrix = new Matrix();
			backgroundMatrix.postScale(backgroundScale, backgroundScale);
			backgroundMatrix.postTranslate((surfaceWidth - bwScaled) / 2,
					(surfaceHeight - bhScaled) / 2);
		}

		// Box is 135x293 dp; at density 2 that is 270x586 pixels.
		int boxWidth = (int) (135 * getResources().getDisplayMetrics().density);
		int boxHeight = (int) (293 * getResources().getDisplayMetrics().density);

		Log.d(getClass().getName(), "box size = " + boxWidth + "x" + boxHeight);

		// Any boxType other than 1 to 4 keeps the first image.
		int boxRes = R.drawable.seamsee_nbox01;
		switch (temple.boxType) {
		case 1:
			boxRes = R.drawable.seamsee_nbox01;
			break;
		case 2:
			boxRes = R.drawable.seamsee_nbox02;
			break;
		case 3:
			boxRes = R.drawable.seamsee_nbox03;
			break;
		case 4:
			boxRes = R.drawable.seamsee_nbox04;
			break;
		default:
			break;
		}

		boxBitmap = SeamSiUtils.decodeSampledBitmapFromResource(getResources(),
				boxRes, boxWidth, boxHeight);
		// Forces the exact box size whatever size the decode returned.
		boxBitmap = Bitmap.createScaledBitmap(boxBitmap, boxWidth, boxHeight,
				true);

		boxX = (surfaceWidth - boxWidth) / 2;
		// Box top sits at 70% of the height, e.g. 1344 on a 1920-pixel surface.
		boxY = surfaceHeight * 7 / 10;

		// load籤臰
		int stickResId = R.drawable.maipuay01;
		switch (temple.stickType) {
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
		default:
			break;
		}

		// Stick size keeps the 71:512 image ratio relative to a 293-unit box; a 586-pixel box
		// gives 142x1024.
		stickWidth = boxHeight * 71 / 293;
		stickHeight = boxHeight * 512 / 293;
		Log.d(getClass().getName(), "stick size = " + stickWidth + "x"
				+ stickHeight);

		stickBitmap = SeamSiUtils.decodeSampledBitmapFromResource(getResources(),
				stickResId, stickWidth, stickHeight);
		stickBitmap = Bitmap.createScaledBitmap(stickBitmap, stickWidth, stickHeight,
				true);

		stickInset = (int) (10 * getResources().getDisplayMetrics().density);

		stickLeftBound = boxX - stickInset;
		// Subtracting stickWidth keeps the stick's right edge within the inset: boxX 405, width
		// 270, inset 20 and stick 142 give bounds 385 to 553.
		stickRightBound = boxX + boxWidth - stickWidth + stickInset;

		// With boxY 1344, stick 1024 and box 586: stickTopY = 832 and stickBottomBound = 1344 +
		// 586 - 819 = 1111, so most of a resting stick lies behind the box.
		stickTopY = boxY - stickHeight / 2;
		stickBottomBound = boxY + boxHeight-stickHeight*80/100;

		Log.d(getClass().getName(), "stickTopY = " + stickTopY
				+ " stickBottomBound = " + stickBottomBound);

		prepareBoxAndSticks();

		// Set last so gameTick never draws with half-computed sizes.
		gameInitialized = true;
	}

	public void setShaking(boolean shaking) {
		this.shaking = shaking;
	}

	/**
	 * 準備籤筒{擺籤臰
	 */
	private void prepareBoxAndSticks() {
		// Random.nextInt needs a positive bound, so the box plus insets must be wider than a
		// stick.
		int bound = stickRightBound - stickLeftBound;

		// 擺籤臰
		sticks = new Stick[temple.stickCount];
		for (int i = 0; i < sticks.length; i++) {
			Stick stick = new Stick();
			stick.x = stickLeftBound + random.nextInt(bound);
			stick.y = stickBottomBound;
			stick.stickNumber = i + 1;
			sticks[i] = stick;
		}
	}

	/**
	 * 開始抖籤
	 */
	private void startShaking() {
		Log.d(getClass().getName(), "startShaking");
		// Zero makes the next doShake only arm the 200 ms window instead of moving sticks.
		nextShakeTime = 0;
		shakePower = 0.0f;
		falling = false;
		stopTime = 0;

		// -1 means a new favoured stick is picked on the next shake.
		hotStick = -1;
	}

	/**
	 * 停止抖籤
	 */
	private void stopShaking() {
		Log.d(getClass().getName(), "stopShaking");
	}

	// 參數
	long nextShakeTime = 0;
	long stopTime = 0;

	float shakePower = 0.0f;

	boolean falling = false;

	boolean shaking = false;

	// 上次更新運動的時間
	private long lastTime;

	// 被選中容易掉出的籤
	int hotStick = -1;

	/**
	 * 更新運動
	 */
	private void updatePhysics() {
		long now = System.currentTimeMillis();

		// Skips the tick if the clock went backwards.
		if (lastTime > now)
			return;

		long elapse = now - lastTime;
		float elapseSecond = ((float) elapse) / 1000.0f;

		lastTime = now;

		double ws = -0.30;

		// 未落下的籤每次往下沉的像素
		int gPixels = (int) (-ws * 5 * getResources().getDisplayMetrics().density);

		for (Stick stick : sticks) {

			if (!stick.falling && stick.y < stickBottomBound) {
				stick.y += gPixels;
				if (stick.y > stickBottomBound) {
					stick.y = stickBottomBound;
				}
			}

			if (stick.falling) {
				// Falling sticks move down 10 pixels per elapsed millisecond.
				stick.fallingMatrix.postTranslate(0, 10.0f * elapse);
			}
		}

		for (Stick stick : sticks) {

			if (stick.falling) {
				// rotate
				float rd = elapseSecond * 1.0f;
				// Single-argument postRotate turns about the surface origin by elapseSecond
				// degrees.
				stick.fallingMatrix.postRotate(rd);
				stick.y += (int) (boxHeight * elapseSecond);
			}
		}

		// 終止的狀態
		if (stopTime != 0 && now >= stopTime && falling) {
			// 停止
			shaking = false;
			falling = false;

			stopShaking();

			// 算下落的籤

			int falledStickCount = 0;
			int stickNumber = -1;

			for (Stick stick : sticks) {
				if (stick.falling) {
					falledStickCount++;

					stickNumber = stick.stickNumber;
				}
			}

			// More than one stick out means the round is retried; otherwise the last fallen
			// stick's number is used.
			if (falledStickCount > 1) {
				// sound
				if (SeamSiUtils.isSoundOn(getContext())) {
					gongSound.start();
				}

				final int mFalledStickCount = falledStickCount;

				// Dialogs must be created on the UI thread, while this code runs on the game
				// thread.
				post(new Runnable() {

					@Override
					public void run() {
						// miss stick
						doStop();

						new AlertDialog.Builder(getContext())
								.setTitle("Sorry")
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// start again

												doStart();

												prepareBoxAndSticks();

												shaking = true;

												startShaking();

											}
										})
								.setMessage(
										mFalledStickCount
												+ " sticks came off, please shake it again.")
								.create().show();
					}
				});

			} else {
				// sound
				if (SeamSiUtils.isSoundOn(getContext())) {
					oracleSound.start();
				}

				final int fstickNumber = stickNumber;

				post(new Runnable() {

					@Override
					public void run() {
						// 停止
						doStop();
						// The board is reset before OracleActivity opens so it is ready for
						// another round on return.
						prepareBoxAndSticks();
						shaking = true;
						startShaking();
						// 開啟籤詩畫面
						Intent intent = new Intent(getContext(), OracleActivity.class);
						intent.putExtra("temple", temple);
						intent.putExtra("stickNumber", fstickNumber);

						((Activity) getContext()).startActivityForResult(intent, 1);
					}
				});

			}

		}

	}

	float lastAccelX = 0.0f;
	float lastAccelY = 0.0f;
	float lastAccelZ = 0.0f;

	/**
	 * 傳入震動值
	 * 
	 * @param accelX
	 * @param accelY
	 * @param accelZ
	 */
	public void accel(float accelX, float accelY, float accelZ) {

		long now = System.currentTimeMillis();
		// During the 200 ms cool-down the baseline still follows the sensor, so the next delta is
		// measured from the latest sample.
		if (now < nextShakeTime) {
			lastAccelX = accelX;
			lastAccelY = accelY;
			lastAccelZ = accelZ;
			return;
		}

		// An all-zero baseline is treated as having no earlier reading.
		if (lastAccelX == 0.0f && lastAccelY == 0.0f && lastAccelZ == 0.0f) {
			lastAccelX = accelX;
			lastAccelY = accelY;
			lastAccelZ = accelZ;
			return;
		}

		float deltaX = Math.abs(accelX - lastAccelX);
		float deltaY = Math.abs(accelY - lastAccelY);
		float deltaZ = Math.abs(accelZ - lastAccelZ);

		lastAccelX = accelX;
		lastAccelY = accelY;
		lastAccelZ = accelZ;
		// Size of the change between readings: deltas 2, 1, 2 give 3. Only values above the
		// threshold of 2 count, and they are capped at 3.
		float power = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY
				+ deltaZ * deltaZ);

		if (power > kShakeThreshold) {

			if (power > 3.0f) {
				power = 3.0f;
			}

			this.doShake(power);
		}
	}

	/**
	 * 從外接進來的資訊
	 * 
	 * @param shakePower
	 */
	public void doShake(float shakePower) {
		// Shakes are ignored unless a round is running and no stick is falling.
		if (shaking && !falling) {

			long now = System.currentTimeMillis();

			if (nextShakeTime == 0) {
				nextShakeTime = now + 200;
				return;
			}

			if (startView != null && startView.getVisibility() == View.VISIBLE) {
				startView.setVisibility(View.GONE);
			}

			Log.d(getClass().getName(), "doShake " + shakePower + " shaking="
					+ shaking + " , falling=" + falling);

			// sound
			if (SeamSiUtils.isSoundOn(getContext())) {
				shakeSound.start();
			}
			
			nextShakeTime = now + 200;
			// From accel this is at most 6.
			this.shakePower = shakePower * 2;

			// 選取 hotStick
			if (hotStick == -1 && sticks.length > 0) {
				hotStick = sticks[random.nextInt(sticks.length)].stickNumber;

				Log.d(getClass().getName(), "hotStick = " + hotStick);
			}

			final float density = getResources().getDisplayMetrics().density;

			for (Stick stick : sticks) {

				// progress is 0 at rest and 1 at stickTopY, so sticks already raised jump further
				// (factor 0.4 to 2.4); the hot stick gets at least 2.
				float progress = ((float) (stickBottomBound - stick.y))
						/ ((float) (stickBottomBound - stickTopY));
				float rand2 = 0.4f + 2 * progress;

				if (stick.stickNumber == hotStick && rand2 < 2.0f) {
					rand2 = 2.0f;
				}

				float fRand = random.nextFloat() * rand2;
				// With density 2 and stick height 1024, a factor of 1 lifts a stick about 68
				// pixels.
				float pixels = fRand * density * stickHeight / 30.0f;

				float newY = stick.y - pixels;

				// Tests the position before this shake's lift, so a stick falls on the shake after
				// it crosses stickTopY.
				if (stick.y < stickTopY) {
					// 落下去
					stick.fallingMatrix = new Matrix();
					stick.fallingMatrix.postTranslate(stick.x, stick.y);

					stick.falling = true;

					falling = true;
					// Each new fall pushes the end of the round to one second later.
					stopTime = now + 1 * 1000;

					// The fall sound plays 200 ms later on the UI thread.
					postDelayed(new Runnable() {

						@Override
						public void run() {
							if (SeamSiUtils.isSoundOn(getContext())) {
								fallSound.start();
							}
						}
					}, 200);

				}

				stick.y = (int) newY;

			}
		}

	}

	/**
	 * 設定開始畫面
	 * 
	 * @param startView
	 */
	public void setStartView(View startView) {
		this.startView = startView;
	}

	/**
	 * 顯示開始畫面
	 */
	public void showStartView() {
		// setStartView must have been called first.
		this.startView.setVisibility(View.VISIBLE);
	}

	/* Callback invoked when the Surface has been created. */
	public void surfaceCreated(SurfaceHolder holder) {
		doStart();
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		doPause();
	}

	/**
	 * Pauses the game when the window loses focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus) {
			doPause();
		}
	}

	private class GameThread extends Thread {

		// volatile: doStop is called from the UI thread while the loop runs
		private volatile boolean stopped = false;

		@Override
		public void run() {
			Log.d(getClass().getName(), "thread " + getName() + " started");

			// No sleep between ticks; each pass is one frame, and a stop takes effect after the
			// current tick.
			while (!stopped) {
				gameTick();

				try {
					// MUST HAVE
					Thread.yield();
				} catch (Exception e) {
				}
			}

			Log.d(getClass().getName(), "thread " + getName() + " stopped");
		}

		public void doStop() {
			this.stopped = true;
		}

		public boolean isStopped() {
			return stopped;
		}
	}

	/**
	 * 主要的 Game Tick
	 */
	private void gameTick() {
		// Before surfaceChanged finishes, ticks do nothing; while paused, every tick only logs.
		if (gameInitialized) {

			if (paused) {
				Log.d(getClass().getName(), "pausing ...");
			} else {

				Canvas canvas = null;
				SurfaceHolder holder = getHolder();

				try {
					// The canvas may be null; physics still advances and only drawing is skipped.
					canvas = holder.lockCanvas(null);
					// Same lock as the lifecycle methods, so a state change never lands in the
					// middle of a frame.
					synchronized (holder) {
						updatePhysics();
						if (canvas != null) {
							drawCanvas(canvas);
						}
					}

				} finally {

					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}

			}
		}
	}

	/**
	 * 繪製畫面
	 * 
	 * @param canvas
	 */
	private void drawCanvas(Canvas canvas) {
		// draw bg

		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, backgroundMatrix, null);
		} else {
			Log.w(getClass().getName(), "backgroundBitmap is null !");
		}

		// Sticks are drawn before the box so the box hides their lower part.
		for (Stick stick : sticks) {
			if (stickBitmap != null) {

				if (stick.falling) {
					canvas.drawBitmap(stickBitmap, stick.fallingMatrix, null);
				} else {
					canvas.drawBitmap(stickBitmap, stick.x, stick.y, null);
				}

			}
		}

		if (boxBitmap != null) {
			canvas.drawBitmap(boxBitmap, boxX, boxY, null);
		}
	}

}
