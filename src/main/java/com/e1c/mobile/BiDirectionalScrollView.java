package com.e1c.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

/**
 * A view that scrolls on both axes over content whose size is set by setContentSize. Drags start
 * on slop or timeout, flings use Scroller, and arrow keys move focus or jump half a view.
 */
public class BiDirectionalScrollView extends SelfDrawingView {

    public Scroller mScroller;
    public int mOldScrollerX; // last scroller position applied in computeScroll
    public int mOldScrollerY; // last scroller position applied in computeScroll

    /**
     * The size of the content, set by setContentSize. All scroll ranges derive from it, not from
     * children.
     */
    protected int mContentWidth;
    protected int mContentHeight;

    public boolean mAutoScroll;
    public boolean mIsDragged;
    public boolean mScrollViewMovedFocus;

    /**
     * Position of the last motion event.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * ID of the active pointer. This is used to retain consistency during
     * drags/flings if multiple pointers are used.
     */
    private int mPointerId = INVALID_POINTER;

    /**
     * Means no pointer is being tracked. Set on cancel.
     */
    private static final int INVALID_POINTER = -1;

    /**
     * Tracks the pointer velocity for flinging.
     */
    protected Velocity mVelocity;
    /**
     * Used for the tap-timeout rule that starts a drag without exceeding the slop.
     */
    private long mStartMotionTime;
    protected int mScaledTouchSlop;

    private boolean mSmoothScrollingEnabled = true;

    private long mLastScroll;

    /**
     * This scratch rect is shared by most methods. Every user refills it before reading.
     */
    private final Rect mTmpRect = new Rect();

    /**
     * Milliseconds between smooth scrolls. Calls closer together than this scroll at once.
     */
    static final int ANIMATED_SCROLL_GAP = 250;

    /**
     * Keyboard jumps are half the view size.
     */
    static final float MAX_SCROLL_FACTOR = 0.5f;

    protected boolean mEndless;
    /**
     * Set by onTouchEvent so that dispatchTouchEvent can tell whether it ran.
     */
    boolean mOnTouchCalled;
    /**
     * Set on an in-content DOWN in onInterceptTouchEvent. cancelDragging clears it.
     */
    boolean mScrollEnabled;

    public BiDirectionalScrollView(Context context) {
        this(context, null);
    }

