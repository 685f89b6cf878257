/*
 * Installs its own framework scroll listener once in the constructor and fans each callback out.
 * onScroll first animates rows that have just become visible, then forwards the event to the
 * listener set here, then calls onItemsScrolled for subclasses. Between callbacks, the visible
 * range from the last one is kept to decide which rows are new. The public setOnScrollListener
 * only stores the listener; calling the inherited AbsListView variant instead would replace the
 * internal listener, and with it the forwarding, the animations and onItemsScrolled.
 */
package com.zenrotro.xtravel.ui.view.zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 列表基类：滚动监听的转发和列表项出现动画。
 * Built on the framework ListView, so every ListView attribute and method keeps working; the
 * scroll callbacks hand this view and the AbsListView scroll-state values to its own listener.
 */
public abstract class ZrcAbsListView extends ListView {

    /**
     * 滚动监听。scrollState takes the AbsListView values (2 is a fling).
     */
    public interface OnScrollListener {
        void onScrollStateChanged(ZrcAbsListView view, int scrollState);

        void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private OnScrollListener mOnScrollListener;
    private int mItemAnimForTopIn;
    private int mItemAnimForBottomIn;
    // The visible range seen by the last scroll callback; -1 until the first one.
    private int mLastFirstVisible = -1;
    private int mLastLastVisible = -1;

    public ZrcAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // super is used to reach the framework method, since this class overloads the name with
        // its own interface.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(ZrcAbsListView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                animateNewRows(firstVisibleItem, visibleItemCount);
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(ZrcAbsListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                onItemsScrolled();
            }
        });
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * 设置从顶部进入的列表项的动画
     */
    public void setItemAnimForTopIn(int animRes) {
        mItemAnimForTopIn = animRes;
    }

    /**
     * 设置从底部进入的列表项的动画
     */
    public void setItemAnimForBottomIn(int animRes) {
        mItemAnimForBottomIn = animRes;
    }

    /**
     * Called after every scroll callback (also after each layout pass).
     */
    protected void onItemsScrolled() {
    }

    /**
     * Rows that were not visible at the last callback and are now get the top-in animation when
     * they enter at the top and the bottom-in animation when they enter at the bottom. Header and
     * footer views are left alone.
     */
    private void animateNewRows(int first, int visibleCount) {
        // With visibleCount 0 this is first - 1, which is then stored as the last visible
        // position.
        int last = first + visibleCount - 1;
        // The first callback only records the range, so the initial fill is not animated.
        if (visibleCount > 0 && mLastFirstVisible >= 0) {
            int rowsStart = getHeaderViewsCount();
            int rowsEnd = getCount() - getFooterViewsCount() - 1;
            // Example: last range 10–19, now 7–16, so positions 7, 8 and 9 get the top-in
            // animation (end = min(9, 16)).
            if (mItemAnimForTopIn != 0 && first < mLastFirstVisible) {
                int end = Math.min(mLastFirstVisible - 1, last);
                for (int position = first; position <= end; position++) {
                    animateRow(position, first, rowsStart, rowsEnd, mItemAnimForTopIn);
                }
            }
            if (mItemAnimForBottomIn != 0 && last > mLastLastVisible) {
                // Example: last range 10–19, now 13–22, so 20, 21 and 22 slide in from the bottom.
                // The max with first keeps a jump past the old range, as after setSelection, to
                // positions that are actually shown.
                for (int position = Math.max(mLastLastVisible + 1, first); position <= last; position++) {
                    animateRow(position, first, rowsStart, rowsEnd, mItemAnimForBottomIn);
                }
            }
        }
        // A callback with nothing visible resets to -1, so rows that appear after it are treated
        // as a first fill and not animated.
        mLastFirstVisible = visibleCount > 0 ? first : -1;
        mLastLastVisible = last;
    }

    private void animateRow(int position, int first, int rowsStart, int rowsEnd, int animRes) {
        if (position < rowsStart || position > rowsEnd) {
            return;
        }
        // Child indexes start at the first visible position, so the position is made relative to
        // it.
        View child = getChildAt(position - first);
        if (child != null) {
            // A fresh animation is loaded for each row, so rows do not share one instance's
            // timing.
            child.startAnimation(AnimationUtils.loadAnimation(getContext(), animRes));
        }
    }
}
