/*
 * Shows a row of selectable states as a TabWidget whose tabs are inflated from tab_indicator, and
 * reports the chosen index to native code through NativeOnChange. Each tab carries a
 * TabClickListener holding its index, so clicks, like focus landing on a tab, end in
 * setCurrentTab. After the base layout, and after each add or state change, layoutChilds
 * re-measures the tabs, shrinks the widest ones together until the row fits, and places them
 * sDividerSize pixels apart. mBackgroundColor holds an opaque colour that fixColor writes into
 * both the selected and the unselected background layer of a tab.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

public class UISwitch extends TabWidget implements IView
{
	public static IView create(long aNativeView)
	{
		return new UISwitch(aNativeView);
	}
	
	/**
	 * The index is fixed when the listener is made, so removeState replaces the listeners of tabs
	 * that shift.
	 */
	private class TabClickListener implements View.OnClickListener
	{
		private TabClickListener(int tabIndex)
		{
			mTabIndex = tabIndex;
		}

		public void onClick(View v)
		{
			// This calls UISwitch.setCurrentTab, so a click also notifies native code.
			setCurrentTab(mTabIndex);
		}

		private final int mTabIndex;
	}
	
	public UISwitch(long aNativeView)
	{
		super(UIThread.getCurContext());
		mNativeView = aNativeView;
		setVisibility(View.INVISIBLE);
		setDividerDrawable(null);
		setStripEnabled(false);
		
		setFocusableInTouchMode(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		// The gap is worked out once, from the first instance's context, and shared by every
		// instance.
		if (sDividerSize == 0)
		{
			sDividerSize = Utils.dp2px(UIThread.getCurContext(), 3);
		}				
	}
	
	public void setCurrentTab(int aIndex)
	{
		// An index out of range is ignored and sends no notification. A valid index notifies
		// native code even if that tab is already current.
		if (aIndex >= 0 && aIndex < getTabCount())
		{
			super.setCurrentTab(aIndex);
			
			View view = getChildTabViewAt(aIndex);
			view.setSelected(true);
			
			NativeOnChange(mNativeView, aIndex);
		}
	}

	public void setEnabled(int aIndex, boolean aEnabled)
	{
		View view = getChildTabViewAt(aIndex);
		// The null check skips an index with no tab view.
		if (view != null)
		{
			view.setEnabled(aEnabled);
		}
	}
	
	public void setTabsFocusable(boolean aFocusable)
	{
		if (aFocusable)
		{
			setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		else
		{
			// This blocks focus on the tabs while the widget itself can still take it.
			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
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
	
	public void setBorderWidth(int aWidth)
	{
		Utils.warning(this + ".setBorderWidth()");
	}
	
	public void setBorderColor(int aColor)
	{
		Utils.warning(this + ".setBorderColor()");
	}
	
	public void setCornerRadius(int aRadius)
	{
		Utils.warning(this + ".setCornerRadius()");
	}
	
	public void traceViews(int aDepth)
	{
		String tmp = "";
		int i;
		for (i = 0; i < aDepth; i++) {
			tmp = tmp + "|";
		}
		Utils.trace(tmp + aDepth + ": " + this + " vis=" + getVisibility() + ", rect=" + getLeft() + ","
				+ getTop() + "," + getRight() + "," + getBottom());
		// Children are logged one level deeper without recursion, so tab views need not implement
		// IView.
		tmp = tmp + "|";
		aDepth++;
		int count = getChildCount();
		for (i = 0; i < count; i++) 
		{
			View view = getChildAt(i);
			Utils.trace(tmp + aDepth + ": " + view + " vis=" + view.getVisibility() + ", rect=" + view.getLeft() + ","
					+ view.getTop() + "," + view.getRight() + "," + view.getBottom());

		}
	}
	
	public void dettachNative()
	{
		mNativeView = 0L;
	}
	
	public void addState(String aText, Bitmap aBitmap)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot false means the tab is added through the overridden addView,
		// which sets its listener and lays out the row again.
		View tab = inflater.inflate(R.layout.tab_indicator, this, false);
	
		TextView tabText = (TextView) tab.findViewById(R.id.tab_title);
		// The size in pixels is 12 times 1.1 times the font scale, so 13.2 at scale 1.
		tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * 1.1f * Utils.getFontScale());
		tabText.setText(aText);

		ImageView tabIcon = (ImageView) tab.findViewById(R.id.tab_icon);
		if (aBitmap != null)
		{
			tabIcon.setVisibility(View.VISIBLE);
			tabIcon.setImageBitmap(aBitmap);
		}
		else
		{
			tabIcon.setVisibility(View.GONE);
		}
		
		// Zero means setBackgroundColor was never called. That method always sets the alpha bits,
		// so a stored colour is never 0.
		if (mBackgroundColor != 0)
		{
			fixColor(tab, mBackgroundColor);
		}
		
		addView(tab);
	}

	public void setState(int aIndex, String aText, Bitmap aBitmap)
	{
		if (aIndex >= 0 && aIndex < getTabCount())
		{
			View tab = getChildTabViewAt(aIndex);
			if (tab != null)
			{
				// Clears the margins so layoutChilds places tabs with only the divider gap between
				// them.
				ViewGroup.MarginLayoutParams params = (MarginLayoutParams)tab.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				
				TextView tabText = (TextView) tab.findViewById(R.id.tab_title);
				tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * 1.1f * Utils.getFontScale());
				tabText.setText(aText);

				ImageView tabIcon = (ImageView) tab.findViewById(R.id.tab_icon);
				if (aBitmap != null)
				{
					tabIcon.setVisibility(View.VISIBLE);
					tabIcon.setImageBitmap(aBitmap);
				}
				else
				{
					tabIcon.setVisibility(View.GONE);
				}
				if (mBackgroundColor != 0)
				{
					fixColor(tab, mBackgroundColor);
				}
				
				// New text or a new icon can change the tab's measured width, so the row is laid
				// out again.
				layoutChilds();
			}
		}
	}
	
	public void removeState(int aIndex)
	{
		if (getTabCount() != getChildCount())
		{
			// When the child count differs from the tab count, tab n is taken to be child 2n. No
			// range check is made on this path.
			super.removeViewAt(aIndex * 2);
		}
		else
		{
			if (aIndex >= 0 && aIndex < getChildCount())
			{
				super.removeViewAt(aIndex);
			}
		}
		// The tabs after the removed one moved down by one, and their listeners with them.
		for (int i = Math.max(aIndex, 0); i < getTabCount(); i++)
			getChildTabViewAt(i).setOnClickListener(new TabClickListener(i));
	}
	
	/**
	 * getCurrent returns only the layer list for the drawable's current state. The drawable is
	 * therefore switched to the selected state and then to the empty state so that both tab_back
	 * layers get the colour, and the original state is restored last. Each of those layer lists
	 * must hold a GradientDrawable with id tab_back.
	 */
	public void fixColor(View tab, int aBackColor)
	{
		// Mutated so this tab's colour does not reach the other tabs sharing the inflated state.
		Drawable d = tab.getBackground().mutate();
		int[] old = d.getState();
		d.setState(new int[]{android.R.attr.state_selected});
		LayerDrawable layerDrawable = (LayerDrawable) d.getCurrent();
		GradientDrawable backLayer = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.tab_back);
		backLayer.setColor(aBackColor);
		d.setState(new int[] {});
		layerDrawable = (LayerDrawable) d.getCurrent();
		backLayer = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.tab_back);
		backLayer.setColor(aBackColor);
		d.setState(old);						
	}
	
	public void setBackgroundColor(int aColor)
	{
		// Alpha is forced to opaque, so 0x336699 becomes 0xFF336699.
		mBackgroundColor = aColor | 0xFF000000;
		int count = getTabCount();
		for (int i = 0; i < count; i++)
		{
			View tab = getChildTabViewAt(i);
			if (tab != null)
			{
				fixColor(tab, mBackgroundColor);
			}			
		}
	}

	public void setStateColor(int aIndex, int aBackColor, int aTextColor)
	{
		if (getTabCount() > 0)
		{
			View tab = getChildTabViewAt(aIndex);
			if (tab != null)
			{
				TextView tabText = (TextView)tab.findViewById(R.id.tab_title);
				tabText.setTextColor(aTextColor);
				// Passing mBackgroundColor changes only the text colour and leaves the tab
				// background as it is.
				if (aBackColor != mBackgroundColor)
				{
					fixColor(tab, aBackColor);
				}
			}
		}
	}
	
	public boolean isParent(View view)
	{
    	return (view != null) && (view == getParent());
	}
	
	public void addView(View child)
	{
		super.addView(child);
		// New tabs start enabled and unselected. Selection comes only through setCurrentTab.
		child.setEnabled(true);
		child.setSelected(false);
		// The listener index is taken after super.addView, so getTabCount() - 1 is this tab's
		// index. removeState gives the later tabs listeners with their new indices.
		child.setOnClickListener(new TabClickListener(getTabCount() - 1));
		layoutChilds();
	}
	
	public void removeAllViews()
	{
		super.removeAllViews();
	}
	
	// Ignore focus offers from children
	public void focusableViewAvailable(View v)
	{
	}
	
	public void onFocusChange(View view, boolean hasFocus)
	{
		// Focus on a tab view selects that tab, which notifies native code. Focus on the widget
		// itself with no tabs is ignored.
		if (view == this && hasFocus && getTabCount() > 0)
		{
			// When tab view got focus from other window or view - focus current tab
			super.onFocusChange(view, hasFocus);
		}
		else if (hasFocus)
		{
			int numTabs = getTabCount();
			for (int i = 0; i < numTabs; ++i)
			{
				View childTabView = getChildTabViewAt(i);
				if (childTabView == view)
				{
					setCurrentTab(i);
					break;
				}
			}
		}
	}
			
	public void updateButtons()
	{
		Utils.warning(this + ".updateButtons()");
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
        super.onLayout(changed, l, t, r, b);
    	// Runs after the base layout so that the tab sizes and positions from layoutChilds replace
    	// the base ones.
    	layoutChilds();
	}

	/**
	 * Each child is measured at its natural width and at the full inner height. Room for count - 1
	 * gaps is taken off the width. Shrinking is skipped when the remaining width is not more than
	 * the tab count or the tabs already fit.
	 */
	void layoutChilds()
	{
		int i;
		int count = getChildCount();
		int width = getRight() - getLeft() - getPaddingLeft() - getPaddingRight();
		int height = getBottom() - getTop() - getPaddingTop() - getPaddingBottom();
		// Measure tabs
		int childWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
		int childHeightSpec = View.MeasureSpec.makeMeasureSpec(height, 
			View.MeasureSpec.EXACTLY);
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int[] chWidth = new int[count];
		int totalChWidth = 0;
		for (i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			int measuredWidth = child.getMeasuredWidth();
			chWidth[i] = measuredWidth; 
			totalChWidth += measuredWidth;
		}
		
		// Calculate width of children
		width = width - sDividerSize * (count - 1);
		if (count > 0 && width > count && totalChWidth > width)
		{
			int[] iWithMax = new int[count];
			// Each pass lowers the widest tabs toward the next width. For widths 100, 80, 40
			// (total 220) and room 180, the first pass takes 100 to 80 (total 200). The second
			// finds two tabs at 80 with next 40. Taking both to 40 would undershoot, so each loses
			// (20 + 1) / 2 = 10, giving 70, 70, 40 = 180.
			do
			{
				// Determine tab max and members of tab max size
				int max = 0;
				int itemNum = 0;
				int nextMax = 0;
				for (i = 0; i < count; ++i)
				{
		            int size = chWidth[i];
		        	if (size > max)
		        	{
		        		nextMax = max;
		        		max = size;
		        		iWithMax[0] = i;
		        		itemNum = 1;
		        	}
		        	else if (size == max)
		        	{
		        		iWithMax[itemNum++] = i;
		        	}
		        	else if (size > nextMax)
		        	{
		        		nextMax = size;
		        	}
				}
				
				// Adjust tabs width
				int delta = max - nextMax;
				// If lowering every widest tab to nextMax would drop below the width, only the
				// excess is removed. It is taken from the single tab, or shared among tied tabs
				// with the division rounded up.
				if (totalChWidth - delta * itemNum < width)
				{
					if (itemNum == 1)
					{
						delta = (totalChWidth - width);
					}
					else
					{
						delta = (totalChWidth - width + itemNum - 1) / itemNum;
					}
				}
				for (i = 0; i < itemNum; ++i)
				{
					chWidth[iWithMax[i]] -= delta;
					totalChWidth -= delta;
				}
			}
			while (totalChWidth > width);
		}

		// Place tabs
		for (i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			// Tab
			int tabWidth = chWidth[i];
			// Measured again with EXACTLY so the tab lays out its content at its final width.
			child.measure(View.MeasureSpec.makeMeasureSpec(tabWidth, View.MeasureSpec.EXACTLY), childHeightSpec);
			child.layout(x, y, x + tabWidth, y + height);
			x += sDividerSize + tabWidth;
		}
	}
	
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params)
	{
		super.attachViewToParent(child, index, params);
	}
	
	public void detachViewFromParent(View child)
	{
		super.detachViewFromParent(child);
	}
	
	long mNativeView;
	int mBackgroundColor;
	/**
	 * Gap in pixels between tabs, 3 dp.
	 */
	static int sDividerSize;
		
    public native void NativeOnChange(long aNativeView, int aIndex);

}
