/*
 * Overrides only measuring. The height spec handed to GridView is replaced by an AT_MOST spec with
 * a huge limit, so GridView adds up all its rows instead of fitting a scrolling window.
 */
package com.zenrotro.xtravel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that measures to the full height of all its rows, so the whole grid shows inside a
 * list row (the facility groups of the hotel screen).
 */
public class FuckGridView extends GridView {

    public FuckGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, because its top two
        // bits store the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
