/*
 * Builds a horizontal row in code, a fixed-size indeterminate spinner followed by a text, with 20
 * dp of padding, and sets it as the content of a dialog without a title. The text view is kept in
 * a field, so setText can change the message before the dialog shows or while it is showing.
 */
package com.zenrotro.xtravel.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinning progress indicator and the text given to setText, shown while a
 * request runs. Its views are built in code.
 */
public class LoadingDialog extends Dialog {

    private final TextView textView;

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(20 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // A 36 dp square: 54 px at density 1.5.
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                Math.round(36 * density), Math.round(36 * density)));

        textView = new TextView(context);
        textView.setTextSize(16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = padding;
        layout.addView(textView, textParams);

        setContentView(layout);
        // Touching outside does not dismiss the dialog. The back key still can, because
        // setCancelable is left at its default.
        setCanceledOnTouchOutside(false);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
