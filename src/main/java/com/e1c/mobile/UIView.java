/*
 * Native-backed view: each instance holds a native handle and reports touches, layout changes,
 * long presses and form button clicks to native methods keyed by it. Its background is a
 * GradientDrawable that the border, corner and colour setters edit in place. Focus is virtual:
 * getFocus sets mVirtualFocus, and checkTapping, after each reported touch, decides whether a tap
 * should make native code hide the keyboard. A child can forward its touches to a parent UIView.
 * That parent holds back a DOWN for the tap timeout through DelayObject, so a drag beyond the
 * touch slop discards it unseen.
 */
package com.e1c.mobile;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

public class UIView extends SelfDrawingView implements View.OnClickListener, IView {
	/**
	 * Zero means not yet read; clearDelayEvents fills it on first use, which is the first DOWN,
	 * before any MOVE is checked against it.
	 */
	static int sScaledTouchSlop;  
	boolean mVirtualFocus;
	boolean mTapped;
	/**
	 * Zero after dettachNative, which makes onTouchEvent skip the native report.
	 */
	long mNativeView;
	DelayObject mDelayObject;
	boolean mSendToParent;
	int mBorderWidth;
	int mCornerRadius;
	int mBorderColor;
	/**
	 * Shared scratch point returned by ancestorOffset, so callers must read it before the next
	 * call from any view.
	 */
	static Point sTmpPoint = new Point();
	/**
	 * Cleared by UIView2 when clipPath throws; from then on setCornerRadius keeps every view's
	 * corners square.
	 */
	static boolean sClipPathSupported= true;
	
