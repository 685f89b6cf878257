/*
 * Adds nothing to FuckGridView except its own name for use in layouts. The full-height measuring
 * comes from the parent's onMeasure.
 */
package com.zenrotro.xtravel.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that measures to the full height of all its rows, so it can sit in a ListView row
 * (the month grids of CalendarDialog).
 */
public class LvOkGridView extends FuckGridView {

    public LvOkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
