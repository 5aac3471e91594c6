/*
 * Slides this layout's own content sideways through scrollX to uncover a frame behind its left
 * edge (negative scrollX) or its right edge (positive scrollX), leaving a stub of the content in
 * view. onInterceptTouchEvent decides whether a gesture belongs to the layout. onTouchEvent drags
 * the content and, on release, starts a Scroller toward the open or closed offset. computeScroll
 * steps that animation and settles mState into CLOSED or an OPENED value when it ends, and the
 * open and close methods start the same animation from code. mState, mTouchState and mLastPoint
 * are shared by all these paths, and state changes go to the registered ScrollEventListner.
 */
package com.cyritro.smart.common.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.cyritro.smart.common.R;
import com.cyritro.smart.common.util.Convert;

public class SlidingLayout extends RelativeLayout {
    private final static String TAG = "SlidingLayout";
    private final static boolean DEBUG = false;

    /**
     * Values for mEnabledScroll: LEFT_SCROLL_ENABLED lets a drag from closed open only the left
     * frame (finger moving right), RIGHT_SCROLL_ENABLED only the right one, and
     * LEFT_RIGHT_SCROLL_ENABLED both.
     */
    public static final int LEFT_RIGHT_SCROLL_ENABLED = 0;
    public static final int LEFT_SCROLL_ENABLED = 1;
    public static final int RIGHT_SCROLL_ENABLED = 2;

    /**
     * Public scroll states reported to the listener; the OPENING and CLOSING states cover both
     * finger drags and Scroller animations, and computeScroll turns them into CLOSED or an OPENED
     * state once an animation ends.
     */
    public static final int STATE_CLOSED = 100;
    public static final int STATE_LEFT_OPENING = 101;
    public static final int STATE_LEFT_OPENED = 102;
    public static final int STATE_LEFT_CLOSING = 103;
    public static final int STATE_RIGHT_OPENING = 104;
    public static final int STATE_RIGHT_OPENED = 105;
    public static final int STATE_RIGHT_CLOSING = 106;

    /**
     * Touch states: SCROLL means the layout owns a horizontal drag, IN_STUB means a down landed on
     * the visible stub of an open layout so the release closes it, and NORMAL leaves the touch to
     * the children.
     */
    private static final int TOUCH_STATE_SCROLL = 0;
    private static final int TOUCH_STATE_IN_STUB = 1;
    private static final int TOUCH_STATE_NORMAL = 2;

    /**
     * Direction of the first drag step since the last intercept call; SCROLL_DIRECTION_LEFT is set
     * when that step's shift was zero or more, SCROLL_DIRECTION_RIGHT when it was negative.
     */
    private static final int SCROLL_DIRECTION_NOT_SET = 0;
    private static final int SCROLL_DIRECTION_LEFT = 1;
    private static final int SCROLL_DIRECTION_RIGHT = 2;

    /**
     * DEFAULT_ANIMATION_DURATION is in milliseconds; SNAP_VELOCITY is compared with a velocity in
     * pixels per second, computed with units of 1000 on release.
     */
    private final static int DEFAULT_FRAME_WIDTH = 280;     // dp
    private static final int DEFAULT_VIEW_STUB_WIDTH_DP = 60; // dp
    private static final int DEFAULT_ANIMATION_DURATION = 400;
    private final static int SNAP_VELOCITY = 200;

    private Context mContext;
    private Scroller mScroller;
    private Point mLastPoint;
    private int mTouchSlop;

    /**
     * Width of the content still visible when a frame is open: the visible display frame's right
     * edge minus mFrameWidth. A fully open frame sits at scrollX = mStubWidth - getWidth() for the
     * left frame, or getWidth() - mStubWidth for the right one.
     */
    private int mStubWidth;
    private int mEnabledScroll;
    private int mAnimationDuration; // millisecond
    private int mTouchState;
    private int mState = STATE_CLOSED;
    private int mScrollDirection; // left or right
    /**
     * scrollX as read at the start of the previous drag step, before that step's scrollBy;
     * comparing it with the current scrollX tells which way the content last moved.
     */
    private int mPreScrollX;

