/*
 * Keeps a fading-action-bar header and the list view background where they were moved between
 * layout passes. onLayout finds the two child views by id on first use and lays out normally until
 * the background's top equals the header's height. After that, each pass records both views' tops,
 * runs the normal layout and then offsets each view back by the difference. Any vertical offset
 * applied to them elsewhere therefore survives relayouts.
 */
package com.zenrotro.xtravel.ui.view.fadingactionbar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrotro.xtravel.R;

/**
 * 根布局
 * 
 */
public class RootLayout extends FrameLayout {
    private boolean mInitialized = false;
    private View    mHeaderContainer;
    private View    mListViewBackground;

    public RootLayout(Context context) {
        super(context);
    }

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RootLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Once initialized, the header container and the list view background keep their previous
     * positions across later layout passes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The lookups repeat on every pass until they succeed, so views added after the first
        // layout are still found.
        if (mHeaderContainer == null) {
            mHeaderContainer = findViewById(R.id.fab__header_container);
        }
        if (mListViewBackground == null) {
            mListViewBackground = findViewById(R.id.fab__listview_background);
        }

        // Without a header container there is nothing to preserve, so the layout stays plain.
        if (mHeaderContainer == null) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        if (!mInitialized) {
            super.onLayout(changed, l, t, r, b);

            // Initialization is done once the list view background sits right below the header container.
            if (mListViewBackground != null && mListViewBackground.getTop() != mHeaderContainer.getHeight()) {
                return;
            }
            mInitialized = true;
            return;
        }

        // Worked case: the header had been moved to top -120 and the normal layout puts it back at
        // 0, so it is offset by -120 - 0 = -120 and returns to -120.
        final int headerTopPrevious = mHeaderContainer.getTop();
        // With no background view both tops read as 0, so the offset below is never applied to a
        // null view.
        final int listViewBackgroundTopPrevious = (mListViewBackground != null) ? mListViewBackground.getTop() : 0;
        super.onLayout(changed, l, t, r, b);
        final int headerTopCurrent = mHeaderContainer.getTop();
        if (headerTopCurrent != headerTopPrevious) {
            mHeaderContainer.offsetTopAndBottom(headerTopPrevious - headerTopCurrent);
        }
        final int currentListViewTop = (mListViewBackground != null) ? mListViewBackground.getTop() : 0;
        if (currentListViewTop != listViewBackgroundTopPrevious) {
            mListViewBackground.offsetTopAndBottom(listViewBackgroundTopPrevious - currentListViewTop);
        }
    }
}
