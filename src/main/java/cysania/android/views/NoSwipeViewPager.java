/*
 * A ViewPager that can ignore touch entirely. While paging is off, touch and intercept handling
 * return false without calling the superclass, so drags never move pages, but setCurrentItem still
 * switches them.
 */
package cysania.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; pages still change through setCurrentItem (tabs).
 */
public class NoSwipeViewPager extends ViewPager {
    /**
     * Starts enabled, so the pager behaves like a plain ViewPager until told otherwise.
     */
    private boolean pagingEnabled = true;

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits: when paging is disabled, super is never called, so ViewPager does
        // not see the gesture at all.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