    private boolean mIsSwipeEnabled;
    private VelocityTracker mVelocityTracker;
    private ScrollEventListner mEventListener;
    private int mFrameWidth;

    public SlidingLayout(Context context) {
        super(context);
        initialize(context, null);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Whether debug logging is enabled
     */
    private boolean isDebuggable() {
        return DEBUG;
    }

    /**
     * calculate animation duration for scrolling
     */

    private int calcAnimationDuration(int shiftLength) {
        // Scales mAnimationDuration by the share of the full travel (getWidth() - mStubWidth) that
        // the shift covers; with 400 ms, a travel of 800 px and a shift of -200, the result is 100
        // ms.
        return (int)((float)mAnimationDuration * Math.abs(shiftLength) / (getWidth() - mStubWidth));
    }

    public static String getScrollStateName(int scrollState) {
        // An unknown state gives an empty string.
        String result = "";

        switch (scrollState) {
            case STATE_CLOSED:
                result = "STATE_CLOSED";
                break;
            case STATE_LEFT_OPENING:
                result = "STATE_LEFT_OPENING";
                break;
            case STATE_LEFT_OPENED:
                result = "STATE_LEFT_OPENED";
                break;
            case STATE_LEFT_CLOSING:
                result = "STATE_LEFT_CLOSING";
                break;
            case STATE_RIGHT_OPENING:
                result = "STATE_RIGHT_OPENING";
                break;
            case STATE_RIGHT_OPENED:
                result = "STATE_RIGHT_OPENED";
                break;
            case STATE_RIGHT_CLOSING:
                result = "STATE_RIGHT_CLOSING";
                break;
        }

        return result;
    }

    private void initialize(Context context, AttributeSet attrs) {
        mContext = context;
        // The decelerating interpolator makes snaps and programmatic opens slow down as they reach
        // their target.
        mScroller = new Scroller(mContext, new DecelerateInterpolator(1.2f));
        mLastPoint = new Point();
        // Paging slop: the horizontal distance a finger must travel before both touch handlers
        // treat a move as a drag.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(mContext));

        if (attrs != null) {
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.SlidingLayout);
            // Swipe dragging stays off until setSwipEnabled(true), whether or not attributes are
            // given.
            mIsSwipeEnabled = false;

            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            // frameWidth falls back to 280 dp passed through Convert.getDipToPixel.
            mFrameWidth = a.getDimensionPixelSize(R.styleable.SlidingLayout_frameWidth, Convert.getDipToPixel(mContext, DEFAULT_FRAME_WIDTH));
            mStubWidth = rect.right - mFrameWidth;

            String enabledScroll = a.getString(R.styleable.SlidingLayout_enabledScroll);

            // Any enabledScroll value other than "left" or "right", including a missing one,
            // allows both directions.
            if ("left".equals(enabledScroll)) {
                mEnabledScroll = LEFT_SCROLL_ENABLED;
            } else if ("right".equals(enabledScroll)) {
                mEnabledScroll = RIGHT_SCROLL_ENABLED;
            } else {
                mEnabledScroll = LEFT_RIGHT_SCROLL_ENABLED;
            }

            mAnimationDuration = a.getInteger(R.styleable.SlidingLayout_animationDuration, DEFAULT_ANIMATION_DURATION);
        } else {
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            mFrameWidth = Convert.getDipToPixel(mContext, DEFAULT_FRAME_WIDTH);
            mStubWidth = rect.right - mFrameWidth;
            mEnabledScroll = LEFT_RIGHT_SCROLL_ENABLED;
            mAnimationDuration = DEFAULT_ANIMATION_DURATION;
        }

        if (isDebuggable()) {
            Log.d(TAG, "initialize, mStubWidth=" + mStubWidth + ", mTouchSlop=" + mTouchSlop);
        }
    }

