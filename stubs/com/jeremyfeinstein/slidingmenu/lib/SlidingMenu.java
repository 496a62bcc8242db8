/*
 * Replacement for the sliding menu library: a frame holding the menu layout behind the activity's
 * content. toggle() (or a sideways swipe allowed by the touch mode) slides the content aside to
 * show the menu, and back to hide it; the menu is visible only while shown.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final View shadow;
    private final FrameLayout above;
    private int touchMode = TOUCHMODE_MARGIN;
    private int behindOffset;
    private float downX = Float.NaN;
    private float downY;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        behind.setVisibility(GONE);
        shadow = new View(activity);
        shadow.setVisibility(GONE);
        above = new FrameLayout(activity);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Which swipes on the content open the menu: from the left edge, anywhere, or none. */
    public void setTouchModeAbove(int touchMode) {
        this.touchMode = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        shadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /** The width of content left showing beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
    }

    /** The menu opens at once, without a slide to fade along. */
    public void setFadeDegree(float degree) {
    }

    /** Moves the activity's content into this frame; only SLIDING_CONTENT is offered. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this);
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    /** Shows the menu if hidden, else hides it. */
    public void toggle() {
        boolean show = behind.getVisibility() != VISIBLE;
        int open = getWidth() - behindOffset;
        behind.setVisibility(show ? VISIBLE : GONE);
        shadow.setVisibility(show ? VISIBLE : GONE);
        shadow.setTranslationX(open - shadow.getLayoutParams().width);
        above.setTranslationX(show ? open : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            boolean allowed = behind.getVisibility() == VISIBLE ? dx < 0
                    : dx > 0 && (touchMode == TOUCHMODE_FULLSCREEN
                    || touchMode == TOUCHMODE_MARGIN && downX < 48 * getResources().getDisplayMetrics().density);
            if (allowed && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY)) {
                downX = Float.NaN;
                toggle();
                return true;
            }
        }
        return false;
    }

    /** Follows swipes that no child takes up. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onInterceptTouchEvent(ev);
        return true;
    }
}
