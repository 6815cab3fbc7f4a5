/*
 * Keeps one shared busy dialog for the app, counted through show(boolean, boolean): each show
 * raises sCount and each hide lowers it, and the dialog goes only when the count reaches zero. A
 * spinner appears 500 ms after it is requested, and a shown dialog disappears 100 ms after the
 * last hide. Both delays work by posting the dialog itself as a Runnable to a main-looper Handler,
 * and run then shows or dismisses according to mHiding. Activity callbacks drop or re-show the
 * dialog, and clear discards both the handler and the dialog.
 */
package com.e1c.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;

class Hourglass extends ProgressDialog implements Runnable {
	final static int HOURGLASS_APPEAR_TIMEOUT = 500;
	final static int HOURGLASS_DISAPPEAR_TIMEOUT = 100;
	
	static Handler    sHandler;
	static Hourglass  sDialog;
	static int        sCount;
	static String     sMessage;
	
	boolean           mHiding;
	boolean           mWithProgress;
	boolean           mShown;
	
	/**
	 * Key input is allowed only when no dialog exists, whether shown or still pending.
	 */
	public static boolean canProcessKeys() {
		return sDialog == null;
	}
	
	public static void clear() {
		if (sHandler != null) {
			sHandler.removeCallbacksAndMessages(null);
			sHandler = null;
		}
		if (sDialog != null) {
			sDialog.dismiss();
			sDialog = null;
		}
	}
	
	/**
	 * Unlike clear, this also resets the count, so the next show starts counting from zero.
	 */
	public static void free() {
		clear();
		sCount = 0;
	}
	
	public Hourglass(Context context) {
		super(context);
	}
	
	/**
	 * Depth-first search that returns the first ProgressBar found, or null.
	 */
	ProgressBar findProgressBar(ViewGroup aGroup) {
		ProgressBar result = null;
		int count = aGroup.getChildCount();
		for(int i = 0; i < count && result == null; i++) {
			View view = aGroup.getChildAt(i);
			if (view instanceof ProgressBar)
				result = (ProgressBar)view;
			else if (view instanceof ViewGroup)
				result = findProgressBar((ViewGroup)view);
		}
		return result;
	}
	
	TextView findTextView(ViewGroup aGroup) {
		TextView result = null;
		int count = aGroup.getChildCount();
		for(int i = 0; i < count && result == null; i++) {
			View view = aGroup.getChildAt(i);
			if (view instanceof TextView)
				result = (TextView)view;
			else if (view instanceof ViewGroup)
				result = findTextView((ViewGroup)view);
		}
		return result;
	}
	
