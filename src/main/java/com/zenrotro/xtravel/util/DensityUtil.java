/*
 * Converts dp to whole pixels with the application's display density; adding 0.5 rounds, so 3dp at
 * 1.5 gives 5.
 */
package com.zenrotro.xtravel.util;

import com.zenrotro.xtravel.XTravel;

public class DensityUtil {

    /** dp to pixels at the screen's density, rounded. */
    public static int dip2px(float dp) {
        float density = XTravel.instance.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
