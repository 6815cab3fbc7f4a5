/*
 * Clickable button with an optional icon and caption, inflated from a layout and tied to a native
 * handle. create inflates the layout, stores the handle and then runs init, which must follow
 * inflation because it looks up the icon and text children. The button starts invisible until
 * setVisible shows it. A click on the button itself goes to native through UIButton.NativeOnClick.
 * onLayout places the two children itself, while the child add/remove methods and the border
 * setters only log warnings.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UIImageButton extends LinearLayout
implements IView, View.OnClickListener {
	/**
	 * Handle passed to UIButton.NativeOnClick; dettachNative sets it to 0.
	 */
	long mNativeView;
	ImageView mIconView;
	TextView mTextView;
	
	public static IView create(long aNativeView) {
		UIImageButton button = (UIImageButton)((LayoutInflater)UIThread.getCurContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        	inflate(R.layout.image_button, null);
		button.mNativeView = aNativeView;
		button.init();
		return button;
	}

	public UIImageButton(Context context) { super(context); }
	public UIImageButton(Context context, AttributeSet attrs) { super(context, attrs); }	
	@SuppressLint("NewApi")
	public UIImageButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }	

	void init() {
		// Starts hidden; setVisible(true) shows it.
		setVisibility(INVISIBLE);
		setOnClickListener(this);
        
		mIconView = (ImageView)findViewById(R.id.image_button_icon);
		mTextView = (TextView)findViewById(R.id.image_button_text);
	}
	
	public void setVisible(final boolean aVisible) {
    	setVisibility(aVisible ? VISIBLE: INVISIBLE);
    }
	
	public boolean getFocus() { return requestFocus(); }
	
	public void setIcon(Bitmap bmp) {
       	// A null bitmap is ignored, leaving any earlier icon and its visibility as they were.
       	if (bmp != null) {
       		mIconView.setImageBitmap(bmp);
       		mIconView.setVisibility(VISIBLE);		
       	}
	}

	public void setText(final CharSequence aText) {
		// Empty text makes the caption GONE, so onLayout skips it.
		mTextView.setVisibility(aText.length() > 0 ? VISIBLE : GONE);
		mTextView.setText(aText);
	}
	
	public void setTypeface(final Typeface tf, final float size) {
		mTextView.setTypeface(tf);
		// TextView.setTextSize(float) takes scaled-pixel units.
		mTextView.setTextSize(size);
	}

	public void setTextColor(final int color) {
		mTextView.setTextColor(color);
	}
	
	/**
	 * Gravity is ignored because onLayout always centres the children.
	 */
	public void setHGravity(final int aGravity) {}
	public void setVGravity(final int aGravity) {}
	
	/**
	 * Ignores LinearLayout placement: the icon is centred in the button, and the text is centred
	 * in the room right of the icon, or in the whole inner area when there is no icon.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		
		final int paddingRight = getPaddingRight();
		final int paddingBottom = getPaddingBottom();
		final int pWidth = getWidth();
		final int pHeight = getHeight();

		// For a 120x40 button with no padding and a 40x40 icon, the icon spans x 40..80. A 30x16
		// caption then gets room 40 and lands at x 85, y 12. The icon is centred on the full size,
		// so padding doesn't shift it.
		boolean iconExists = mIconView.getVisibility() != View.GONE;

		int width = pWidth - x - paddingRight;
		int height = pHeight - y - paddingBottom;
		int textLeft = x;

		if (iconExists) {
			mIconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			final int iconWidth = mIconView.getMeasuredWidth();		
			final int iconHeight = mIconView.getMeasuredHeight();		
			final int iconLeft = (pWidth - iconWidth) / 2;
			final int iconTop = (pHeight - iconHeight) / 2;
			mIconView.layout(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
			textLeft = iconLeft + iconWidth;
		}
		if (mTextView.getVisibility() != View.GONE) {
			// The room is clamped at 0 when the icon reaches past the inner right edge.
			final int room = Math.max(0, x + width - textLeft);
			mTextView.measure(MeasureSpec.makeMeasureSpec(room, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			final int textWidth = mTextView.getMeasuredWidth();
			final int textHeight = mTextView.getMeasuredHeight();
			final int textX = textLeft + (room - textWidth) / 2;
			final int textY = y + (height - textHeight) / 2;
			mTextView.layout(textX, textY, textX + textWidth, textY + textHeight);
		}
	}

	// implements
	public void traceViews(int aDepth) {
    	String tmp = "";
    	for (int i = 0; i < aDepth; i++) tmp += '|';
    	Utils.trace(tmp + aDepth + ": " + this + " vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
    }

    public void dettachNative() {
    	// Later clicks pass 0 to native.
    	mNativeView = 0;
    }

    public boolean isParent(final View view) {
    	return view != null && view == getParent();
    }

    // hard deny
    @Override
    public void addView(View view) {
    	// Children come only from the inflated layout; adding or removing views here just logs a
    	// warning.
    	Utils.warning(this + ".addView()");
    }

    @Override
    public void removeView(View view) {
    	Utils.warning(this + ".removeView()");
    }
    
    @Override
	public void onClick(final View button) {
		// Only clicks on the button itself reach native.
		if (button == this)
			UIButton.NativeOnClick(mNativeView);
    }
    
    @Override    
    public void attachViewToParent(final View child, final int index, final ViewGroup.LayoutParams params) {
    	Utils.warning(this + ".attachViewToParent()");
    }
    
    @Override    
    public void detachViewFromParent(final View view) {
    	Utils.warning(this + ".detachViewFromParent()");
    }
    
    // for compatibility, not supported now
	public void setBorderWidth(int aWidth) {
		Utils.warning(this + ".setBorderWidth()");
	}

	public void setBorderColor(int aColor) {
		Utils.warning(this + ".setBorderColor()");
	}
	
	public void setCornerRadius(int aRadius) {
		Utils.warning(this + ".setCornerRadius()");
	}
	
	public void updateButtons() {
		Utils.warning(this + ".updateButtons()");
	}
}
