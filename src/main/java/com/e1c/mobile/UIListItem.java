/*
 * A RelativeLayout list row that stores its group and child position. Its two-argument setId sets
 * these fields and does not set the view id.
 */
package com.e1c.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

class UIListItem extends RelativeLayout {

	int mGroupPos;
	int mChildPos;

	public UIListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UIListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UIListItem(Context context) {
		super(context);
	}
	
	void setId(int aGroupPos, int aChildPos) {
		mGroupPos = aGroupPos;
		mChildPos = aChildPos;
	}

}
