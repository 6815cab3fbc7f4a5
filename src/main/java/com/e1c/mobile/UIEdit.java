/*
 * Native-backed text field: a ViewGroup that wraps an inflated ExtEdit, draws a rounded or
 * rectangular border around it, and can host image or text buttons. Native code computes the
 * rectangles of those buttons and of the text area in updateButtons. Native code drives the field
 * through setters for text, selection, fonts, input type and gravity. It is called back for each
 * edit (NativeOnFilter), for button clicks and for a return typed into a single-line field.
 * Programmatic changes are wrapped in stopListner/startListner pairs so they neither reach the
 * TextWatcher nor pass through the input filters, and a setText or setSelection arriving mid-edit
 * is stored and applied in afterTextChanged.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

public class UIEdit extends ViewGroup 
implements View.OnClickListener, IView, TextWatcher {

	/**
	 * Keyboard kinds passed to setKeyboardType; NumberPad, DecimalPad and NumbersAndPunctuation
	 * all map to the same signed decimal number input there.
	 */
	static final int KeyboardTypeDefault = 0;
	static final int KeyboardTypeASCIICapable = 1;
	static final int KeyboardTypeNumbersAndPunctuation = 2;
	static final int KeyboardTypeURL = 3;
	static final int KeyboardTypeNumberPad = 4;
	static final int KeyboardTypePhonePad = 5;
	static final int KeyboardTypeNamePhonePad = 6;
	static final int KeyboardTypeEmailAddress = 7;
	static final int KeyboardTypeDecimalPad = 8;
	
	
	static final InputFilter NO_FILTERS[] = new InputFilter[0];
	/**
	 * Shared by every instance: set false the first time Canvas.clipPath throws in onDraw, after
	 * which setCornerRadius keeps the radius at 0 for all fields.
	 */
	static boolean sClipPathSupported = true;
	/**
	 * Created by the first setUnderline(true), together with sDpi; sDpi 0 means neither is
	 * initialised yet.
	 */
	static Paint sPaintUnderline = null;
	static int sDpi = 0;

	/**
	 * Nesting counter for stopListner/startListner; the watcher and saved filters are attached
	 * only while it is positive, which is 1 after construction.
	 */
	int mListnerCount;
	boolean mUnderlined;
	int mCornerRadius;
	int mBorderWidth;
	int mBorderColor;
	
	ExtEdit mEdit;
	/**
	 * Text requested by setText during an edit, written over the whole content in
	 * afterTextChanged; null means nothing is pending.
	 */
	CharSequence mTextBefore;
	/**
	 * Set by LengthFilter when a single-line field receives a chunk ending in a newline;
	 * afterTextChanged reports it to native and clears it.
	 */
	boolean mHasReturnCharAtEnd;
	/**
	 * True from beforeTextChanged until the end of afterTextChanged; while it is set, setText and
	 * setSelection are deferred.
	 */
	boolean mInsideTextChanging;
	
	/**
	 * Pending selection requested during an edit; -1 in either field means none.
	 */
	int mTextSelStart = -1;
	int mTextSelEnd = -1;
	
	/**
	 * Scratch rectangle filled by NativeOnButtonLayout; being static, it is shared by all
	 * instances and reused on each call.
	 */
	static Rect sTmpRect = new Rect();
	/**
	 * Default limit of 255 characters; setMaxLength changes this object in place, so mFilters
	 * keeps referring to the same filter.
	 */
	LengthFilter mLengthFilter = new LengthFilter(255);
	/**
	 * Filters restored by startListner; stopListner overwrites this with whatever the edit held
	 * before it clears them.
	 */
	InputFilter mFilters[] = new InputFilter[] { mLengthFilter };

	
	public static IView create(long aNativeControl) {
		return new UIEdit(aNativeControl);
	}

	public UIEdit(long aNativeControl) {
		// The background must be a GradientDrawable before any setBorder or setCornerRadius call,
		// since both cast it.
		super(UIThread.getCurContext());
		initBackground();
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		
		final LayoutInflater inflater =
				(LayoutInflater)getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		mEdit = (ExtEdit)inflater.inflate(R.layout.extedit, null);
		mEdit.setNativeControl(aNativeControl);
		// The counter goes from 0 to 1 here, attaching the length filter and this watcher before
		// the edit joins the layout.
		startListner();		
		super.addView(mEdit);
	}

	/**
	 * Leaves mEdit null and sets no background, while the other methods assume both exist.
	 */
	public UIEdit(Context context) { super(context); }

	// rounded background with a 1px black border
	private void initBackground() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(4);
		drawable.setColor(Color.TRANSPARENT);
		setBackgroundDrawable(drawable);

		// Also records the width and color and sets a 1px padding on every side.
		setBorder(1, Color.BLACK);
	}

	public void reset() {
		// The native handle is zero while defaults are restored, and it is put back at the end.
		long control = mEdit.mNativeControl;
		mEdit.setNativeControl(0);

		// from initBackground
		mUnderlined = false;
		mCornerRadius = 0;	
		this.setBackgroundColor(Color.TRANSPARENT);
		setBorder(1, Color.BLACK);
		
		final ViewParent parent = getParent();
		if (parent != null)
			((ViewGroup) parent).removeView(this);
			
		// The listener is removed outright and the counter zeroed, whatever nesting was in
		// progress.
		if (mListnerCount > 0) {
			mListnerCount = 0;
			mEdit.removeTextChangedListener(this);
		}

		mTextBefore = null;
		// The text is cleared with the watcher detached, so native gets no NativeOnFilter for it.
		mEdit.setText("");
		mEdit.setMultiLine(false);
		// With the counter at zero, the stop/start pairs inside these setters only step it to -1
		// and back, so the watcher is reattached solely by the startListner below.
		setHGravity(Gravity.LEFT);
		setVGravity(Gravity.TOP);
		
		startListner();
		mEdit.setNativeControl(control);		
		setVisibility(VISIBLE);
	}

	@SuppressWarnings("deprecation")
	private void setBorder(int aWidth, int aColor) {
		// The stroke is drawn on the background drawable, and the same width becomes padding on
		// every side.
		mBorderWidth = aWidth;
		mBorderColor = aColor;
		((GradientDrawable) this.getBackground()).setStroke(aWidth, aColor);
		this.setPadding(aWidth, aWidth, aWidth, aWidth);
	}
	
	@Override
	public void setBorderWidth(int aWidth) {
		mBorderWidth = aWidth;
		setBorder(aWidth, mBorderColor);
	}

	@Override
	public void setBorderColor(int aColor) {
		mBorderColor = aColor;
		setBorder(mBorderWidth, aColor);
	}
	
	@Override
	public void setCornerRadius(int aRadius) {
		// The drawable radius is one more than the clip radius used in onDraw. A non-positive
		// radius, or clipPath having failed, gives square corners and drops the inner edit's own
		// background.
		if ((aRadius > 0) && sClipPathSupported) {
			mCornerRadius = aRadius;
			((GradientDrawable) this.getBackground()).setCornerRadius(mCornerRadius + 1);
		}
		else {
			mCornerRadius = 0;
			((GradientDrawable) this.getBackground()).setCornerRadius(0);
			mEdit.setBackgroundDrawable(null);
		}
	}

	public void setBackgroundColor(final int color) {
		((GradientDrawable) this.getBackground()).setColor(color);
	}
	
	public void setTextColor(final int color) {
		mEdit.setTextColor(color);
	}

	public void setSelection(final int aStart, final int aEnd, final int aCursorPos) {
		// A cursor at the start means a backward selection: the anchor goes at aEnd and the cursor
		// at aStart, so (2,5,2) becomes setSelection(5,2). During an edit, the pair is stored for
		// afterTextChanged instead.
		if (aCursorPos == aStart) { // inverse selection
			if (mInsideTextChanging) { // Spannable want to change selection inside -> postpone
				mTextSelStart = aEnd;
				mTextSelEnd = aStart;
			}
			else
				mEdit.setSelection(aEnd, aStart); 
		}
		else {
			if (mInsideTextChanging) { // Spannable want to change selection inside -> postpone
				mTextSelStart = aStart;
				mTextSelEnd = aEnd;
			}
			else
				mEdit.setSelection(aStart, aEnd);
		}
	}
	
	public void setMultiLine(final boolean aMultiLine) {
		// Stopped so that changing the line mode neither reaches the watcher nor passes through
		// the filters.
		stopListner();
		mEdit.setMultiLine(aMultiLine);
		startListner();
	}
	
	public void setTypeface(final Typeface tf, final float size) {
		mEdit.setTypeface(tf);
		// The size goes straight to the paint rather than through setTextSize. The line height may
		// change with it, and updateButtons passes that height to native layout.
		mEdit.getPaint().setTextSize(size);
		mEdit.setHint(null);
		updateButtons();
	}
	
	public void setUnderline(final boolean underline) {
		mUnderlined = underline;
		// Dpi and paint are set up once, on the first enable; later calls only toggle the flag and
		// redraw.
		if (underline && sDpi == 0) { // init dpi and paint
			sDpi = (int)Utils.getScreenXdpi();
			sPaintUnderline = new Paint();
			sPaintUnderline.setColor(Color.RED);
			sPaintUnderline.setStyle(Paint.Style.FILL);
		}
		
		invalidate();
	}

	/**
	 * All input-type changes go through here, so the edit's reaction to a new type reaches neither
	 * the watcher nor the filters.
	 */
	void setInputType(int type) { // internal use only
		stopListner();
		mEdit.setInputType(type);
		startListner();
	}

	// aType is value from KeyboardType
	public void setKeyboardType(final int aType) {
		int type = mEdit.getInputType();
		// Only the no-suggestions, multi-line and cap-sentences flags survive from the old type,
		// plus the variation bits that overlap TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; the old class
		// and other flags are dropped.
		final int keepMask = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		int typeFlags = type & keepMask;
		int typeVariation = type & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		int typeClass = InputType.TYPE_CLASS_TEXT;
		
		// An unknown aType keeps the text class with only the kept flags and variation bits.
		switch(aType) {
			case KeyboardTypeDefault:
			case KeyboardTypeASCIICapable:
				typeClass = InputType.TYPE_CLASS_TEXT;
				break;
			case KeyboardTypeNumbersAndPunctuation:
				typeClass = InputType.TYPE_CLASS_NUMBER;
				typeFlags |= InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			case KeyboardTypeURL:
				typeClass = InputType.TYPE_CLASS_TEXT;
				typeVariation |= InputType.TYPE_TEXT_VARIATION_URI;
				break;
			case KeyboardTypeNumberPad:
				typeClass = InputType.TYPE_CLASS_NUMBER;
				typeFlags |= InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			case KeyboardTypeDecimalPad:
				typeClass = InputType.TYPE_CLASS_NUMBER;
				typeFlags |= InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			case KeyboardTypePhonePad:
				typeClass = InputType.TYPE_CLASS_PHONE;
				break;
			case KeyboardTypeNamePhonePad:
				typeClass = InputType.TYPE_CLASS_TEXT;
				typeVariation |= InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
				break;
			case KeyboardTypeEmailAddress:
				typeClass = InputType.TYPE_CLASS_TEXT;
				typeVariation |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
		}

		setInputType(typeClass | typeFlags | typeVariation);
	}

	public void disableSuggestions(boolean aDisable) {
		int type = mEdit.getInputType();
		final int typeClass = type & InputType.TYPE_MASK_CLASS;
		int typeFlags = type & InputType.TYPE_MASK_FLAGS;
		int typeVariation = type & InputType.TYPE_MASK_VARIATION;

		// Disabling sets the no-suggestions flag and, unless all password variation bits are
		// already set, replaces the variation with visible-password; enabling clears the flag and
		// the visible-password bits.
		if (aDisable) {
			typeFlags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			if ((typeVariation & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD)
				typeVariation = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; 
		}
		else {
			typeFlags &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			typeVariation &= ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		}
		
		setInputType(typeClass | typeFlags | typeVariation);
	}
	
	public void setDateTimeMode(boolean aDate, boolean aTime) {
		int type = mEdit.getInputType();
		// The old class is discarded and the result is always the datetime class with the old
		// flags; the date and time bits are set or cleared independently.
		final int typeFlags = type & InputType.TYPE_MASK_FLAGS;
		int typeVariation = type & InputType.TYPE_MASK_VARIATION;
		
		if (aDate)
			typeVariation |= InputType.TYPE_DATETIME_VARIATION_DATE;
		else
			typeVariation &= ~InputType.TYPE_DATETIME_VARIATION_DATE;
		
		if (aTime)
			typeVariation |= InputType.TYPE_DATETIME_VARIATION_TIME;
		else
			typeVariation &= ~InputType.TYPE_DATETIME_VARIATION_TIME;
		
		setInputType(InputType.TYPE_CLASS_DATETIME | typeFlags | typeVariation);
	}
	
	public void setPasswordMode(boolean aEnable) {
		int type = mEdit.getInputType();
		int typeClass = type & InputType.TYPE_MASK_CLASS;
		int typeFlags = type & InputType.TYPE_MASK_FLAGS;
		int typeVariation = type & InputType.TYPE_MASK_VARIATION;
		// Enabling forces the text class and replaces the whole variation with password. Disabling
		// removes the password bits and adds visible-password, keeping the old class.
		if (aEnable) {
			typeClass = InputType.TYPE_CLASS_TEXT;
			typeVariation &= ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			typeVariation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		else{
			typeVariation &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
			typeVariation |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		}
		setInputType(typeClass | typeFlags | typeVariation);
	}

	public void enableAutoCapitalization(boolean aEnable) {
		int type = mEdit.getInputType();
		// Toggles one flag and leaves the rest of the input type unchanged.
		if (aEnable)
			type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		else
			type &= ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		
		setInputType(type);
	}

	public void enableAutoCorrection(boolean aEnable) {
		int type = mEdit.getInputType();
		if (aEnable)
			type |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		else
			type &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		
		setInputType(type);
	}

	public void setHGravity(int aGravity) {
		// Only the horizontal bits are replaced: LEFT|TOP followed by setHGravity(RIGHT) gives
		// RIGHT|TOP.
		int old = mEdit.getGravity();
		final int mask = Gravity.HORIZONTAL_GRAVITY_MASK;
		aGravity &= mask;
		old &= ~mask;
		
		stopListner();
		mEdit.setGravity(old | aGravity);
		startListner();
	}

	public void setVGravity(int aGravity) {
		// Same as setHGravity, but for the vertical bits.
		int old = mEdit.getGravity();
		final int mask = Gravity.VERTICAL_GRAVITY_MASK;
		aGravity &= mask;
		old &= ~mask;
		
		stopListner();
		mEdit.setGravity(old | aGravity);
		startListner();
	}
	
	/**
	 * The button is added as a child but not positioned here. updateButtons asks native for its
	 * rectangle by aID, and its clicks reach native through onClick with the same id.
	 */
	public ImageButton addButton(Bitmap image, int aID) {
		ImageButton button = new ImageButton(getContext());
		button.setBackgroundResource(R.drawable.img_btn);
		button.setOnClickListener(this);
		button.setPadding(0,0,0,0);
		button.setImageBitmap(image);
		button.setId(aID);
		button.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		super.addView(button);
		return button;
	}
	
	public Button addButton(String aText, int aID) {
		Button button = new Button(getContext());
		button.setBackgroundResource(R.drawable.btn);
		button.setOnClickListener(this);
		button.setText(aText);
		button.setPadding(0, 4, 0, 4);
		button.setGravity(Gravity.CENTER);
		button.setId(aID);
		
		super.addView(button);
		return button;
	}
	
	/**
	 * Removes only the first Button or ImageButton with this id; a child of another type with the
	 * same id is skipped.
	 */
	public void removeButton(int aID) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
			if (view.getId() == aID && 
					(view instanceof Button || view instanceof ImageButton)) {
				removeView(view);
				return;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The size comes from the view's current bounds passed through Utils.applySpec with each
	    // spec, not from the children.
	    setMeasuredDimension(Utils.applySpec(getWidth(), widthMeasureSpec), 
	            Utils.applySpec(getHeight(), heightMeasureSpec));
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are repositioned only when the bounds change.
		if (changed)
			updateButtons();
	}	

	@Override
	public void updateButtons() {
		int w = getWidth();
		int h = getHeight();
		// Nothing is laid out until the view has a positive size.
		if (w <= 0 || h <= 0)
			return;
		
		// lay out all visible children except the edit itself
		final int count = getChildCount(); 
		final int lineHeight = mEdit.getLineHeight();

		for (int i = count - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE || child == mEdit)
				continue;
	        // Native fills sTmpRect with this child's rectangle for the given id, size and line
	        // height; a failing child.layout is ignored.
	        NativeOnButtonLayout(mEdit.mNativeControl, child.getId(), w, h, lineHeight, sTmpRect);
			try {
				child.layout(sTmpRect.left, sTmpRect.top, sTmpRect.right, sTmpRect.bottom);	
			}
			catch (Throwable ex) {}
		}
	
		// Id -1 asks native for the text area, and its left and right edges become the edit's
		// horizontal padding so the text avoids the buttons. With w=200 and a rect of 30..170, the
		// padding is left 32, right 31.
		NativeOnButtonLayout(mEdit.mNativeControl, -1, w, h, lineHeight, sTmpRect);

		// The edit fills the inside of the border: with w=200 and a 1px border it spans x 1..199.
		final int editW = w - mBorderWidth * 2;
		final int editH = h - mBorderWidth * 2;
		mEdit.setPadding(sTmpRect.left + 2, 1, w - sTmpRect.right + 1, 1);

		mEdit.measure(MeasureSpec.makeMeasureSpec(editW, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(editH, MeasureSpec.EXACTLY));

		try {
			mEdit.layout(mBorderWidth, mBorderWidth, mBorderWidth + editW, mBorderWidth + editH);	
		}
		catch (Throwable ex) {}
	}

	@Override 
	public void onDraw(Canvas canvas) {
		// Clips to the area inside the border. If clipPath throws, rounding is switched off for
		// every instance and a rectangular clip is used instead.
		if (mCornerRadius > 0) {
			try {
				canvas.clipPath(Utils.getRoundRect(
						mBorderWidth, mBorderWidth, getWidth() - mBorderWidth, getHeight() - mBorderWidth,
						mCornerRadius));
			}
			catch (UnsupportedOperationException ex) {   
				sClipPathSupported = false;
				setCornerRadius(0);
				canvas.clipRect(mBorderWidth, mBorderWidth, 
						getWidth() - mBorderWidth, getHeight() - mBorderWidth);
			}
		}
		else
			canvas.clipRect(mBorderWidth, mBorderWidth, 
					getWidth() - mBorderWidth, getHeight() - mBorderWidth);
			
		super.onDraw(canvas);
		// The dots are 1px every 2px below 180 dpi, otherwise 2x2 squares every 4px, on a row
		// above both the edit's bottom padding and this view's bottom padding.
		if (mUnderlined) {
			// dotted underline below the text
	        final int left = mEdit.getLeft() + mEdit.getPaddingLeft();        
	        final int right = mEdit.getRight() - mEdit.getPaddingRight();
	        final int y = mEdit.getBottom() - getPaddingBottom() - mEdit.getPaddingBottom() - 1;
	        int x = left;
	        
	        if (sDpi < 180)
		        for (; x < right; x += 2)
		            canvas.drawPoint(x, y, sPaintUnderline);
	        else
	        	for (; x < right; x += 4)
	        		canvas.drawRect(x, y, x + 2, y + 2, sPaintUnderline);
        }		
	}
	
	@Override 
	public void onClick(final View button) {
		// Button ids given to addButton are passed to native unchanged.
		NativeOnButtonClicked(mEdit.mNativeControl, button.getId());    	
    }
    
    @Override
    public void setVisible(final boolean aVisible) {
    	// A hidden field becomes INVISIBLE, not GONE, so it keeps its space.
    	setVisibility(aVisible ? VISIBLE: INVISIBLE);
    }
    
    @Override
    public void setEnabled(final boolean enabled) {
    	// Both the container and the inner edit are toggled, since the edit receives the input.
    	super.setEnabled(enabled);	
    	mEdit.setEnabled(enabled);
    }
    
    @Override
    public void traceViews(int aDepth) {
    	// Logs this view, then one level of non-GONE children from last to first, each line
    	// prefixed with one bar per depth level.
    	String tmp = "";
    	for (int i = 0; i < aDepth; i++) tmp += '|';
    	Utils.trace(tmp + aDepth + ": " + this + " vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
		tmp += '|';
    	final int count = getChildCount(); 
    	for (int i = count - 1; i >= 0; i--) {
    		final View child = getChildAt(i);
			if (child.getVisibility() != GONE)
				Utils.trace(tmp + (aDepth + 1) + ": " + child 
						+ " vis=" + child.getVisibility() 
						+ ", rect=" + child.getLeft() + "," + child.getTop() + "," + child.getRight() + "," + child.getBottom());
    	}
    }

    @Override
    public void dettachNative() {
    	mEdit.setNativeControl(0);
    }

    @Override
    public boolean hasFocus() {
    	// Focus is tracked on the inner edit, not on this container.
    	return mEdit.hasFocus(); 
    }
    
    @Override
    public void clearFocus() {
    	FormImpl.resetFocus(mEdit);
    }

    @Override 
    public boolean getFocus() {
    	return mEdit.getFocus(); 
    }
    
    @Override
    public void attachViewToParent(View child, int index, LayoutParams params) {
    	super.attachViewToParent(child, index, params);
    }
    
    @Override    
    public void detachViewFromParent(View child) {
    	super.detachViewFromParent(child);
    }
    
    @Override
    public boolean isParent(final View view) {
    	return view != null && view == getParent();
    }

    public void setText(final CharSequence aText) {
    	// During an edit, the text is stored for afterTextChanged; otherwise it is set at once
    	// with the watcher stopped, so native gets no NativeOnFilter for it.
    	if (mInsideTextChanging) 
    		mTextBefore = aText; 
    	else {
    		mTextBefore = null;
    		stopListner();
    		mEdit.setText(aText);
    		startListner();
    	}
    }
    
	@Override
	public void afterTextChanged(final Editable s) {
		// A deferred setText replaces the whole content with no input filters, so the length limit
		// doesn't cut it, and with the watcher stopped, so the replacement doesn't re-enter these
		// callbacks.
		if (mTextBefore != null) {
			stopListner();
			final InputFilter filters[] = s.getFilters();
			s.setFilters(NO_FILTERS);
	    	s.replace(0, s.length(), mTextBefore);	
	    	s.setFilters(filters);
	    	mTextBefore = null;
	    	startListner();
		}
		// A deferred selection is applied, and then the input method is told the new range.
		if (mTextSelStart != -1 && mTextSelEnd != -1) {
			stopListner();
			Selection.setSelection(s, mTextSelStart, mTextSelEnd);

			// IME selection mode fix
			final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.displayCompletions(mEdit, null);
				imm.updateSelection(mEdit, mTextSelStart, mTextSelEnd, -1, -1);
			}

			mTextSelStart = -1;
			mTextSelEnd = -1;	
			startListner();
		}
    	
    	// A return in a single-line field is reported only after the edited text is in place.
    	if (mHasReturnCharAtEnd) {
    		NativeOnReturnPressed(mEdit.mNativeControl);
    		mHasReturnCharAtEnd = false;
    	}    		
       	mInsideTextChanging = false;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		// Each edit starts with no pending text or selection; anything requested during the edit
		// is applied in afterTextChanged.
		mTextBefore = null;
		mInsideTextChanging = true;
		mTextSelStart = -1;
		mTextSelEnd = -1;
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// Native gets the inserted text, its start and how many old characters it replaced; the
		// boolean result is not used.
		NativeOnFilter(mEdit.mNativeControl, s.subSequence(start, start + count).toString(), start, before);
	}
	
	void stopListner() {
		// Only the call that brings the counter to 0 detaches the watcher and saves, then clears,
		// the filters; nested calls just count.
		mListnerCount--;
		if (mListnerCount == 0) {
			mEdit.removeTextChangedListener(this);
			mFilters = mEdit.getFilters();
			mEdit.setFilters(NO_FILTERS);
		}
	}

	void startListner() {
		// Only the call that raises the counter from 0 restores the saved filters and attaches the
		// watcher, so calls must come in stop/start pairs.
		if (mListnerCount++ == 0) {
			mEdit.setFilters(mFilters);
	    	mEdit.addTextChangedListener(this);
		}
	}
	
	/**
	 * Implemented in native code; each takes the edit's native handle as its first argument.
	 */
	static native void NativeOnReturnPressed(long aNativeControl);
	static native void NativeOnButtonClicked(long aNativeControl, int aID);
	static native void NativeOnButtonLayout(long aNativeControl, int aID, int aWidth, int aHeight, int aLineHeight, Rect aRect);
	static native void NativeOnFocusChanged(long aNativeControl, boolean aFocused);
	static native void NativeOnRequestFocus(long aNativeControl);
	static native void NativeOnSelectionChanged(long aNativeControl, int aStart, int aEnd);
	static native boolean NativeOnFilter(long aNativeControl, String aText, int aStart, int aDel);

	/**
	 * Length limit that also detects a trailing newline in a single-line field and strips it when
	 * the text fits.
	 */
	public class LengthFilter implements InputFilter { 
        public LengthFilter(int max) {
            mMaxLength = max;
        }

        @Override
        public CharSequence filter(CharSequence src, int start, int end, 
                Spanned dest, int dstart, int dend) {
            // keep is how many new characters fit: with a limit of 10, 8 characters present and 2
            // of them being replaced, keep = 10 - 6 = 4.
            int keep = mMaxLength - (dest.length() - (dend - dstart));
            // Only chunks longer than 2 characters are checked for the newline.
            mHasReturnCharAtEnd = !mEdit.mMultiLine && (end - start) > 2 && 
            		src.charAt(end - 1) == '\n';
            
    		CharSequence result; 
            // An empty result rejects the input and null accepts it unchanged. Too-long input is
            // cut to keep characters, backing off one so a surrogate pair isn't split: keep 4 with
            // a high surrogate as the 4th character yields 3.
            if (keep <= 0)
            	result = "";
            else if (keep >= end - start)
            	if (mHasReturnCharAtEnd)
            		result = src.subSequence(start, end - 1);
            	else
            		result = null; // keep original
            else {
                keep += start;
                if (Character.isHighSurrogate(src.charAt(keep - 1))) {
                    --keep;
                    if (keep == start)
                    	return "";
                }
                result = src.subSequence(start, keep);
            }
            return result; 
        } 
         
        int mMaxLength;
    }	
	
	
	// for compatibility, not supported now
	public void setButtons(String aLeft, String aRight) {
		// Only logs a warning.
		Utils.warning(this + ".setButtons()");
	}
	
	public void setMaxLength(final int len) {
		// Zero or negative means practically no limit; the existing filter is updated, so the
		// change applies to the next input.
		mLengthFilter.mMaxLength = len <= 0 ? 1000000000 : len;
	}
    
}
