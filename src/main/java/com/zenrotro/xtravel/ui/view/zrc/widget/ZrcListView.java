/*
 * Adds pull-to-refresh and load-more to ZrcAbsListView, and both share one touch path and one draw
 * path. dispatchTouchEvent first offers each event to handlePull, which changes mOffset and the
 * refresh state and may start a refresh. dispatchDraw shifts the rows down by mOffset, paints the
 * header in the gap and paints the footer under the last row, scheduling redraws while either one
 * animates. Load-more is driven by checks posted from layoutChildren, scroll callbacks and the end
 * of a pull or refresh. Each check is gated by mLoadMoreEnabled, mLoadingMore, mPulling and the
 * refresh state, so the listener runs once each time the end is reached.
 */
package com.zenrotro.xtravel.ui.view.zrc.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * 下拉刷新、上拉加载更多的列表。
 * <p>
 * Pull-to-refresh: pulling down while the list is at its top pushes the rows down and shows the
 * {@link Headable} in the gap (only with a header set). Released past the header's height, the
 * header turns to loading and the refresh listener is called; {@link #setRefreshSuccess()} /
 * {@link #setRefreshFail()} show the result for a moment, then the header hides again. A new pull
 * is only possible once the header is back at rest.
 * <p>
 * Load-more: after {@link #startLoadMore()}, reaching the end of the list (the last position
 * visible after a layout or a scroll) shows the {@link Footable} below the last row and calls the
 * load-more listener once; {@link #setLoadMoreSuccess()} ends that load so the end can trigger the
 * next one, {@link #stopLoadMore()} turns load-more off and hides the footer. No load-more starts
 * while a refresh runs or while the previous load-more is pending.
 * <p>
 * Drawing contract for the header and footer: {@code draw(canvas, x, y, height, offset)} gets the
 * area's left {@code x} and top {@code y}, its {@code height} (for the header: how far the rows are
 * pushed down now; for the footer: the footer's height) and, as {@code offset}, the area's width.
 */
public class ZrcListView extends ZrcAbsListView {

    /**
     * 刷新/加载更多开始的回调
     */
    public interface OnStartListener {
        void onStart();
    }

    /**
     * 列表项点击。Positions count the header views first, as in ListView.
     */
    public interface OnItemClickListener {
        void onItemClick(ZrcListView parent, View view, int position, long id);
    }

    /** How long the success/fail state stays before the header hides. */
    private static final int RESULT_SHOW_TIME = 800;
    private static final int OFFSET_ANIM_TIME = 250;
    /** The finger moves twice as far as the rows. */
    private static final float PULL_RESISTANCE = 2f;

    private Headable mHeadable;
    private Footable mFootable;
    private OnStartListener mOnRefreshStartListener;
    private OnStartListener mOnLoadMoreStartListener;

    /** One of Headable.STATE_*. */
    private int mRefreshState = Headable.STATE_REST;
    /** How far the rows are drawn below their laid-out place, i.e. the visible header height. */
    private int mOffset;
    private ValueAnimator mOffsetAnimator;

    private int mTouchSlop;
    private boolean mPulling;
    private float mDownY;

    private boolean mLoadMoreEnabled;
    private boolean mLoadingMore;
    private int mBasePaddingBottom;

    /**
     * Runs RESULT_SHOW_TIME after a result: it returns the header to rest, slides the rows back
     * and rechecks load-more, which is blocked while a refresh is not at rest.
     */
    private final Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            changeRefreshState(Headable.STATE_REST, null);
            animateOffsetTo(0);
            postCheckLoadMore();
        }
    };

    private final Runnable mCheckLoadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            checkLoadMore();
        }
    };

    /**
     * The listener is called from the queue rather than inside checkLoadMore. The flags are tested
     * again because stopLoadMore or startLoadMore may have run in between.
     */
    private final Runnable mLoadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLoadMoreEnabled && mLoadingMore && mOnLoadMoreStartListener != null) {
                mOnLoadMoreStartListener.onStart();
            }
        }
    };

    public ZrcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The bottom padding at construction is the base; updateFooterSpace only ever adds the
        // footer height to this value.
        mBasePaddingBottom = getPaddingBottom();
        // The footer's room (bottom padding) is only kept free below the last row; elsewhere the
        // rows scroll through it to the bottom edge.
        setClipToPadding(false);
    }

    /**
     * 设置头部（没有头部则无法下拉刷新）
     */
    public void setHeadable(Headable headable) {
        mHeadable = headable;
        if (headable != null) {
            // Brings the new header up to date with the current refresh state.
            headable.stateChange(mRefreshState, null);
        }
        invalidate();
    }

    /**
     * 设置底部（加载更多时显示）
     */
    public void setFootable(Footable footable) {
        mFootable = footable;
        // The footer's height changes the bottom padding when load-more is on.
        updateFooterSpace();
        invalidate();
    }

    public void setOnRefreshStartListener(OnStartListener listener) {
        mOnRefreshStartListener = listener;
    }

    public void setOnLoadMoreStartListener(OnStartListener listener) {
        mOnLoadMoreStartListener = listener;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        // Wraps the listener so it receives this view; positions and ids pass through unchanged.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(ZrcListView.this, view, position, id);
            }
        });
    }

    // ------------------------------------------------------------------ refresh

    public void setRefreshSuccess() {
        setRefreshSuccess(null);
    }

    /**
     * Ends a running refresh showing the success state (with this text, if given).
     */
    public void setRefreshSuccess(String message) {
        endRefresh(Headable.STATE_SUCCESS, message);
    }

    public void setRefreshFail() {
        setRefreshFail(null);
    }

    /**
     * Ends a running refresh showing the fail state (with this text, if given).
     */
    public void setRefreshFail(String message) {
        endRefresh(Headable.STATE_FAIL, message);
    }

    private void endRefresh(int state, String message) {
        // Without a running refresh there is nothing to end.
        if (mRefreshState != Headable.STATE_LOADING) {
            return;
        }
        changeRefreshState(state, message);
        // When this view or an ancestor is not shown, the drawn result cannot be seen, so the
        // headable reports it its own way.
        if (!isShown()) {
            mHeadable.toastResultInOtherWay(getContext(), state);
        }
        removeCallbacks(mResetRunnable);
        postDelayed(mResetRunnable, RESULT_SHOW_TIME);
    }

    private void startRefresh() {
        // The rows slide to exactly the header's height and stay there while loading.
        changeRefreshState(Headable.STATE_LOADING, null);
        animateOffsetTo(mHeadable.getHeight());
        // handlePull only calls this with a refresh listener set.
        mOnRefreshStartListener.onStart();
    }

    private void changeRefreshState(int state, String message) {
        mRefreshState = state;
        if (mHeadable != null) {
            mHeadable.stateChange(state, message);
        }
        invalidate();
    }

    private boolean isAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        // The list is at its top when position 0 is first and its top is not above the list's top
        // padding. An empty list counts as at top, so an empty list can still be pulled.
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (handlePull(ev)) {
            return true;
        }
        if (mOffset == 0) {
            return super.dispatchTouchEvent(ev);
        }
        // The rows are drawn mOffset lower than laid out, so touches are moved back onto them.
        int offset = mOffset;
        // Example: with offset 100, a touch at y 250 reaches the list at 150, where the row drawn
        // under the finger is laid out. The shift is undone afterwards so the caller's event is
        // unchanged.
        ev.offsetLocation(0, -offset);
        boolean handled = super.dispatchTouchEvent(ev);
        ev.offsetLocation(0, offset);
        return handled;
    }

    /**
     * @return true when the event belongs to a pull and must not reach the list
     */
    private boolean handlePull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPulling = false;
                // A down is always passed on; whether the gesture is a pull is decided only on
                // move.
                mDownY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling) {
                    if (mHeadable == null || mRefreshState != Headable.STATE_REST || !isAtTop()) {
                        // Not pullable here; a pull measures from where the list reached its top.
                        mDownY = ev.getY();
                        return false;
                    }
                    // Only a downward move of more than the touch slop from the reference point
                    // starts a pull; upward moves never do.
                    if (ev.getY() - mDownY <= mTouchSlop) {
                        return false;
                    }
                    mPulling = true;
                    cancelOffsetAnimation();
                    // The list stops whatever press or scroll it had begun.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Sent through super, so the cancel bypasses handlePull and the offset shift.
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                // Example: a 300-pixel drag pushes the rows 150 pixels down. Dragging back above
                // the start clamps the offset at 0, but the gesture stays a pull until the finger
                // lifts.
                setOffset(Math.max(0, (int) ((ev.getY() - mDownY) / PULL_RESISTANCE)));
                // The release state begins once the rows are pushed a full header down; with
                // header height 112 that takes a 224-pixel drag.
                int state = mOffset >= mHeadable.getHeight() ? Headable.STATE_RELEASE : Headable.STATE_PULL;
                if (state != mRefreshState) {
                    changeRefreshState(state, null);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mPulling) {
                    return false;
                }
                mPulling = false;
                // A refresh starts only on a real up in the release state with a listener set; a
                // cancel or a short pull slides back instead.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mRefreshState == Headable.STATE_RELEASE && mOnRefreshStartListener != null) {
                    startRefresh();
                } else {
                    changeRefreshState(Headable.STATE_REST, null);
                    animateOffsetTo(0);
                    postCheckLoadMore();
                }
                return true;
            default:
                // Other pointer events are swallowed during a pull and passed on otherwise.
                return mPulling;
        }
    }

    private void setOffset(int offset) {
        if (offset != mOffset) {
            mOffset = offset;
            invalidate();
        }
    }

    private void cancelOffsetAnimation() {
        if (mOffsetAnimator != null) {
            mOffsetAnimator.cancel();
            mOffsetAnimator = null;
        }
    }

    private void animateOffsetTo(int target) {
        cancelOffsetAnimation();
        // The running animation is cancelled first, so two animations never race over mOffset, and
        // no animator is made for a zero distance.
        if (mOffset == target) {
            return;
        }
        mOffsetAnimator = ValueAnimator.ofInt(mOffset, target);
        mOffsetAnimator.setDuration(OFFSET_ANIM_TIME);
        mOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every frame moves the rows, since dispatchDraw reads mOffset.
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mOffsetAnimator.start();
    }

    // ------------------------------------------------------------------ load more

    /**
     * 开启加载更多：reaching the end shows the footer and calls the load-more listener.
     */
    public void startLoadMore() {
        mLoadMoreEnabled = true;
        // Clears a pending load so that reaching the end can trigger one right away; the check
        // then runs after the pending layout.
        mLoadingMore = false;
        removeCallbacks(mLoadMoreRunnable);
        updateFooterSpace();
        invalidate();
        postCheckLoadMore();
    }

    /**
     * 本次加载更多完成：the next time the end is reached loads again.
     */
    public void setLoadMoreSuccess() {
        mLoadingMore = false;
        removeCallbacks(mLoadMoreRunnable);
        invalidate();
        postCheckLoadMore();
    }

    /**
     * 关闭加载更多并隐藏底部
     */
    public void stopLoadMore() {
        mLoadMoreEnabled = false;
        mLoadingMore = false;
        removeCallbacks(mLoadMoreRunnable);
        removeCallbacks(mCheckLoadMoreRunnable);
        updateFooterSpace();
        invalidate();
    }

    /**
     * While load-more is on, the bottom padding leaves room for the footer below the last row.
     */
    private void updateFooterSpace() {
        int bottom = mBasePaddingBottom;
        if (mLoadMoreEnabled && mFootable != null) {
            // The added padding reserves room under the last row for the footer; drawFooter paints
            // into it.
            bottom += mFootable.getHeight();
        }
        if (bottom != getPaddingBottom()) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Any layout, such as new data or a size change, can bring the end into view.
        postCheckLoadMore();
    }

    @Override
    protected void onItemsScrolled() {
        postCheckLoadMore();
    }

    /**
     * The end is judged after the pending layout, so the check always runs from the queue.
     */
    private void postCheckLoadMore() {
        // No check runs while load-more is off or a load is pending; setLoadMoreSuccess posts a
        // new one when the load ends.
        if (!mLoadMoreEnabled || mLoadingMore) {
            return;
        }
        removeCallbacks(mCheckLoadMoreRunnable);
        // Replacing the queued check merges many calls in one frame into a single check.
        post(mCheckLoadMoreRunnable);
    }

    private void checkLoadMore() {
        if (!mLoadMoreEnabled || mLoadingMore || mPulling || mRefreshState != Headable.STATE_REST
                || mOnLoadMoreStartListener == null || isLayoutRequested() || getChildCount() == 0) {
            return;
        }
        int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        // The end counts as reached only when the last position, footer views included, is
        // visible; an adapter with no rows never loads.
        if (rows <= 0 || getLastVisiblePosition() < getCount() - 1) {
            return;
        }
        mLoadingMore = true;
        invalidate();
        // The flag is set now, so further checks stop at once; the listener itself runs later from
        // the queue.
        post(mLoadMoreRunnable);
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean again = false;
        int save = canvas.save();
        // Rows and footer are drawn mOffset lower; the header is drawn after the restore, in
        // untranslated coordinates.
        canvas.translate(0, mOffset);
        super.dispatchDraw(canvas);
        again |= drawFooter(canvas);
        canvas.restoreToCount(save);

        if (mHeadable != null && mOffset > 0) {
            int top = getListPaddingTop();
            save = canvas.save();
            // Clips the header to the gap between the list's top padding and the pushed-down rows,
            // so it cannot paint over them.
            canvas.clipRect(0, top, getWidth(), top + mOffset);
            again |= mHeadable.draw(canvas, 0, top, mOffset, getWidth());
            canvas.restoreToCount(save);
        }
        if (again) {
            // About one frame at 60 Hz; redraws continue while the header or footer reports that
            // it is animating.
            postInvalidateDelayed(16);
        }
    }

    private boolean drawFooter(Canvas canvas) {
        if (!mLoadMoreEnabled || mFootable == null) {
            return false;
        }
        int top;
        int childCount = getChildCount();
        if (childCount == 0) {
            // With no rows, the footer goes at the top of the list's content area.
            top = getListPaddingTop();
        } else {
            // The footer shows only when the last position is on screen; returning false also
            // stops redraws driven by the footer.
            if (getLastVisiblePosition() < getCount() - 1) {
                return false;
            }
            // The footer sits directly under the last child, inside the bottom padding set by
            // updateFooterSpace.
            top = getChildAt(childCount - 1).getBottom();
        }
        return mFootable.draw(canvas, 0, top, mFootable.getHeight(), getWidth());
    }

    @Override
    protected void onDetachedFromWindow() {
        // A running slide jumps to its end, so the rows are not left half pushed down.
        if (mOffsetAnimator != null) {
            mOffsetAnimator.end();
            mOffsetAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
