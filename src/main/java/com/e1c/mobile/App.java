/*
 * Shows a full-screen splash while the native libraries load and start, driving it by a state
 * machine on a background thread. onCreate installs a SurfaceView and starts run(), which loads
 * the libraries, waits out fixed delays, calls UIThread.create, then loads overlay bitmaps and the
 * title text and fades them in over the logo chosen by initContent. Each loop pass repaints
 * through redraw, which reads the mState, mPaint, bitmaps and mText that run and initContent set.
 * onDestroy stops the loop by clearing mRunFlag; a library failure switches to STATE_ERROR and
 * shows an exit dialog.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class App extends Activity implements Runnable {
	SurfaceView mView;
	/**
	 * run() moves mState through LOAD_LIBS, INIT, LOAD_LOGO, LOGO, WAIT in that order, and redraw
	 * draws the overlays only once it is past STATE_LOAD_LOGO.
	 */
	int mState = STATE_LOAD_LIBS;
	String mText;
	Bitmap mLogo;
	/**
	 * Both stay null until the STATE_LOAD_LOGO step loads them; the height of mTop is the band the
	 * title text is fitted into.
	 */
	Bitmap mTop, mBottom;
	/**
	 * The alpha of mPaint carries the fade-in: it is set to 0 when the overlays load and raised to
	 * 255 over TIMEOUT_LOGO.
	 */
	Paint mPaint = new Paint();
	int mSmallWidth;
	/**
	 * Written on the UI thread in onCreate and onDestroy and read by the run loop on its own
	 * thread, hence volatile.
	 */
	volatile boolean mRunFlag;
	boolean mPaused;
	boolean mStartFormActivityAfterPause;
	UIMessageBox mErrorBox;
	static final int STATE_ERROR = -1;
	static final int STATE_LOAD_LIBS = 0;
	static final int STATE_INIT = 1;
	static final int STATE_LOAD_LOGO = 2;
	static final int STATE_LOGO = 3;
	static final int STATE_WAIT = 4;
	/**
	 * Delays in milliseconds, measured from startTime, which run() resets at each state change.
	 */
	static final long TIMEOUT_LOAD_LOGO = 50;
	static final long TIMEOUT_INIT = 950;
	static final long TIMEOUT_LOGO = 300;
	// ---------------------------------------------------------------------------------------------------------------
	void setFullScreen() {
		// requestWindowFeature must come before setContentView, which is why onCreate calls this
		// before installing the SurfaceView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	// ---------------------------------------------------------------------------------------------------------------
	void initContent() {
		// Picks the logo_WxH.png asset that best fits the screen, scales it to cover the screen
		// and derives mSmallWidth; entries named otherwise, or whose size fails to parse, keep
		// width 0 and are skipped.
		String[] list = Utils.getAssetList("logo");
		int count = list.length;
		if (list != null && count > 0) {
			int[] w = new int[list.length];
			int[] h = new int[list.length];
			int i;
			int selected = -1;
			double selectedSize = 0;
			for (i = 0; i < count; i++) {
				String file = list[i];
				if (file.startsWith("logo_") && file.endsWith(".png")) {
					// For "logo_1080x1920.png" the text between the prefix and ".png" is
					// "1080x1920", giving w 1080 and h 1920.
					String[] size = file.substring(5, file.length() - 4).split("x");
					try {
						w[i] = Integer.parseInt(size[0]);
						h[i] = Integer.parseInt(size[1]);
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						w[i] = 0;
						h[i] = 0;
					}
				}
			}
			Display display = getWindowManager().getDefaultDisplay();
			double screenWidth = display.getWidth();
			double screenHeight = display.getHeight();
			for (i = 0; i < count; i++) {
				if (w[i] > 0) {
					// The score is 1 for a logo of the screen's aspect, less otherwise, then cubed
					// and weighted by scale. On a 720x1280 screen, 1080x1920 gives scale 0.667 and
					// score 0.667, while 540x960 gives scale 1.333 and score 0.9/1.333 = 0.675, so
					// the smaller file wins.
					double scale = Math.max(screenWidth / w[i], screenHeight / h[i]);
					double currentSize = screenWidth * screenHeight / (w[i] * h[i] * scale * scale);
					currentSize = currentSize * currentSize * currentSize;
					if (scale > 1)
						currentSize *= (0.9 / scale);
					else
						currentSize *= scale;
					if (selected == -1 || currentSize > selectedSize) {
						selected = i;
						selectedSize = currentSize;
					}
				}
			}

			// The shorter screen side is rounded down to one of the overlay sizes, e.g. 720
			// becomes 640, and anything under 320 becomes 240.
			mSmallWidth = (int) (screenWidth < screenHeight ? screenWidth : screenHeight);
			if (mSmallWidth >= 1536)
				mSmallWidth = 1536;
			else if (mSmallWidth >= 1152)
				mSmallWidth = 1152;
			else if (mSmallWidth >= 640)
				mSmallWidth = 640;
			else if (mSmallWidth >= 480)
				mSmallWidth = 480;
			else if (mSmallWidth >= 320)
				mSmallWidth = 320;
			else
				mSmallWidth = 240;

			mLogo = Utils.loadBitmap(this, "logo/" + list[selected]);
			Matrix m = new Matrix();
			// Taking the larger ratio makes the logo cover the whole screen; redraw centres it, so
			// any overflow on one axis is cropped evenly.
			float scale = (float)Math.max(screenWidth / mLogo.getWidth(), screenHeight / mLogo.getHeight());
			m.setScale(scale, scale);
			mLogo = Bitmap.createBitmap(mLogo, 0, 0, mLogo.getWidth(), mLogo.getHeight(), m, false);
			// With userRedraw true, redraw keeps retrying until the surface yields a canvas.
			redraw(true);
		} else {
			TextView text = new TextView(this);
			text.setText("There is no logo image.");
			text.setBackgroundColor(Color.BLACK);
			text.setTextColor(Color.WHITE);
			setContentView(text);
		}
	}
	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIThread.onCreateActivity(this);
		setFullScreen();
		mView = new SurfaceView(this);
		mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mView);
		// Runs the state machine in run() off the UI thread, until onDestroy clears the flag.
		mRunFlag = true;
		new Thread(this).start();
	}
	// ---------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		mRunFlag = false;
		UIThread.onDestroyActivity(this);
		if (mErrorBox != null) {
			mErrorBox.dismiss();
			mErrorBox = null;
		}
		super.onDestroy();
	}
	// ---------------------------------------------------------------------------------------------------------------
	public void redraw(boolean userRedraw) {
		// Paints the centred logo and, from STATE_LOGO on, the top band with the title and the
		// bottom-right overlay. lockCanvas returns null while the surface is not ready; with
		// userRedraw the loop retries every 20 ms until a frame is posted, otherwise it makes one
		// attempt.
		SurfaceHolder holder = mView.getHolder();
		Canvas canvas = null;
		for (;;) {
			try {
				canvas = holder.lockCanvas(null);
				synchronized (holder) {
					if (canvas != null) {
						canvas.drawBitmap(mLogo, (mView.getWidth() - mLogo.getWidth()) / 2, (mView.getHeight() - mLogo.getHeight()) / 2, null);
						if (mState > STATE_LOAD_LOGO) {
							if (mTop != null) {
								canvas.drawBitmap(mTop, 0, 0, mPaint);
								final float h = mTop.getHeight();
								float fontSpacing = mPaint.getFontSpacing();
								float textBaseline = (h - fontSpacing) / 2 - mPaint.ascent();
								// setColor also replaces alpha, so the current alpha is shifted
								// back into the top byte to keep the fade level.
								mPaint.setColor(mPaint.getAlpha() << 24 | 0xFFFFFF);
								// The title is drawn twice: a white copy shifted down by 2*h/192,
								// then the darker copy on top at textBaseline, which centres one
								// line of text in the band of height h.
								canvas.drawText(mText, h / 2, 2 * h / 192 + textBaseline, mPaint);
								mPaint.setColor(mPaint.getAlpha() << 24 | 0x231F20);
								canvas.drawText(mText, h / 2, textBaseline, mPaint);
							}
							if (mBottom != null)
								canvas.drawBitmap(mBottom, mView.getWidth() - mBottom.getWidth(), mView.getHeight() - mBottom.getHeight(), mPaint);
						}
					}
				}
			} finally {
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}
			try {
				// This pause also paces run(), which calls redraw on every pass.
				Thread.sleep(20);
			} catch (Throwable e) {
			}
			if (!userRedraw || canvas != null)
				break;
		}
	}
	// ---------------------------------------------------------------------------------------------------------------
	public void onPrepareError() {
		// Once the state is set, no case in run() matches, so the loop only keeps repainting until
		// onDestroy.
		mState = STATE_ERROR;
		// Called from the run thread, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mErrorBox = UIMessageBox.showError(R.string.err_libs, R.string.exit, 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIThread.getCurActivity().finish();
					}
				});
			}
		});
	}
	// ---------------------------------------------------------------------------------------------------------------
	@SuppressLint("DefaultLocale")
	@Override
	public void run() {
		// Any throwable, including InterruptedException from the sleeps, ends the loop and the
		// thread silently.
		try {
			mPaint.setAntiAlias(true);
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			// mLogo must exist before the first redraw, so the logo is loaded here before the loop
			// starts.
			initContent();
			long startTime = System.currentTimeMillis();
			while (mRunFlag) {
				redraw(false);
				long dt = System.currentTimeMillis() - startTime;
				switch(mState) {
				case STATE_LOAD_LIBS:
					try {
						System.loadLibrary("starter");
						// A throwable from either load, or prepare returning false, leaves mState
						// unchanged and takes the error path below.
						if (UIThread.prepare()) {
							System.loadLibrary("1cem");
							mState = STATE_INIT;
						}
					} catch (Throwable e) {
					}
					if (mState != STATE_INIT)
						onPrepareError();
					break;
				case STATE_INIT:
					if (dt >= TIMEOUT_INIT) {
						UIThread.create(this);
						startTime = System.currentTimeMillis();
						mState = STATE_LOAD_LOGO;
					} else {
						// At dt 300 it sleeps 650 ms; with 20 ms or less left it just loops again.
						if (TIMEOUT_INIT - dt > 20)
							Thread.sleep(TIMEOUT_INIT - dt);
					}
					break;
				case STATE_LOAD_LOGO:
					// Also waits while UIThread.sInitApp is true, polling every TIMEOUT_LOAD_LOGO
					// ms.
					if (dt >= TIMEOUT_LOAD_LOGO && !UIThread.sInitApp) {
						mPaint.setAlpha(0);
						// With mSmallWidth 640 this loads "logo/top_640.png".
						mTop = Utils.loadEmbededBitmap(this, "logo/top_" + mSmallWidth + ".png");
						mBottom = Utils.loadEmbededBitmap(this, "logo/bottom_" + mSmallWidth + ".png");
						mText = Utils.loadString("IDS_MAINFRAME").toUpperCase() + " 8.3";
						final float h = mTop.getHeight();
						final float availableWidth = mTop.getWidth() - 3 * h;
						float w = mPaint.measureText(mText);
						// The text is scaled so its width equals the band width minus 3h: text
						// measuring 400 px at size 20 with 600 px available becomes size 30.
						mPaint.setTextSize(mPaint.getTextSize() * availableWidth / w);
						startTime = System.currentTimeMillis();
						mState = STATE_LOGO;
					} else {
						Thread.sleep(TIMEOUT_LOAD_LOGO);
					}
					break;
				case STATE_LOGO:
					if (dt >= TIMEOUT_LOGO) {
						mPaint.setAlpha(255);
						startTime = System.currentTimeMillis();
						mState = STATE_WAIT;
					} else {
						// Alpha rises linearly, e.g. dt 150 gives 127.
						mPaint.setAlpha((int)(255 * dt / TIMEOUT_LOGO));
					}
					break;
				case STATE_WAIT:
					Thread.sleep(100);
					break;
				}
			}
		} catch (Throwable e) {
		}
	}
	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-picks and rescales the logo and recomputes mSmallWidth for the new screen size;
		// overlays loaded earlier are not reloaded.
		initContent();
	}
	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
	}
	// ---------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		mPaused = false;
		// Runs the FormImpl.start that checkIfPaused deferred, once.
		if (mStartFormActivityAfterPause) {
			mStartFormActivityAfterPause = false;
			FormImpl.start();
		}
		super.onResume();
	}
	// ---------------------------------------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}
	// ---------------------------------------------------------------------------------------------------------------
	boolean checkIfPaused() {
		// When paused, returns true and records that FormImpl.start should run on the next
		// onResume.
		if (mPaused)
			mStartFormActivityAfterPause = true;
		return mPaused;
	}
}