    /**
     * Does nothing when no listener is set, so changes made before setEventListener are not
     * reported later.
     */
    private void notifyScrollStateChanged(int scrollState) {
        if (mEventListener != null) {
            mEventListener.onScrollStateChanged(scrollState);
        }
    }

    /**
     * Acts only in an OPENED state; when the layout is closed, opening or closing, the call does
     * nothing.
     */
    public void closeFrame() {
        switch (mState) {
            case STATE_LEFT_OPENED:
                closeLeftFrame();
                break;
            case STATE_RIGHT_OPENED:
                closeRightFrame();
                break;
        }
    }

    public void closeLeftFrame() {
        // The animation starts at the fully open left offset, not the current scrollX, and runs to
        // 0 with the fixed default duration. It runs from any state. Setting a CLOSING state
        // before invalidate is what lets computeScroll run it, since computeScroll skips all work
        // while CLOSED.
        int shiftLength = mStubWidth - getWidth();

        if (isDebuggable()) {
            Log.d(TAG, "closeLeftFrame, stubWidth=" + mStubWidth + ", shiftLength=" + shiftLength);
        }

        mScroller.startScroll(shiftLength, 0, -shiftLength, 0, DEFAULT_ANIMATION_DURATION);
        mState = STATE_LEFT_CLOSING;
        notifyScrollStateChanged(mState);
        invalidate();
    }

    public void closeRightFrame() {
        // Ignored unless the right frame is fully open.
        if (mState != STATE_RIGHT_OPENED) {
            return;
        }

        int shiftLength = getWidth() - mStubWidth;

        if (isDebuggable()) {
            Log.d(TAG, "closeRightFrame, stubWidth=" + mStubWidth + ", shiftLength=" + shiftLength);
        }

        // Animates from the fully open right offset back to 0; for example, a width of 1080 and a
        // stub of 200 give a scroll from 880 by -880.
        mScroller.startScroll(shiftLength, 0, -shiftLength, 0, DEFAULT_ANIMATION_DURATION);
        mState = STATE_RIGHT_CLOSING;
        notifyScrollStateChanged(mState);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // There is nothing to animate or settle while closed, which is why every open path sets a
        // non-CLOSED state before invalidating.
        if (mState == STATE_CLOSED) {
            return;
        }

        if (isDebuggable()) {
            Log.d(TAG, "computeScroll, computeScrollOffset=" + mScroller.computeScrollOffset() + ", scrollX=" + getScrollX() + ", scroller.x=" + mScroller.getCurrX() + ", finalX()=" + mScroller.getFinalX() + ", finished=" + mScroller.isFinished());
        }

        int scrollX = getScrollX();

        // computeScrollOffset returns false once the animation has ended; otherwise it advances
        // getCurrX, and the code below scrolls there.
        if (mScroller.computeScrollOffset() == false) {
            if (isDebuggable()) {
                Log.d(TAG, "computScroll, touchState=" + mTouchState);
            }

            // While a finger drags, a finished Scroller must neither reset scrollX nor settle the
            // state.
            if (mTouchState == TOUCH_STATE_SCROLL) {
                return;
            }

            // The animation has ended and the content sits at its end point, so the sign of
            // scrollX picks the resting state; for example, -880 gives LEFT_OPENED. If scrollX
            // differs, the scrollTo below first moves the content to the Scroller's end point and
            // the next pass settles it.
            if (scrollX == mScroller.getCurrX()) {
                if (scrollX == 0) {
                    mState = STATE_CLOSED;
                } else {
                    mState = scrollX < 0 ? STATE_LEFT_OPENED : STATE_RIGHT_OPENED;
                }

                notifyScrollStateChanged(mState);
                return;
            }
        }

        // Each invalidate leads to another draw and another computeScroll call, which keeps the
        // animation stepping until it settles.
        scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
        invalidate();
    }

    public int getAnimationDuration() {
        return mAnimationDuration;
    }

    public int getEnabledScroll() {
        return mEnabledScroll;
    }

    public int getScrollState() {
        return mState;
    }

