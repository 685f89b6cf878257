/*
 * Shows a hotel page in an in-app WebView with JavaScript enabled. The code from the intent is
 * appended to a fixed base URL and loaded once in onCreate. Up in the action bar closes the
 * screen.
 */
package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrotro.xtravel.XTravel;

/**
 * The hotel's web page for the hotel code in the extra "code". Links open inside the same
 * WebView. The view is built in code.
 */
public class WebActivity extends BaseActivity {

    /**
     * Ends in a slash, so the code becomes the last path segment: code "123" loads the base URL
     * followed by 123.
     */
    private static final String HOTEL_PAGE_URL = "https://www.travel.example/hotel/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("酒店详情");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // A missing extra appends the text "null", because string concatenation turns a null
        // reference into "null".
        webView.loadUrl(HOTEL_PAGE_URL + getIntent().getStringExtra("code"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
