/*
 * Keeps the refresh state and message that the list pushes through stateChange, and paints a
 * circle-and-text row from them whenever the list draws the pulled area. The row is centred across
 * the given width and sits in the bottom mHeight of the area. Only stateChange writes mState,
 * mMessage and mLoadingStart; draw and toastResultInOtherWay only read them. The same state texts
 * feed both the drawn row and the toast.
 */
package com.zenrotro.xtravel.ui.view.zrc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 简单的下拉刷新头部：a circle (setCircleColor) followed by the state text (setTextColor),
 * centred in the pulled-down area. While pulling the circle grows with the distance; while loading
 * it pulses.
 */
public class SimpleHeader implements Headable {

    private static final int HEIGHT_DP = 56;
    private static final int RADIUS_DP = 8;
    private static final int GAP_DP = 8;
    private static final int TEXT_SP = 14;
    private static final int PULSE_TIME = 800;

    private final Context mContext;
    private final int mHeight;
    private final int mRadius;
    private final int mGap;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mState = STATE_REST;
    private String mMessage;
    /**
     * The uptime when loading began; the pulse phase counts from here, so every load starts at the
     * smallest radius.
     */
    private long mLoadingStart;

    public SimpleHeader(Context context) {
        mContext = context;
        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        mHeight = (int) (HEIGHT_DP * density + 0.5f);
        mRadius = (int) (RADIUS_DP * density + 0.5f);
        mGap = (int) (GAP_DP * density + 0.5f);
        mTextPaint.setTextSize(TEXT_SP * scaledDensity);
        mCirclePaint.setStyle(Paint.Style.FILL);
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
    }

    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
    }

    @Override
    public void stateChange(int state, String message) {
        // Only an entry into loading resets the clock; a repeated loading call keeps the pulse
        // running without a jump.
        if (state == STATE_LOADING && mState != STATE_LOADING) {
            mLoadingStart = SystemClock.uptimeMillis();
        }
        mState = state;
        mMessage = message;
    }

    /**
     * Draws into the area (x, y) with the given height and, as offset, the area's width. The
     * header sits at the bottom of the area, so it comes down with the rows.
     *
     * @return true while loading, so the list keeps redrawing the pulse
     */
    @Override
    public boolean draw(Canvas canvas, int x, int y, int height, int offset) {
        // When nothing is pulled down, nothing is drawn, and false asks for no further redraws.
        if (height <= 0) {
            return false;
        }
        // Example: with mHeight 112, a 56-pixel pull gives 0.5, so the circle is drawn at half
        // size. Pulling past the full height clamps the value at 1.
        float progress = Math.min(1f, height / (float) mHeight);
        float radius = mRadius;
        boolean animating = false;
        if (mState == STATE_LOADING) {
            float phase = ((SystemClock.uptimeMillis() - mLoadingStart) % PULSE_TIME) / (float) PULSE_TIME;
            radius = mRadius * (0.6f + 0.4f * (float) Math.abs(Math.sin(Math.PI * phase)));
            animating = true;
        } else if (mState == STATE_PULL || mState == STATE_REST) {
            // Release, success and fail keep the full radius.
            radius = mRadius * progress;
        }

        String text = getText(mState);
        float textWidth = TextUtils.isEmpty(text) ? 0 : mTextPaint.measureText(text);
        // The row is as wide as the circle's full diameter plus the gap and the text when there is
        // text. At rest getText returns null, so only the circle is centred.
        float total = 2 * mRadius + (textWidth > 0 ? mGap + textWidth : 0);
        // Example: with width 1080, diameter 32, gap 16 and text 200, the total is 248 and left is
        // (1080 - 248) / 2 = 416.
        float left = x + (offset - total) / 2f;
        // The centre sits half a header above the area's bottom, so on a long pull the row stays
        // just above the pushed rows. On a short pull its upper part falls outside the list's
        // clip.
        float centerY = y + height - mHeight / 2f;

        canvas.drawCircle(left + mRadius, centerY, radius, mCirclePaint);
        if (textWidth > 0) {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Centres the text on centerY; ascent is negative, so this moves the baseline down by
            // half the glyph height.
            float baseline = centerY - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, left + 2 * mRadius + mGap, baseline, mTextPaint);
        }
        return animating;
    }

    private String getText(int state) {
        switch (state) {
            case STATE_PULL:
                return "下拉刷新";
            case STATE_RELEASE:
                return "松开刷新";
            case STATE_LOADING:
                return "正在加载";
            case STATE_SUCCESS:
                // A caller's message replaces the default text for success and fail only.
                return TextUtils.isEmpty(mMessage) ? "加载成功" : mMessage;
            case STATE_FAIL:
                return TextUtils.isEmpty(mMessage) ? "加载失败" : mMessage;
            default:
                return null;
        }
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getState() {
        return mState;
    }

    /**
     * The result as a toast, for when the header itself cannot be seen.
     */
    @Override
    public void toastResultInOtherWay(Context context, int state) {
        // Only a finished refresh has a result worth showing.
        if (state != STATE_SUCCESS && state != STATE_FAIL) {
            return;
        }
        // Falls back to the context this header was built with when none is passed.
        Toast.makeText(context != null ? context : mContext, getText(state), Toast.LENGTH_SHORT).show();
    }
}