    public int getStubWidth() {
        return mStubWidth;
    }

    public boolean isLeftFrameOpened() {
        return mState == STATE_LEFT_OPENED;
    }

    public boolean isOpened() {
        return mState == STATE_LEFT_OPENED || mState == STATE_RIGHT_OPENED;
    }

    public boolean isRightFrameOpened() {
        return mState == STATE_RIGHT_OPENED;
    }

    public boolean isSwipEnabled() {
        return mIsSwipeEnabled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        // The visible display width changes with orientation, so the stub is recomputed from the
        // kept frame width.
        mStubWidth = rect.right - mFrameWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Reset on each intercept call so that onTouchEvent records the first direction of the new
        // gesture.
        mScrollDirection = SCROLL_DIRECTION_NOT_SET;

        int x = (int) e.getX();
        int y = (int) e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mIsSwipeEnabled == true) {
                    int distanceX = Math.abs(x - mLastPoint.x);
                    int distanceY = Math.abs(y - mLastPoint.y);

                    // Takes over only a mostly horizontal move beyond the slop; the last point
                    // then moves to where the drag starts.
                    if (distanceX > mTouchSlop && distanceX > distanceY) {
                        mTouchState = TOUCH_STATE_SCROLL;
                        mLastPoint.set(x, y);
                    }
                } else {
                    mTouchState = TOUCH_STATE_NORMAL;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mLastPoint.set(x, y);

                if (mScroller.isFinished()) {
                    mTouchState = TOUCH_STATE_NORMAL;

                    // A down on the uncovered stub of an open layout (at or right of getWidth() -
                    // mStubWidth for the left frame, at or left of mStubWidth for the right) is
                    // claimed so that the release closes the frame.
                    if (mState == STATE_LEFT_OPENED && x >= getWidth() - mStubWidth || mState == STATE_RIGHT_OPENED && x <= mStubWidth) {
                        mTouchState = TOUCH_STATE_IN_STUB;
                    }
                } else {
                    // A down during a running animation lets the user catch the moving content and
                    // keep dragging it when swiping is enabled.
                    if (mScroller.getFinalX() != mScroller.getCurrX()) {
                        if (mIsSwipeEnabled == true) {
                            mTouchState = TOUCH_STATE_SCROLL;
                        } else {
                            mTouchState = TOUCH_STATE_NORMAL;
                        }
                    }
                }
                break;
        }

        if (isDebuggable()) {
            Log.d(TAG, "onInterceptTouchEvent, action=" + e.getAction() + ", touchState=" + mTouchState);
        }

        // Returning true routes the rest of the gesture to onTouchEvent instead of the children.
        if (mTouchState == TOUCH_STATE_SCROLL || mTouchState == TOUCH_STATE_IN_STUB) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker exists only while swiping is enabled and is released on ACTION_UP.
        if (mIsSwipeEnabled == true) {
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }

            mVelocityTracker.addMovement(event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        int scrollX = getScrollX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mTouchState == TOUCH_STATE_NORMAL) {
                    // A plain down on an open layout outside the stub is declined, so the layout
                    // gets no further events of that gesture.
                    if (mState == STATE_LEFT_OPENED || mState == STATE_RIGHT_OPENED) {
                        return false;
                    }
                }

                if (mScroller.isFinished() == false) {
                    // Stops a running animation where it is, so a new drag continues from the
                    // current scrollX.
                    mScroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsSwipeEnabled == false) {
                    return true;
                }

                // start scrolling only once the move passes the touch slop; this event only updates the last point
                if (mTouchState != TOUCH_STATE_SCROLL) {
                    int distanceX = Math.abs(x - mLastPoint.x);
                    int distanceY = Math.abs(y - mLastPoint.y);

                    if (distanceX > mTouchSlop && distanceX > distanceY) {
                        mTouchState = TOUCH_STATE_SCROLL;
                        break;
                    }
                    return true;
                }

                // check if this event handle stubLayout by touch event
                boolean isStateChanged = false;

