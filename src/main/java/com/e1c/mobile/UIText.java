/*
 * Shows text for native code in a TextView with a GradientDrawable background that the border,
 * corner and colour setters change. Text comes from setText, which keeps the string in mText for
 * onLayout to apply again, or from a file read by setTextFromFile. Calls that would add, remove,
 * attach or detach children only log a warning. onDraw clips to the area inside the border,
 * rounded while clip paths work, before the base class draws the text.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileReader;
import java.io.IOException;

public class UIText extends TextView implements IView
{
	public static IView create(long aNativeView)
	{
		return new UIText(aNativeView);
	}
	
	private void initBackground()
	{
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.RECTANGLE);
		d.setColor(Color.TRANSPARENT);
		setBackgroundDrawable(d);
	}
	
	public UIText(long aNativeView)
	{
		super(UIThread.getCurContext());
		mNativeView = aNativeView;
		setVisibility(View.INVISIBLE);
		setTextColor(Color.BLACK);
		setPadding(0, 0, 0, 0);
		setGravity(Gravity.NO_GRAVITY);
		initBackground();
	}
	
    // 16K buffer
    static char[] sBuffer = new char[16384];
		
	public boolean setTextFromFile(String url)
	{
		Utils.trace(this + ".setTextFromFile( " + url + " )");
		FileReader reader = null;
		try
		{
			reader = new FileReader(url);
			StringBuilder data = new StringBuilder();
			int readBytes;
			// The length is checked before each read, so one more buffer can be added once the
			// text is just under 16384 chars, keeping up to 32767 chars.
			while ((readBytes = reader.read(sBuffer)) != -1 && data.length() < 16384)
			{
				data.append(sBuffer, 0, readBytes);
			}
	        reader.close();						
	        // The view switches to multi-line, vertically scrolling display before the text is
	        // set.
	        setSingleLine(false);
	        setHorizontalFadingEdgeEnabled(false);
	        setHorizontallyScrolling(false);
	        setVerticalScrollBarEnabled(true);
	        setVerticalFadingEdgeEnabled(true);
	    	setText(data.toString());
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including a missing file, is logged and returns false. The reader is
			// closed if it was opened.
			Utils.trace(this + ".setTextFromFile() failed.");
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return false;
	}	
		
	public void setEllipsize(int aBreakType)
	{
		// Forces single-line mode. 1 maps to middle, 2 to start, and any other value, including 0,
		// to end truncation.
		setSingleLine();
	    switch (aBreakType)
	    {
		case 1:	// *Middle* ellipsis
	        setEllipsize(TextUtils.TruncateAt.MIDDLE);
	        break;
		case 2: 	// *Start* ellipsis
        	setEllipsize(TextUtils.TruncateAt.START);
			break;	    			
		default: 	// *End* ellipsis
        	setEllipsize(TextUtils.TruncateAt.END);
			break;	    			
	    }
	}
	
	public void setVisible(boolean aVisible)
	{
		setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public boolean getFocus()
	{
		return requestFocus();
	}
	
	public void setTypeface(Typeface tf, float aFontSize)
	{
        // The size is set on the paint in pixels, then layout and a redraw are requested so the
        // new metrics take effect.
        getPaint().setTextSize(aFontSize);
        super.setTypeface(tf);
		requestLayout();
		invalidate();
	}
	
	public void setHGravity(int aGravity)
	{
		// Only the horizontal bits change and the current vertical bits are kept, so setHGravity
		// and setVGravity work in either order.
		setGravity((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | (aGravity & Gravity.HORIZONTAL_GRAVITY_MASK));
		requestLayout();
		invalidate();
	}
	
	public void setVGravity(int aGravity)
	{
		setGravity(getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | (aGravity & Gravity.VERTICAL_GRAVITY_MASK));
		requestLayout();
		invalidate();
	}
	
	public void traceViews(int aDepth)
	{
		String tmp = "";
		int i;
		for (i = 0; i < aDepth; ++i)
		{
			tmp = tmp + "|";
		}
		Utils.trace(tmp + aDepth + ": " + this + " vis=" + getVisibility() + ", rect=" + getLeft() + ","
				+ getTop() + "," + getRight() + "," + getBottom());
	}
	
	public void dettachNative()
	{
		mNativeView = 0L;
	}
	
    public boolean isParent(View view)
    {
    	return (view != null) && (view == getParent());
    }
    
    // Don't allow modify children
    public void addView(View view)
    {
    	Utils.warning(this + ".addView()");
    }
    public void removeView(View view)
    {
    	Utils.warning(this + ".removeView()");
    }
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params)
	{
		Utils.warning(this + ".attachViewToParent()");
	}
	public void detachViewFromParent(View child)
	{
		Utils.warning(this + ".detachViewFromParent()");
	}
	
	private void setBorder(int aWidth, int aColor)
	{
		((GradientDrawable)getBackground()).setStroke(aWidth, aColor);	
	}
	
	public void setBorderWidth(int aWidth)
	{
		mBorderWidth = aWidth;
		setBorder(aWidth, mBorderColor);
		// Padding equals the border width on every side so the text sits inside the stroke.
		setPadding(aWidth, aWidth, aWidth, aWidth);
	}
	
	public void setBorderColor(int aColor)
	{
		mBorderColor = aColor;
		setBorder(mBorderWidth, aColor);
	}
	
	public void setCornerRadius(int aRadius)
	{
		if (aRadius > 0)
		{
			// The stored radius is one more than the one requested, and the drawable gets a
			// further half pixel. So 6 gives a clip radius of 7 and a drawn radius of 7.5.
			// sClipPathSupported is not checked here.
			mCornerRadius = aRadius + 1;
			((GradientDrawable)getBackground()).setCornerRadius(mCornerRadius + 0.5f);
		}
		else
		{
			mCornerRadius = 0;
			((GradientDrawable)getBackground()).setCornerRadius(0);
		}
	}
	
	public void setBackgroundColor(int aColor)
	{
		((GradientDrawable)getBackground()).setColor(aColor);
	}

	public void setText(String aText)
	{
		// Kept in mText so onLayout can apply it again.
		mText = aText;
		super.setText(aText);
		requestLayout();
		invalidate();
	}
	
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	super.onLayout(changed, left, top, right, bottom);
		// Sets the stored text again after the base layout. setText also requests layout and a
		// redraw.
		setText(mText);
    }
	
	public void updateButtons()
	{
		Utils.warning(this + ".updateButtons()");
	}
	
	public void onDraw(Canvas canvas)
	{
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		// The canvas is already offset by the scroll position, so the rectangle inset by
		// mBorderWidth is shifted by that position.
		if (mCornerRadius > 0)
		{
			try
			{
				canvas.clipPath(Utils.getRoundRect(mBorderWidth + scrollX, mBorderWidth + scrollY, 
					getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY, mCornerRadius));
			}
			catch (UnsupportedOperationException e)
			{
				sClipPathSupported = false;
				// Dropping the radius sends later draws of this view to the rectangle branch.
				setCornerRadius(0);
				canvas.clipRect(mBorderWidth + scrollX, mBorderWidth + scrollY, 
					getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY);
			}
		}
		else
		{
			canvas.clipRect(mBorderWidth + scrollX, mBorderWidth + scrollY, 
				getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY);
		}

		// The text is drawn after clipping, so it stays inside the border and rounded corners.
		super.onDraw(canvas);		
	}
	
	long mNativeView;
	int mBorderWidth;
	int mBorderColor;
	int mCornerRadius;
	String mText;
	
	static boolean sClipPathSupported = true;
}
