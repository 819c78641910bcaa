package com.code.bubbl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child larger than itself and scrolls it in both directions as the user drags. Taps and
 * long presses go on to the child; a move past the touch slop is taken over as a drag.
 */
public class TwoDScrollView extends FrameLayout {

    private final int touchSlop;
    private float lastX, lastY;
    private boolean dragging;

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A down only records the start point and is never intercepted, so taps and long presses reach
     * the child. Once a move passes the slop on either axis, the rest of the gesture comes to
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getX();
            lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The first move after the takeover is measured from the down point, so the slop
            // distance is scrolled too. A finger moving 10 px left gives scrollBy(10, 0).
            scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
            lastX = ev.getX();
            lastY = ev.getY();
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    /**
     * Keeps the visible area within the child's bounds.
     */
    @Override
    public void scrollTo(int x, int y) {
        View child = getChildAt(0);
        if (child != null) {
            // scrollBy lands here as well, so drags are clamped. A child 1000 wide in a 400-wide
            // view keeps x in 0..600. A child narrower than the view gives a negative bound, and
            // max holds x at 0.
            x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
        }
        super.scrollTo(x, y);
    }
}
