/*
 * Wraps a WebView for a native view handle: it reports page-load events to native callbacks, loads
 * HTML from strings or files, draws a bordered, optionally rounded frame, and decides when a touch
 * drag should scroll this view instead of its parents. The constructor installs a GradientDrawable
 * background that the border, corner and colour setters later cast and change, so that background
 * must stay in place. onInterceptTouchEvent, onTouchEvent and dispatchTouchEvent share the last
 * touch position, the active pointer, the start time and the dragged/scroll-enabled flags, and
 * onMove decides when a drag begins.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileReader;
import java.io.IOException;

@SuppressLint("ViewConstructor")
class UIWeb extends WebView  implements IView 
{    
    /**
     * Cleared the first time clipPath throws in onDraw; being static, it then makes every instance
     * fall back to square corners through setCornerRadius.
     */
    static boolean sClipPathSupported = true;
    /**
     * One static 10000-char buffer that loadFile fills chunk by chunk, shared by all instances.
     */
    static char [] sBuffer = new char[10000];
    
    /**
     * Radius used by onDraw for the rounded clip; 0 selects a plain rectangular clip.
     */
    int mCornerRadius;
    int mBorderWidth;
    int mBorderColor;
    
    /**
     * Pixel distance a move must exceed before onMove counts it as a drag, unless the tap timeout
     * has already passed.
     */
    int mScaledTouchSlop;
    float mLastMotionX;
    float mLastMotionY;
    long mStartMotionTime;
    /**
     * Id of the pointer being tracked; while it is INVALID_POINTER, onMove does nothing.
     */
    int mPointerId = INVALID_POINTER;
    /**
     * Set by onMove once the finger moves in a direction this view can still scroll; while set,
     * parents are asked not to intercept touches.
     */
    boolean mIsDragged;
    /**
     * Set on ACTION_DOWN in onInterceptTouchEvent and cleared by cancelDragging; it gates both
     * interception of the final UP and the replay in dispatchTouchEvent.
     */
    boolean mScrollEnabled;
    /**
     * Cleared before each dispatch and set by onTouchEvent, so dispatchTouchEvent can tell whether
     * onTouchEvent ran.
     */
    boolean mOnTouchCalled;
    
    final static int INVALID_POINTER = -1;
    
    /**
     * Handle passed back to every native callback; dettachNative sets it to 0.
     */
    long mNativeView;
    
    // C++ callbacks
    static native void NativeOnLoadStarting(long aNativeView, String aUrl);
    static native void NativeOnLoadStarted(long aNativeView, String aUrl);
    static native void NativeOnLoadComplete(long aNativeView, String aUrl);
    
    public static IView create(long aNativeView)
    {
        return new UIWeb(aNativeView);
    }

    @SuppressLint("SetJavaScriptEnabled")
	public UIWeb(long aNativeView)
    {
        super(UIThread.getCurContext());
        mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mNativeView = aNativeView;
        getSettings().setJavaScriptEnabled(true); 
        getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls is looked up by reflection, and any failure is ignored, which
        // leaves the zoom controls visible.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            try
            {
                java.lang.reflect.Method m = WebSettings.class.getMethod("setDisplayZoomControls", boolean.class);
                m.invoke(getSettings(), false);
            }
            catch (Throwable e)
            {
            }
        }
        setWebViewClient(new WebViewClient() {
           @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               // Returning true stops the WebView from following links itself; the native side
               // only receives the URL and decides what to load.
               NativeOnLoadStarting(UIWeb.this.mNativeView, url);
               return true;
           }

           @Override 
           public void onPageStarted(WebView view, String url, Bitmap favicon)
           {  
               NativeOnLoadStarted(UIWeb.this.mNativeView, url); 
           }
           
           @Override 
           public void onPageFinished(WebView view, String url)
           {  
               NativeOnLoadComplete(UIWeb.this.mNativeView, url); 
           }

        });
        
        setWebChromeClient(new WebChromeClient());
        
        // Must run before any border, corner or colour setter, because they all cast
        // getBackground() to GradientDrawable.
        initBackground();
    }
    
    private void initBackground()
    {
        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // Transparent fill, so nothing is painted behind the page until setBackgroundColor sets a
        // colour.
        background.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(background);
    }

    public String getUserAgent()
    {
        return getSettings().getUserAgentString();
    }
    
