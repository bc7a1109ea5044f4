/*
 * A WebView that acts as a nested-scrolling child, so a parent view can scroll along with the
 * page. The NestedScrollingChild methods delegate to childHelper. onTouchEvent tracks the vertical
 * drag. On each move it first offers the delta to the parent, scrolls itself by what remains
 * (never above the top), then offers the unused rest back to the parent. nestedOffsetY adds up how
 * far the parent has moved this view during the gesture and shifts every event by it.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild
{

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private int lastY;
    /**
     * Reused on every move so no arrays are allocated per event.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Reset on each ACTION_DOWN and then grows by every window shift the parent reports.
     */
    private int nestedOffsetY;
    private android.support.v4.view.NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(final Context context)
    {
        super(context);
        initScrollHelper();
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        initScrollHelper();
    }

    private void initScrollHelper()
    {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        // Nested scrolling is on from construction, and every constructor goes through this
        // method.
        setNestedScrollingEnabled(true);
    }

    // Nested Scroll implements

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean returnValue = false;
        // Copy that carries the offsets applied during a move. It is recycled after every event.
        MotionEvent ev = MotionEvent.obtain(event);
        final int action = android.support.v4.view.MotionEventCompat.getActionMasked(event);
        // A new gesture starts with no accumulated offset.
        if ( action == MotionEvent.ACTION_DOWN )
        {
            nestedOffsetY = 0;
        }
        final int y = (int)event.getY();
        // Shifts the event and its copy by how far the parent has moved this view, so the WebView
        // sees steady coordinates.
        event.offsetLocation(0, nestedOffsetY);
        ev.offsetLocation(0, nestedOffsetY);
        switch ( action )
        {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastY - y;
                // scrollOffset receives what the parent consumed, and scrollConsumed receives how
                // far this view moved in the window.
                if ( dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed) )
                {
                    // Only the part the parent did not consume is left for the page.
                    deltaY -= scrollOffset[1];
                    ev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                int oldY = getScrollY();
                // Subtracting the window shift measures the next delta in coordinates that stay
                // fixed while the view moves.
                lastY = y - scrollConsumed[1];
                // Scrolling stops at the top. With oldY 5 and deltaY -20, newScrollY is 0,
                // dyConsumed is -5, and the remaining -15 goes to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if ( dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed) )
                {
                    lastY -= scrollConsumed[1];
                    ev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                // The moving case passes the shifted copy, while the other cases pass the offset
                // original.
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger going down or up ends the nested scroll, as release and cancel do.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        // The copy is recycled on every path, including actions no case handles.
        ev.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll();
    }
}
