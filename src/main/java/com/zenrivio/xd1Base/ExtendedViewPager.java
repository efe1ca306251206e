package com.zenrivio.xd1Base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ExtendedViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * To enable horizontal scrolling for touchimageview interface: for use with TouchImageView
     * 
     * set@params: as per the ViewPager view
     * 
     * @returns: true if the view can be scrolled horizontally, false otherwise.
     */

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x,
            int y) {
        if (v instanceof TouchImageView) {
            // The delta is negated the same way ViewPager's own check negates it. A TouchImageView
            // that can still pan keeps the swipe, and the pager does not turn the page.
            return ((TouchImageView) v).canPanHorizontally(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    /**
     * To enable disable of touch events for Viewpager if paging enabled is
     * false
     * 
     * @param pagingEnabled
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging disabled the pager never intercepts, so every touch goes straight to the
        // child pages.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

}