    public BiDirectionalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public BiDirectionalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollView(context);
    }

    private void initScrollView(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mScaledTouchSlop = configuration.getScaledTouchSlop();
        mVelocity = new Velocity(configuration);
        mScroller = new Scroller(context);
        setFocusable(true);
        // This view takes focus only when no descendant wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setHorizontalFadingEdgeEnabled(true);
        setVerticalFadingEdgeEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Children and the default handling get the key first. Arrow keys scroll only when they
        // are left unhandled.
        return super.dispatchKeyEvent(event) || executeKeyEvent(event);
    }

    /**
     * When the content fits along the axis, nothing is scrolled. If this view itself holds focus,
     * focus moves straight to the next view in that direction. Left and right share one test, as
     * do up and down.
     */
    private boolean arrowScrollIfCan(int aDirection) {
        boolean result;
        boolean canScroll;
        switch (aDirection) {
            case View.FOCUS_LEFT:
                canScroll = (getWidth() < mContentWidth + getPaddingLeft() + getPaddingRight());
                break;
            case View.FOCUS_RIGHT:
                canScroll = (getWidth() < mContentWidth + getPaddingLeft() + getPaddingRight());
                break;
            case View.FOCUS_UP:
                canScroll = (getHeight() < mContentHeight + getPaddingTop() + getPaddingBottom());
                break;
            case View.FOCUS_DOWN:
                canScroll = (getHeight() < mContentHeight + getPaddingTop() + getPaddingBottom());
                break;
            default:
                canScroll = false;
        }
        if (!canScroll) {
            if (isFocused()) {
                View currentFocused = findFocus();
                // FocusFinder searches from the view's own area when the current focus is passed
                // as null.
                if (currentFocused == this) currentFocused = null;
                View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, aDirection);
                result = nextFocused != null && nextFocused != this &&
                    nextFocused.requestFocus(aDirection);
            } else {
                result = false;
            }
        } else {
            result = arrowScroll(aDirection);
        }
        return result;
    }

    /**
     * Only ACTION_DOWN of the four D-pad arrows is handled. Key-up and other keys return false.
     */
    public boolean executeKeyEvent(KeyEvent event) {

        mTmpRect.setEmpty();
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                        handled = arrowScrollIfCan(View.FOCUS_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = arrowScrollIfCan(View.FOCUS_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                        handled = arrowScrollIfCan(View.FOCUS_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = arrowScrollIfCan(View.FOCUS_RIGHT);
                    break;
            }
        }
        return handled;
    }

    /**
     * Converts view-local touch coordinates to content coordinates. A touch outside the content
     * never starts a drag.
     */
    private boolean isInContent(int aX, int aY) {
        aX += getScrollX();
        aY += getScrollY();
        return aX >= 0 && aX < mContentWidth && aY >= 0 && aY < mContentHeight;
    }

    /**
     * Resets all drag state. It is used on CANCEL, on a changed layout, after a fling on UP, and
     * when a child disallows interception.
     */
    public void cancelDragging() {
        mIsDragged = false;
        mScrollEnabled = false;
        mPointerId = INVALID_POINTER;
        mVelocity.stop();
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child claiming the gesture ends our drag before the request propagates up.
        if (disallowIntercept) {
            cancelDragging();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The untouched copy is kept because super.dispatchTouchEvent hands the original to
        // children. It is replayed to onTouchEvent only when the conditions below hold, and it is
        // recycled on every path.
        MotionEvent storeEvent = MotionEvent.obtain(ev);
        boolean result;
        int action = ev.getActionMasked();
        // Reset before dispatch so that afterwards it tells whether our own onTouchEvent ran for
        // this event.
        mOnTouchCalled = false;
        result = super.dispatchTouchEvent(ev);
        // Only MOVE and UP are replayed, and only when no onTouchEvent ran while a drag is active
        // and scrolling is enabled.
        if (!mOnTouchCalled && mIsDragged && mScrollEnabled) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE){
                result = onTouchEvent(storeEvent);
            }
        }
        storeEvent.recycle();
        return result;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action;
        // Captured before the switch because the switch may set mIsDragged; the return at the end
        // needs the state from before this event.
        boolean wasDragged = mIsDragged;
        action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_MOVE && wasDragged) {
            // Dragging is already in progress
            return mScrollEnabled;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                // Check to see that the down event is within the content bounds.

                if (!isInContent((int) x, (int) y)) {
                    mIsDragged = false;
                    break;
                }
                /*
                 * Remember location of down touch. ACTION_DOWN always refers to pointer
                 * index 0.
                 */
                mLastMotionX = x;
                mLastMotionY = y;
                mPointerId = ev.getPointerId(0);

                // Catch the animation
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                mStartMotionTime = ev.getEventTime();
                mVelocity.start(mStartMotionTime);

                mScrollEnabled = true;
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Start dragging once the pointer has moved beyond the touch slop
                // or has been held longer than the tap timeout.
                if (mPointerId != INVALID_POINTER && !mIsDragged) {
                    final int activePointerIndex = ev.findPointerIndex(mPointerId);
                    final float x = ev.getX(activePointerIndex);
                    final float y = ev.getY(activePointerIndex);
                    int scrollRange;
                    boolean scrollDown = false;
                    boolean scrollUp = false;
                    boolean scrollLeft = false;
                    boolean scrollRight = false;
                    if ((scrollRange = getHorizontalScrollRange()) > 0) {
                        int oldX = getScrollX();
                        int deltaX = (int) (x - mLastMotionX);
                        awakenScrollBars();
                        if (deltaX != 0) {
                            // Moving the finger right (deltaX > 0) scrolls the content left, so
                            // that is possible only when oldX > 0. Moving left needs room before
                            // the range end.
                            scrollLeft = deltaX > 0 && oldX > 0;
                            scrollRight = deltaX < 0 && scrollRange - oldX > 0;
                            if ((scrollLeft || scrollRight)) {
                                // A drag starts either on movement beyond the touch slop or, for
                                // any movement into a scrollable direction, once the touch is
                                // older than the tap timeout.
                                if (Math.abs(deltaX) > mScaledTouchSlop
                                        || (ev.getEventTime() - mStartMotionTime) > ViewConfiguration.getTapTimeout()) {
                                    mIsDragged = true;
                                }
                            } else {
                                // Movement toward a blocked edge moves the anchor along with the
                                // finger, so it never adds up toward the slop. Example: range 300,
                                // oldX 0, finger moves right 20 px: scrollLeft is false and the
                                // anchor resets.
                                mLastMotionX = x;
                                mVelocity.clear(true);
                            }
                        }

                    }
                    // The vertical axis is checked independently, so either axis alone can start
                    // the drag.
                    if ((scrollRange = getVerticalScrollRange()) > 0) {
                        /*
                         * AWAKEN the scrollbars
                         */
                        int oldY = getScrollY();
                        int deltaY = (int) (y - mLastMotionY);
                        awakenScrollBars();
                        if (deltaY != 0) {
                            scrollDown = deltaY > 0 && oldY > 0;
                            scrollUp = deltaY < 0 && scrollRange - oldY > 0;
                            if (scrollUp || scrollDown) {
                                if (Math.abs(deltaY) > mScaledTouchSlop || (ev.getEventTime() - mStartMotionTime) > ViewConfiguration.getTapTimeout()) {
                                    mIsDragged = true;
                                }
                            } else {
                                mLastMotionY = y;
                                mVelocity.clear(false);
                            }
                        }

                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDragging();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            default:
                break;
        }

        // This is called on the parent, not on this view. Our own override cancels dragging when
        // it is asked to disallow.
        if (mIsDragged && getParent() != null) {
            // We have moved enough to start scrolling, keep the parent from intercepting.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Only an UP that arrives after a drag had already started before this event is
        // intercepted; mScrollEnabled itself stays set until cancelDragging, so dispatchTouchEvent
        // can replay a drag that started on a child.
        return mScrollEnabled && wasDragged && (action == MotionEvent.ACTION_UP);
    }

    /**
     * Turns a finger delta into a new scroll position clamped to [0, range]. Finger motion is
     * subtracted from the position. A range of 0 or less leaves the position unchanged.
     */
    public int cropScroll(int oldX, int dX, int range, boolean aIsHoriz) {
        int newX = oldX;
        if (range > 0) {
            // Examples: oldX 10, dX 25 gives 0, with velocity cleared. oldX 290, dX -20, range 300
            // gives 300, with velocity cleared. oldX 100, dX 15 gives 85.
            if (dX > 0 && oldX < dX) {
                newX = 0;
                mVelocity.clear(aIsHoriz);
            } else if (dX < 0 && oldX - dX > range) {
                newX = range;
                mVelocity.clear(aIsHoriz);
            } else {
                newX -= dX;
            }
        }
        return newX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mOnTouchCalled = true;
        boolean result = true;
        final int action = ev.getActionMasked();

        // A DOWN touching a screen edge is rejected and does not start a drag.
        if ((action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0)) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                // Check to see that the down event is within the content bounds.
                if (!isInContent((int) x, (int) y)) {
                    mIsDragged = false;
                    break;
                }

                /*
                 * Remember location of down touch. ACTION_DOWN always refers to pointer
                 * index 0.
                 */
                mLastMotionX = x;
                mLastMotionY = y;
                mPointerId = ev.getPointerId(0);

                // Catch the animation
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                // Unlike onInterceptTouchEvent, a DOWN that reaches here starts the drag at once,
                // with no slop check.
                if(!mIsDragged) {
                    mIsDragged = true;
                }

                mStartMotionTime = ev.getEventTime();
                mVelocity.start(mStartMotionTime);
            }
            break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDragged) {
                    final int activePointerIndex = ev.findPointerIndex(mPointerId);
                    final float x = ev.getX(activePointerIndex);
                    final float y = ev.getY(activePointerIndex);
                    int scrollRangeH = getHorizontalScrollRange();
                    int scrollRangeV = getVerticalScrollRange();
                    int oldX = getScrollX();
                    int oldY = getScrollY();
                    // The shift is recorded before cropScroll, because cropScroll clears that
                    // axis's velocity when an edge is hit.
                    mVelocity.shift(ev.getEventTime(), x - mLastMotionX, y - mLastMotionY);
                    int newX = cropScroll(oldX, (int) (x - mLastMotionX), scrollRangeH, true);
                    int newY = cropScroll(oldY, (int) (y - mLastMotionY), scrollRangeV , false);
                    if (newX != oldX || newY != oldY) {
                        scrollTo(newX, newY);
                    }
                    mLastMotionX = x;
                    mLastMotionY = y;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragged) {
                    cancelDragging();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsDragged) {
                    final int activePointerIndex = ev.findPointerIndex(mPointerId);
                    final float x = ev.getX(activePointerIndex);
                    final float y = ev.getY(activePointerIndex);
                    mVelocity.shift(ev.getEventTime(), x - mLastMotionX, y - mLastMotionY);
                    // Negated because finger motion and scroll direction are opposite, as in
                    // cropScroll.
                    int initialVelocityX = -(int) mVelocity.getVelocityX();
                    int initialVelocityY = -(int) mVelocity.getVelocityY();
                    // cancelDragging runs after the velocity has been read, since it stops the
                    // tracker.
                    fling(initialVelocityX, initialVelocityY);
                    //we are dragging. UP is the end of this event
                    cancelDragging();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        return result;
    }

    protected void onSecondaryPointerUp(MotionEvent ev) {
        // The index of the pointer that went up comes from the action bits. The replacement is the
        // other of the first two pointers.
        final int pointerIndex = (ev.getAction() &
            MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mPointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = ev.getX(newPointerIndex);
            mLastMotionY = ev.getY(newPointerIndex);
            mPointerId = ev.getPointerId(newPointerIndex);
            // Tracking restarts from this event, so the jump to the new pointer's position is not
            // counted as motion.
            mVelocity.start(ev.getEventTime());
        }
    }

    private int getHorizontalScrollRange() {
        // Example: content 1000, width 400, padding 10 + 10 gives 1000 - 380 = 620. Content
        // narrower than the viewport gives 0.
        return Math.max(0, mContentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int getVerticalScrollRange() {
        return Math.max(0, mContentHeight - (getHeight() - getPaddingBottom() - getPaddingTop()));
    }

    /**
     * <p>Handle scrolling in response to an arrow click.</p>
     *
     * @param direction The direction corresponding to the arrow key that was pressed
     * @return True if we consumed the event, false otherwise
     */
    public boolean arrowScroll(int direction) {

        View currentFocused = findFocus();
        if (currentFocused == this) currentFocused = null;

        // A next focus candidate within maxJump of the screen is scrolled into view and focused.
        // Otherwise the view jumps by up to maxJump.
        View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);

        boolean scrolled = false;
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            int maxJump = getMaxHorizontalScrollAmount();
            if (nextFocused != null && isWithinDeltaOfScreenHorizontal(nextFocused, maxJump)) {
                // isWithinDeltaOfScreen* overwrote mTmpRect, so the rect must be refilled here
                // before computing the delta.
                nextFocused.getDrawingRect(mTmpRect);
                offsetDescendantRectToMyCoords(nextFocused, mTmpRect);
                int scrollDelta = computeHorizontalScrollDeltaToGetChildRectOnScreen(mTmpRect);
                doScroll(scrollDelta, 0);
                nextFocused.requestFocus(direction);
            } else {
                // no new focus
                int scrollDelta = maxJump;

                // Examples: maxJump 300 and scrollX 120 scroll left only 120. Content 1000,
                // scrollX 500, width 400 gives screenRight 900, so right scrolls only 100.
                if (direction == View.FOCUS_LEFT && getScrollX() < scrollDelta) {
                    scrollDelta = getScrollX();
                } else if (direction == View.FOCUS_RIGHT && getChildCount() > 0) {
                    int screenRight = getScrollX() + getWidth();
                    if (mContentWidth - screenRight < maxJump) {
                        scrollDelta = mContentWidth - screenRight;
                    }
                }
                // A zero step returns false, so the key can be handled elsewhere.
                if (scrollDelta == 0) {
                    return false;
                }
                doScroll((direction == View.FOCUS_RIGHT) ? scrollDelta : -scrollDelta, 0);
            }
            scrolled = true;
        } else {
            int maxJump = getMaxVerticalScrollAmount();
            if (nextFocused != null && isWithinDeltaOfScreenVertical(nextFocused, maxJump)) {
                nextFocused.getDrawingRect(mTmpRect);
                offsetDescendantRectToMyCoords(nextFocused, mTmpRect);
                int scrollDelta = computeVerticalScrollDeltaToGetChildRectOnScreen(mTmpRect);

                doScroll(0, scrollDelta);
                nextFocused.requestFocus(direction);
            } else {
                // no new focus
                int scrollDelta = maxJump;

                if (direction == View.FOCUS_UP && getScrollY() < scrollDelta) {
                    scrollDelta = getScrollY();
                } else if (direction == View.FOCUS_DOWN && getChildCount() > 0) {
                    int screenBottom = getScrollY() + getHeight();
                    if (mContentHeight - screenBottom < maxJump) {
                        scrollDelta = mContentHeight - screenBottom;
                    }
                }
                if (scrollDelta == 0) {
                    return false;
                }
                doScroll(0, (direction == View.FOCUS_DOWN) ? scrollDelta : -scrollDelta);
            }
            scrolled = true;
        }
        if (scrolled) {

            // Only clear the current focus if it is not visible anymore.
            if (currentFocused != null && currentFocused.isFocused() && isOffScreen(currentFocused)) {
                // previously focused item still has focus and is off screen,
                // give it up (take it back for ourselves)
                final int descendantFocusability = getDescendantFocusability();
                // The mode is switched briefly so that requestFocus lands on this view rather than
                // a descendant, then the previous mode is restored.
                setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
                requestFocus();
                setDescendantFocusability(descendantFocusability);
            }
            return true;
        }
        return false;
    }

    /**
     * @return whether the descendant of this scroll view is scrolled off
     * screen.
     */
    private boolean isOffScreen(View descendant) {
        // True only when the view is out of range on both axes.
        return !isWithinDeltaOfScreenHorizontal(descendant, 0) && !isWithinDeltaOfScreenVertical(descendant, 0);
    }

    /**
     * Check if the descendant is in deltaX of the screen
     *
     * @param descendant The descendant whose coordinates we want to compare with this Layout.
     * @param delta The max amount that the content bottom until we are considered "within" distance
     *
     * @return whether the descendant of this scroll view is within delta
     *  pixels of being on the screen.
     */
    private boolean isWithinDeltaOfScreenHorizontal(View descendant, int delta) {
        descendant.getDrawingRect(mTmpRect);
        offsetDescendantRectToMyCoords(descendant, mTmpRect);
        // Both sides are widened by delta. A delta of 0 means the rect touches or overlaps the
        // visible area.
        return (mTmpRect.right + delta) >= getScrollX()
            && (mTmpRect.left - delta) <= (getScrollX() + getWidth());
    }


    /**
     * Check if the descendant is in deltaY of the screen
     *
     * @param descendant The descendant whose coordinates we want to compare with this Layout.
     * @param delta The max amount that the content bottom until we are considered "within" distance
     *
     * @return whether the descendant of this scroll view is within delta
     *  pixels of being on the screen.
     */
    private boolean isWithinDeltaOfScreenVertical(View descendant, int delta) {
        descendant.getDrawingRect(mTmpRect);
        offsetDescendantRectToMyCoords(descendant, mTmpRect);

        return (mTmpRect.bottom + delta) >= getScrollY()
            && (mTmpRect.top - delta) <= (getScrollY() + getHeight());
    }

    /**
     * Scroll by the given deltas, smoothly if smooth scrolling is enabled.
     *
     * @param deltaX The number of pixels to scroll by on the X axis
     * @param deltaY The number of pixels to scroll by on the Y axis
     */
    private void doScroll(int deltaX, int deltaY) {

        if (deltaX != 0 || deltaY != 0) {
            if (mSmoothScrollingEnabled) {
                smoothScrollBy(deltaX, deltaY);
            } else {
                scrollBy(deltaX, deltaY);
            }
        }
    }

    /**
     * Like {@link View#scrollBy}, but scroll smoothly instead of immediately.
     *
     * @param dx the number of pixels to scroll by on the X axis
     * @param dy the number of pixels to scroll by on the Y axis
     */
    public final void smoothScrollBy(int dx, int dy) {
        // With no children, nothing scrolls. The delta computations below return 0 for the same
        // reason.
        if (getChildCount() == 0) {
            // Nothing to do.
            return;
        }
        long duration = AnimationUtils.currentAnimationTimeMillis() - mLastScroll;
        // A call within ANIMATED_SCROLL_GAP ms of the previous one scrolls at once and aborts any
        // running animation instead of starting a new one.
        if (duration > ANIMATED_SCROLL_GAP) {
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            final int widthSpace = getWidth() - getPaddingRight() - getPaddingLeft();
            final int heightSpace = getHeight() - getPaddingBottom() - getPaddingTop();
            final int xMaxJump = Math.max(0, mContentWidth - widthSpace);
            final int yMaxJump = Math.max(0, mContentHeight - heightSpace);
            // The target is clamped to [0, max]. Example: scrollX 100, dx -150 gives fx -100. The
            // immediate branch does not clamp.
            final int fx = Math.max(0, Math.min(scrollX + dx, xMaxJump)) - scrollX;
            final int fy = Math.max(0, Math.min(scrollY + dy, yMaxJump)) - scrollY;
            mScroller.startScroll(scrollX, scrollY, fx, fy);
            // computeScroll applies deltas relative to these, so they must equal the scroller's
            // start position.
            mOldScrollerX = scrollX;
            mOldScrollerY = scrollY;
            invalidate();
        } else {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            scrollBy(dx, dy);
        }
        // Updated on both branches, so a burst of calls keeps scrolling immediately.
        mLastScroll = AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * Like {@link View#scrollTo}, but scroll smoothly instead of immediately.
     *
     * @param x the position where to scroll on the X axis
     * @param y the position where to scroll on the Y axis
     */
    public final void smoothScrollTo(int x, int y) {
        smoothScrollBy(x - getScrollX(), y - getScrollY());
    }

    @Override
    protected int computeHorizontalScrollRange() {
        final int count = getChildCount();
        // With no children, the range equals the viewport, so no scrollbar is shown.
        final int widthSpace = getWidth() - getPaddingLeft() - getPaddingRight();
        if (count == 0) {
            return widthSpace;
        }

        // Example: content 1000, width 400, no padding gives 1000 + 400 - 400 = 1000. A scroll
        // before 0 or past the end lengthens the range by the overshoot.
        int scrollRange = mContentWidth + computeHorizontalScrollExtent() - widthSpace;
        final int scrollX = getScrollX();
        final int overscrollRight = Math.max(0, scrollRange - widthSpace);
        if (scrollX < 0) {
            scrollRange -= scrollX;
        } else if (scrollX > overscrollRight) {
            scrollRange += scrollX - overscrollRight;
        }

        return scrollRange;
    }

    @Override
    protected int computeVerticalScrollRange() {
        final int count = getChildCount();
        final int heightSpace = getHeight() - getPaddingBottom() - getPaddingTop();
        if (count == 0) {
            return heightSpace;
        }

        int scrollRange = mContentHeight + computeVerticalScrollExtent() - heightSpace;
        final int scrollY = getScrollY();
        final int overscrollBottom = Math.max(0, scrollRange - heightSpace);
        if (scrollY < 0) {
            scrollRange -= scrollY;
        } else if (scrollY > overscrollBottom) {
            scrollRange += scrollY - overscrollBottom;
        }

        return scrollRange;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // The reported offset is never negative.
        return Math.max(0, super.computeHorizontalScrollOffset());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return Math.max(0, super.computeVerticalScrollOffset());
    }

    @Override
    protected void measureChild(View child, int aParentWidthMeasureSpec, int aParentHeightMeasureSpec) {
        // Children are measured UNSPECIFIED, so this view's size never bounds them. The parent
        // specs are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int aParentWidthMeasureSpec, int aWidthUsed, int aParentHeightMeasureSpec, int aHeightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        // Only the margin sum is passed as the size. The mode is still UNSPECIFIED, and the width
        // and height already used are ignored.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    public void computeScroll() {
        // Applies only the change since the last frame with scrollBy, so a scroll made elsewhere
        // between frames is kept.
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            int dX = x - mOldScrollerX;
            int dY = y - mOldScrollerY;
            if (dX != 0 || dY != 0) {
                mOldScrollerX = x;
                mOldScrollerY = y;
                // mAutoScroll is true only for the duration of this scrollBy call.
                mAutoScroll = true;
                scrollBy(dX, dY);
                mAutoScroll = false;
            }
            // The view is redrawn every frame until computeScrollOffset returns false, which keeps
            // the animation running.
            invalidate();
        }
    }

    /**
     * Immediately scrolls by the delta needed to bring the given descendant on screen.
     *
     * @param child The descendant to bring on screen.
     */
    public void scrollToChild(View child) {
        child.getDrawingRect(mTmpRect);
        offsetDescendantRectToMyCoords(child, mTmpRect);
        int dX = computeHorizontalScrollDeltaToGetChildRectOnScreen(mTmpRect);
        int dY = computeVerticalScrollDeltaToGetChildRectOnScreen(mTmpRect);
        if (dY != 0 || dX != 0) {
            scrollBy(dX, dY);
        }
    }

    /**
     * If rect is off screen, scroll just enough to get it (or at least the first screen size chunk
     * of it) on screen.
     *
     * @param rect      The rectangle.
     * @param immediate True to scroll immediately without animation
     * @return true if we scrolled, false if rect was already on screen
     */
    private boolean scrollToChildRect(Rect rect, boolean immediate) {
        final int deltaX = computeHorizontalScrollDeltaToGetChildRectOnScreen(rect);
        final int deltaY = computeVerticalScrollDeltaToGetChildRectOnScreen(rect);
        final boolean scroll = deltaX != 0 || deltaY != 0;
        if (scroll) {
            if (immediate) {
                scrollBy(deltaX, deltaY);
            } else {
                smoothScrollBy(deltaX, deltaY);
            }
        }
        return scroll;
    }

    /**
     * Compute the amount to scroll in the X direction in order to get a rectangle completely on the
     * screen (or, if wider than the screen, at least the first screen size chunk of it), leaving
     * room for the fading edges.
     *
     * @param rect The rect in the coordinates of the content
     * @return The scroll delta in the X direction
     */
    protected int computeHorizontalScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Example: width 400, scrollX 0, fading edge 20, rect 500..600, content 2000. The edges
        // are 20..380, so the delta is 600 - 380 = 220, and min(220, 1620) keeps it at 220.
        if (getChildCount() == 0) return 0;

        int width = getWidth();
        int screenLeft = getScrollX();
        int screenRight = screenLeft + width;

        int fadingEdge = getHorizontalFadingEdgeLength();

        // leave room for left fading edge as long as rect isn't at very left
        if (rect.left > 0) {
            // There is no fading margin at the very start of the content, so a rect at 0 is not
            // pushed past it.
            screenLeft += fadingEdge;
        }

        // leave room for right fading edge as long as rect isn't at very right
        if (rect.right < mContentWidth) {
            screenRight -= fadingEdge;
        }

        int scrollXDelta = 0;
        if (rect.right > screenRight && rect.left > screenLeft) {
            // A rect wider than the screen is aligned by its left edge, so its first screen-sized
            // part shows.
            if (rect.width() > width) {
                scrollXDelta += (rect.left - screenLeft);
            } else {
                scrollXDelta += (rect.right - screenRight);
            }
            int distanceToRight = mContentWidth - screenRight;
            // The delta never scrolls past the content end.
            scrollXDelta = Math.min(scrollXDelta, distanceToRight);
        } else if (rect.left < screenLeft && rect.right < screenRight) {
            if (rect.width() > width) {
                scrollXDelta -= (screenRight - rect.right);
            } else {
                scrollXDelta -= (screenLeft - rect.left);
            }
            // The delta never scrolls before 0.
            scrollXDelta = Math.max(scrollXDelta, -getScrollX());
        }
        return scrollXDelta;
    }

    /**
     * Compute the amount to scroll in the Y direction in order to get a rectangle completely on the
     * screen (or, if taller than the screen, at least the first screen size chunk of it), leaving
     * room for the fading edges.
     *
     * @param rect The rect in the coordinates of the content
     * @return The scroll delta in the Y direction
     */
    protected int computeVerticalScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Same rules as the horizontal version, applied to top and bottom.
        if (getChildCount() == 0) return 0;

        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = screenTop + height;

        int fadingEdge = getVerticalFadingEdgeLength();

        // leave room for top fading edge as long as rect isn't at very top
        if (rect.top > 0) {
            screenTop += fadingEdge;
        }

        // leave room for bottom fading edge as long as rect isn't at very bottom
        if (rect.bottom < mContentHeight) {
            screenBottom -= fadingEdge;
        }

        int scrollYDelta = 0;
        if (rect.bottom > screenBottom && rect.top > screenTop) {
            if (rect.height() > height) {
                scrollYDelta += (rect.top - screenTop);
            } else {
                scrollYDelta += (rect.bottom - screenBottom);
            }
            int distanceToBottom = mContentHeight - screenBottom;
            scrollYDelta = Math.min(scrollYDelta, distanceToBottom);
        } else if (rect.top < screenTop && rect.bottom < screenBottom) {
            if (rect.height() > height) {
                scrollYDelta -= (screenBottom - rect.bottom);
            } else {
                scrollYDelta -= (screenTop - rect.top);
            }
            scrollYDelta = Math.max(scrollYDelta, -getScrollY());
        }
        return scrollYDelta;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // When mScrollViewMovedFocus is set, focus changes do not scroll.
        if (!mScrollViewMovedFocus) {
            scrollToChild(focused);
        }
        super.requestChildFocus(child, focused);
    }

    /**
     * When looking for focus in children of a scroll view, need to be a little
     * more careful not to give focus to something that is scrolled off screen.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect previouslyFocusedRect) {
        int from = aDirection;
        boolean result;
        View nextFocus;
        // convert from forward / backward notation to up / down / left / right
        // (ordered to put views in focusable order)
        if (aDirection == View.FOCUS_FORWARD) {
            from = View.FOCUS_DOWN;
        } else if (aDirection == View.FOCUS_BACKWARD) {
           from = View.FOCUS_UP;
        }

         // A null rect means the search starts from the view's edge in direction from.
         if (previouslyFocusedRect == null) {
            nextFocus = FocusFinder.getInstance().findNextFocus(this, null, from);
        } else {
            nextFocus = FocusFinder.getInstance().findNextFocusFromRect(this, previouslyFocusedRect, from);
        }

        // A candidate off screen on both axes is refused, so focus is not given to something the
        // user cannot see.
        if (nextFocus == null || isOffScreen(nextFocus)) {
            result = false;
        } else {
            result = nextFocus.requestFocus(from, previouslyFocusedRect);
        }

        return result;
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // offset into content area coords
        rectangle.offset(child.getLeft() - child.getScrollX(), child.getTop() - child.getScrollY());

        // The caller's rectangle is offset in place into content coordinates.
        return scrollToChildRect(rectangle, immediate);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Only a changed layout cancels a drag. Children are not positioned here.
        if (changed) {
            cancelDragging();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Make sure that the focused child stays visible after the resizing.
        View currentFocused = findFocus();
        // Scrolls only when the focused descendant lies within one view size of the visible area.
        if (null != currentFocused && this != currentFocused &&
            isWithinDeltaOfScreenHorizontal(currentFocused, getRight() - getLeft()) &&
            isWithinDeltaOfScreenVertical(currentFocused, getBottom() - getTop())) {
            currentFocused.getDrawingRect(mTmpRect);
            offsetDescendantRectToMyCoords(currentFocused, mTmpRect);
            int scrollDeltaX = computeHorizontalScrollDeltaToGetChildRectOnScreen(mTmpRect);
            int scrollDeltaY = computeVerticalScrollDeltaToGetChildRectOnScreen(mTmpRect);
            doScroll(scrollDeltaX, scrollDeltaY);
        }
    }

    /**
     * The empty body keeps descendants' focusable notices from reaching the parent.
     */
    @Override
    public void focusableViewAvailable(View v) {
        // Do nothing
    }

    public void setEndless(boolean aVal) {
        mEndless = aVal;
    }

    public void fling(int velocityX, int velocityY) {
        if (getChildCount() > 0) {
            if(velocityX != 0 || velocityY != 0) {
                int xMaxJump;
                // In endless mode, the fling has no upper bound on either axis. The lower bound is
                // always 0.
                if (mEndless) {
                    xMaxJump = Integer.MAX_VALUE;
                } else {
                    xMaxJump = Math.max(0, mContentWidth - (getWidth() - getPaddingRight() - getPaddingLeft()));
                }
                int yMaxJump = mEndless ? Integer.MAX_VALUE : Math.max(0, mContentHeight - (getHeight() - getPaddingBottom() - getPaddingTop()));
                // These are the start values that computeScroll subtracts from.
                mOldScrollerX = getScrollX();
                mOldScrollerY = getScrollY();
                mScroller.fling(mOldScrollerX, mOldScrollerY, velocityX, velocityY, 0, xMaxJump, 0, yMaxJump);
                invalidate();
            }
        }
    }

    protected int fixCoord(int aCoord, int aAvailableSpace, int aChildSize) {
        // Clamps a coordinate into [0, child - available]. Example: available 400, child 1000,
        // coord 700 gives 600. Content that fits, or a negative coordinate, gives 0.
        if (aAvailableSpace >= aChildSize || aCoord < 0) {
            aCoord = 0;
        } else {
            if (aAvailableSpace + aCoord > aChildSize) {
                aCoord = aChildSize - aAvailableSpace;
            }
        }
        return aCoord;
    }

    public boolean isSmoothScrollingEnabled() {
        return mSmoothScrollingEnabled;
    }

    /**
     * Set whether smooth scrolling is enabled or disabled.
     *
     * @param aSmoothScrollingEnabled True to enable smooth scrolling, false to
     *             disable.
     *
     * @see #smoothScrollBy(int, int)
     */
    public void setSmoothScrollingEnabled(boolean aSmoothScrollingEnabled) {
        mSmoothScrollingEnabled = aSmoothScrollingEnabled;
    }

    /**
     * The maximum distance for a scroll.
     *
     * The scroll action will be clamped to this amount.
     *
     * @return The maximum horizontal scroll.
     */
    public int getMaxHorizontalScrollAmount() {
        // Half the view. Example: a width of 600 gives 300.
        return (int) (MAX_SCROLL_FACTOR * (getRight() - getLeft()));
    }

    /**
     * The maximum distance for a scroll.
     *
     * The scroll action will be clamped to this amount.
     *
     * @return The maximum vertical scroll.
     */
    public int getMaxVerticalScrollAmount() {
        return (int) (MAX_SCROLL_FACTOR * (getBottom() - getTop()));
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        int length = getHorizontalFadingEdgeLength();
        // Linear ramp near the start. Example: length 20, scrollX 5 gives 0.25.
        if (getScrollX() < length) {
            return getScrollX() / (float) length;
        } else {
            return 1.0f;
        }
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        int length = getVerticalFadingEdgeLength();
        if (getScrollY() < length) {
            return getScrollY() / (float) length;
        } else {
            return 1.0f;
        }
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        int length = getHorizontalFadingEdgeLength();
        // Example: content 1000, scrollX 590, width 400, no padding gives a span of 10, so the
        // strength is 0.5 for length 20.
        int rightSpan = mContentWidth - getScrollX() - (getWidth() - getPaddingRight());
        if (rightSpan < length) {
            return rightSpan / (float) length;
        } else {
            return 1.0f;
        }
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        int length = getVerticalFadingEdgeLength();
        int bottomSpan = mContentHeight - getScrollY() - (getHeight() - getPaddingBottom());
        if (bottomSpan < length) {
            return bottomSpan / (float) length;
        } else {
            return 1.0f;
        }
    }

    public void setContentSize(final int w, final int h) {
        // Only a change in size rescrolls.
        if (mContentWidth != w || mContentHeight != h) {
            mContentWidth = w;
            mContentHeight = h;
            // Treats the whole content as a rect to keep on screen. Example: content shrinks to
            // 1000 at scrollX 800, width 400. The delta is -(1200 - 1000) = -200, which puts the
            // content end at the right edge.
            mTmpRect.set(0, 0, mContentWidth, mContentHeight);
            int dX = computeHorizontalScrollDeltaToGetChildRectOnScreen(mTmpRect);
            int dY = computeVerticalScrollDeltaToGetChildRectOnScreen(mTmpRect);
            doScroll(dX, dY);
            invalidate();
        }
    }
}
