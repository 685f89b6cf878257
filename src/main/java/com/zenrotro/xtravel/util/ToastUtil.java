/*
 * Shows a short toast through the application context, from code that has no Context.
 */
package com.zenrotro.xtravel.util;

import android.widget.Toast;

import com.zenrotro.xtravel.XTravel;

public class ToastUtil {

    public static void showToast(String text) {
        Toast.makeText(XTravel.instance, text, Toast.LENGTH_SHORT).show();
    }
}
