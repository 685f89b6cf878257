/*
 * Looks up colors, drawables and strings by resource id through the static XTravel.instance, so
 * every call works only once that instance is set; ContextCompat covers the older platform levels
 * for colors and drawables.
 */
package com.zenrotro.xtravel.util;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.zenrotro.xtravel.XTravel;

/**
 * Resource values through the application context, for code that has no Context at hand.
 */
public class GetResourceUtil {

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(XTravel.instance, colorRes);
    }

    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(XTravel.instance, drawableRes);
    }

    public static String getString(int stringRes) {
        return XTravel.instance.getString(stringRes);
    }
}
