/*
 * Draws in two passes. ImageView's own onDraw paints into an offscreen bitmap the size of the
 * view, then a BitmapShader over that bitmap fills a circle on the real canvas. The bitmap, its
 * canvas and the shader are reused across frames and rebuilt only when the view's size changes.
 */
package com.zenrotro.xtravel.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture clipped to the largest circle inside its padding. The
 * picture is drawn as ImageView draws it (scale type included) into a bitmap of the view's size,
 * which then fills the circle.
 */
public class RoundedImageView extends ImageView {

    private final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap contentBitmap;
    private Canvas contentCanvas;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // With no drawable, or before the first layout, there is nothing to clip, so plain
        // ImageView drawing is used.
        if (getDrawable() == null || width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }
        if (contentBitmap == null || contentBitmap.getWidth() != width
                || contentBitmap.getHeight() != height) {
            contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            contentCanvas = new Canvas(contentBitmap);
            shaderPaint.setShader(new BitmapShader(contentBitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP));
        }
        // Clearing to transparent first stops the previous frame's pixels from showing through
        // where the new picture is transparent.
        contentCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        super.onDraw(contentCanvas);

        float contentWidth = width - getPaddingLeft() - getPaddingRight();
        float contentHeight = height - getPaddingTop() - getPaddingBottom();
        // The shader works in view coordinates, so each pixel of the circle takes the bitmap pixel
        // at the same spot. A 100 × 80 view with 10 px padding on every side gets radius 30,
        // centred at (50, 40).
        canvas.drawCircle(getPaddingLeft() + contentWidth / 2, getPaddingTop() + contentHeight / 2,
                Math.min(contentWidth, contentHeight) / 2, shaderPaint);
    }
}
