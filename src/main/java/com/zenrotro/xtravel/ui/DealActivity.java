/*
 * Builds the whole screen in code as a single padded TextView, under an action bar that shows the
 * page title and an up arrow that closes the screen. BaseActivity sets no layout, so the
 * setContentView call here is the only one.
 */
package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenrotro.xtravel.XTravel;

/**
 * The service terms page that the sign-in screens link to ("服务条款"). The project has no terms
 * text: one plain line says where it goes. The view is built in code.
 */
public class DealActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("服务条款");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        // 16 dp in pixels: 32 px at density 2.0. Math.round turns 24.0 at density 1.5 into a whole
        // 24.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        // With one argument, setTextSize takes scaled pixels, so the text follows the user's font
        // size setting.
        textView.setTextSize(15);
        textView.setText("服务条款将显示在此页。");
        setContentView(textView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes the screen, so the user goes back to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
