/*
 * A drop-down popup window tied to a native handle, which shows its content view below an anchor
 * view. Its width comes from the measured content, and its horizontal offset is kept on screen.
 * Each shown popup is pushed onto the shared stack sPopups, so dismissAll and onBack close popups
 * newest first. A popup anchored on another popup becomes that popup's submenu and is placed
 * against the parent's pressed list item through a placeholder UIView. Dismissing a popup also
 * dismisses its showing submenu. setAnchorView and setContentView must be called before
 * setVisible(true).
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.Vector;

public class UIPopup extends PopupWindow implements IView, PopupWindow.OnDismissListener {

	/**
	 * Handle passed back through NativeOnDismiss; dettachNative sets it to 0.
	 */
	long mNativeView;
	IView mAnchorView;
	IView mContentView;
	/**
	 * Placeholder anchor built by getAnchorView for a submenu; dismiss removes it from its parent
	 * and clears it.
	 */
	UIView mVirtualView;
	/**
	 * Offsets given to showAsDropDown; setVisible recomputes the horizontal one before each show.
	 */
	int mAnchorDX;
	int mAnchorDY;
	UIPopup mSubMenu;
	/**
	 * Set by setAnchorDX so that setVisible keeps an explicit offset, even 0, instead of
	 * right-aligning the popup with its anchor.
	 */
	boolean mLeftAlign;
	/**
	 * Popup height, 120dp converted to pixels.
	 */
	int mGeneralHeight;

	/**
	 * Registered popups in show order; the last element is the newest.
	 */
	static Vector<UIPopup> sPopups = new Vector<UIPopup>();

	public static IView create(long aNativeView){
		return new UIPopup( aNativeView );
	}

	public UIPopup(long aNativeView) {
		super(UIThread.getCurContext(), null, android.R.attr.autoCompleteTextViewStyle);

		mNativeView = aNativeView;

		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setFocusable(true);
		setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
		mGeneralHeight = Utils.dp2px(UIThread.getCurContext(), 120);
	}

	@Override
	public void traceViews(int aDepth) {

		String tmp = "";
		for( int i=0; i<aDepth; i++ )
			tmp += "|";
		Utils.trace(tmp + aDepth + ": " + this );
	}

	@Override
	public void dettachNative() {
		mNativeView = 0;
	}

	@Override
	public boolean isParent(View view) {
		// getParent always returns null here, so this is false for every argument.
		return ((view != null) && (view == getParent()));
	}

	// IView methods that have no meaning for a popup window.
	@Override
	public void layout(int l, int t, int r, int b) {}
	@Override
	public int getLeft() { Utils.warning( this + ".getLeft()" ); return 0; }
	@Override
	public int getRight() { Utils.warning( this + ".getRight()" ); return 0; }
	@Override
	public int getTop() { Utils.warning( this + ".getTop()" ); return 0; }
	@Override
	public int getBottom() { Utils.warning( this + ".getBottom()" ); return 0; }
	@Override
	public void addView( View aView ) { Utils.warning( this + ".addView()" ); }


	//-----------------------------
	public static void dismissAll()
	{
		// Walks from the end because each dismiss removes its popup from sPopups, which would make
		// a forward index skip entries.
		for( int i = sPopups.size() - 1; i >= 0; --i )
			sPopups.get( i ).dismiss();
	}

	public static boolean onBack()
	{
		// Only the newest popup is closed; the result tells the caller whether Back was consumed.
		boolean handled = sPopups.size() > 0;
		if( handled )
			sPopups.lastElement().dismiss();
		return handled;
	}

	public void register()
	{
		// Keeps each popup in the stack at most once.
		if( !sPopups.contains( this ) )
			sPopups.add( this );
	}

	public void unregister()
	{
		sPopups.remove( this );
	}

	public void setAnchorView( IView aAnchorView )
	{
		// A popup anchor makes this its submenu, with a default 20dp horizontal offset.
		if (aAnchorView instanceof UIPopup) {
			((UIPopup)aAnchorView).mSubMenu = this;
			mAnchorDX = Utils.dp2px( UIThread.getCurContext(), 20 );
		}
		mAnchorView = aAnchorView;
	}

	View getAnchorView()
	{
		// The placeholder is reused on later calls until dismiss clears it.
		if( mVirtualView != null )
			return mVirtualView;

		if( mAnchorView instanceof UIPopup )
		{
			UIPopup parent = (UIPopup)mAnchorView;
			if( parent.mContentView instanceof UIList )
			{
				UIList list = (UIList) parent.mContentView;
				if( list.mPressedItem != null )
				{
					View parentView = parent.getAnchorView();
					ViewGroup viewGroup = (ViewGroup) parentView.getParent();
					UIListItem item = list.mPressedItem;
					int[] parentPos = new int[2];
					int[] itemPos = new int[2];
					parentView.getLocationOnScreen( parentPos );
					item.getLocationOnScreen( itemPos );
					// The item's on-screen offset from the parent anchor is shifted into
					// parentView's own coordinates. For example, parentView left 10 at screen x
					// 110 and item at screen x 150 give x = 10 + 40 = 50.
					int x = parentView.getLeft() + itemPos[0] - parentPos[0];
					int y = parentView.getTop() + itemPos[1] - parentPos[1];
					mVirtualView = new UIView( 0 );
					viewGroup.addView( mVirtualView );
					mVirtualView.layout( x, y, x + item.getWidth(), y + item.getHeight() );
					// Drops the submenu one pixel below the placeholder.
					mAnchorDY = 1;
					return mVirtualView;
				}
			}
		}

		// Any other anchor must itself be a View for this cast.
		return (View)mAnchorView;
	}

	void setAnchorDX( int aDX )
	{
		// Ignored for submenus, whose offset setAnchorView already set.
		if( !(mAnchorView instanceof UIPopup) )
		{
			mAnchorDX = aDX;
			mLeftAlign = true;
		}
	}

	public void setContentView( IView aView )
	{
		mContentView = aView;
	}

	@Override
	public void setVisible( boolean aVisible )
	{
		if( aVisible )
		{
			// Only acts when hidden, so repeated setVisible(true) calls do nothing.
			if( !isShowing() )
			{
				if (FormImpl.sActivity != null)
					FormImpl.sActivity.hideKeyboard();
				// Set on each show because setVisible(false) and onDismiss both clear the
				// listener.
				setOnDismissListener( this );
				View view = (View)mContentView;
				super.setContentView( view );

				View anchor = getAnchorView();

				Rect padding = new Rect();
				// The background's padding is added to the content width so the frame does not
				// narrow the content.
				super.getBackground().getPadding(padding);

				int paddingWidth = padding.left + padding.right;
				int screenWidth = Utils.getScreenWidth();

				// Measuring with 0 specs (UNSPECIFIED) gives the content's natural size.
				view.measure( 0, 0 );
				int w = view.getMeasuredWidth() + paddingWidth;

				int[] anchorLocation = new int[2];
				anchor.getLocationInWindow(anchorLocation);
				int anchorX = anchorLocation[0];
				if( w < screenWidth )
				{
					// An explicit offset is capped so the right edge stays on screen: screen 1080,
					// anchorX 900, w 300, DX 20 gives min(20, -120) = -120.
					if ((mAnchorDX != 0) || mLeftAlign)
						mAnchorDX = Math.min( mAnchorDX, (screenWidth - anchorX - w) );
					else
					{
						// The default right-aligns the popup with the anchor, pinned to screen x
						// 0. For example, anchorX 50, anchor width 100 and w 300 give DX -200,
						// then -50.
						mAnchorDX = anchor.getWidth() - w;
						if( mAnchorDX + anchorX < 0 )
							mAnchorDX = -anchorX;
					}
				}
				else
				{
					// Content wider than the screen is cut to screen width and starts at the left
					// edge.
					w = screenWidth;
					mAnchorDX = -anchorX;
				}

				setWidth( w );
				setHeight( mGeneralHeight );
				setWindowLayoutMode( w, WindowManager.LayoutParams.WRAP_CONTENT );

				// Registered before showing so that onBack and dismissAll can reach it.
				register();
				showAsDropDown( anchor, mAnchorDX, mAnchorDY );
			}
		}
		else if( isShowing() )
		{
			// Clearing the listener first keeps a hide requested here from calling
			// NativeOnDismiss.
			setOnDismissListener( null );
			dismiss();
		}
	}

	public void dismiss()
	{
		// Order matters: close the submenu, unlink from the parent popup, leave the stack, close
		// the window, then drop the placeholder.
		if (mSubMenu != null) {
			if (mSubMenu.isShowing()) {
				mSubMenu.dismiss();
				mSubMenu = null;
			}
		}
		if (mAnchorView instanceof UIPopup)
			((UIPopup)mAnchorView).mSubMenu = null;
		unregister();
		super.dismiss();
		super.setContentView( null );
		if( mVirtualView != null )
		{
			ViewGroup parent = (ViewGroup) mVirtualView.getParent();
			if( parent != null )
				parent.removeView( mVirtualView );
			mVirtualView = null;
		}
	}

	/**
	 * Runs only while the listener is set; clearing it makes native see one dismissal per show.
	 */
	public void onDismiss() {
		NativeOnDismiss(mNativeView);
		setOnDismissListener(null);
	}

	public native void NativeOnDismiss(long aNativeView);

	@Override
	public void setEnabled(boolean aEnabled) {
	}
	@Override
	public boolean isFocusable() {  return false; }
	@Override
	public boolean getFocus() { Utils.warning( this + ".getFocus()" ); return false; }
	@Override
	public int getVisibility() { Utils.warning( this + ".getVisibility()" ); return View.VISIBLE; }
	@Override
	public void invalidate() {}
	@Override
	public void invalidate(int l, int t, int r, int b) { Utils.warning( this + ".invalidate( " + l + "," + t + ", " + r + ", " + b + " )" ); }

	@Override
	public void postInvalidate() { Utils.warning( this + ".postInvalidate()"  ); }
	@Override
	public void postInvalidate(int left, int top, int right, int bottom) { Utils.warning( this + ".postInvalidate( " + left + ", " + top + ", " + right + ", " + bottom + " )" ); }
	@Override
	public void removeView(View v) { Utils.warning( this + ".removeView()" ); }
	@Override
	public void setBorderWidth(int aWidth) { Utils.warning( this + ".setBorderWidth()" );}
	@Override
	public void setBorderColor(int aColor) { Utils.warning( this + ".setBorderColor()" );}
	@Override
	public void setCornerRadius(int aRadius) { Utils.warning( this + ".setCornerRadius()" );}
	@Override
	public void setBackgroundColor(int aColor) {}

	@Override
	public boolean hasFocus() { Utils.warning( this + ".hasFocus()" ); return false;}
	@Override
	public void clearFocus() { Utils.warning( this + ".clearFocus()" );}

	@Override
	public void bringToFront() { Utils.warning( this + ".bringToFront()" );}
	@Override
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) { Utils.warning( this + ".attachViewToParent()" ); }
	@Override
	public void detachViewFromParent(View child) { Utils.warning( this + ".detachViewFromParent()" );}
	@Override
	public ViewParent getParent() { return null; }
	@Override
	public void updateButtons() { Utils.warning( this + ".updateButtons()" );}

}
