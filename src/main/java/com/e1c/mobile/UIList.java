/*
 * Shows a scrollable, optionally grouped list whose rows come from native code through the
 * mNativeView handle, and reports clicks, long clicks, form-button presses and row moves back
 * through it. mList holds ListGroup views, each ending in an ItemsBox that alternates rows with
 * 1-px dividers; grouped mode also puts 5-px spacers between groups. Each insert or delete
 * renumbers groups and rows to match their order and sets mNeedUpdate, so the next update() lays
 * mList out at once. In controlled mode a move button on each row starts a drag, and on release
 * the row is reinserted where it was dropped.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class UIList extends ScrollView implements IView, View.OnClickListener, View.OnLongClickListener {

	private static final int INVALID_POINTER = -1;
	/**
	 * Outline paint for grouped ItemsBox frames, shared by all lists and set to a black
	 * anti-aliased stroke in each constructor.
	 */
	private static Paint sBoxPaint = new Paint();
	/**
	 * Cleared the first time clipPath throws UnsupportedOperationException in onDraw or
	 * ItemsBox.dispatchDraw; from then on setCornerRadius and new ItemsBox instances use square
	 * corners.
	 */
	static boolean sClipPathSupported = true;
	/**
	 * sClip receives the canvas clip bounds in onDraw.
	 */
	static Rect sTmpRect = new Rect(), sClip = new Rect();
	
	/**
	 * Passed as the first argument to every native call; dettachNative sets it to zero.
	 */
	long mNativeView;
	int mCornerRadius, mBorderWidth, mBorderColor;
	private int mBackColor;
	boolean mCompact, mLongClickable;
	/**
	 * Row last clicked or long-clicked; reset to null on reload and when that row is deleted.
	 */
	public UIListItem mPressedItem;
	/**
	 * Only direct child of this scroll view; holds the groups and, in grouped mode, the spacers
	 * between them.
	 */
	LinearLayout mList;
	
	/**
	 * Factory that wraps a native handle in a new list.
	 */
	public static IView create(long aNativeView) {
		return new UIList(aNativeView);
	}
	
	/**
	 * setBackgroundColor, setBorder and setCornerRadius cast the background back to
	 * GradientDrawable, so it has to stay that type.
	 */
	private void initBackground() {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.RECTANGLE);
		d.setColor(Color.TRANSPARENT);
		setBackgroundDrawable(d);
	}
	
	public UIList(long aNativeView) {
		super(UIThread.getCurContext());
		mNativeView = aNativeView;
		sBoxPaint.setStyle(Paint.Style.STROKE);
		sBoxPaint.setColor(Color.BLACK);
		sBoxPaint.setAntiAlias(true);
		mInflater = LayoutInflater.from(this.getContext());
		mList = new LinearLayout(this.getContext());
		mList.setOrientation(LinearLayout.VERTICAL);
		// Height wraps the content so mList can grow taller than the viewport and be scrolled.
		mList.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(mList);
		this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		initBackground();
	}
	
	/**
	 * Read only when rows are inflated, so it takes effect at the next reload or insert.
	 */
	public void setCompactView(boolean aCompact) {
		mCompact = aCompact;
	}
	
	/**
	 * Only the flag changes here; listeners are attached in insertItem, so rows created earlier
	 * keep the listeners they already had, while onLongClick still checks the flag.
	 */
	public void enableLongClick(boolean enable) {
		if (mLongClickable != enable) {
			mLongClickable = enable;
		}
	}
	
	/**
	 * Hiding uses INVISIBLE, so the list keeps its space in the layout.
	 */
	public void setVisible(boolean aVisible) {
		setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Returns whether requestFocus took the focus.
	 */
	public boolean getFocus() {
		return requestFocus();
	}
	
	/**
	 * Logs this view and its direct children one level down, each prefixed by one bar per depth
	 * level; children are listed last to first and GONE ones are skipped.
	 */
	public void traceViews(int aDepth) {
		View child;
		int count;
		String tmp = "";
		for (int i = 0; i < aDepth; i++)
			tmp += "|";
		Utils.trace(tmp + aDepth + ": " + this + " vis=" + getVisibility() +
			", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
		aDepth++;
		tmp += "|";
		count = getChildCount();
		for (int i = count - 1; i >= 0 ; i--) {
			child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
				Utils.trace(tmp + aDepth + ": " + child + " vis=" + child.getVisibility() +
					", rect=" + child.getLeft() + "," + child.getTop() + "," + child.getRight() + "," + child.getBottom());
		}
	}
	
	/**
	 * After this every native call receives a zero handle.
	 */
	public void dettachNative() {
		mNativeView = 0;
	}
	
	/**
	 * Calls into native code; each takes the handle plus group and row positions as the Java side
	 * currently numbers them.
	 */
	public native void NativeOnClick(long aNativeView, int aGroupPos, int aChildPos);
	public native void NativeOnRowMoved(long aNativeView, int aFromGroup, int aFromPos, int aToGroup, int aToPos);
	public native void NativeOnLongClick(long aNativeView, int aGroupPos, int aChildPos);
	public native void NativeOnButtonPressed(long aNativeView, boolean aPositive);
	public native int NativeGetGroupsNum(long aNativeView);
	public native int NativeGetItemsNum(long aNativeView, int aGroupPos);
	public native String NativeGetGroupText(long aNativeView, int aGroupPos);
	public native String NativeGetItemText(long aNativeView, int aGroupPos, int aChildPos);
	public native String NativeGetDescription(long aNativeView, int aGroup, int aChild);
	public native boolean NativeIsItemEnabled(long aNativeView, int aGroupPos, int aChildPos);
	public native Bitmap NativeGetItemIcon(long aNativeView, int aGroupPos, int aChildPos);
	public native String NativeGetButtonName(long aNativeView, boolean aPositive);
	public native Typeface NativeGetItemFont(long aNativeView, int aGroupPos, int aChildPos);
	
	/**
	 * Buttons are matched by their form ids; any other view is cast to UIListItem, which holds
	 * because insertItem registers this listener only on rows.
	 */
	public void onClick(View view) {
		if (view instanceof Button) {
			if (view.getId() == R.id.formPositiveButton)
				NativeOnButtonPressed(mNativeView, true);
			else if (view.getId() == R.id.formNegativeButton)
				NativeOnButtonPressed(mNativeView, false);
		} else {
			mPressedItem = (UIListItem)view;
			NativeOnClick(mNativeView, mPressedItem.mGroupPos, mPressedItem.mChildPos);
		}
	}

	/**
	 * Returning false when long clicks are off leaves the event unconsumed, so the platform goes
	 * on to deliver the ordinary click. mPressedItem is updated either way.
	 */
	@Override
	public boolean onLongClick(View view) {
		mPressedItem = (UIListItem)view;
		if (mLongClickable)
			NativeOnLongClick(mNativeView, mPressedItem.mGroupPos, mPressedItem.mChildPos);
		return mLongClickable;
	}
	
	/**
	 * Rebuilds everything from native data: scroll position and pressed row are reset first, then
	 * each group is appended with its rows in native order, and update() lays out the new tree.
	 * Group titles are fetched only when grouping; a group with zero rows still gets its section.
	 */
	public void reloadData(boolean aGrouping) {
		int n = NativeGetGroupsNum(mNativeView);
		scrollTo(0, 0);
		mPressedItem = null;
		mList.removeAllViews();
		for (int i = 0; i < n; i++) {
			int m = NativeGetItemsNum(mNativeView, i);
			String groupName = aGrouping ? NativeGetGroupText(mNativeView, i) : null;
			// Handing the new group's layout to insertItem spares a getGroup lookup for each row.
			ListGroup groupLayout = insertSection(i, groupName, aGrouping);
			for (int j = 0; j < m; j++) {
				String name = NativeGetItemText(mNativeView, i, j);
				String desc = NativeGetDescription(mNativeView, i, j);
				boolean enabled = NativeIsItemEnabled(mNativeView, i, j);
				Bitmap icon = NativeGetItemIcon(mNativeView, i, j);
				Typeface font = NativeGetItemFont(mNativeView, i, j);
				insertItem(i, j, enabled, icon, name, desc, groupLayout, aGrouping, font);
			}
		}
		update();
	}
	
	/**
	 * Linear scan of mList by stored group position; spacers fail the type test. Returns null when
	 * no group matches, for example for a negative or too-large position.
	 */
	ListGroup getGroup(int aGroupPos) {
		View view;
		int n = mList.getChildCount();
		for (int i = 0; i < n; i++) {
			view = mList.getChildAt(i);
			if (view instanceof ListGroup && ((ListGroup)view).mGroupPos == aGroupPos)
				return (ListGroup)view;
		}
		return null;
	}
	
	/**
	 * Finds a row by its stored positions, scanning only the box of the matching group; null if
	 * the group or the row is missing.
	 */
	UIListItem getItem(int aGroupPos, int aChildPos) {
		ListGroup group = getGroup(aGroupPos);
		if (group != null) {
			ItemsBox groupBox = group.mItemsBox;
			View view;
			int n = groupBox.getChildCount();
			for (int i = 0; i < n; i++) {
				view = groupBox.getChildAt(i);
				if (view instanceof UIListItem)
					if (((UIListItem)view).mGroupPos == aGroupPos && ((UIListItem)view).mChildPos == aChildPos)
						return (UIListItem)view;
			}
		}
		return null;
	}
	
	/**
	 * Kept in mBackColor for rows created later; mList and the background drawable both take the
	 * colour.
	 */
	public void setBackgroundColor(int aColor) {
		mBackColor = aColor;
		mList.setBackgroundColor(aColor);
		((GradientDrawable)getBackground()).setColor(aColor);
	}
	
	/**
	 * Places the row and one divider so the box keeps the pattern row, divider, row: child k sits
	 * at index 2k with its divider just before it at 2k-1. Example: child 2 puts the divider at
	 * index 3 and the row at index 4. Inserting child 0 into a non-empty box puts the divider
	 * after the row instead, so the box never starts with a divider. Rows after the insert point
	 * shift up by one when renumbered.
	 */
	public void insertItem(ListGroup groupLayout, UIListItem item, int aChildPos) {
 		if (groupLayout != null) {
 			Context context = this.getContext();
			ItemsBox groupBox = groupLayout.mItemsBox;
			int i = aChildPos > 0 ? aChildPos * 2 - 1 : 0;
 			int groupPos = groupLayout.mGroupPos;
 			boolean backDivider = aChildPos == 0 && groupBox.getChildCount() > 0;
 			if (aChildPos > 0) {
 				View divider = new View(context);
 				divider.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 1));
 				groupBox.addView(divider, i++);
 			}
 			groupBox.addView(item, i++);
 			if (backDivider) {
 				View divider = new View(context);
 				divider.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 1));
 				groupBox.addView(divider, i);
 			}
 			// setId gives the row its positions at once; recalcItemIds then renumbers the whole
 			// box anyway.
 			item.setId(groupPos, aChildPos);
 			recalcItemIds(groupBox, groupPos);
 		}
 	}
	
	private LayoutInflater mInflater;
	/**
	 * mControlled gives rows move buttons and makes them draggable. mNeedUpdate is set after
	 * renumbering and cleared by update(l, t, r, b) once mList has been laid out.
	 */
	boolean mControlled, mNeedUpdate;
	/**
	 * Touch listener put on every move button while controlled; created in setControlled.
	 */
	View.OnTouchListener mTouchInterceptor;
	
	/**
	 * Builds one row view from native-supplied values and hands it to the three-argument
	 * insertItem. Without a group layout it looks one up by position and creates an empty-titled
	 * section when none exists.
	 */
	public void insertItem(int aGroupPos, int aChildPos, boolean aEnabled, Bitmap aIcon, String aName, String aDesc,
			ListGroup groupLayout, boolean aGrouping, Typeface font) {
		if (groupLayout == null) {
 			groupLayout = getGroup(aGroupPos);
 			if (groupLayout == null)
 				groupLayout = insertSection(aGroupPos, "", aGrouping);
 		}
 		if (groupLayout != null) {
 			// Inflating with the box as root but attachToRoot false gives the row layout params
 			// for the box without adding it yet.
 			UIListItem item = (UIListItem)mInflater.inflate(mCompact ? R.layout.list_item_compact : R.layout.list_item, groupLayout.mItemsBox, false);
 			if (mControlled) {
 				ImageButton button = (ImageButton)mInflater.inflate(R.layout.move_button, item, false);
 				button.setOnTouchListener(mTouchInterceptor);
 				item.addView(button);
 			}
			// Only a fully opaque list colour is copied to the row; a translucent one, for example
			// alpha 0x80, gives a white row. The cast expects the row background's current
			// drawable to be a GradientDrawable.
			if (Color.alpha(mBackColor) == 255)
				((GradientDrawable)item.getBackground().getCurrent()).setColor(mBackColor);
			else
				((GradientDrawable)item.getBackground().getCurrent()).setColor(Color.WHITE);
			// Disabled rows get no click or long-click listeners, so they never report to native.
			if (aEnabled) {
 				item.setOnClickListener(this);
 				if (mLongClickable)
 					item.setOnLongClickListener(this);
 			}
 			item.setEnabled(aEnabled);
 			if (aIcon != null) {
				ImageView bmpView = (ImageView)item.findViewById(R.id.list_item_icon);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bmpView.getLayoutParams();
				// Width follows the layout's icon height. Compact keeps the bitmap's aspect ratio;
				// otherwise the width scales as if the bitmap were 40 px high. Example: height 48
				// and a 60x30 bitmap give 96 in compact mode and 72 otherwise.
				params.width = Math.round(mCompact ? (float)params.height * aIcon.getWidth() / aIcon.getHeight() :
					(float)params.height * aIcon.getWidth() / 40);
				bmpView.setImageBitmap(aIcon);
				// Disabled rows show icon and text at about half opacity: alpha 127 and colour
				// 0x7F000000.
				if (!aEnabled)
					bmpView.setAlpha(127);
 			}
 			if (aName != null) {
 				TextView nameView = (TextView)item.findViewById(R.id.list_item_name);
				nameView.setText(aName.trim());
				nameView.setTextColor(aEnabled ? Color.BLACK : 0x7F000000);
				nameView.setTypeface(font);
				// Compact text sizes are fixed pixel values, 14 for the name and 8 for the
				// description, multiplied by Utils.getFontScale().
				if (mCompact)
					nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * Utils.getFontScale());
 			}
 			// The description view is made visible only for non-blank text; otherwise it keeps the
 			// layout's visibility.
 			if (aDesc != null && aDesc.trim().length() > 0) {
	 			TextView descView = (TextView)item.findViewById(R.id.list_item_desc);
 				descView.setVisibility(View.VISIBLE);
				descView.setText(aDesc.trim());
				descView.setTextColor(aEnabled ? Color.BLACK : 0x7F000000);
				if (mCompact)
					descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * Utils.getFontScale());
 			}
			insertItem(groupLayout, item, aChildPos);
		}
	}
	
	/**
	 * Renumbers rows 0, 1, 2 and so on in box order, skipping dividers, and stamps each with the
	 * group position. Example: a box holding row, divider, row gets child positions 0 and 1.
	 */
	void recalcItemIds(ItemsBox aGroupBox, int aGroupPos) {
		int j = 0;
		int n = aGroupBox.getChildCount();
		View view;
		for (int i = 0; i < n; i++) {
			view = aGroupBox.getChildAt(i);
			if (view instanceof UIListItem) {
				((UIListItem)view).setId(aGroupPos, j);
				j++;
			}
		}
		mNeedUpdate = true;
	}

	/**
	 * Removes the row together with one divider so the row, divider, row pattern holds. The order
	 * keeps indexes valid: for the first row the following divider goes first, otherwise the row
	 * goes first and then the divider before it. Example: [A, d, B, d, C] minus child 1 removes
	 * index 2 then 1, leaving [A, d, C]. n > 2 means a second row exists; a lone row has no
	 * divider.
	 */
	public void deleteItem(int aGroupPos, int aChildPos) {
		ListGroup group = getGroup(aGroupPos);
		if (group != null) {
			ItemsBox groupBox = group.mItemsBox;
			int n = groupBox.getChildCount();
			View view;
			boolean found = false;
			for (int i = 0; i < n; i++) {
				view = groupBox.getChildAt(i);
				if (view instanceof UIListItem) {
					if (((UIListItem)view).mGroupPos == aGroupPos && ((UIListItem)view).mChildPos == aChildPos) {
						found = true;
						if (aChildPos == 0 && n > 2)
							groupBox.removeViewAt(i+1);
						groupBox.removeViewAt(i);
						if (aChildPos > 0)
							groupBox.removeViewAt(i-1);
						if (mPressedItem == view)
							mPressedItem = null;
						break;
					}
				}
			}
			// Nothing is renumbered when no row matched.
			if (found)
				recalcItemIds(groupBox, aGroupPos);
		}
	}
	
	/**
	 * update() runs first so the row has current bounds; then the row's whole rectangle is
	 * requested on screen. Does nothing when the row does not exist.
	 */
	public void scrollToItem(int aGroupPos, int aChildPos) {
		update();
		UIListItem item = getItem(aGroupPos, aChildPos);
		if (item != null) {
			item.requestRectangleOnScreen(new Rect(0, 0, item.getWidth(), item.getHeight()), false);
		}
	}

	/**
	 * Creates a group at aSection. In grouped mode it gets a header, either a white 21-sp
	 * single-line title or a zero-height placeholder for a blank name, and then a 1-px divider
	 * before its ItemsBox; a flat group holds only the box. All groups are renumbered afterwards.
	 */
	public ListGroup insertSection(int aSection, String aGroupName, boolean aGrouping) {
		Context context = this.getContext();
		ListGroup group = new ListGroup(context, aSection, aGrouping);
		// When grouping, same alternation in mList: group, 5-px spacer, group, so group k lands at
		// index 2k-1 after its spacer. Example: section 2 puts the spacer at index 3 and the group
		// at index 4. A flat list has no spacers, so group k lands at index k.
		int i = !aGrouping ? aSection : aSection > 0 ? aSection * 2 - 1 : 0;
		// A group inserted at the head of a non-empty list gets its spacer after it, so the list
		// still never starts with a spacer.
		boolean backDivider = aGrouping && aSection == 0 && mList.getChildCount() > 0;
		if (aGrouping) {
			// The 6-dp side padding is applied when the first grouped section goes into an empty
			// mList.
			if (mList.getChildCount() == 0)
				mList.setPadding(Utils.dp2px(context, 6), mList.getPaddingTop(),
						Utils.dp2px(context, 6), mList.getPaddingBottom());
			if (aGroupName != null && aGroupName.trim().length() > 0) {
				TextView groupNameView = new TextView(context);
				groupNameView.setText(aGroupName.trim());
				groupNameView.setTextColor(Color.WHITE);
				groupNameView.setTextSize(21);
				groupNameView.setSingleLine();
				// Title gets a 6-px left padding, and one pixel moves from top padding to bottom
				// padding.
				groupNameView.setPadding(6, groupNameView.getPaddingTop() - 1,
						groupNameView.getPaddingRight(), groupNameView.getPaddingBottom() + 1);
				groupNameView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				group.addView(groupNameView);
			} else {
				View divider = new View(context);
				divider.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 0));
				group.addView(divider);
			}
			View divider = new View(context);
			divider.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			group.addView(divider);
		}
		group.addItemsBox(context, aGrouping);
		// The spacer goes before the group for every section but 0.
		if (aGrouping && aSection > 0) {
			View divider = new View(context);
			divider.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 5));
			mList.addView(divider, i++);
		}
		group.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mList.addView(group, i++);
		if (backDivider) {
			View divider = new View(context);
			divider.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 5));
			mList.addView(divider, i);
		}
		// Renumbering also renumbers each group's rows, so groups after the insert point shift up
		// by one.
		recalcGroupIds();
		return group;
	}
	
	/**
	 * Gives groups positions 0, 1, 2 and so on in mList order, skipping spacers, and renumbers the
	 * rows of each group under its new position.
	 */
	void recalcGroupIds() {
		int i = 0, n, j = 0;
		n = mList.getChildCount();
		View view;
		while (i < n) {
			view = mList.getChildAt(i);
			if (view instanceof ListGroup) {
				((ListGroup)view).mGroupPos = j;
				recalcItemIds(((ListGroup)view).mItemsBox, j);
				j++;
			}
			i++;
		}
	}
	
	/**
	 * Removes the group at aGroupPos with its spacer, then renumbers; an unknown position changes
	 * nothing.
	 */
	public void deleteSection(int aGroupPos) {
		int i = 0, n = mList.getChildCount();
		View view;
		boolean found = false;
		while (i < n) {
			view = mList.getChildAt(i);
			if (view instanceof ListGroup && ((ListGroup)view).mGroupPos == aGroupPos) {
				found = true;
				mList.removeViewAt(i);
				// The group's own spacer goes too: the one before it, or after it for the first
				// group. A flat list has none.
				int spacer = i > 0 ? i - 1 : 0;
				if (spacer < mList.getChildCount() && !(mList.getChildAt(spacer) instanceof ListGroup))
					mList.removeViewAt(spacer);
				break;
			}
			i++;
		}
		if (found)
			recalcGroupIds();
	}
	
	/**
	 * Same as scrollToItem, for a whole group.
	 */
	public void scrollToSection(int aGroupPos) {
		update();
		ListGroup group = getGroup(aGroupPos);
		if (group != null) {
			group.requestRectangleOnScreen(new Rect(0, 0, group.getWidth(), group.getHeight()), false);
		}
	}
	
	/**
	 * Lays mList out at once from this view's size, so lookups made right after an insert or
	 * delete see the new geometry. onLayout uses only r - l and b - t, so just the width and
	 * height matter. Does nothing when the parent is not a View.
	 */
	protected void update() {
		ViewParent parent = getParent();
		if (parent instanceof View) {
			int pl = ((View)parent).getPaddingLeft();
			int pt = ((View)parent).getPaddingTop();
			update(pl, pt, pl + this.getWidth(), pt + this.getHeight());
		}
	}
	
	/**
	 * Runs only after renumbering has set mNeedUpdate; onLayout is called directly, which the lint
	 * suppression allows, and then the flag is cleared.
	 */
	@SuppressLint("WrongCall")
	protected void update(int l, int t, int r, int b) {
		if (mNeedUpdate) {
			this.onLayout(true, l, t, r, b);
			mList.invalidate();
			mNeedUpdate = false;
		}
	}

	
	/**
	 * Measures mList at exactly the inner width with unbounded height, then places it inside the
	 * padding, which setBorderWidth makes equal to the border width. Example: 300 px wide with
	 * 2-px padding gives 296. The final scrollTo reapplies the current offset, which ScrollView
	 * clamps to the new content height.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			int pl = getPaddingLeft();
			int pt = getPaddingTop();
			int width = r - l - pl - getPaddingRight();
			int height = b - t - pt - getPaddingBottom();
			mList.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			mList.layout(pl, pt, pl + mList.getMeasuredWidth(), pt + mList.getMeasuredHeight());
			scrollTo(getScrollX(), getScrollY());
		}
	}
	
	/**
	 * After update(), selects the row with the given positions and deselects every other row that
	 * is selected or focused; passing (-1, -1) just clears the selection.
	 */
	public void setSelectedChild(int aGroupPos, int aChildPos) {
		update();
		View view;
		int n = mList.getChildCount(), t;
		for (int i = 0; i < n; i++) {
			view = mList.getChildAt(i);
			if (view instanceof ListGroup) {
				ItemsBox groupBox = ((ListGroup)view).mItemsBox;
				t = groupBox.getChildCount();
				for (int j = 0; j < t; j++) {
					view = groupBox.getChildAt(j);
					if (view instanceof UIListItem) {
						UIListItem item = ((UIListItem)view);
						if (item.mGroupPos == aGroupPos && item.mChildPos == aChildPos)
							item.setSelected(true);
						else if (item.isSelected() || item.isFocused())
							item.setSelected(false);
					}
				}
			}
		}
	}
	
	/**
	 * Make these protected ViewGroup methods public, delegating to super.
	 */
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		super.attachViewToParent(child, index, params);
	}

	public void detachViewFromParent(View child) {
		super.detachViewFromParent(child);
	}

	/**
	 * Strokes the GradientDrawable installed by initBackground.
	 */
	private void setBorder(int aWidth, int aColor) {
		((GradientDrawable)getBackground()).setStroke(aWidth, aColor);
	}
	
	/**
	 * Padding equals the border width so mList is laid out inside the stroke.
	 */
	public void setBorderWidth(int aWidth) {
		mBorderWidth = aWidth;
		setBorder(aWidth, mBorderColor);
		setPadding(aWidth, aWidth, aWidth, aWidth);
	}
	
	public void setBorderColor(int aColor) {
		mBorderColor = aColor;
		setBorder(mBorderWidth, aColor);
	}
	
	/**
	 * A positive radius is stored one pixel larger and the background gets half a pixel more; for
	 * example 8 gives a clip radius of 9 and a background radius of 9.5. Zero, a negative value or
	 * an unsupported clipPath gives square corners.
	 */
	public void setCornerRadius(int aRadius) {
		if (aRadius > 0 && sClipPathSupported) {
			mCornerRadius = aRadius + 1;
			((GradientDrawable)getBackground()).setCornerRadius(mCornerRadius + 0.5f);
		} else {
			mCornerRadius = 0;
			((GradientDrawable)getBackground()).setCornerRadius(0);
		}
	}
	
	/**
	 * True only for the direct parent, never for null.
	 */
	public boolean isParent(View view) {
		return view != null && view == getParent();
	}

	/**
	 * Fetches both button captions from native and passes them, with the handle and this listener,
	 * to the form.
	 */
	public void setButtons(FormImpl form) {
		form.setButtons(NativeGetButtonName(mNativeView, true), NativeGetButtonName(mNativeView, false), mNativeView, this);
	}

	/**
	 * Adds a move button to every row while controlled, or removes any existing one otherwise,
	 * then forces a relayout.
	 */
	void setControlButtons() {
		View view;
		int n = mList.getChildCount(), l;
		for (int i = 0; i < n; i++) {
			view = mList.getChildAt(i);
			if (view instanceof ListGroup) {
				ItemsBox groupBox = ((ListGroup)view).mItemsBox;
				l = groupBox.getChildCount();
				for (int j = 0; j < l; j++) {
					view = groupBox.getChildAt(j);
					if (view instanceof UIListItem) {
						UIListItem item = ((UIListItem)view);
						if (mControlled) {
							ImageButton button = (ImageButton)mInflater.inflate(R.layout.move_button, item, false);
			 				button.setOnTouchListener(mTouchInterceptor);
			 				item.addView(button);
						} else {
							view = item.findViewById(R.id.move_button);
							if (view != null)
								item.removeView(view);
						}
					}
				}
			}
		}
		mNeedUpdate = true;
		update();
	}
	
	/**
	 * Overlay window params for the dragged copy; x and y hold its top-left corner in window
	 * coordinates.
	 */
	WindowManager.LayoutParams mDraggingParams;
	/**
	 * Row being dragged; set by startItemDragging and cleared by cancelItemDragging, and while set
	 * dispatchTouchEvent takes over touch handling.
	 */
	UIListItem mItemToMove;
	/**
	 * Last touch position, used to turn each ACTION_MOVE into a delta.
	 */
	int mCurX, mCurY;
	
	/**
	 * Turning on creates the overlay params and touch listener once and reuses them later; turning
	 * off ends any drag and drops both. Either way the move buttons are updated. Passing the
	 * current value does nothing.
	 */
	public void setControlled(boolean aControlled) {
		if (mControlled != aControlled) {
			mControlled = aControlled;
			if (aControlled) {
				if (mDraggingParams == null) {
					mDraggingParams = new WindowManager.LayoutParams();
					mDraggingParams.windowAnimations = 0;
					mDraggingParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					mDraggingParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
					// The overlay takes no focus and no touches, so the gesture keeps reaching
					// this list; it may also extend past the screen limits.
					mDraggingParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
											WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
											WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
											WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
											WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
					mDraggingParams.format = PixelFormat.TRANSLUCENT;
					// Top-left gravity makes x and y offsets from the window's top-left corner.
					mDraggingParams.gravity = Gravity.LEFT|Gravity.TOP;
				}
				if (mTouchInterceptor == null) {
					mTouchInterceptor = new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// Only ACTION_DOWN on a move button starts a drag, and the button's
							// parent is taken to be the row. Returning false leaves the event to
							// normal handling.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (v.getId() == R.id.move_button) {
									int[] state = {android.R.attr.state_pressed};
									v.getBackground().setState(state);
									startItemDragging((UIListItem)v.getParent());
								}
							}
							return false;
						}
	
					};
					setSmoothScrollingEnabled(true);
				}
			} else {
				cancelItemDragging();
				mDraggingParams = null;
				mTouchInterceptor = null;
			}
			setControlButtons();
		}
	}
	
	/**
	 * Ends any previous drag, copies the row's drawing cache into a half-transparent image, opens
	 * it as an overlay at the row's window position, and hides the row itself while keeping its
	 * space.
	 */
	void startItemDragging(UIListItem item) {
		if (mControlled) {
			cancelItemDragging();
			int[] loc = new int[2];
			item.getLocationInWindow(loc);
			mDraggingParams.x = loc[0];
			mDraggingParams.y = loc[1];
			item.setDrawingCacheEnabled(true);
			Context context = UIThread.getCurActivity();
			mDraggingView = new ImageView(context);
			Bitmap bmp = Bitmap.createBitmap(item.getDrawingCache());
			mDraggingView.setImageBitmap(bmp);
			mDraggingView.setAlpha(127);
			mDraggingView.setBackgroundColor(0x4f4f4fff);
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		    wm.addView(mDraggingView, mDraggingParams);
		    item.setVisibility(View.INVISIBLE);
		    mItemToMove = item;
		}
	}
	
    ImageView mDraggingView;

    /**
     * Without a drag, events go the normal way. The ACTION_DOWN that starts a drag passes through
     * super, where the move button's listener sets mItemToMove, and the second test then records
     * that position as the start. During the drag every event is consumed here; only CANCEL and UP
     * are also passed on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	boolean done = false;
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
    	if (mItemToMove == null)
    		done = super.dispatchTouchEvent(event);
    	if (mItemToMove != null) {
    		done = true;
    		switch (action) {
		      case MotionEvent.ACTION_DOWN:
		  		mCurX = x;
				mCurY = y;
				break;
    		case MotionEvent.ACTION_MOVE:
    	  		// Moves the overlay by the change since the last event; for example y going from
    	  		// 200 to 215 moves it 15 px down.
    	  		dragging(x - mCurX, y - mCurY);
    	  		mCurX = x;
				mCurY = y;
        		break;
    		case MotionEvent.ACTION_CANCEL:
    			cancelItemDragging();
    			super.dispatchTouchEvent(event);
    			break;
    		case MotionEvent.ACTION_UP:
    	  		// UP applies the last delta and then drops the row.
    	  		dragging(x - mCurX, y - mCurY);
    	  		stopItemDragging();
    	  		super.dispatchTouchEvent(event);
    	  		break;
    		}
    	}
    	return done;
    }
	    
    /**
     * Moves the overlay, then auto-scrolls when it sticks out of the list. Example: with the list
     * at window y 100 and 500 px high, an overlay at y 90 scrolls up 10 px, and a 60-px overlay at
     * y 560 scrolls down 20 px.
     */
    void dragging(int dx, int dy) {
    	if (mControlled && mDraggingView != null) {
    		mDraggingParams.x += dx;
    		mDraggingParams.y += dy;
	   	    WindowManager wm = (WindowManager)UIThread.getCurActivity().getSystemService(Context.WINDOW_SERVICE);
		    wm.updateViewLayout(mDraggingView, mDraggingParams);
    		int[] loc = new int[2];
	    	getLocationInWindow(loc);
	    	if (mDraggingParams.y < loc[1])
	    		smoothScrollTo(0, getScrollY() + mDraggingParams.y - loc[1]);
	    	else if (mDraggingParams.y + mDraggingView.getHeight() > loc[1] + getHeight())
		    	smoothScrollTo(0, getScrollY() + mDraggingParams.y + mDraggingView.getHeight() - (loc[1] + getHeight()));
    	}
    }
    
    /**
     * Removes the overlay and shows the dragged row again without moving it; mItemToMove has to be
     * set whenever mDraggingView is.
     */
    void cancelItemDragging() {
    	if (mControlled && mDraggingView != null) {
   			mDraggingView.setVisibility(View.GONE);
   		    WindowManager wm = (WindowManager)UIThread.getCurActivity().getSystemService(Context.WINDOW_SERVICE);
   		    wm.removeView(mDraggingView);
   		    mDraggingView.setImageDrawable(null);
   		    mDraggingView = null;
   		    mItemToMove.setVisibility(View.VISIBLE);
   		    mItemToMove = null;
    	}
    }
    
    /**
     * y is in mList content coordinates. The target group is the first whose bottom lies below y,
     * or else the last group; the target slot is the first row whose top lies below y, or else the
     * end, with j counting the rows passed.
     */
    void insertItemByYPos(int y) {
		ListGroup group;
		UIListItem item = null;
		View view;
		int n = mList.getChildCount(), i, j = 0, fromGroup, fromPos, toGroup;
		group = null;
		for (i = 0; i < n; i++) {
			view = mList.getChildAt(i);
			if (view instanceof ListGroup) {
				group = (ListGroup)view;
				if (view.getBottom() > y)
					break;
			}
		}
		if (group != null) {
			ItemsBox groupBox = group.mItemsBox;
			n = groupBox.getChildCount();
			// Row tops are relative to the ItemsBox, so y is shifted into its coordinates.
			y -= (group.getTop() + groupBox.getTop());
			for (i = 0; i < n; i++) {
				view = groupBox.getChildAt(i);
				if (view instanceof UIListItem) {
					if (view.getTop() > y) {
						item = (UIListItem)view;
						break;
					}
					j++;
				}
			}
		}
		
		fromGroup = mItemToMove.mGroupPos;
		fromPos = mItemToMove.mChildPos;
		toGroup = group.mGroupPos;
		// Example: moving child 1 before child 4 of the same group gives 3, because deleting child
		// 1 first turns the old 4 into 3.
		i = item != null ? item.mChildPos : j;
		if (fromGroup == toGroup && fromPos < i) // inserting upper just like deleted item
			i--;
		// A drop at the row's own place changes nothing and sends no notice. Otherwise the same
		// view is removed and reinserted, the selection is cleared, and native gets the old and
		// new positions.
		if (fromGroup != toGroup || fromPos != i) {
			deleteItem(fromGroup, fromPos);
			insertItem(group, mItemToMove, i);
			setSelectedChild(-1, -1);
			NativeOnRowMoved(mNativeView, fromGroup, fromPos, toGroup, i);
		}
    }
    
    /**
     * Converts the overlay's window y to content y; for example scroll 300, overlay y 250 and list
     * at window y 100 give 450. The row is moved before the overlay is removed.
     */
    void stopItemDragging() {
    	if (mControlled && mDraggingView != null) {
    		int[] loc = new int[2];
	    	getLocationInWindow(loc);
    		insertItemByYPos(getScrollY() + mDraggingParams.y - loc[1]);
    		cancelItemDragging();
    	}
    }
    
	/**
	 * Only the list that is the form's current content view refreshes the buttons.
	 */
	public void updateButtons() {
		if (FormImpl.sContentView == this)
			setButtons(FormImpl.sActivity);
	}

	/**
	 * The empty body stops these notices here instead of passing them up to the parent.
	 */
	public void focusableViewAvailable(View v) {}
	
	/**
	 * Vertical container for one group; mGroupPos is rewritten by recalcGroupIds, and grouped and
	 * flat modes use different background drawables.
	 */
	class ListGroup extends LinearLayout {
		
		int mGroupPos;
		ItemsBox mItemsBox;
		
		ListGroup(Context context, int aGroupPos, boolean aGrouped) {
			super(context);
			mGroupPos = aGroupPos;
			super.setOrientation(VERTICAL);
			super.setBackgroundResource(aGrouped ? R.drawable.list_group : R.drawable.list_group_flat);
		}
		
		/**
		 * Added after any header views, so the box is always the group's last child.
		 */
		void addItemsBox(Context context, boolean aGrouped) {
			mItemsBox = new ItemsBox(context, aGrouped);
			addView(mItemsBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
    /**
     * Clips drawing to the area inside the border, shifting the rectangle by the scroll offset
     * because the canvas is in content coordinates. If clipPath throws
     * UnsupportedOperationException, round clipping is switched off globally and a plain rectangle
     * is used. Drawing is skipped when the clip is empty.
     */
    @Override
    public void onDraw(Canvas aCanvas) {
    	int scrollX = getScrollX();
    	int scrollY = getScrollY();
    	if (mCornerRadius > 0) {
    		try {
    			aCanvas.clipPath(Utils.getRoundRect(mBorderWidth + scrollX, mBorderWidth + scrollY,
    					getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY, mCornerRadius));
    		} catch (UnsupportedOperationException e) {
    			sClipPathSupported = false;
    			setCornerRadius(0);
    			aCanvas.clipRect(mBorderWidth + scrollX, mBorderWidth + scrollY,
    					getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY);
    		}
    	} else {
    		aCanvas.clipRect(mBorderWidth + scrollX, mBorderWidth + scrollY,
					getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY);
    	}
    	aCanvas.getClipBounds(sClip);
    	if (!sClip.isEmpty())
    		super.onDraw(aCanvas);
    }
	
	/**
	 * Holds a group's rows and dividers; grouped boxes draw their children inside a 10-dp rounded
	 * clip and frame themselves with sBoxPaint.
	 */
	class ItemsBox extends LinearLayout {
		
		boolean mGrouped;
		int mCornerRadius;
		
		ItemsBox(Context context, boolean aGrouped) {
			super(context);
			super.setOrientation(LinearLayout.VERTICAL);
			mGrouped = aGrouped;
			// Starts square when round clipping is already known to fail.
			mCornerRadius = sClipPathSupported ? Utils.dp2px(context, 10) : 0;
		}
		
	    /**
	     * The canvas is saved and restored around the round clip so it covers only the children.
	     * On UnsupportedOperationException the first failing box clears the global flag and
	     * squares its group's background; later boxes square theirs in the else branch. The frame
	     * is inset half a pixel with a radius one less, or is a plain rectangle.
	     */
	    @Override
		public void dispatchDraw(Canvas canvas) {
	    	ListGroup group;
	    	if (mGrouped) {
	    		if (mCornerRadius > 0) {
	    			int n = canvas.save();
		    		try {
		    			canvas.clipPath(Utils.getRoundRect(0, 0, this.getWidth(), this.getHeight(), mCornerRadius));
		    		} catch (UnsupportedOperationException e) {
		    			if (sClipPathSupported) {
		    				sClipPathSupported = false;
		    	    		group = (ListGroup)getParent();
		    	    		if (group != null) {
		    	    			GradientDrawable shape = (GradientDrawable)group.getBackground().getCurrent();
		    	    			shape.setCornerRadius(0);
		    	    		}
		    			}
		    			mCornerRadius = 0;
		    		}
					super.dispatchDraw(canvas);
	    			canvas.restoreToCount(n);
	    		} else {
	    			if (!sClipPathSupported) {
			    		group = (ListGroup)getParent();
			    		if (group != null) {
			    			((GradientDrawable)group.getBackground().getCurrent()).setCornerRadius(0);
			    		}
	    			}
					super.dispatchDraw(canvas);
	    		}
	    		if (mCornerRadius > 0)
	    			canvas.drawPath(Utils.getRoundRect(0.5f, 0.5f, this.getWidth() - 0.5f, this.getHeight() - 0.5f, mCornerRadius - 1), sBoxPaint);
	    		else
	    			canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), sBoxPaint);
	       	} else {
				super.dispatchDraw(canvas);
			}
	    }
	}
	
}
