/*
 * Builds a layered screen in which a header sits behind a scrolling list and the action bar
 * background fades in as the list covers the header. The builder setters must run before
 * createView, which needs the header view, and a content layout holding a ListView with id
 * android:id/list. The header container's measure pass records mHeaderHeight and applies it as the
 * list's top padding and the background's margin. Every scroll then goes through onListScrolled to
 * updateViews, which reads that height to place the header and background and to set the
 * drawable's alpha. If a scroll arrives during layout, the update is posted to run after it.
 */
package com.zenrotro.xtravel.ui.view.fadingactionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.ui.view.fadingactionbar.view.RootLayout;

/**
 * 渐变ActionBar。
 * <p>
 * {@link #createView(Context)} stacks, in a {@link RootLayout}: the header view (in
 * {@code fab__header_container}), an opaque background for the list ({@code fab__listview_background},
 * starting right below the header) and the content layout. The content's ListView
 * ({@code @android:id/list}) gets a transparent background and a top padding as tall as the header,
 * so the header shows through above the first row and the rows scroll up over it; no list header is
 * added, so list position 0 stays the app's own first header view. As the list scrolls, the header
 * moves up at half speed and {@link #initActionBar(Activity)}'s action bar background fades in,
 * fully opaque once the header is scrolled away under the action bar.
 */
public class FadingActionBarHelper {

    private int mActionBarBackgroundResId;
    private View mHeaderView;
    private int mContentLayoutResId;

    private FrameLayout mHeaderContainer;
    private View mListViewBackground;
    private ListView mListView;
    private int mHeaderHeight;

    private ActionBar mActionBar;
    private Drawable mActionBarBackground;

    /**
     * A single instance, so removeCallbacks can drop an earlier pending post before reposting,
     * which leaves at most one update queued.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateViews();
        }
    };

    public FadingActionBarHelper actionBarBackground(int drawableResId) {
        mActionBarBackgroundResId = drawableResId;
        return this;
    }

    public FadingActionBarHelper headerView(View view) {
        mHeaderView = view;
        return this;
    }

    public FadingActionBarHelper contentLayout(int layoutResId) {
        mContentLayoutResId = layoutResId;
        return this;
    }

    public View createView(Context context) {
        RootLayout root = new RootLayout(context);

        // The header container is measured first; its height sets the list's top gap and where the
        // list background starts before the content is measured and laid out.
        mHeaderContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                applyHeaderHeight(getMeasuredHeight());
            }
        };
        mHeaderContainer.setId(R.id.fab__header_container);
        mHeaderContainer.addView(mHeaderView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(mHeaderContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mListViewBackground = new View(context);
        mListViewBackground.setId(R.id.fab__listview_background);
        // Uses the theme's colorBackground so the list's backing matches the window, falling back
        // to white when the theme does not define it.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        mListViewBackground.setBackgroundColor(a.getColor(0, Color.WHITE));
        a.recycle();
        root.addView(mListViewBackground, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflated with root as the parent so its layout params are resolved, but not attached, so
        // it can be added explicitly above the background.
        View content = LayoutInflater.from(context).inflate(mContentLayoutResId, root, false);
        root.addView(content);
        // Everything above the list background must let the header show through.
        content.setBackgroundColor(Color.TRANSPARENT);

        mListView = (ListView) content.findViewById(android.R.id.list);
        mListView.setBackgroundColor(Color.TRANSPARENT);
        // A transparent cache colour hint keeps the framework from filling behind rows with a
        // solid colour while scrolling, which would hide the header.
        mListView.setCacheColorHint(Color.TRANSPARENT);
        // Without this the rows would be clipped at the top padding edge and vanish instead of
        // sliding up over the header.
        mListView.setClipToPadding(false);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onListScrolled();
            }
        });
        return root;
    }

    /**
     * Puts the background drawable on the activity's (AppCompat) action bar, transparent while the
     * header is fully shown.
     */
    public void initActionBar(Activity activity) {
        mActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // mutate gives this drawable its own state, so the alpha changes below do not show up in
        // other places that use the same resource.
        mActionBarBackground = ContextCompat.getDrawable(activity, mActionBarBackgroundResId).mutate();
        mActionBarBackground.setAlpha(0);
        mActionBar.setBackgroundDrawable(mActionBarBackground);
        // Applies the current scroll at once, in case the list is already scrolled when the action
        // bar is hooked up.
        onListScrolled();
    }

    private void applyHeaderHeight(int height) {
        // An unchanged height leaves the padding and margin alone, so repeated measure passes do
        // not keep touching them.
        if (height == mHeaderHeight) {
            return;
        }
        mHeaderHeight = height;
        // Set during the root's measure pass, before the background and the content are measured.
        ((FrameLayout.LayoutParams) mListViewBackground.getLayoutParams()).topMargin = height;
        mListView.setPadding(mListView.getPaddingLeft(), height,
                mListView.getPaddingRight(), mListView.getPaddingBottom());
    }

    /**
     * How far the rows have moved up over the header, from 0 (header fully shown) to its height.
     */
    private int getScrolled() {
        View first = mListView.getChildAt(0);
        if (first == null) {
            return 0;
        }
        // Once row 0 is off screen the header is fully covered, so the whole height is returned
        // without measuring anything.
        if (mListView.getFirstVisiblePosition() > 0) {
            return mHeaderHeight;
        }
        // Example: with padding 300 and the first row's top at 180, the rows have moved 120 over
        // the header. The clamp keeps a row pulled below the padding at 0 and caps the value at
        // the header height.
        return Math.max(0, Math.min(mHeaderHeight, mListView.getPaddingTop() - first.getTop()));
    }

    private void onListScrolled() {
        // A height of 0 means the header has not been measured yet, so there is nothing to place.
        if (mListView == null || mHeaderHeight == 0) {
            return;
        }
        if (mListView.isInLayout()) {
            // RootLayout puts the header and the background back where they were before a layout
            // pass, so a scroll caused by a layout (setSelection, new data) is applied after it.
            mListView.removeCallbacks(mUpdateRunnable);
            mListView.post(mUpdateRunnable);
            return;
        }
        updateViews();
    }

    private void updateViews() {
        if (mHeaderHeight == 0) {
            return;
        }
        int scrolled = getScrolled();
        // RootLayout keeps these offsets across later layout passes.
        mHeaderContainer.offsetTopAndBottom(-scrolled / 2 - mHeaderContainer.getTop());
        // The background's top follows the first row's top: with header 300 and 120 scrolled it
        // sits at 180.
        mListViewBackground.offsetTopAndBottom(mHeaderHeight - scrolled - mListViewBackground.getTop());

        if (mActionBarBackground != null) {
            // The fade completes once the header's bottom reaches the action bar's bottom.
            // Example: header 300 and bar 56 give a distance of 244, so 122 scrolled gives ratio
            // 0.5 and alpha 127. The max(1, …) avoids dividing by zero when the bar is as tall as
            // the header.
            int fadeDistance = Math.max(1, mHeaderHeight - mActionBar.getHeight());
            float ratio = Math.min(1f, scrolled / (float) fadeDistance);
            mActionBarBackground.setAlpha((int) (255 * ratio));
        }
    }
}
