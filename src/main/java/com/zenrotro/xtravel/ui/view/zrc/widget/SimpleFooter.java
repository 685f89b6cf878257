/*
 * Draws a filled circle whose radius pulses on the system uptime clock, and returns true so the
 * list keeps redrawing it. Its height and base radius are fixed in dp and converted to pixels once
 * in the constructor.
 */
package com.zenrotro.xtravel.ui.view.zrc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * 简单的加载更多底部：a pulsing circle (setCircleColor) centred below the last row.
 */
public class SimpleFooter implements Footable {

    private static final int HEIGHT_DP = 48;
    private static final int RADIUS_DP = 8;
    private static final int PULSE_TIME = 800;

    private final int mHeight;
    private final int mRadius;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimpleFooter(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 1.5, 48dp gives 72.5, truncated to 72.
        mHeight = (int) (HEIGHT_DP * density + 0.5f);
        mRadius = (int) (RADIUS_DP * density + 0.5f);
        mCirclePaint.setStyle(Paint.Style.FILL);
    }

    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
    }

    /**
     * Draws into the area (x, y) with the given height and, as offset, the area's width.
     *
     * @return always true: the footer is only drawn while load-more is on, so it keeps pulsing
     */
    @Override
    public boolean draw(Canvas canvas, int x, int y, int height, int offset) {
        // The phase runs from 0 to 1 over each 800 ms and is taken from the shared uptime clock,
        // so the pulse does not depend on when drawing began.
        float phase = (SystemClock.uptimeMillis() % PULSE_TIME) / (float) PULSE_TIME;
        // |sin(π·phase)| rises from 0 to 1 and back once per period, so the radius swings between
        // 60% and 100% of mRadius. At phase 0.5 the radius is full.
        float radius = mRadius * (0.6f + 0.4f * (float) Math.abs(Math.sin(Math.PI * phase)));
        canvas.drawCircle(x + offset / 2f, y + height / 2f, radius, mCirclePaint);
        return true;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
