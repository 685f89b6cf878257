/*
 * Shared plumbing for screens that post forms and share content. A request is tagged with the
 * activity itself, and onDestroy cancels every request with that tag, so pending replies are
 * dropped when the screen goes away. A reply travels from the Volley callback through a cast to
 * ResponseListener, and a transport error ends in a toast. showShareWindow needs a live anchor
 * view, and hideKeyboard needs a view that is attached to a window.
 */
package com.zenrotro.xtravel.ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.view.ShareWindow;
import com.zenrotro.xtravel.util.ToastUtil;

import java.util.Map;

/**
 * Base of the AppCompat screens. executeRequest posts a form and hands every reply, whatever its
 * status, to the subclass's ResponseListener; it needs no content view, so subclasses may call it
 * before setContentView. The share popup reports its buttons to the activity's own onClick.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set by showShareWindow; the subclasses dismiss it when a share button is tapped.
     */
    protected ShareWindow shareWindow;

    /**
     * Posts params as form fields. Every reply goes to onResponse if the activity implements
     * ResponseListener; the caller reads the status itself. A transport error only shows a toast.
     */
    protected void executeRequest(String url, Map<String, String> params) {
        // Tagged with the activity, so onDestroy cancels whatever is still pending.
        XTravel.post(url, params, this, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A subclass that is not a ResponseListener gets nothing: the reply is dropped
                // without notice.
                if (BaseActivity.this instanceof ResponseListener) {
                    ((ResponseListener) BaseActivity.this).onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast("网络连接错误");
            }
        });
    }

    /**
     * Shows the share popup at the bottom of the anchor's window. The activity must implement
     * View.OnClickListener: the three buttons report to its onClick.
     */
    protected void showShareWindow(View anchor) {
        // The cast throws ClassCastException unless the activity implements View.OnClickListener.
        // Each call replaces the field with a new popup, so the field holds only the latest one.
        shareWindow = new ShareWindow(this, (View.OnClickListener) this);
        shareWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened, not only when it was opened implicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. Requests that have already delivered are gone, so only those
        // still queued or in flight are cancelled.
        XTravel.getRequestQueue().cancelAll(this);
    }

    public interface ResponseListener {
        void onResponse(String response);
    }
}