                // When closed, the new state comes from the finger's direction (x against
                // mLastPoint.x); otherwise it comes from how scrollX changed since the last step
                // (against mPreScrollX). A drag from closed toward a disabled side is consumed
                // without moving.
                switch (mState) {
                    case STATE_CLOSED:
                        if (x > mLastPoint.x) {
                            if (mEnabledScroll == RIGHT_SCROLL_ENABLED) {
                                return true;
                            }

                            mState = STATE_LEFT_OPENING;
                            isStateChanged = true;
                        } else if (x < mLastPoint.x) {
                            if (mEnabledScroll == LEFT_SCROLL_ENABLED) {
                                return true;
                            }

                            mState = STATE_RIGHT_OPENING;
                            isStateChanged = true;
                        }
                        break;
                    case STATE_LEFT_OPENING:
                    case STATE_LEFT_OPENED:
                        if (mPreScrollX < scrollX) {
                            mState = STATE_LEFT_CLOSING;
                            isStateChanged = true;
                        }
                        break;
                    case STATE_LEFT_CLOSING:
                        // Having passed 0 while closing the left frame and still moving left, the
                        // drag opens the right frame. The exception is a gesture whose first step
                        // set SCROLL_DIRECTION_LEFT; the clamp below then holds that gesture at 0.
                        if (scrollX >= 0 && x < mLastPoint.x) {
                            if (mScrollDirection == SCROLL_DIRECTION_LEFT) {
                                break;
                            }

                            if (mEnabledScroll == LEFT_SCROLL_ENABLED) {
                                return true;
                            }

                            mState = STATE_RIGHT_OPENING;
                            isStateChanged = true;
                        } else if (mPreScrollX > scrollX) {
                            mState = STATE_LEFT_OPENING;
                            isStateChanged = true;
                        }
                        break;
                    case STATE_RIGHT_OPENING:
                    case STATE_RIGHT_OPENED:
                        if (mPreScrollX > scrollX) {
                            mState = STATE_RIGHT_CLOSING;
                            isStateChanged = true;
                        }
                        break;
                    case STATE_RIGHT_CLOSING:
                        if (scrollX <= 0 && x > mLastPoint.x) {
                            if (mScrollDirection == SCROLL_DIRECTION_RIGHT) {
                                break;
                            }

                            if (mEnabledScroll == RIGHT_SCROLL_ENABLED) {
                                return true;
                            }

                            mState = STATE_LEFT_OPENING;
                            isStateChanged = true;
                        } else if (mPreScrollX < scrollX) {
                            mState = STATE_RIGHT_OPENING;
                            isStateChanged = true;
                        }
                        break;
                }

                if (isStateChanged == true) {
                    notifyScrollStateChanged(mState);
                }

                if (isDebuggable()) {
                    Log.d(TAG, "onTouchEvent, action=" + event.getAction() + ", mLastPoint.x=" + mLastPoint.x + ", scrollX=" + scrollX + ", state=" + mState + ", isStateChanged=" + isStateChanged + ", mScrollDirection=" + mScrollDirection);
                }

                // The finger's movement since the last step; scrollBy(-shiftLength) moves the
                // content with the finger, so a negative shift raises scrollX toward the right
                // frame.
                int shiftLength = x - mLastPoint.x;

                // A step that would carry the content beyond a fully open frame is dropped without
                // updating mLastPoint, so the next step measures from the older point. For
                // example, with a width of 1080, a stub of 200, scrollX -870 and a shift of 20,
                // 890 > 880.
                if (Math.abs(scrollX - shiftLength) > getWidth() - mStubWidth) {
                    return true;
                }