//// IView implementation   
    
    public void loadHTMLString(String aData)
    {
        super.loadDataWithBaseURL(null, aData, "text/html", null, null);        
    }
    
    /**
     * Maps an extension through MimeTypeMap, e.g. "xml" to its registered type; a null or empty
     * result falls back to "text/html", the only entry of supportedBaseTypes that is used.
     */
    static String getMimeTypeFromExtension(String aExt)
    {
        String supportedBaseTypes[] = { "text/html", "text/xml", "text/plain" };
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(aExt);
        if (mimeType == null || mimeType.length() == 0)
            mimeType = supportedBaseTypes[0]; //TODO: Use file type detection
        return mimeType;
    }

    public void loadData(String aData, String aType)
    {
        // aType is a file extension, not a MIME type, and the data is labelled UTF-8 with no base
        // URL.
        super.loadDataWithBaseURL(null, aData, getMimeTypeFromExtension(aType), "utf-8", null);
    }
    
    /**
     * Reads the whole file into memory, then loads it as UTF-8 data; a 25000-char file takes reads
     * of 10000, 10000 and 5000 chars before -1 ends the loop. Any exception, such as a missing
     * file, closes the reader and returns false without loading anything.
     */
    public boolean loadFile(String aName, String aType)
    {
        FileReader reader = null;
        try
        {
            reader = new FileReader(aName);
            StringBuilder builder = new StringBuilder();
            while (true)
            {
                int charsRead = reader.read(sBuffer);
                if (charsRead == -1) 
                    break;
                builder.append(sBuffer, 0, charsRead);
            }
            // Closed on the success path here; the catch block closes it when reading fails.
            reader.close();
            super.loadDataWithBaseURL(null, builder.toString(), getMimeTypeFromExtension(aType), "utf-8", null);
            return true;
        }
        catch (Exception e)
        {
            if (reader != null)
                try
                {
                    reader.close();
                }
                catch (IOException fe)
                {
                }
            return false;
        }
    }
    
    public void setVisible(boolean aVisible)
    {
        // INVISIBLE rather than GONE, so the view keeps its place in layout.
        setVisibility(aVisible ? VISIBLE : INVISIBLE);
    }
    
    public boolean getFocus()
    {
        return super.requestFocus();
    }
    
    public void traceViews(int aLevel)
    {
        // Prefixes one bar per level, so level 2 traces as "||2: " followed by the view.
        String tmp = "";
        for (int i = 0; i < aLevel; i++)
            tmp += "|";
        Utils.trace(tmp + aLevel + ": " + this);
    }
    
    public void dettachNative()
    {
        mNativeView = 0;    
    }
    
    public void attachViewToParent(View aView, int aIndex, ViewGroup.LayoutParams aLayoutParams)
    {
        super.attachViewToParent(aView, aIndex, aLayoutParams);
    }    
    
    public void detachViewFromParent(View aView)
    {
        super.detachViewFromParent(aView);
    }
    
    public boolean isParent(View aView)
    {
        // Only the direct parent counts; null never matches.
        return aView != null && aView == getParent();
    }
    
    private void setBorder(int aWidth, int aColor)
    {
        final GradientDrawable background = (GradientDrawable)getBackground();
        background.setStroke(aWidth, aColor);
    }
    
    public void setBorderWidth(int aWidth)
    {
        mBorderWidth = aWidth;
        
        setBorder(aWidth, mBorderColor);
        // Padding equal to the stroke width keeps page content inside the border, matching the
        // inset onDraw clips to.
        setPadding(aWidth, aWidth, aWidth, aWidth);
    }
    
    public void setBorderColor(int aColor)
    {    
        mBorderColor = aColor;
        // The stored width is reused, so a colour set first stays invisible until a width is set.
        setBorder(mBorderWidth, aColor);
    }

    public void setCornerRadius(int aRadius)
    {
        // A radius of zero or less, or a device where clipPath failed, gives square corners on
        // both the drawable and the clip.
        if (aRadius <= 0 || !sClipPathSupported) 
        {
            mCornerRadius = 0;
            final GradientDrawable background = (GradientDrawable)getBackground();
            background.setCornerRadius(0);
        }
        else
        {
            // Check that gradient is antialiasing to avoid border overlapping
            mCornerRadius = aRadius;
            final GradientDrawable background = (GradientDrawable)getBackground();
            // The drawable gets one pixel more than the clip, e.g. radius 8 clips content at 8
            // while the border curves at 9.
            background.setCornerRadius(mCornerRadius + 1);
        }
    }

    public void setBackgroundColor(int aColor)
    {
        final GradientDrawable background = (GradientDrawable)getBackground();
        background.setColor(aColor);
        // The page itself takes the colour too, so it does not cover the background in white.
        super.setBackgroundColor(aColor);
    }

    public void updateButtons()
    {
        // Only logs a warning; nothing else happens.
        Utils.warning(this + ".updateButtons()");
    }
    
    
	public void onDraw(Canvas aCanvas)
	{
		// The canvas in onDraw is in scrolled content coordinates, so the clip is shifted by the
		// scroll; with border 2 and scrollY 500 the clip's top edge is 502.
		final int scrollX = getScrollX();
		final int scrollY = getScrollY();

		if (mCornerRadius > 0)
		{
		    try
		    {
		        aCanvas.clipPath(Utils.getRoundRect(
		            mBorderWidth + scrollX, mBorderWidth + scrollY, getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY, mCornerRadius)
		        );
		    }
		    catch (UnsupportedOperationException e)
		    {
		        // The static flag is set first so setCornerRadius zeroes the radius, then this
		        // same frame is clipped to a rectangle.
		        sClipPathSupported = false;
		        setCornerRadius(0);
		        aCanvas.clipRect(mBorderWidth + scrollX, mBorderWidth + scrollY, getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY);
		    }
		}
		else
		    aCanvas.clipRect(mBorderWidth + scrollX, mBorderWidth + scrollY, getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY);
		super.onDraw(aCanvas);
	}
	
	public void cancelDragging()
	{
        mIsDragged = false;
        mScrollEnabled = false;
        mPointerId = INVALID_POINTER;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
        // A copy is taken before dispatch, so the replay below sends an untouched event; it is
        // recycled on every path.
        MotionEvent customEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
	    mOnTouchCalled = false;
        boolean result = super.dispatchTouchEvent(event);
        // Sometimes touch event is not propagated to onTouch
        if ((!mOnTouchCalled) && mIsDragged && mScrollEnabled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE))
        {
            // Replays the copy so onMove or cancelDragging still see moves and the closing UP of a
            // drag.
            result = this.onTouchEvent(customEvent);
        }
        customEvent.recycle();
        return result;
	}
	
    protected void onSecondaryPointerUp(MotionEvent ev)
    {
        // Pulls the index of the lifted pointer out of the action bits of an ACTION_POINTER_UP
        // event.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mPointerId)
        {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = ev.getX(newPointerIndex);
            mLastMotionY = ev.getY(newPointerIndex);
            mPointerId = ev.getPointerId(newPointerIndex);
        }
    }

	void onMove(MotionEvent ev)
	{
	    // Runs only while a pointer is tracked and no drag has started; once mIsDragged is set,
	    // nothing here changes until cancelDragging.
	    if (mPointerId != INVALID_POINTER && !mIsDragged)
	    {
            final int pointerIndex = ev.findPointerIndex(mPointerId);
            final float x = ev.getX(pointerIndex);
            final float y = ev.getY(pointerIndex);
            
            // Range minus extent is the largest scroll offset; content 2000 tall in an 800 view
            // gives 1200.
            int scrollXRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent(); 
            int scrollYRange = computeVerticalScrollRange() - computeVerticalScrollExtent();
            if (scrollYRange > 0)
            {
                final int verticalOffset = computeVerticalScrollOffset();

                final int deltaY = (int) (y - mLastMotionY);
                if (deltaY != 0)
                {
                    // A drag counts only if the content can move that way: finger down with offset
                    // above 0, or finger up with offset below range-1. Otherwise the reference
                    // point moves to here, so a later drag is measured from the edge.
                    if ((deltaY > 0 && verticalOffset > 0) || 
                        (deltaY < 0 && verticalOffset < scrollYRange -1))
                    {
                        // Either a move beyond the slop or a hold longer than the tap timeout
                        // starts the drag.
                        if (Math.abs(deltaY) > mScaledTouchSlop || (ev.getEventTime() - mStartMotionTime > ViewConfiguration.getTapTimeout()))
                            mIsDragged = true;
                    }
                    else
                        mLastMotionY = y;
                }
            }
            
            if (scrollXRange > 0)
            {
                final int horizontalOffset = computeHorizontalScrollOffset();

                final int deltaX = (int) (x - mLastMotionX);
                if (deltaX != 0)
                {
                    if ((deltaX > 0 && horizontalOffset > 0) || 
                        (deltaX < 0 && horizontalOffset < scrollXRange - 1))
                    {
                        if (Math.abs(deltaX) > mScaledTouchSlop || (ev.getEventTime() - mStartMotionTime > ViewConfiguration.getTapTimeout()))
                            mIsDragged = true;
                    }
                    else
                        mLastMotionX = x;
                }            
            }
	    }
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
	    boolean result = true;
	    final boolean wasDragged = mIsDragged;
        final int action = ev.getActionMasked();
	    
	    // During a drag, moves reach the WebView's own handling and are intercepted only while
	    // scrolling is enabled.
	    if (action == MotionEvent.ACTION_MOVE && wasDragged)
	    {
	        super.onInterceptTouchEvent(ev);
	        result = mScrollEnabled;
	    }
	    else 
	    {
        switch (action)
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                {
                    onMove(ev);
                    break;
                }
            case MotionEvent.ACTION_DOWN:
                {
                    mLastMotionX = ev.getX();
                    mLastMotionY = ev.getY();
                    // Tracks the first pointer of the gesture and marks scrolling as allowed for
                    // it.
                    mPointerId = ev.getPointerId(0);
                    mStartMotionTime = ev.getEventTime();
                    mScrollEnabled = true;
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
                cancelDragging();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        
        if (mIsDragged)
        {
            // TODO: Fire cancel event to forbid scrolling parents
            
	        final ViewParent parent = getParent();
	        if (parent != null)
	        {
	            parent.requestDisallowInterceptTouchEvent(true);
	        }
        }
        
        super.onInterceptTouchEvent(ev);
        // Intercepts only the ACTION_UP that ends an enabled drag already under way, taking it
        // from child views.
        result = mScrollEnabled && wasDragged && action == MotionEvent.ACTION_UP;
        }
        return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
        final int action = ev.getActionMasked();
        mOnTouchCalled = true;
        // An ACTION_DOWN with edge flags skips tracking but is still passed to the WebView below.
        if (!((action == MotionEvent.ACTION_DOWN) && (ev.getEdgeFlags() != 0)))
        {
        switch (action)
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                {
                    // Ends the drag on UP or CANCEL; tracking then resets to INVALID_POINTER until
                    // the next DOWN.
                    if (mIsDragged)
                        cancelDragging();
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                {
                    onMove(ev);
                    break;
                }
            case MotionEvent.ACTION_DOWN:
                {
                    mLastMotionX = ev.getX();
                    mLastMotionY = ev.getY();
                    mPointerId = ev.getPointerId(0);
                    mStartMotionTime = ev.getEventTime();
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                    onSecondaryPointerUp(ev);
                    break;
        }
	    }
        
        if (mIsDragged)
        {
            final ViewParent parent = getParent();
            if (parent != null)
            {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

		// The WebView's own handling always runs and decides the return value, whatever was
		// tracked above.
		return super.onTouchEvent(ev);
	}
}
