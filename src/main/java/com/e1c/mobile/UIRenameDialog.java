/*
 * A dialog with a message, one text field and two buttons, tied to a native handle. show registers
 * it with the current form activity and forces the soft keyboard up for the field. OK sends the
 * current text through NativeOnResult and leaves the dialog open, while Cancel dismisses it.
 * Dismissal unregisters it from the form, calls NativeOnDismiss and then zeroes the handle.
 */
package com.e1c.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class UIRenameDialog extends Dialog implements IView, DialogInterface.OnDismissListener, View.OnClickListener {

	/**
	 * Set to 0 by onDismiss and by setVisible(false).
	 */
	long mNativeView;
	/**
	 * Form this dialog registered with in show; onDismiss clears it so unregistering happens once.
	 */
	FormImpl mForm;

	public UIRenameDialog(long aNativeView) {
		super(UIThread.getCurContext());
		mNativeView = aNativeView;

		// The layout must be set before the findViewById calls below, which would otherwise find
		// nothing.
		setContentView( R.layout.rename_dialog );
		setOnDismissListener(this);
		Button button = (Button)findViewById(R.id.buttonCancel);
		button.setOnClickListener(this);
		button = (Button)findViewById(R.id.buttonOk);
		button.setOnClickListener(this);
	}


	public static IView create(long aNativeView){
		return new UIRenameDialog( aNativeView );
	}

	public void traceViews(int aDepth) {

		String tmp = "";
		for( int i=0; i<aDepth; i++ )
			tmp += "|";
		Utils.trace(tmp + aDepth + ": " + this );
	}

	void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) this.getContext().
			getSystemService(Context.INPUT_METHOD_SERVICE);
		if ( imm != null ) {
			EditText editView = (EditText)findViewById(R.id.edit);
			imm.hideSoftInputFromWindow( editView.getWindowToken(), 0 );
		}
	}

	void showKeyboard()
	{
		// Asks for a visible keyboard, focuses the field and then forces the input method on.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		EditText editView = (EditText)findViewById(R.id.edit);
		editView.requestFocus();
		InputMethodManager imm = (InputMethodManager) this.getContext().
			getSystemService(Context.INPUT_METHOD_SERVICE);
		if ( imm != null )
		    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public void dismiss() {
		// Hides the keyboard while the field still has its window token, before the window goes
		// away.
		hideKeyboard();
		super.dismiss();
	}

	/**
	 * Runs for every dismissal, whether from Cancel, setVisible(false) or the system.
	 */
	public void onDismiss(DialogInterface dialog) {
		if( mForm != null )
		{
			mForm.unregisterWindow( this );
			mForm = null;
		}
		NativeOnDismiss(mNativeView);
		dettachNative();
	}

	public void dettachNative() {
		mNativeView = 0;
	}

	public void show() {
		// Keeps the form captured at show time, so onDismiss unregisters from that same form.
		mForm = FormImpl.sActivity;
		if( mForm != null )
			mForm.registerWindow( this );
		super.show();
		// The keyboard is requested after super.show, once the dialog window exists.
		showKeyboard();
	}

	@Override
	public void setVisible(boolean aVisible) {
		if( aVisible )
			show();
		else {
			// The handle is zeroed before dismiss, so the NativeOnDismiss call in onDismiss
			// receives 0.
			dettachNative();
			dismiss();
		}
	}

	@Override
	public boolean isParent(View view) {
		// getParent returns null, so this is always false.
		return ((view != null) && (view == getParent()));
	}

    public native void NativeOnDismiss(long aNativeView);
    public native void NativeOnResult(long aNativeView, String data);

	public void setMessage(CharSequence aMessage)
	{
		TextView text = (TextView)findViewById(R.id.message);
        text.setText(aMessage);
	}

	public void setText(CharSequence aText)
	{
		EditText editView = (EditText)findViewById(R.id.edit);
		// The first focus selects the whole preset text, so typing replaces it.
		editView.setSelectAllOnFocus(true);
		editView.setText(aText);
	}

	public String getText()
	{
		EditText editText = (EditText)findViewById(R.id.edit);
		return editText.getText().toString();
	}

	/**
	 * The left text goes on Cancel and the right text on OK.
	 */
	public void setButtonsText(CharSequence leftText, CharSequence rightText)
	{
		Button button = (Button)findViewById(R.id.buttonCancel);
		button.setText(leftText);
		button = (Button)findViewById(R.id.buttonOk);
		button.setText(rightText);
	}

	public void onClick(View view)
	{
		// OK only reports the text; any other clicked view dismisses the dialog.
		if (view.getId() == R.id.buttonOk) {
			NativeOnResult( mNativeView, getText() );
		}
		else {
			dismiss();
		}
	}

	@Override
	public void addView(View aView) { Utils.warning( this + ".addView()" ); }
	@Override
	public void removeView(View aView) { Utils.warning( this + ".removeView()" ); }

	// report warning when view not supporting methods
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
	public void setEnabled(boolean aEnabled) {}
	@Override
	public boolean isFocusable() {  Utils.warning( this + ".isFocusable()" ); return false; }
	@Override
	public boolean getFocus() { Utils.warning( this + ".getFocus()" ); return false; }
	@Override
	public int getVisibility() { Utils.warning( this + ".getVisibility()" ); return View.VISIBLE; }
	@Override
	public void invalidate() { Utils.warning( this + ".invalidate()" ); }
	@Override
	public void invalidate(int l, int t, int r, int b) { Utils.warning( this + ".invalidate( " + l + ", " + t + ", " + r + ", " + b + " )" ); }

	@Override
	public void postInvalidate() { Utils.warning( this + ".postInvalidate()"  ); }
	@Override
	public void postInvalidate(int left, int top, int right, int bottom) { Utils.warning( this + ".postInvalidate( " + left + ", " + top + ", " + right + ", " + bottom + " )" ); }
	@Override
	public void setBorderWidth(int aWidth) { Utils.warning( this + ".setBorderWidth()" );}
	@Override
	public void setBorderColor(int aColor) { Utils.warning( this + ".setBorderColor()" );}
	@Override
	public void setCornerRadius(int aRadius) { Utils.warning( this + ".setCornerRadius()" );}
	@Override
	public void setBackgroundColor(int aColor) { Utils.warning( this + ".setBackgroundColor()" );}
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
	public void updateButtons() {}
}
