/*
 * Draws the icon as one path built in a local frame centred on the origin. The canvas is then
 * moved to the bounds' centre, mirrored for RTL, and rotated according to progress. All lengths
 * are in dp and are scaled by density once, in the constructor. progress is the only input that
 * changes after construction, and setProgress asks for a redraw only when it changes. Subclasses
 * supply only isLayoutRtl.
 */
package com.zenrotro.xtravel.ui.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The drawer icon: three bars at progress 0 that turn into a back arrow at progress 1, spinning
 * half a turn on the way. isLayoutRtl decides which way the arrow points. The bars take the
 * action bar's title colour.
 */
public abstract class DrawerArrowDrawable extends Drawable {

    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final int size;
    private final float barThickness;
    private final float barLength;
    private final float barGap;
    private final float arrowShaftLength;
    private final float arrowHeadLength;
    private float progress;

    public DrawerArrowDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // A 24 dp square: 48 px at density 2.
        size = Math.round(24 * density);
        barThickness = 2 * density;
        barLength = 18 * density;
        barGap = 3 * density;
        arrowShaftLength = 16 * density;
        arrowHeadLength = 8 * density;
        paint.setAntiAlias(true);
        // The colour is read once, here, so a later theme change does not reach the paint.
        paint.setColor(barColor(context));
        // The bars are stroked, not filled: each is a line segment widened by barThickness. The
        // square cap adds half a thickness at each end.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(barThickness);
        paint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * The primary text colour of the activity's action bar (white on a dark bar, dark on a light
     * one), so the bars show like the bar's title.
     */
    private static int barColor(Context context) {
        Context themed = context;
        if (context instanceof Activity) {
            ActionBar actionBar = ((Activity) context).getActionBar();
            if (actionBar != null) {
                // The themed context carries the action bar's own theme, which may differ from the
                // activity's, as with a dark bar on a light screen.
                themed = actionBar.getThemedContext();
            }
        }
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0xffffffff);
        // The array goes back to its pool and is not read after this.
        a.recycle();
        return color;
    }

    /**
     * true mirrors the drawing, so the arrow points right.
     */
    public abstract boolean isLayoutRtl();

    /**
     * 0 shows the three bars, 1 the arrow.
     */
    public void setProgress(float progress) {
        // Equal values skip invalidateSelf, so repeated drawer events at the same offset cause no
        // redraw.
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float p = progress;
        // In local coordinates the arrow points right; the half turn makes it point left.
        float middleHalf = lerp(barLength, arrowShaftLength, p) / 2;
        // Distance between bar centres: a 3 dp gap plus 2 dp of thickness, so 5 dp at density 1.
        float barOffset = barGap + barThickness;
        // 0.7071 is cos 45°, so each arm of the head slants at 45°. An 8 dp arm spans about 5.66
        // dp in both x and y.
        float headDx = arrowHeadLength * 0.7071f;
        float headDy = arrowHeadLength * 0.7071f;

        // rewind clears the reused path but keeps its storage, so drawing a frame allocates no new
        // path.
        path.rewind();
        // middle bar
        path.moveTo(-middleHalf, 0);
        path.lineTo(middleHalf, 0);
        // top bar: from a parallel bar to the upper arm of the head
        path.moveTo(lerp(-barLength / 2, middleHalf - headDx, p), lerp(-barOffset, -headDy, p));
        path.lineTo(lerp(barLength / 2, middleHalf, p), lerp(-barOffset, 0, p));
        // bottom bar: to the lower arm
        path.moveTo(lerp(-barLength / 2, middleHalf - headDx, p), lerp(barOffset, headDy, p));
        path.lineTo(lerp(barLength / 2, middleHalf, p), lerp(barOffset, 0, p));

        // save and restore keep the translate, scale and rotate from affecting anything drawn
        // later on this canvas.
        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        if (isLayoutRtl()) {
            // Mirroring comes before rotating, so in RTL the whole animation is flipped and the
            // bars also spin the other way.
            canvas.scale(-1, 1);
        }
        // At p = 0.5 the icon has turned a quarter turn, halfway between bars and arrow.
        canvas.rotate(lerp(0, 180, p));
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because only the strokes are painted; the rest of the bounds stays
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Width and height both return size, so the icon is square.
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
