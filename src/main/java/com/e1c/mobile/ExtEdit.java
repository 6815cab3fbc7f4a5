/*
 * Extends the platform text field so that a native control, identified by the handle passed to
 * setNativeControl, takes part in its focus, selection and Return handling, and adds
 * drag-to-scroll and fling scrolling. A focus request on an unfocused field is not granted at
 * once: the direction and rectangle are stored, the native side is notified, and getFocus later
 * performs the real request and shows the soft keyboard. Touch events feed the drag and velocity
 * state, and a Scroller drives flings frame by frame through computeScroll. The mMultiLine flag
 * selects vertical scrolling over the layout height or horizontal scrolling over the first line's
 * width.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;

class ExtEdit extends EditText {
    
    /**
     * Arguments of a deferred focus request, kept until getFocus uses them and resets them to
     * these defaults.
     */
    int mDir = View.FOCUS_DOWN;
    Rect mPrevRect;
    
    boolean mMultiLine;
    
    long mNativeControl;
    
    Velocity mVelocity;
    Scroller mAutoScroller;

    float mLastMotionX;
    float mLastMotionY;

    static final int INVALID_POINTER   = -1;
    
    /**
     * Id of the pointer driving the current drag, or INVALID_POINTER when no gesture is being
     * tracked.
     */
    int mPointerId = INVALID_POINTER;

    public ExtEdit(Context context) {
        super(context);
        init(context);
    }

    public ExtEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExtEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /* package */void init(Context context) {
            
        // mMultiLine is still false here, so a new field starts with single-line scrollbar and
        // fading settings until setMultiLine changes them.
        setPadding(3, 1, 2, 1);
        setLineSpacing(0, 1);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mAutoScroller = new Scroller(context);
        mVelocity = new Velocity(configuration);
        setVerticalScrollBarEnabled(mMultiLine);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setHorizontalFadingEdgeEnabled(!mMultiLine);
    }
    
    /* package */ void setNativeControl(long aNativeControl) {
        mNativeControl = aNativeControl;
    }
    
    /**
     * Set when showSoftInput returns false, so that the next window focus change tries to show the
     * keyboard once more.
     */
    boolean mShowKeyboard;
    
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The native side always gets the smaller offset first; a backward selection with start 7
        // and end 3 is reported as 3, 7.
        if (selEnd < selStart)
        	UIEdit.NativeOnSelectionChanged(mNativeControl, selEnd, selStart);
        else
        	UIEdit.NativeOnSelectionChanged(mNativeControl, selStart, selEnd);
    }
    
    private void showKeyboard(boolean show) {
        if (show) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (!imm.showSoftInput(this, 0))
                    mShowKeyboard = true;
            }
        }    	
    }
    
    public boolean getFocus()
    {
        // Replays the direction and rectangle saved by requestFocus, then clears them so a later
        // call without a new request uses FOCUS_DOWN and no rectangle.
        boolean res = super.requestFocus(mDir, mPrevRect);
        
        mDir = View.FOCUS_DOWN;
        mPrevRect = null;
        
        showKeyboard(res);
        
        return res;
    }
    
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        
        boolean res;
        
        // Only an already focused field is handled at once; otherwise the request goes to the
        // native side and false is returned until getFocus runs.
        if (isFocused())
        {
            res = super.requestFocus(direction, previouslyFocusedRect);
            
            showKeyboard(res);
        }
        else
        {
            mDir = direction;
            mPrevRect = previouslyFocusedRect;
            
            UIEdit.NativeOnRequestFocus(mNativeControl);
            
            res = false;
        }
        
        return res;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mShowKeyboard) {
            // The retry shows the keyboard only if the window gained focus and this field still
            // holds focus; the flag is cleared either way, so there is a single retry.
            showKeyboard(hasWindowFocus && isFocused());
            mShowKeyboard = false;
        } 
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Before a native handle is set (it is 0), focus changes touch neither the cursor nor the
        // native side.
        if (mNativeControl != 0) {
            setCursorVisible(focused);           	
            UIEdit.NativeOnFocusChanged(mNativeControl, focused);
        }
    }
    
    public void setMultiLine(boolean multiLine) {
        // Does nothing when the mode is unchanged, so repeated calls do not reset scrollbars,
        // fading edges or select-all-on-focus.
        if (mMultiLine != multiLine) {
            mMultiLine = multiLine;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                setHorizontalFadingEdgeEnabled(!multiLine);
            setVerticalScrollBarEnabled(multiLine);
            setVerticalFadingEdgeEnabled(multiLine);
            setSelectAllOnFocus(!multiLine);
            super.setSingleLine(!multiLine);
        }
    }
    
    public boolean isSingleLineEdit() {
    	return !mMultiLine;
    }
        
    @Override
    public void onEditorAction(int actionCode) {
        switch (actionCode) {
        // Next and Done both go to the native Return handler in place of the framework's default
        // action.
        case EditorInfo.IME_ACTION_NEXT:
        case EditorInfo.IME_ACTION_DONE:
            UIEdit.NativeOnReturnPressed(mNativeControl);
            break;
        default:
            super.onEditorAction(actionCode);
            break;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // if backPressed
        boolean clearFocus = keyCode == KeyEvent.KEYCODE_BACK;
        // The superclass result is returned unchanged, so Back still reaches the keyboard; focus
        // is reset after it only when this field has focus.
        boolean result = super.onKeyPreIme(keyCode, event);
        
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (hasFocus() && clearFocus)
                FormImpl.resetFocus(this);
        }
        
        return result;
    }
    
    public void focusableViewAvailable(View v) {
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res;
        
        // A disabled or multi-line field passes Enter to the framework, where it can insert a line
        // break.
        if (this.isEnabled() && !mMultiLine && keyCode == KeyEvent.KEYCODE_ENTER) {
            UIEdit.NativeOnReturnPressed(mNativeControl);
            res = true;
        }
        else
            res = super.onKeyUp(keyCode, event);
        
        return res;
    }

    @Override
    public boolean performLongClick() {
        // Switching the cursor off and on again resets its visibility before the framework's
        // long-click handling runs.
        setCursorVisible(false);
        setCursorVisible(true);
        return super.performLongClick();
    }    
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {

            mLastMotionX = event.getX();
            mLastMotionY = event.getY();
            mPointerId = event.getPointerId(0);
            mVelocity.start(event.getEventTime());

            // A new touch stops any fling still running, so the text halts under the finger.
            if (!mAutoScroller.isFinished())
            	mAutoScroller.abortAnimation();

            break;
        }

        case MotionEvent.ACTION_MOVE:
            if (mPointerId != INVALID_POINTER)   
            {           	
                final int pointerIndex = event.findPointerIndex(mPointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                final float deltaX = x - mLastMotionX;
                final float deltaY = y - mLastMotionY;
                // Each move asks whether there is room to scroll that way; if so the parent is
                // told not to intercept the gesture.
                startScrolling(deltaX, deltaY);

                mVelocity.shift(event.getEventTime(), deltaX, deltaY);

                mLastMotionX = x;
                mLastMotionY = y;
            }
            break;

        case MotionEvent.ACTION_UP:
            if (mPointerId != INVALID_POINTER) {  
                final int pointerIndex = event.findPointerIndex(mPointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                final float deltaX = x - mLastMotionX;
                final float deltaY = y - mLastMotionY;
                mVelocity.shift(event.getEventTime(), deltaX, deltaY);
                final float velocityX = mVelocity.getVelocityX();
                final float velocityY = mVelocity.getVelocityY();
                // The finger's velocity is negated because scrolling goes against the drag
                // direction.
                fling(-(int)velocityX, -(int)velocityY);
                
                mLastMotionX = x;
                mLastMotionY = y;
            }
            
        // ACTION_UP has no break and falls through to here, so every gesture ends with the pointer
        // cleared and velocity tracking stopped.
        case MotionEvent.ACTION_CANCEL:
            mPointerId = INVALID_POINTER;
            mVelocity.stop();
            break;

        case MotionEvent.ACTION_POINTER_UP:
            onSecondaryPointerUp(event);
            break;
        }

        boolean res;
        
        try {
            // Any Throwable from the framework's handling is swallowed, and the event is then
            // reported as not handled.
            res = super.onTouchEvent(event);
        } catch (Throwable e) {
            res = false;
        }
        
        return res;
    }
    
    protected void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mPointerId) {
            // When the tracked pointer lifts, tracking moves to the other of the first two
            // pointers: index 0 lifted gives index 1, otherwise index 0.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = ev.getX(newPointerIndex);
            mLastMotionY = ev.getY(newPointerIndex);
            mPointerId = ev.getPointerId(newPointerIndex);
            mVelocity.start(ev.getEventTime());
        }
    }
    
    boolean startScrolling(float dx, float dy, int dw, int dh)  {
        boolean startScrollIfNeeded = false;
        // dw and dh are the content's overflow beyond the visible area. With dh 300, dragging down
        // (dy > 0) at scrollY 0 returns false because the top is already showing; dragging up at
        // scrollY 100 returns true because 300 - 100 > 0.
        if ( mMultiLine && (dh > 0) && (dy != 0) ) {
        	 startScrollIfNeeded = (dy > 0) ? getScrollY() > 0 : dh - getScrollY() > 0;
        }
        else if ( !mMultiLine && (dw > 0) && (dx != 0) ) {
       	 startScrollIfNeeded = (dx > 0) ? getScrollX() > 0 : dw - getScrollX() > 0;
        }
        if (startScrollIfNeeded) {
            ViewParent parent = getParent();
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
        }
        return startScrollIfNeeded;
    }
    
    void startScrolling(float dx, float dy) {
        Layout layout = getLayout();
        if (layout != null)
	        startScrolling(dx, dy, 
	        		(mMultiLine ? layout.getWidth() : (int)layout.getLineWidth(0)) -
	        		(getWidth() - getPaddingRight() - getPaddingLeft()),
	        		layout.getHeight() -
	        		(getHeight() - getPaddingBottom()  - getPaddingTop()));
    }
    
    void fling(int velocityX, int velocityY) {
        if (velocityX != 0 || velocityY != 0) {
	        Layout layout = getLayout();
	        if (layout != null) {
	        	int maxx = (mMultiLine ? layout.getWidth() : (int)layout.getLineWidth(0)) -
	        		(getWidth() - getPaddingRight() - getPaddingLeft());
	        	int maxy = layout.getHeight() -
	        		(getHeight() - getPaddingBottom() - getPaddingTop());
	            // Called with the finger's velocities (the negated scroll velocities) in place of
	            // deltas, so only the sign matters here, deciding whether there is room to fling
	            // that way and claiming the gesture from the parent.
	            if (startScrolling(-velocityX, -velocityY, maxx, maxy)) {
		            // Negative overflow is clamped to 0, so content that fits cannot be flung past
		            // its origin.
		            mAutoScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, Math.max(0, maxx), 0, Math.max(0, maxy));
					invalidate();
	            }
	        }
        }
    }
    
    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame the fling is still running moves the view and posts another redraw, which
        // calls this method again until the Scroller finishes.
        if (mAutoScroller.computeScrollOffset()) {
            scrollTo(mAutoScroller.getCurrX(), mAutoScroller.getCurrY());
            postInvalidate();
        }
    }
    
    @Override
    public boolean onPreDraw() {
        // A pending layout is done before drawing, so the frame is drawn with the current layout.
        if (isLayoutRequested())
            layout(getLeft(), getTop(), getRight(), getBottom());
        return super.onPreDraw();
    }
}