                if (shiftLength < 0) { // if need scrolling right
                    if (mScrollDirection == SCROLL_DIRECTION_NOT_SET) {
                        mScrollDirection = SCROLL_DIRECTION_RIGHT;
                    }

                    // With only the left frame allowed, a leftward finger move is clamped so
                    // scrollX stops at 0. Setting shiftLength = scrollX makes scrollBy(-scrollX)
                    // land exactly there; for example, scrollX -10 and a shift of -30 give a shift
                    // of -10.
                    if (mEnabledScroll == LEFT_SCROLL_ENABLED) {
                        if (scrollX - shiftLength >= 0) {
                            shiftLength = scrollX;
                        }
                    } else {
                        // The same clamp at 0 applies when the gesture began toward the left frame
                        // and is now closing it.
                        if (mScrollDirection == SCROLL_DIRECTION_LEFT && mState == STATE_LEFT_CLOSING) {
                            if (scrollX - shiftLength >= 0) {
                                shiftLength = scrollX;
                            }
                        }
                    }
                } else { // if need scrolling left
                    if (mScrollDirection == SCROLL_DIRECTION_NOT_SET) {
                        mScrollDirection = SCROLL_DIRECTION_LEFT;
                    }

                    // Mirror of the clamps above for a rightward finger move: scrollX stops at 0
                    // when only the right frame is allowed, or when a gesture that began toward
                    // the right frame is closing it.
                    if (mEnabledScroll == RIGHT_SCROLL_ENABLED) {
                        if (scrollX - shiftLength <= 0) {
                            shiftLength = scrollX;
                        }
                    } else {
                        if (mScrollDirection == SCROLL_DIRECTION_RIGHT && mState == STATE_RIGHT_CLOSING) {
                            if (scrollX - shiftLength <= 0) {
                                shiftLength = scrollX;
                            }
                        }
                    }
                }

                scrollBy(-shiftLength, 0);

                mLastPoint.set(x, y);
                // Stores the pre-move scrollX for the next step's direction checks.
                mPreScrollX = scrollX;
                invalidate();

                return true;
            case MotionEvent.ACTION_UP:
                // if not scroll event, closing current state
                if (mTouchState == TOUCH_STATE_IN_STUB) {
                    closeFrame();
                    return true;
                }

                if (mIsSwipeEnabled == false) {
                    return true;
                }

                int viewWidth = getWidth();

                // Units of 1000 give the velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);

                int velocityX = (int) mVelocityTracker.getXVelocity();
                shiftLength = 0;

                // fast snapping work related to velocity
                if (Math.abs(velocityX) > SNAP_VELOCITY) {
                    // A fast fling finishes the gesture: OPENING states go to the fully open
                    // offset, CLOSING states go to 0, and in an OPENED state the fling's sign
                    // chooses between closing and reopening fully. Each case sets shiftLength to
                    // the target offset minus scrollX, and CLOSED leaves it at 0.
                    switch (mState) {
                        case STATE_LEFT_OPENING:
                            shiftLength = mStubWidth - viewWidth - scrollX;
                            break;
                        case STATE_LEFT_CLOSING:
                        case STATE_RIGHT_CLOSING:
                            shiftLength = -scrollX;
                            break;
                        case STATE_RIGHT_OPENING:
                            shiftLength = viewWidth - mStubWidth - scrollX;
                            break;
                        case STATE_LEFT_OPENED:
                            if (velocityX < 0) { // close
                                shiftLength = -scrollX;
                            } else { // open
                                shiftLength = -(viewWidth - mStubWidth + scrollX);
                            }
                            break;
                        case STATE_RIGHT_OPENED:
                            if (velocityX > 0) { // close
                                shiftLength = -scrollX;
                            } else { // open
                                shiftLength = -(mStubWidth - viewWidth + scrollX);
                            }
                            break;
                    }
                } else {
                    // A slow release snaps by position. Beyond the width divided by 2.5, the frame
                    // on scrollX's side opens fully; otherwise the content returns to 0. For
                    // example, with a width of 1000, a stub of 200 and scrollX -450: 450 > 400, so
                    // the shift is 200 - 1000 + 450 = -350, ending at -800.
                    if (Math.abs(scrollX) > viewWidth / 2.5) {
                        if (scrollX < 0) {
                            shiftLength = mStubWidth - viewWidth - scrollX;
                        } else {
                            shiftLength = viewWidth - mStubWidth - scrollX;
                        }
                    } else {
                        shiftLength = -scrollX;
                    }
                }