	public static IView create(long aNativeView) {
		return(new UIView(aNativeView));
	}
	/**
	 * The background must stay a GradientDrawable, because setBorder, setCornerRadius and
	 * setBackgroundColor cast getBackground to it.
	 */
	private void initBackground() {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.RECTANGLE);
	    d.setColor(Color.TRANSPARENT);
	    setBackgroundDrawable(d);
	}
	/**
	 * The view starts invisible until setVisible(true), and takes the activity tracked by UIThread
	 * as its context.
	 */
	public UIView(long aNativeView) {
		super(UIThread.getCurContext());
		mNativeView = aNativeView;
		setVisibility(View.INVISIBLE);
		initBackground();
	}
	@Override
	public void setVisible(boolean aVisible) {
		setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
	}
	@Override
	public boolean requestFocus(int aDirection, Rect aPreviouslyFocusedRect) {
		return getFocus();
	}
	public native void NativeRequestHideKeyboard();
	public static void hideKeyboard() {
		if(FormImpl.sActivity != null) {
			FormImpl.sActivity.hideKeyboard();
		}
	}
	@Override
	public boolean getFocus() {
		if(mTapped) {
			mTapped = false;
			NativeRequestHideKeyboard();
		} else {
			mVirtualFocus = true;
		}
		return isFocusable();
	}
	@Override
	public void clearFocus() {
		mVirtualFocus = false;
	}
	private void setBorder(int aWidth, int aColor) {
		GradientDrawable d = (GradientDrawable)getBackground();
	    d.setStroke(aWidth, aColor);	    
	}
	@Override
	public void setBorderWidth(int aWidth) {
		mBorderWidth = aWidth;
		setBorder(aWidth, mBorderColor);		
		// Padding equal to the border width keeps content inside the stroke; a width of 2 insets
		// all four sides by 2.
		setPadding(aWidth, aWidth, aWidth, aWidth);
	}
	@Override
	public void setBorderColor(int aColor) {
		mBorderColor = aColor;
		setBorder(mBorderWidth, aColor);
	}
	@Override
	public void setCornerRadius(int aRadius) {
		// The background is drawn one pixel rounder than the stored radius that UIView2 clips
		// with; aRadius 8 gives a background radius of 9 and a clip radius of 8.
		if(aRadius <= 0 || !sClipPathSupported) {
			mCornerRadius = 0;
			((GradientDrawable)getBackground()).setCornerRadius(0);
		} else {
			mCornerRadius = aRadius;
			((GradientDrawable)getBackground()).setCornerRadius(mCornerRadius + 1);
		}
	}
	@Override
	public void setBackgroundColor(int aColor) {
		((GradientDrawable)getBackground()).setColor(aColor);
	}
	/**
	 * Walks the whole parent chain; the result is false for the view itself.
	 */
	public boolean isAncestor(UIView aView) {
		boolean result = false;
		ViewParent parent = getParent();
		while(parent != null) {
			if(parent == aView) {
				result = true;
				break;
			}
			parent = parent.getParent();
		}
	    return(result);
	}
	/**
	 * aAncestor must be a real ancestor, since the loop stops only on reaching it. Each step adds
	 * the view's left and top minus its parent's scroll. A child at (10, 20) whose direct parent
	 * is the ancestor, scrolled by (0, 5), yields (10, 15).
	 */
	protected Point ancestorOffset(UIView aAncestor) {
		View current = this;
		sTmpPoint.set(0, 0);
		do {
			ViewParent parent = current.getParent();
			sTmpPoint.offset(current.getLeft() - ((View)parent).getScrollX(), current.getTop() - ((View)parent).getScrollY());
			current = (View)parent;
		} while (current != aAncestor);
		return(sTmpPoint);
	}
	/**
	 * A DOWN drops any held event and holds a copy for the tap timeout. An UP before the timeout
	 * delivers the held DOWN and then the UP. A MOVE beyond the slop, or a CANCEL, drops the held
	 * DOWN and is swallowed.
	 */
	public boolean postDelayedTouchEvent(MotionEvent aEvent) {
		boolean result = true;
		int action = aEvent.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			clearDelayEvents();
			mDelayObject = new DelayObject(aEvent);
			postDelayed(mDelayObject, ViewConfiguration.getTapTimeout());
			break;
		case MotionEvent.ACTION_UP:
			if(mDelayObject != null) {
				mDelayObject.run();
				clearDelayEvents();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(mDelayObject != null) {
				if(mDelayObject.isOutSlop(aEvent)) {
					clearDelayEvents();
					return(result);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if(mDelayObject != null) {
				clearDelayEvents();
				return(result);
			}
			break;
		default:
			break;
		}
		// Events arriving while a DOWN is held are consumed undelivered, including moves within
		// the slop.
		if(mDelayObject == null) {
			result = onTouchEvent(aEvent);
		}
		return(result);
	}
	final class DelayObject implements Runnable {
		MotionEvent mEvent;
		
		DelayObject(MotionEvent aEvent) {
			// A copy is taken because the caller's event may be recycled after dispatch.
			mEvent = MotionEvent.obtain(aEvent);
		}
		
		@Override
		public synchronized void run() {
			// mEvent is null after free or an earlier run, so a second run delivers nothing.
			if(mEvent != null) {
				onTouchEvent(mEvent);
				mEvent.recycle();
				mEvent = null;
			}
			// Once the held DOWN is delivered, it no longer holds back the events after it.
			if(mDelayObject == this) {
				clearDelayEvents();
			}
		}
		public synchronized void free() {
			if(mEvent != null) {
				mEvent.recycle();
				mEvent = null;
			}
		}		
		public synchronized boolean isOutSlop(MotionEvent aEvent) {
			// The slop is checked per axis, not by distance: with a slop of 8, a move of 7 and 7
			// stays inside although its distance is about 9.9.
			return(mEvent != null && (
					Math.abs(aEvent.getX() - mEvent.getX()) > sScaledTouchSlop || Math.abs(aEvent.getY() - mEvent.getY()) > sScaledTouchSlop
					));
		}
	}
	void clearDelayEvents() {
		if(sScaledTouchSlop == 0) {
			ViewConfiguration vc = ViewConfiguration.get(getContext());
			sScaledTouchSlop = vc.getScaledTouchSlop();
		}
		if(mDelayObject != null) {
			// The pending callback is removed only when the view has a handler; the held copy is
			// recycled either way.
			Handler handler = getHandler();
			if(handler != null) {
				handler.removeCallbacks(mDelayObject);
			}
			mDelayObject.free();
			mDelayObject = null;
		}
	}
	public void setSendTouchesToParent(boolean aSendToParent) {
		mSendToParent = aSendToParent;
	}
	public native void NativeOnTouchEvent(long aNativeView, int aActionCode, int aPointerId, int[] aIds, int[] aXs, int[] aYs, long aTime);
	/**
	 * Any action clears mTapped. An ending action under virtual focus clears that focus and asks
	 * for the keyboard to be hidden; otherwise it marks a tap for the next getFocus.
	 */
	void checkTapping(int aActionCode) {
		mTapped = false;
		if(aActionCode == MotionEvent.ACTION_UP || aActionCode == MotionEvent.ACTION_POINTER_UP || aActionCode == MotionEvent.ACTION_CANCEL) {
			if(mVirtualFocus) {
				mVirtualFocus = false;
				NativeRequestHideKeyboard();
			} else {
				mTapped = true;
			}
		}
	}
	@Override
    public boolean onTouchEvent(MotionEvent aEvent) {
		// Forwarded events are shifted in place into the parent's coordinates, and this view sends
		// no native report for them.
		if(mSendToParent) {
			ViewParent parent = getParent();
			if(parent instanceof UIView) {
				UIView parentView = (UIView)parent;
				Point ofs = ancestorOffset(parentView);
				aEvent.offsetLocation(ofs.x, ofs.y);				
				return(parentView.postDelayedTouchEvent(aEvent));
			}
		}
		// The superclass handling runs, but its result is ignored: the view always consumes the
		// event.
		super.onTouchEvent(aEvent);
		if(mNativeView != 0) {
			int action = aEvent.getAction();
			long time = aEvent.getEventTime();
			int count = aEvent.getPointerCount();
			int actionCode = action & MotionEvent.ACTION_MASK;
			// The pointer index comes from the high bits: a second finger down gives action
			// 0x0105, so actionCode is 5 and the index is 1.
			int pointerIndex = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (count > 0) {
				int[] ids = new int[count];
				int[] xs = new int[count];
				int[] ys = new int[count];

				for (int i = 0; i < count; i++) {
					ids[i] = aEvent.getPointerId(i);

					// Coordinates are truncated to whole pixels.
					xs[i] = (int) aEvent.getX(i);
					ys[i] = (int) aEvent.getY(i);
				}
			    NativeOnTouchEvent(mNativeView, actionCode, pointerIndex, ids, xs, ys, time);
			    checkTapping(actionCode);
			}
		}
        return(true);
    }
	public native void NativeOnLongPress(long aNativeView);
	@Override
	public boolean performLongClick() {
		NativeOnLongPress(mNativeView);
		return(true);
	}
	public native void NativeOnLayout(long aNativeView, int aLeft, int aTop, int aRight, int aBottom);
	@Override
	protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
		// Only changed bounds are reported, in the parent's coordinates.
		if(aChanged) {
			NativeOnLayout(mNativeView, aLeft, aTop, aRight, aBottom);
		}
	}
	@Override
	public void traceViews(int aDepth) {
	    // Each trace line is prefixed with one bar per depth level, and every child is assumed to
	    // implement IView.
	    String tmp = "";
	    int i;
		for(i = 0; i < aDepth; ++i) {
			tmp += "|";
		}
		Utils.trace(tmp + aDepth + ": " + this + ", NView=0x" + Long.toHexString(mNativeView) + " vis=" + getVisibility() + 
			", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
		int count = getChildCount();
		for(i = 0; i < count; ++i) {
			((IView)getChildAt(i)).traceViews(aDepth + 1);
		}
	}
	@Override
	public void dettachNative() {
		mNativeView = 0;
	}
	@Override
	public void attachViewToParent(View aChild, int aIndex, ViewGroup.LayoutParams aLayoutParams) {
		super.attachViewToParent(aChild, aIndex, aLayoutParams);
	}
	@Override
	public void detachViewFromParent(View aChild) {
		super.detachViewFromParent(aChild);
	}
	@Override
	public boolean isParent(View aView) {
		return(aView != null && aView == getParent());
	}
    public native String NativeGetButtonName(long aNativeView, boolean aPositive);
    public native void NativeOnButtonPressed(long aNativeView, boolean aPositive);
	@Override
	public void onClick(View aView) {
		// Clicks on views other than the two form buttons are ignored.
		if(aView.getId() == R.id.formPositiveButton) {
			NativeOnButtonPressed(mNativeView, true);
		} else if(aView.getId() == R.id.formNegativeButton) {
			NativeOnButtonPressed(mNativeView, false);
		}
	}
	public void setButtons(FormImpl aForm) {
		aForm.setButtons(NativeGetButtonName(mNativeView, true), NativeGetButtonName(mNativeView, false), mNativeView, this);
	}
	@Override
	public void updateButtons() {
		// Only the view currently set as the form's content refreshes the buttons.
		if(FormImpl.sContentView == this) {
			setButtons(FormImpl.sActivity);
		}
	}
	@Override
	public void focusableViewAvailable(View aView) {}
}
