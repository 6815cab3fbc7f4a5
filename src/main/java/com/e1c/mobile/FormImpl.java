/*
 * Hosts forms driven by native code: static show() records which native control is current and
 * either starts this activity, asks the live one to display that control through NativeShow, or
 * freezes the screen into a bitmap snapshot when the control is 0. Static fields hold the most
 * recently created instance, the installed content and the view used for snapshots, so most entry
 * points are static and act on sActivity. Content goes in through setContentStatic, optionally
 * inside a layout with a positive and a negative button wired by setButtons, and back, menu, size
 * and button events are forwarded to native callbacks keyed by sNativeCurrentActivity. It also
 * launches other apps through intents, optionally blocking the caller on sWaitObject until
 * onActivityResult or a launch failure notifies it, and exposes a returned Bundle's keys, values
 * and numeric type codes.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Vector;

public class FormImpl extends Activity {

	static final boolean TRACE_VIEWS = false;
	
	/**
	 * onActivityResult stores the result code and data only for this request code;
	 * startDeviceApplication uses it, while openURLWithType launches with code 0, so its results
	 * are not stored.
	 */
	final static int REQUEST_CODE_START_APP = 1000;
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the instance being
	 * destroyed.
	 */
	static FormImpl sActivity;
	static String sTitle;
	/**
	 * sContentView is the IView last installed; sSnapshotView is what createSnapshot draws, either
	 * that view itself or the form layout that wraps it together with the button bar.
	 */
	static IView sContentView = null;
	static View sSnapshotView = null;
	static boolean sEnableOptionsMenu = false;
	/**
	 * Hands the intent to the runnable posted to the UI thread; the runnable clears it after the
	 * launch attempt.
	 */
	static Intent sIntent = null;
	
	/**
	 * Monitor that waiting launches block on; onActivityResult notifies it, and so does the
	 * runnable when no activity matches the intent.
	 */
	static Object sWaitObject = new Object();
	
	/**
	 * Handle of the native control being shown, 0 meaning none; it is passed to every native
	 * callback and checked for 0 before back, menu and button events are forwarded.
	 */
	static long sNativeCurrentActivity = 0;
	
	/**
	 * Set when a touch arrives while Hourglass blocks keys; the rest of that gesture is then
	 * dropped until a new ACTION_DOWN is accepted.
	 */
	boolean mCancelEventSended;
	
	/**
	 * Popup-style views registered while open, so that cleanUpWindows can dismiss them when the
	 * activity is destroyed.
	 */
	Vector<IView> mWindows = new Vector<IView>();
	
	/**
	 * When the current activity is an App that reports itself paused, nothing is launched;
	 * otherwise a new FormImpl is started, and its onCreate finishes the previous activity.
	 */
	public static void start()
	{
		Activity curActivity = UIThread.getCurActivity(); 
		if (curActivity instanceof App)
		{
			App app = (App)curActivity;
			if (app.checkIfPaused())
				return;
		}
		Intent intent = new Intent(curActivity, FormImpl.class);
		curActivity.startActivity(intent);
	}
	
	/**
	 * Returns the previous handle. Passing the handle already shown changes nothing; a nonzero
	 * handle is shown in the live activity or by a newly started one, and 0 replaces the screen
	 * with a snapshot. Example: with 5 current, show(0) returns 5, stores 0 and freezes the
	 * content as a bitmap.
	 */
	public static long show(long aNativeControl) {
		long res = sNativeCurrentActivity;
		if (sNativeCurrentActivity != aNativeControl) {
			sNativeCurrentActivity = aNativeControl;
			if (sActivity == null) {
				// sActivity will execute NativeShow on start
				start();
			}
			else if (aNativeControl != 0) {
				NativeShow(sActivity, aNativeControl);
			}
			else {
				sActivity.createSnapshot();
			}
		}
		return res;
	}
	
	public native static void NativeShow(FormImpl aActivity, long aNativeControl);
	public native static void NativeOnButtonPressed(long aNativeControl, boolean aPositive);
	public native static void NativeOnConfigurationChanged(long aNativeControl, int aWidth, int aHeight);
	public native static void NativeOnBack(long aNativeControl);
	public native static void NativeOnMenu(long aNativeControl);
	
	/**
	 * Does nothing without a snapshot view. The view is re-measured and laid out with EXACTLY
	 * specs when its size differs from the visible content area (title excluded), so a view that
	 * has not been laid out still draws at full size.
	 */
	void createSnapshot() {
		if (sSnapshotView != null) {
			int w = getContentWidth();
			int h = getContentHeight();
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			if (sSnapshotView.getWidth() != w || sSnapshotView.getHeight() != h) {
				sSnapshotView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
				sSnapshotView.layout(0, 0, w, h);
			}
			sSnapshotView.draw(canvas);
			// Dropping both references keeps a later setContentStatic from trying to detach views
			// that now sit in the replaced hierarchy.
			sContentView = null;
			sSnapshotView = null;
			ImageView view = new ImageView(this);
			view.setImageBitmap(bitmap);
			setContentView(view);
		}
	}
	
	@Override
	public void finish() {
		// Clearing the handle first stops back, menu and button events from reaching the native
		// control while the activity closes.
		sNativeCurrentActivity = 0;
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The activity current before this one registers is read first, because onCreateActivity
		// makes this instance current; it is finished afterwards.
		Activity oldActivity = UIThread.getCurActivity();
		sActivity = this;
		UIThread.onCreateActivity(this);
		if (oldActivity != null)
			oldActivity.finish();
		
		// Any failure in NativeShow resets the handle, and a handle of 0, whether reset here or
		// never set, makes UIThread force a restart.
		try {
			NativeShow(this, sNativeCurrentActivity);
		}
		catch (Throwable e) {
			sNativeCurrentActivity = 0;
		}
		
		if (sNativeCurrentActivity == 0) {
			UIThread.forceRestart();
		}
		
		// Paired with TelephonyToolsImpl.cleanUp in onDestroy.
		TelephonyToolsImpl.register();
	}
	
	/**
	 * The title is kept in sTitle even when no activity exists and is applied at once when one
	 * does.
	 */
	public static void setTitleStatic(String aTitle) {
		sTitle = aTitle;
		if (sActivity != null) {
			sActivity.setTitle(aTitle);
		}
	}
	
	/**
	 * Ignored without an activity. The keyboard is hidden and the new view's descendants are kept
	 * from taking focus while it is swapped in, then restored. Installing the view already shown
	 * changes only focus, and a null view snapshots the current content.
	 */
	public static void setContentStatic(IView view, boolean aHasButtons) {
		
		if (sActivity != null) {
			
			sActivity.hideKeyboard();

			int old = disableFocusing(view);
			
			if (sContentView != view) {
				if (view != null) {
					// Old content is wrapped in the form layout only when the snapshot view
					// differs from it, so only then must it be removed from that layout's
					// children.
					if (sContentView != null && sSnapshotView != null && sContentView != sSnapshotView) {
						// do not leave old views in the view hierarchy
						ViewGroup parent = (ViewGroup)sContentView.getParent();
						parent.removeView((View)sContentView);
						sContentView = null;
						sSnapshotView = null;
					}
					sContentView = view;
											
					((View)sContentView).setScrollContainer(true);
					
					// Height is the display height minus the top of the visible frame; for example
					// a 1280-pixel display with the frame starting at 50 reports 1230 to native
					// code before the view is installed.
					Rect rect = new Rect();
					sActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					Display display = sActivity.getWindowManager().getDefaultDisplay();
					
					int width = display.getWidth();
					int height = display.getHeight() - rect.top; // skip status bar
					
					NativeOnConfigurationChanged(sNativeCurrentActivity, width, height);
					
					if (aHasButtons) {
						// The form layout is inflated anew each time, and the view is inserted at
						// index 0, aligned to the top and placed above the button bar.
						sActivity.setContentView(R.layout.form);
						
						RelativeLayout baseLayout = (RelativeLayout) sActivity.findViewById(R.id.formBaseLayout);
						
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ABOVE, R.id.formButtonBar);
						baseLayout.addView((View) view, 0, params);
						
						// Only these three view types set up the buttons; any other IView leaves
						// the bar as inflated.
						if (view instanceof UIView) {
							((UIView)view).setButtons(sActivity);
						}
						else if (view instanceof UIScrollView) {
							((UIScrollView)view).setButtons(sActivity);
						}
						else if (view instanceof UIList) {
							((UIList)view).setButtons(sActivity);
						}
						
						// The snapshot then includes the button bar as well as the content.
						sSnapshotView = baseLayout;
					}
					else {
						sSnapshotView = (View)view;
						sActivity.setContentView((View) view);
					}
				}
				else {
					sActivity.createSnapshot();
				}
			}
			
			enableFocusing(view, old);
		}
	}
	
	/**
	 * Returns at once when the current layout has no positive button, as with content installed
	 * without buttons. A null or empty label hides that button; both buttons share aListener.
	 * Example: "OK" and "" give one visible button, so both spacers show and the bar stays
	 * visible.
	 */
	public void setButtons(String aPositive, String aNegative, long aHandler, View.OnClickListener aListener) {
		Button button = (Button) findViewById(R.id.formPositiveButton);
		if (button == null)
			return;
		int count = 0;
		if (aPositive != null && aPositive.length() > 0) {
			button.setOnClickListener(aListener);
			button.setText(aPositive);
			button.setVisibility(View.VISIBLE);
			count++;
		}
		else {
			button.setOnClickListener(null);
			button.setText("");
			button.setVisibility(View.GONE);
		}
		button = (Button) findViewById(R.id.formNegativeButton);
		if (aNegative != null && aNegative.length() > 0) {
			button.setOnClickListener(aListener);
			button.setText(aNegative);
			button.setVisibility(View.VISIBLE);
			count++;
		}
		else {
			button.setOnClickListener(null);
			button.setText("");
			button.setVisibility(View.GONE);
		}
		
		View v;
		v = findViewById(R.id.formLeftBarSpacer); 
		v.setVisibility(count == 1 ? View.VISIBLE : View.GONE);
		v = findViewById(R.id.formRightBarSpacer); 
		v.setVisibility(count == 1 ? View.VISIBLE : View.GONE);

		// The whole bar is hidden when neither label is set.
		findViewById(R.id.formButtonBar).setVisibility(count != 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Duplicates are ignored, so each view appears at most once.
	 */
	void registerWindow(IView view) {
		if (!mWindows.contains(view))
			mWindows.add(view);
	}
	
	void unregisterWindow(IView view) {
		mWindows.remove(view);
	}
	
	void cleanUpWindows() {
		UIPopup.dismissAll();
		UIDropDown.dismissAll();
		// Iterating from the end keeps indices valid if a dismiss removes its own entry; views of
		// other types stay open.
		for(int i = mWindows.size() - 1 ; i >= 0 ; i--) {
			IView view = mWindows.get(i);
			if (view instanceof UIMessageBox)
				((UIMessageBox)view).dismiss();
			else if (view instanceof UIDatePicker)
				((UIDatePicker)view).dismiss();
			else if (view instanceof UICalculator)
				((UICalculator)view).dismiss();
		}
	}
	
	@Override
    protected void onDestroy() {
		TelephonyToolsImpl.cleanUp();
		cleanUpWindows();
		UIThread.onDestroyActivity(this);
    	super.onDestroy();
    	// A newer instance may already have replaced sActivity, and then the static state belongs
    	// to it and is left alone. createSnapshot runs before sActivity is cleared because its
    	// size methods read sActivity.
    	if (sActivity == this) {
    		createSnapshot(); // save last content 
    		sActivity = null;
    		sEnableOptionsMenu = false;
    		sTitle = null;
    		sNativeCurrentActivity = 0;
    	}
    }
	
	@Override
	public void onBackPressed() {
		// Back is ignored while Hourglass blocks keys; an open popup, then a drop-down, gets the
		// first chance to consume it. The default handling is never called, so the system never
		// finishes the form on back.
		if (Hourglass.canProcessKeys()) {
			if (UIPopup.onBack()) {
				return;
			}
			else if (UIDropDown.onBack()) {
				return;
			}
			else if (sNativeCurrentActivity != 0) {
				NativeOnBack(sNativeCurrentActivity);
			}			
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the positive button; onOptionsItemSelected reports any other id as
		// negative.
		menu.add(Menu.NONE, 1, Menu.NONE, Utils.loadString("IDS_DLGRETCODE_OK"));
		menu.add(Menu.NONE, 2, Menu.NONE, Utils.loadString("IDS_DLGRETCODE_CANCEL"));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the menu is disabled, opening it hides the keyboard, closes drop-downs and
		// notifies native code; the menu shows only if the flag is true after that call.
		if (Hourglass.canProcessKeys() && sNativeCurrentActivity != 0) {
			if (!sEnableOptionsMenu) { // open menu
				hideKeyboard();
				UIDropDown.dismissAll();
				NativeOnMenu(sNativeCurrentActivity);
			}
			return sEnableOptionsMenu;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (sEnableOptionsMenu && sNativeCurrentActivity != 0) {
			NativeOnButtonPressed(sNativeCurrentActivity, item.getItemId() == 1);
		}
		return false;
	}

	public static void enableOptionsMenu(boolean aEnable) {
		sEnableOptionsMenu = aEnable;
	}
	
	/**
	 * Returns 0 without an activity or when the window has no title view; otherwise the measured
	 * height of the title's parent.
	 */
	public static int getTitleHeight() {
		int result = 0;
		if (sActivity != null) {
			Rect rect= new Rect();
			View decorView = sActivity.getWindow().getDecorView();
			decorView.getWindowVisibleDisplayFrame(rect);
			View titleView = decorView.findViewById(android.R.id.title);
			if (titleView != null) {
				ViewParent parent = titleView.getParent();
				if (parent instanceof View)
				{
					View view = (View) parent;
					view.measure(rect.right - rect.left, rect.bottom - rect.top);
					result = view.getMeasuredHeight();
				}
			}
		}
		return result;
	}
	
	public int getContentWidth() {
		Rect rect= new Rect();    
		// Reads sActivity rather than this, so it needs a live sActivity.
		View decorView = sActivity.getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(rect);
		return rect.right - rect.left;
	}
	
	public int getContentHeight() {
		int titleHeight = 0;
		Rect rect= new Rect();    
		View decorView = sActivity.getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(rect);
		View titleView = decorView.findViewById(android.R.id.title);
		if (titleView != null) {
			ViewParent parent = titleView.getParent();
			if (parent instanceof View)
			{
				View view = (View) parent;
				view.measure(rect.right - rect.left, rect.bottom - rect.top);
				titleHeight = view.getMeasuredHeight();
			}
		}
		// Visible frame height minus title height; for example a frame from 50 to 1280 with a
		// 60-pixel title gives 1170.
		return rect.bottom - rect.top - titleHeight;
	}

	static int disableFocusing(IView aView) {
		int old = 0;
		if (aView instanceof ViewGroup) {
			ViewGroup container = (ViewGroup)aView;
			// Keep the container's children from taking focus while the content is switched;
			// returns the previous descendant focusability to restore later.
			container.setFocusable(true);
			// Returns 0 for views that are not containers; enableFocusing treats 0 as nothing
			// saved, since the focusability constants are nonzero.
			old = container.getDescendantFocusability();
			container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		return old;
	}
	
	static void enableFocusing(IView aView, int aState) {
		if (aView instanceof ViewGroup && aState != 0) {
			ViewGroup container = (ViewGroup)aView;
			container.setDescendantFocusability(aState);
		}
	}
	
	/**
	 * Returns true whenever both the content and a focused view exist, even when the focused view
	 * is the content itself and nothing is cleared. The content is cast to ViewGroup here.
	 */
	static boolean resetFocus(View aFocused) {
		boolean res = false;
		if (sContentView != null && aFocused != null) {
			if (sContentView != aFocused) {
				((View)sContentView).setFocusable(true);
				// Temporarily block descendants so that clearing focus does not move it to another child
				ViewGroup container = (ViewGroup)sContentView;
				int old = container.getDescendantFocusability();
				container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				aFocused.clearFocus();
				container.setDescendantFocusability(old);
			}
			res = true;
		}
		return res;
	}
	
	static boolean resetFocus() {
		if (sContentView != null) {
			View focused = ((View)sContentView).findFocus();
			return resetFocus(focused);
		}
		return false;
	}
	
	/**
	 * Focus is cleared inside the content before the soft keyboard is hidden for the window.
	 */
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			View parentView = getWindow().getDecorView().getRootView();
			if (parentView != null) {
				View view = parentView.findFocus();
				resetFocus(view);
				imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		boolean dismissPopups = false;
		// The display's orientation is read before the superclass applies the new configuration,
		// so a change is still detectable.
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getOrientation() != newConfig.orientation)
			dismissPopups = true;
		
		super.onConfigurationChanged(newConfig);
				
		if (sNativeCurrentActivity != 0) {
			Rect rect= new Rect();    
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			
			int width = display.getWidth();
			int height = display.getHeight() - rect.top; // skip status bar
			
			NativeOnConfigurationChanged(sNativeCurrentActivity, width, height);
		}
		
		// Popups are dismissed only after native code has received the new size.
		if (dismissPopups) {
			UIPopup.dismissAll();
			UIDropDown.dismissAll();
		}
	}
	
	/**
	 * Results of the last launch, read back through the static getters; sActivityNotFoundError
	 * records a failed launch.
	 */
	public static int sActivityResultCode = 0;
	public static String sActivityResultData = null;
	public static boolean sActivityNotFoundError = false;
	public static Bundle sActivityResultExtrasData = null;
	
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		
		// Data fields are left untouched when no intent comes back; startDeviceApplication clears
		// them beforehand. Any request code wakes the waiting thread.
		if (aRequestCode == REQUEST_CODE_START_APP) {
			sActivityResultCode = aResultCode;
			if (aData != null) {
				sActivityResultData = aData.getDataString();
				sActivityResultExtrasData = aData.getExtras();
			}
		}
		
		synchronized (sWaitObject) {
			sWaitObject.notify();
		}
	}
	
	
	/**
	 * "tel" dials and any other type views the URL. For "file", the MIME type comes from the
	 * extension, so "/sdcard/doc.PDF" looks up "pdf". With aWait the caller must be off the UI
	 * thread, because it blocks until onActivityResult or a failure notifies sWaitObject. Returns
	 * false without an activity or when no app handles the intent.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean openURLWithType(String aURL, String aType, boolean aWait) {
		sActivityNotFoundError = false;
		FormImpl activity= sActivity; 
		try {
	        if (activity != null) {
	        	Uri uri = Uri.parse(aURL);
	        	Intent intent;
	        	if (aType.equalsIgnoreCase("tel"))
					intent = new Intent(Intent.ACTION_DIAL, uri);
	        	else
	        		intent = new Intent(Intent.ACTION_VIEW, uri);
	        	
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	
       			if (aType.equalsIgnoreCase("file")) {
       				int pos = aURL.lastIndexOf('.');
       				if (pos > 0) {
	       				String ext = aURL.substring(pos + 1).toLowerCase();
                        	String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	       				intent.setDataAndType(uri, type);	       				
       				}
		           	// allow read access for another application
		          	String path = uri.getPath();
		           	if (path != null) {
		        		File f = new File(path);
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		                	try {
								// setReadable is reached through reflection from API 9 on; any
								// failure is ignored and the launch goes ahead.
								Method setReadable = File.class.getMethod("setReadable", boolean.class, boolean.class);
								setReadable.invoke(f, true, false); 
		                	} catch (Throwable e) {
							}
		                }
		            }
       			}
       			else {
       				intent.setData(uri);
       			}
       			
       			if (aWait) {
       				sIntent = intent;
       				sActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								sActivity.startActivityForResult(sIntent, 0);
							} catch (ActivityNotFoundException e) {
								System.out.println("Activity not found: " + sIntent);
								sActivityNotFoundError = true;
								synchronized (sWaitObject) {
									sWaitObject.notify();
								}
							}
							sIntent = null;
						}
       				});
       				synchronized (sWaitObject) {
       					try {
       						sWaitObject.wait();
       					} catch (InterruptedException e) {
       						e.printStackTrace();
       					}
       				}
       			}
       			else {
           			sActivity.startActivity(intent);
       			}
               	// True unless the UI-thread launch recorded a failure; a failure of a direct
               	// launch ends in the catch below.
               	return !sActivityNotFoundError;
	        }
	    } catch (ActivityNotFoundException e) {
          	System.out.println("Activity not found: " + aURL + e);
	    }
	    return false;
	}

	public static String[] getElementsKeys(Bundle aBundle) {
		Set<String> keys = aBundle.keySet();
		String[] res = new String[keys.size()];
		keys.toArray(res);
		return res;
	}

	public static Object getElementValue(Bundle aBundle, String aKey) {
		return aBundle.get(aKey);
	}
	
	/**
	 * Classes must match exactly, except Uri, which also accepts subclasses. Scalars map to 0 to
	 * 14, arrays to 20 to 28, anything else to -1: Integer gives 4, int[] gives 24, an ArrayList
	 * gives -1. aValue must be non-null because getClass is called on it.
	 */
	public static int getElementTypeCode(Object aValue) {
		Class<?> pc = aValue.getClass();
		int ret = -1; 
		if (pc.equals(Byte.class)) {
			ret = 0;
		}
		else if (pc.equals(Character.class)) {
			ret = 1;
		}
		else if (pc.equals(Double.class)) {
			ret = 2;
		}
		else if (pc.equals(Float.class)) {
			ret = 3;
		}
		else if (pc.equals(Integer.class)) {
			ret = 4;
		}
		else if (pc.equals(Long.class)) {
			ret = 5;
		}
		else if (pc.equals(Short.class)) {
			ret = 6;
		}
		else if (pc.equals(Boolean.class)) {
			ret = 7;
		}
		else if (pc.equals(String.class)) {
			ret = 8;
		}
		else if (pc.equals(Bundle.class)) {
			ret = 9;
		}
		else if (aValue instanceof Uri) {
			ret = 10;
		}
		else if (pc.equals(Bitmap.class)) {
			ret = 11;
		}
		else if (pc.equals(Account.class)) {
			ret = 12;
		}
		else if (pc.equals(Address.class)) {
			ret = 13;
		}
		else if (pc.equals(Location.class)) {
			ret = 14;
		}
		else if (pc.equals(byte[].class)) {
			ret = 20;
		}
		else if (pc.equals(char[].class)) {
			ret = 21;
		}
		else if (pc.equals(double[].class)) {
			ret = 22;
		}
		else if (pc.equals(float[].class)) {
			ret = 23;
		}
		else if (pc.equals(int[].class)) {
			ret = 24;
		}
		else if (pc.equals(long[].class)) {
			ret = 25;
		}
		else if (pc.equals(short[].class)) {
			ret = 26;
		}
		else if (pc.equals(boolean[].class)) {
			ret = 27;
		}
		else if (pc.equals(String[].class)) {
			ret = 28;
		}
		return ret;
	}

	public static Bundle getActivityResultExtrasData() {
		return FormImpl.sActivityResultExtrasData;
	}
	
	public static String getActivityResultData() {
		return FormImpl.sActivityResultData;
	}
	
	/**
	 * Result fields are reset first. Package, class name and category are skipped when empty, so
	 * they must be non-null; data and type are set in whichever combination is given. With aWait
	 * it returns the activity's result code; otherwise 1, or 0 when no activity matched. With no
	 * activity nothing starts and 1 is returned.
	 */
	public static int startDeviceApplication(String aAction, String aURI, String aPackageName, String aClassName, String aCategory, String aType, Bundle aExtras, boolean aWait) {
		sActivityNotFoundError = false;
		sActivityResultCode = 0;
		sActivityResultData = null;
		sActivityResultExtrasData = null;

		if (sActivity != null) {
			try {
	        	Intent intent = new Intent();
	        	intent.setAction(aAction);
	        	if (!aPackageName.isEmpty()) {
	        		if (aClassName.isEmpty())
	        			intent.setPackage(aPackageName);
	        		else
	        			intent.setClassName(aPackageName, aClassName);
	        	}
	        	if (!aCategory.isEmpty())
	        		intent.addCategory(aCategory);
	        	
	        	boolean isMIMETypeSpecified = aType != null && !aType.isEmpty();
	        	boolean isURIAddressSpecified = aURI != null && !aURI.isEmpty();
	        	
	        	if (isMIMETypeSpecified && isURIAddressSpecified)
	        		intent.setDataAndType(Uri.parse(aURI), aType);
        		else if (isMIMETypeSpecified)
        			intent.setType(aType);
        		else if (isURIAddressSpecified)
           			intent.setData(Uri.parse(aURI));
	        	
	        	if (aExtras != null && aExtras.size() > 0) {
	        		intent.putExtras(aExtras);
	        	}
	        	
	        	if (aWait) {
	        		sIntent = intent;
	        		sActivityResultCode = 0;
       				sActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								sActivity.startActivityForResult(sIntent, REQUEST_CODE_START_APP);
							} catch (ActivityNotFoundException e) {
								System.out.println("Activity not found: " + sIntent);
								sActivityNotFoundError = true;
								synchronized (sWaitObject) {
									sWaitObject.notify();
								}
							}
							sIntent = null;
						}
       				});
       				synchronized (sWaitObject) {
           				try {
							sWaitObject.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
           			}
       				// This is the raw result code, for example -1 for RESULT_OK, or 0 when the
       				// launch failed or was cancelled, not the 1/0 returned below.
       				return sActivityResultCode;
	        	}
	        	else {
	       			sActivity.startActivity(intent);
	       		}
			}
            catch (ActivityNotFoundException e) {
				e.printStackTrace();
				sActivityNotFoundError = true;
			}
		}
		return !sActivityNotFoundError ? 1 : 0;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		// While Hourglass blocks keys, the first touch is turned into ACTION_CANCEL so views
		// abandon the gesture, and later events are dropped. Once keys are allowed again, events
		// stay dropped until a fresh ACTION_DOWN.
		if (Hourglass.canProcessKeys()) {
			if (mCancelEventSended) {
				if (actionCode == MotionEvent.ACTION_DOWN)
					mCancelEventSended = false;
				else {
					return false;
				}
			}
		}
		else if (mCancelEventSended) {
			return false;
		}
		else {
			mCancelEventSended = true;
			// Keeps the pointer-index bits and replaces only the action code with ACTION_CANCEL.
			action = (action & (~MotionEvent.ACTION_MASK)) | MotionEvent.ACTION_CANCEL;
			event.setAction(action);
		}
		
		return super.onTouchEvent(event);
	}
}