                if (isDebuggable()) {
                    Log.d(TAG, "onTouchEvent, scrollX=" + scrollX + ", shiftLength=" + shiftLength + ", velocity=" + velocityX);
                }

                // The touch state goes back to NORMAL before the animation starts so that
                // computeScroll settles the state when it ends; mState is left for computeScroll
                // to update.
                mTouchState = TOUCH_STATE_NORMAL;
                mVelocityTracker.recycle();
                mVelocityTracker = null;

                // The duration scales with the remaining distance through calcAnimationDuration.
                mScroller.startScroll(scrollX, 0, shiftLength, 0, calcAnimationDuration(shiftLength));
                invalidate();
                return true;
            default:
                return true;
        }

        // Reached by ACTION_DOWN and by the move that first passes the slop; the latter makes the
        // next move measure from here.
        mLastPoint.set(x, y);

        return true;
    }

    public void openLeftFrame() {
        // Animates from 0 to the fully open left offset with the fixed default duration; the start
        // is 0 whatever the current scrollX, and no state check is made.
        int shiftLength = mStubWidth - getWidth();

        if (isDebuggable()) {
            Log.d(TAG, "openLeftFrame, stubWidth=" + mStubWidth + ", shiftLength=" + shiftLength);
        }

        mScroller.startScroll(0, 0, shiftLength, 0, DEFAULT_ANIMATION_DURATION);
        mState = STATE_LEFT_OPENING;
        notifyScrollStateChanged(mState);

        invalidate();
    }

    public void openRightFrame() {
        // Opens only from the closed state. The touch state is reset so that computeScroll does
        // not skip settling, as it would during a drag.
        if (mState != STATE_CLOSED) {
            return;
        }

        mTouchState = TOUCH_STATE_NORMAL;

        int shiftLength = getWidth() - mStubWidth;

        if (isDebuggable()) {
            Log.d(TAG, "openRightFrame, stubWidth=" + mStubWidth + ", shiftLength=" + shiftLength);
        }

        mScroller.startScroll(0, 0, shiftLength, 0, DEFAULT_ANIMATION_DURATION);
        mState = STATE_RIGHT_OPENING;
        notifyScrollStateChanged(mState);

        invalidate();
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    public void setEnabledScroll(int enabledScroll) {
        mEnabledScroll = enabledScroll; // unknown values fall back to both directions
        switch (mEnabledScroll) {
            case LEFT_RIGHT_SCROLL_ENABLED:
            case LEFT_SCROLL_ENABLED:
            case RIGHT_SCROLL_ENABLED:
                break;
            default:
                mEnabledScroll = LEFT_RIGHT_SCROLL_ENABLED;
                break;
        }
    }

    public void setEventListener(ScrollEventListner eventListener) {
        mEventListener = eventListener;
    }

    public void setFrameWidth(int frameWidth) {
        // An unchanged width returns early; otherwise the stub width is recomputed from the
        // current visible display frame.
        if (mFrameWidth == frameWidth)
            return;

        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(mContext));

        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        mFrameWidth = frameWidth;
        mStubWidth = rect.right - mFrameWidth;
    }

    /**
     * Sets the state directly, without animation or listener notification; computeScroll and the
     * touch handlers act on it from then on.
     */
    public void setState(int state) {
        mState = state;
    }

    /**
     * Overrides the computed stub width; a later configuration change or a new frame width
     * recomputes it.
     */
    public void setStubWidth(int stubWidth) {
        mStubWidth = stubWidth;
    }

    public void setSwipEnabled(boolean isEnabled) {
        mIsSwipeEnabled = isEnabled;
    }

    /**
     * Receives the state changes made by the touch handlers, the open and close methods and
     * computeScroll, but not those made by setState.
     */
    public interface ScrollEventListner {
        public void onScrollStateChanged(int scrollState);
    }
}
