// Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which no
// registry serves. A small working replacement: it holds the menu (behind view) and the content view
// and shows one of them at a time; there is no sliding, shadow or fade, and the look settings are
// only kept.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The content can be swiped from anywhere to open the menu (0 is the margin only, 2 none). */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout mBehindFrame;
    private final FrameLayout mContentFrame;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private int mShadowWidth;
    private int mShadowDrawableRes;
    private int mBehindOffset;
    private float mFadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        mBehindFrame = new FrameLayout(context);
        mContentFrame = new FrameLayout(context);
        addView(mBehindFrame);
        addView(mContentFrame);
        showContent(false);
    }

    /** Puts the given view in the menu. */
    public void setMenu(View view) {
        mBehindFrame.removeAllViews();
        mBehindFrame.addView(view);
    }

    /** Puts the given view in the content. */
    public void setContent(View view) {
        mContentFrame.removeAllViews();
        mContentFrame.addView(view);
    }

    /** Shows the menu in place of the content. */
    public void showMenu(boolean animate) {
        mBehindFrame.setVisibility(View.VISIBLE);
        mContentFrame.setVisibility(View.GONE);
    }

    /** Shows the content in place of the menu. */
    public void showContent(boolean animate) {
        mContentFrame.setVisibility(View.VISIBLE);
        mBehindFrame.setVisibility(View.GONE);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent(true);
        } else {
            showMenu(true);
        }
    }

    public boolean isMenuShowing() {
        return mBehindFrame.getVisibility() == View.VISIBLE;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawableRes = resId;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }
}
