/*
 * Gives list screens one loading flow. send shows a full-screen overlay for a first page and posts
 * the request. On reply it does one of three things: hides the overlay and passes the body on,
 * shows the error view, or reports the failure to the subclass through onErrorResponse.
 * isFirstPage chooses among these, reading the params and the isRefresh field at the time the
 * reply arrives. The views are looked up in onCreate, so requests may be sent only after
 * super.onCreate. The paging fields are protected, and the subclass keeps them up to date itself.
 */
package com.zenrotro.xtravel.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.JSONUtils;

import java.util.Map;

/**
 * Host for list screens, the activity twin of BaseListFragment: sets the layout given to the
 * constructor as content view, which needs error_view, loading_view, activity_base_load_view and
 * activity_base_retry_btn. It sends POST requests and passes replies with status 200 to the
 * subclass's ResponseListener.
 */
public class BaseListActivity extends AppCompatActivity {
    private int layoutResId;
    private ResponseListener responseListener;

    /**
     * Holds the latest request. Each send overwrites it, retries included.
     */
    protected Request<?> request;
    /**
     * offset and limit are not read here. The subclass writes them into params itself, and only an
     * offset of "0" in params counts as a first page.
     */
    protected int offset = 0;
    protected int limit = 30;
    /**
     * Read by isFirstPage only when refreshCounts is true. Both callbacks read it at reply time,
     * so a later call can change how an earlier reply is handled.
     */
    protected boolean isRefresh;
    protected boolean isNeedAnimation = true;
    protected AnimationDrawable animationDrawable;
    protected LinearLayout errorView;
    protected RelativeLayout loadingView;
    protected Button errorBtn;
    protected LinearLayout footLy;

    /**
     * Subclasses pass their layout from their own no-argument constructor, because the system
     * creates activities through that one.
     */
    public BaseListActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null unless the subclass implements the interface; a subclass that does not must
        // override executeRequest, as HotDestinationActivity does.
        if (this instanceof ResponseListener) {
            responseListener = (ResponseListener) this;
        }
        // The layout must contain all four ids. findViewById returns null for a missing one, and
        // the getDrawable call below then throws.
        setContentView(layoutResId);
        errorView = (LinearLayout) findViewById(R.id.error_view);
        loadingView = (RelativeLayout) findViewById(R.id.loading_view);
        ImageView loadView = (ImageView) findViewById(R.id.activity_base_load_view);
        // The image's drawable must be an AnimationDrawable, or this cast throws. start and stop
        // on it run the loading animation.
        animationDrawable = (AnimationDrawable) loadView.getDrawable();
        errorBtn = (Button) findViewById(R.id.activity_base_retry_btn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XTravel.getRequestQueue().cancelAll(this);
    }

    /**
     * @param isRef 是否是下拉刷新
     */
    protected void executeRequest(String url, Map<String, String> params, boolean isRef) {
        // Kept in a field, so the callbacks and the subclass read the flag of the latest call.
        isRefresh = isRef;
        // Passes true, so the flag just set takes part in isFirstPage.
        send(url, params, true);
    }

    /**
     * Accepts null params and treats them as a first page. It leaves isRefresh as the last
     * three-argument call set it.
     */
    public void executeRequest(String url, Map<String, String> params) {
        // Passes false, so isRefresh is ignored here: even a stale true leaves the overlay on for
        // a first page.
        send(url, params, false);
    }

    /**
     * The full-screen overlay and the error view are only for a first page (null params or offset
     * "0"); with refreshCounts, not for one that the latest call made a pull-to-refresh.
     */
    private boolean isFirstPage(Map<String, String> params, boolean refreshCounts) {
        // Example: params {offset: "0"} with isRefresh true. The first part is true. With
        // refreshCounts true the second part is false, so there is no overlay. With refreshCounts
        // false it counts as a first page.
        return (params == null || "0".equals(params.get("offset"))) && !(refreshCounts && isRefresh);
    }

    private void send(String url, final Map<String, String> params, final boolean refreshCounts) {
        if (isFirstPage(params, refreshCounts)) {
            loadingView.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
        // params is final and captured by reference. A caller that changes the map after this call
        // changes what a retry sends and what isFirstPage sees at reply time.
        request = XTravel.post(url, params, this, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A missing status reads as 0, so only an explicit 200 counts as success.
                if (JSONUtils.getInt(response, "status", 0) == 200) {
                    errorView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    animationDrawable.stop();
                    // Overlay and error view are hidden before the subclass sees the body, so the
                    // subclass starts from a clean screen.
                    responseListener.onResponse(response);
                } else if (isFirstPage(params, refreshCounts)) {
                    errorView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    animationDrawable.stop();
                } else {
                    // A non-200 status reaches the subclass with a null error.
                    responseListener.onErrorResponse(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFirstPage(params, refreshCounts)) {
                    errorView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    animationDrawable.stop();
                } else {
                    // Later pages keep what is already on screen and only report the error, so the
                    // subclass decides what to show.
                    responseListener.onErrorResponse(error);
                }
            }
        });
        // The retry button sends the same URL and params again, in a new request (a finished one
        // has dropped its listeners). It is set with the request, as a non-200 status shows the
        // error view too.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes refreshCounts false, so a retry of a first page shows the overlay even
                // when the latest call was a pull-to-refresh. The resend below still passes the
                // original flag on.
                if (isFirstPage(params, false)) {
                    loadingView.setVisibility(View.VISIBLE);
                    animationDrawable.start();
                    errorView.setVisibility(View.GONE);
                }
                // send also sets this button's listener again, with the same URL and params, for
                // the new request.
                send(url, params, refreshCounts);
            }
        });
    }

    public interface ResponseListener {
        void onResponse(String response);

        void onErrorResponse(VolleyError error);
    }
}
