// Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout that holds a left menu, a
// right (secondary) menu and the content above them. A menu is shown by making it visible and
// moving the content aside by the menu's width; showing the content again hides the menus and
// tells the close listener. Menus open at once, without a sliding animation. With sliding
// enabled, a horizontal swipe opens or closes a menu and a tap on the moved content closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Menus only have the left side. */
    public static final int LEFT = 0;
    /** Menus have both sides; the right one is the secondary menu. */
    public static final int LEFT_RIGHT = 2;

    /** A swipe anywhere on the content may open a menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnCloseListener {
        void onClose();
    }

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;

    private int mMode = LEFT;
    private int mTouchModeAbove;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadow;
    private Drawable mSecondaryShadow;
    private OnCloseListener mOnCloseListener;
    private int mShowing = SHOWING_CONTENT;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.LEFT));
        addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        // Added last, so it is drawn above the menus and gets touches first.
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setShowing(SHOWING_CONTENT);
    }

    /** Replaces the content (the view above the menus) with the given layout. */
    public void setContent(int layoutResId) {
        inflateInto(mContent, layoutResId);
    }

    /** Replaces the left menu with the given layout. */
    public void setMenu(int layoutResId) {
        inflateInto(mMenu, layoutResId);
    }

    /** Replaces the right menu with the given layout. */
    public void setSecondaryMenu(int layoutResId) {
        inflateInto(mSecondaryMenu, layoutResId);
    }

    private void inflateInto(FrameLayout holder, int layoutResId) {
        holder.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, holder, true);
    }

    /** LEFT closes an open secondary menu, since that side no longer exists. */
    public void setMode(int mode) {
        // This stub takes any value, whereas the library throws IllegalStateException for a mode
        // other than LEFT, RIGHT or LEFT_RIGHT.
        mMode = mode;
        if (mode != LEFT_RIGHT && mShowing == SHOWING_SECONDARY) {
            showContent();
        }
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /** Turns the touch gestures on or off; toggling from code still works. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /** The part of the content that stays on screen beside an open menu. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
        lp.rightMargin = mBehindOffset;
        mMenu.setLayoutParams(lp);
        lp = (LayoutParams) mSecondaryMenu.getLayoutParams();
        lp.leftMargin = mBehindOffset;
        mSecondaryMenu.setLayoutParams(lp);
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    /** The shadow the content casts on the left menu. */
    public void setShadowDrawable(int resId) {
        mShadow = getContext().getDrawable(resId);
        invalidate();
    }

    /** The shadow the content casts on the right menu. */
    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadow = getContext().getDrawable(resId);
        invalidate();
    }

    /**
     * The library dims a menu by this degree while it slides in. Menus here open at once, fully
     * shown, so there is nothing to dim.
     */
    public void setFadeDegree(float degree) {
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    /** True while either menu is showing. */
    public boolean isMenuShowing() {
        return mShowing != SHOWING_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOWING_SECONDARY;
    }

    public void showMenu() {
        setShowing(SHOWING_MENU);
    }

    /** Does nothing unless the mode is LEFT_RIGHT. */
    public void showSecondaryMenu() {
        if (mMode == LEFT_RIGHT) {
            setShowing(SHOWING_SECONDARY);
        }
    }

    /** Hides an open menu and then calls the close listener. */
    public void showContent() {
        if (mShowing == SHOWING_CONTENT) {
            return;
        }
        setShowing(SHOWING_CONTENT);
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
    }

    /** Closes whichever menu is open, or opens the left one. */
    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Closes the right menu if it is open, or opens it (switching from the left one). */
    public void toggleSecondary() {
        if (isSecondaryMenuShowing()) {
            showContent();
        } else {
            showSecondaryMenu();
        }
    }

    private void setShowing(int showing) {
        mShowing = showing;
        mMenu.setVisibility(showing == SHOWING_MENU ? View.VISIBLE : View.INVISIBLE);
        mSecondaryMenu.setVisibility(showing == SHOWING_SECONDARY ? View.VISIBLE : View.INVISIBLE);
        applyContentOffset();
        invalidate();
    }

    private void applyContentOffset() {
        float offset = 0;
        if (mShowing == SHOWING_MENU) {
            offset = mMenu.getWidth();
        } else if (mShowing == SHOWING_SECONDARY) {
            offset = -mSecondaryMenu.getWidth();
        }
        mContent.setTranslationX(offset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The menus' widths are only known now.
        applyContentOffset();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int contentLeft = (int) (mContent.getLeft() + mContent.getTranslationX());
        int contentRight = (int) (mContent.getRight() + mContent.getTranslationX());
        if (mShowing == SHOWING_MENU && mShadow != null) {
            mShadow.setBounds(contentLeft - mShadowWidth, mContent.getTop(), contentLeft,
                    mContent.getBottom());
            mShadow.draw(canvas);
        } else if (mShowing == SHOWING_SECONDARY && mSecondaryShadow != null) {
            mSecondaryShadow.setBounds(contentRight, mContent.getTop(),
                    contentRight + mShadowWidth, mContent.getBottom());
            mSecondaryShadow.draw(canvas);
        }
    }

    private boolean isOnContent(float x) {
        float shift = mContent.getTranslationX();
        return x >= mContent.getLeft() + shift && x < mContent.getRight() + shift;
    }

    /** A swipe from the content opens a menu only in the fullscreen touch mode. */
    private boolean canSwipe() {
        // While the content shows, only TOUCHMODE_FULLSCREEN allows an opening swipe here; the
        // library's TOUCHMODE_MARGIN also lets a swipe from the screen's edge open a menu.
        return mSlidingEnabled
                && (mShowing != SHOWING_CONTENT || mTouchModeAbove == TOUCHMODE_FULLSCREEN);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // The moved content only serves to close the open menu.
                return mShowing != SHOWING_CONTENT && isOnContent(mDownX);
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                return canSwipe() && dx > mTouchSlop && dx > 2 * dy;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // The content does not follow the finger, and only the distance at release counts;
                // the library drags the content and also weighs fling speed.
                float dx = ev.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && canSwipe()) {
                    onSwipe(dx > 0);
                } else if (mShowing != SHOWING_CONTENT && isOnContent(mDownX)
                        && isOnContent(ev.getX())) {
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }

    /** A swipe to the right brings the left side in; a swipe to the left the right side. */
    private void onSwipe(boolean toRight) {
        if (toRight) {
            if (mShowing == SHOWING_SECONDARY) {
                showContent();
            } else if (mShowing == SHOWING_CONTENT) {
                showMenu();
            }
        } else {
            if (mShowing == SHOWING_MENU) {
                showContent();
            } else if (mShowing == SHOWING_CONTENT) {
                showSecondaryMenu();
            }
        }
    }
}
