/*
 * Lets a chosen inner view decide whether pull-to-refresh may start, for layouts whose scrolling
 * view is not the child the base class checks.
 */
package com.privavia.matecon;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout whose "can the content scroll up" answer comes from a chosen view.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private View mScrollingView;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingView(View scrollingView) {
        mScrollingView = scrollingView;
    }

    @Override
    public boolean canChildScrollUp() {
        // Direction -1 means toward the top. While the view can still scroll up, the swipe scrolls
        // it instead of refreshing.
        if (mScrollingView != null)
            return mScrollingView.canScrollVertically(-1);
        return super.canChildScrollUp();
    }
}
