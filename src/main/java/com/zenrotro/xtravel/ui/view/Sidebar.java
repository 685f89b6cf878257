/*
 * Draws 26 letters in equal-height cells down the view and maps a touch's y to one of those cells,
 * then to a list position through the map given to setListView, adding the list's header count.
 * Touch down and move tint the bar with a translucent background, and up or cancel clears it. The
 * list and map may be set at any time; until both are set, touches only tint the bar.
 */
package com.zenrotro.xtravel.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

/**
 * A vertical A–Z letter bar. Touching or sliding over a letter scrolls the ListView given to
 * setListView to that letter's index; letters missing from the map are ignored.
 */
public class Sidebar extends View {

    /**
     * The order is fixed: cell i in onDraw and cell i in onTouchEvent both mean LETTERS[i], so
     * drawing and hit-testing agree.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;
    private Map<String, Integer> letterToIndex;

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff818181);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * @param letterToIndex first letter → index in the list's adapter data of the first item with
     *                      that letter (header views are added on top)
     */
    public void setListView(ListView listView, Map<String, Integer> letterToIndex) {
        this.listView = listView;
        this.letterToIndex = letterToIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred width is 24dp, which an exact or smaller at-most spec can override; the
        // height simply follows the parent's spec.
        int width = Math.round(24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getHeight() / LETTERS.length;
        float x = getWidth() / 2f;
        // Centres the text in a cell, since ascent is negative: with cell 20, ascent -11 and
        // descent 3 the baseline is (20 + 11 - 3) / 2 = 14.
        float baseline = (cell - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], x, cell * i + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(0x22000000);
                // Example: with height 520 and y 130, 130 / 520 * 26 = 6.5, truncated to 6, which
                // is "G". The clamp below is needed because a move can leave the view and give a
                // negative cell or one of 26 or more.
                int letter = (int) (event.getY() / getHeight() * LETTERS.length);
                letter = Math.max(0, Math.min(LETTERS.length - 1, letter));
                scrollTo(LETTERS[letter]);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollTo(String letter) {
        if (listView == null || letterToIndex == null) {
            return;
        }
        Integer index = letterToIndex.get(letter);
        if (index != null) {
            // The map counts adapter data only, so the header count is added to turn it into a
            // ListView position.
            listView.setSelection(index + listView.getHeaderViewsCount());
        }
    }
}