	/**
	 * Halves the right margin and copies it to the left, so 20 becomes 10 on both sides. On API 17
	 * and later the same value is also set as the start and end margins through reflection, and
	 * any failure there is ignored.
	 */
	void fixLayoutParams(ProgressBar aBar) {
		ViewGroup.LayoutParams params = aBar.getLayoutParams();
		if (params instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)params;
			llp.rightMargin /= 2;
			llp.leftMargin = llp.rightMargin;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					Method method = LinearLayout.LayoutParams.class.getMethod("setMarginStart", int.class);
					method.invoke(llp, llp.leftMargin);
					method = LinearLayout.LayoutParams.class.getMethod("setMarginEnd", int.class);
					method.invoke(llp, llp.leftMargin);
				} catch(Throwable e) {
					
				}
			}
		}
	}
	
	@Override
	public void setView(View view) {
		super.setView(view);
		// The view must be a ViewGroup, or the cast throws.
		fixLayoutParams(findProgressBar((ViewGroup)view));
	}
	
	@Override
	public void setView(View  view,
						  int spacingLeft,
						  int spacingTop,
						  int spacingRight,
						  int spacingBottom) {
		super.setView(view, spacingLeft, spacingTop, spacingRight, spacingBottom);
		fixLayoutParams(findProgressBar((ViewGroup)view));
	}
	
	@Override
	public void setProgressStyle(int style) {
		mWithProgress = style == ProgressDialog.STYLE_HORIZONTAL;
		super.setProgressStyle(style);
	}
	
	@Override
	public void run() {
		// mHiding chooses between the delayed hide and the delayed show that were posted with this
		// dialog.
		if (mHiding) {
			dismiss();
			sDialog = null;
		} else {
			show();
		}
	}
	
	@Override
	public void show() {
		// mShown keeps a repeated show or dismiss from acting twice, and dismiss also clears any
		// pending hide flag.
		if (!mShown) {
			super.show();
			mShown = true;
		}
	}
	
	@Override
	public void dismiss() {
		if (mShown) {
			super.dismiss();
			mShown = false;
		}
		mHiding = false;
	}
	
    /**
     * A progress dialog appears at once, but a spinner is only posted, so work that ends within
     * 500 ms never displays it.
     */
    public static void show(boolean aWithProgress) {
		sDialog = new Hourglass(UIThread.getCurContext());
		sDialog.setCancelable(false);
		sDialog.setMessage(sMessage != null ? sMessage : "");
		if (aWithProgress) {
			sDialog.setIndeterminate(false);
			sDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			sDialog.show();
		} else {
			sDialog.setIndeterminate(true);
			sDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			sDialog.mHiding = false;
			if (sHandler == null)
				sHandler = new Handler(Looper.getMainLooper());
			sHandler.postDelayed(sDialog, HOURGLASS_APPEAR_TIMEOUT);
		}
	}
    
    public static void onDestroyActivity() {
    	if (sDialog != null) {
    		// In each of these states the dialog is dropped with clear; one that is not shown, not
    		// hiding and has no handler survives for onCreateActivity to show again.
    		if (sDialog.mHiding) {
    			clear();
    		} else if (sDialog.mShown) {
    			clear();
    		} else if (sHandler != null) {
    			clear();
    		}
    	}
    }
    
    public static void onCreateActivity() {
    	if (sDialog != null) {
    		sDialog.show();
    	}
    }
    
    /**
     * Shows a pending spinner at once instead of waiting out its delay, or completes a pending
     * hide immediately.
     */
    public static void onDialogShow() {
    	if (sDialog != null) {
    		if (sDialog.mHiding) {
    			clear();
    		} else {
    			if (!sDialog.mShown) {
    				if (sHandler != null)
    					sHandler.removeCallbacksAndMessages(null);
    				sDialog.show();
    			}
    		}
    	}
    }
    
	/**
	 * Two show(true) calls set sCount to 2; the first hide lowers it to 1 and changes nothing, and
	 * the second reaches 0 and hides. A show while a hide is pending cancels that hide, and a
	 * request for a different style replaces the dialog. Any exception is only logged.
	 */
	public static void show(boolean aShow, boolean aWithProgress) {
		try {
			if (!aShow && --sCount <= 0) {
				if (sDialog != null) {
					if (sDialog.mShown) {
						sDialog.mHiding = true;
						if (sHandler == null)
							sHandler = new Handler(Looper.getMainLooper());
						sHandler.postDelayed(sDialog, HOURGLASS_DISAPPEAR_TIMEOUT);
					} else {
						// A dialog not yet shown is discarded directly, which also cancels its
						// pending appearance.
						clear();
					}
				}
			} else if (aShow) {
				if (sDialog != null) {
					if (sDialog.mHiding) {
						if (sHandler != null)
							sHandler.removeCallbacksAndMessages(null);
						sDialog.mHiding = false;
					}
					if (sDialog.mWithProgress != aWithProgress) {
						clear();
					}
				}
				if (sDialog == null) {
					show(aWithProgress);
				}
				sCount++;
			}
		} catch (Throwable e) {
			Utils.error("Hourglass.show(), " + e.toString());
		}
	}

	public static void setMessageStatic(String aMessage) {
		sMessage = aMessage;
		if (sDialog != null)
			sDialog.setMessage(aMessage);
	}
	
	/**
	 * Negative values are ignored, and a spinner is replaced by a horizontal dialog before the
	 * value is set.
	 */
	public static void setProgressStatic(int aProgress) {
		if (sDialog != null && aProgress >= 0) {
			if (!sDialog.mWithProgress) {
				clear();
				show(true);
			}
			sDialog.setProgress(aProgress);
		}
	}
}
