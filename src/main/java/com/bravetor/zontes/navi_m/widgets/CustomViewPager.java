/*
 * Stops paging gestures by reporting touch events as unhandled whenever the shared static flag is
 * false.
 */
package com.bravetor.zontes.navi_m.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping is switched on and off for all instances by isCanScroll (the "slide"
 * setting).
 */
public class CustomViewPager extends ViewPager {

    /**
     * Static, so one change affects every pager at once, including those already on screen.
     */
    public static boolean isCanScroll = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the flag false, super is never called and nothing is intercepted, so child views
        // still get their taps and scrolls while swiping is off.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }
}
