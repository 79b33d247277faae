/*
 * Swaps the x and y of every touch before the pager sees it, and shifts each page so that it moves
 * along y instead of x.
 */
package com.valmerel.icdm2019d.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// A ViewPager that pages vertically: pages slide in from below, and vertical swipes turn them
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, (View page, float position) -> {
            // ViewPager offsets a page at position p by p widths; the -p widths here cancel that,
            // and p heights move it down instead, so the next page (p = 1) sits one height below.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(position * page.getHeight());
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // Scales each axis into the other's range; in a 1000×2000 view, (250, 1000) becomes (500,
        // 500). Applying it twice restores the original point.
        event.setLocation((event.getY() / height) * width, (event.getX() / width) * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // Swaps back so that children, which receive the event when the pager does not intercept,
        // see their real coordinates.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }
}
