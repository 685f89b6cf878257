/*
 * Runs POST requests through the app-wide Volley queue and manages a loading overlay, an error
 * view and a retry button around them. Successful bodies go to the subclass. A subclass sets its
 * layout with newInstance before the view is created, implements ResponseListener4Fragment to
 * receive results, and calls executeRequest. A first-page load that is not a refresh uses the
 * full-screen loading and error views. Refreshes and later pages report failures through the
 * listener instead. A second group of members tracks list scrolling to decide when the action bar
 * is shown or hidden.
 */
package com.zenrotro.xtravel.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.JSONUtils;

import java.util.Map;

/**
 * Base for list screens. The inflated layout must contain the error view, loading view, load image
 * and retry button, because onCreateView casts and stores each of them.
 */
public class BaseListFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    /**
     * Layout inflated in onCreateView. It stays 0 unless newInstance runs first, as ChoiceFragment
     * does from onAttach.
     */
    protected int mLayoutId;
    protected View view;
    protected Request<?> request;
    /**
     * Paging window that subclasses put into the params as strings. An offset of "0" marks the
     * first page, which gets the full-screen loading and error views.
     */
    protected int offset = 0;
    protected int limit = 10;
    protected AnimationDrawable animationDrawable;
    protected LinearLayout errorView;
    protected RelativeLayout loadingView;
    protected Button errorBtn;
    /**
     * Set in onCreate only when the concrete fragment implements the interface. Every response and
     * error callback below goes through it.
     */
    protected ResponseListener4Fragment response4Fragment;
    /**
     * Written by the three-argument executeRequest. The callbacks read this field when they fire,
     * not the argument, so they see the value from the most recent call.
     */
    protected boolean isRefresh;


    /**
     * Only stores the layout id, which must be set before onCreateView inflates it.
     */
    public void newInstance(int layoutId) {
        this.mLayoutId = layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this instanceof ResponseListener4Fragment) {
            response4Fragment = (ResponseListener4Fragment) this;
        }
        // Read here, once resources are available, so the scroll thresholds hold pixel sizes
        // before any onMainContentScrolled call. Until then both are 0.
        actionBarAutoHideMinY = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_min_y);
        actionBarAutoHideSensivity = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_sensivity);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(mLayoutId, null, false);
        errorView = (LinearLayout) view.findViewById(R.id.error_view);
        loadingView = (RelativeLayout) view.findViewById(R.id.loading_view);
        ImageView loadView = (ImageView) view.findViewById(R.id.activity_base_load_view);
        // The load image's drawable must be an AnimationDrawable, because start and stop on it
        // animate the loading overlay.
        animationDrawable = (AnimationDrawable) loadView.getDrawable();
        errorBtn = (Button) view.findViewById(R.id.activity_base_retry_btn);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * @param isRef  是否是下拉刷新
     */
    protected void executeRequest(final String url, final Map<String, String> params, boolean isRef) {
        // params must be non-null here, because its offset entry is read before the request is
        // built. A first-page load that is not a pull-down refresh shows the loading overlay; a
        // refresh leaves that to the list's own indicator.
        isRefresh = isRef;
        if ("0".equals(params.get("offset")) && !isRefresh) {
            loadingView.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
        // Held in a field: the latest request.
        request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The HTTP call can succeed while the body reports failure. Only a status
                        // field of 200 counts as success, and a missing status reads as 0.
                        if (JSONUtils.getInt(response, "status", 0) == 200) {
                            errorView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            animationDrawable.stop();
                            response4Fragment.onResponse(response);
                        } else {
                            // A body-level failure splits on page. The first non-refresh page
                            // swaps the overlay for the error view. Otherwise the listener gets
                            // null, since no VolleyError exists for this case.
                            if ("0".equals(params.get("offset")) && !isRefresh) {
                                errorView.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                                animationDrawable.stop();
                            } else {
                                response4Fragment.onErrorResponse(null);
                            }
                        }

                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same split as a non-200 body, except that later pages and refreshes
                        // receive the real VolleyError.
                        if ("0".equals(params.get("offset")) && !isRefresh) {
                            errorView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            animationDrawable.stop();
                        } else {
                            response4Fragment.onErrorResponse(error);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params != null ? params : super.getParams();
            }
        };
        // The retry handler is installed with each request, so the error view retries whether a
        // transport error or a non-200 status showed it.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the condition under which the error view appeared, so the overlay
                // replaces it before the retry goes out.
                if ("0".equals(params.get("offset"))) {
                    loadingView.setVisibility(View.VISIBLE);
                    animationDrawable.start();
                    errorView.setVisibility(View.GONE);
                }
                // A finished request has dropped its listeners, so the same URL and params go
                // out in a new one.
                executeRequest(url, params, isRef);
            }
        });
        // Tagging with the host activity lets RequestQueue.cancelAll with that activity drop every
        // request this screen issued.
        request.setTag(getActivity());
        XTravel.getRequestQueue().add(request);


    }

    /**
     * Variant without a refresh flag. Null params count as the first page, so the overlay shows on
     * every first-page call, and isRefresh is left unchanged.
     */
    protected void executeRequest(final String url, final Map<String, String> params) {
        if (params == null || (params != null && "0".equals(params.get("offset")))) {
            loadingView.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
        request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (JSONUtils.getInt(response, "status", 0) == 200) {
                            errorView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            animationDrawable.stop();
                            response4Fragment.onResponse(response);
                        } else {
                            if (params == null || (params != null && "0".equals(params.get("offset")))) {
                                errorView.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                                animationDrawable.stop();
                            } else {
                                response4Fragment.onErrorResponse(null);
                            }
                        }

                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (params == null || (params != null && "0".equals(params.get("offset")))) {
                            errorView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            animationDrawable.stop();
                        } else {
                            response4Fragment.onErrorResponse(error);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params != null ? params : super.getParams();
            }
        };
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (params == null || (params != null && "0".equals(params.get("offset")))) {
                    loadingView.setVisibility(View.VISIBLE);
                    animationDrawable.start();
                    errorView.setVisibility(View.GONE);
                }
                executeRequest(url, params);
            }
        });
        request.setTag(getActivity());
        XTravel.getRequestQueue().add(request);
    }

    /**
     * Callback contract for subclasses. onResponse gets the raw body only when its status is 200.
     * onErrorResponse gets null for a non-200 body and a VolleyError for a transport failure.
     * Neither is called for a first-page non-refresh failure, which the base shows itself.
     */
    public interface ResponseListener4Fragment {
        void onResponse(String result);

        void onErrorResponse(VolleyError error);
    }

    /**
     * 滚动相关属性和方法         开始
     */
    /**
     * 头部自动隐藏滚动距离边界值
     */
    public int actionBarAutoHideSensivity = 0;

    /**
     * 头部自动隐藏滚动距离最小值
     */
    public int actionBarAutoHideMinY = 0;

    /**
     * 头部自动隐藏中转变量，对整个ScrollView中从上至下滚动的轨迹进行跟踪，
     * <p>正值：从下至上滑动，负值：从上至下滑动，其余为0</p>
     */
    public int actionBarAutoHideSignal = 0;

    /**
     * 当前头部是显示（true）或隐藏（false）状态
     */
    public boolean actionBarShown = true;

    /**
     * 当内容滚动时触发
     * <p>1、若currentY小于actionBarAutoHideMinY那么显示ActionBar（不考虑ScollY大于0小于Sensivity时的逻辑）
     * <p>2、若currentY大于actionBarAutoHideMinY，
     * 则根据参数deltaY来判断滚动方向，以及滚动距离是否足够（大于参考值actionBarAutoHideSensivity），
     * 大的话，隐藏ActionBar，小的话，显示ActionBar（考虑ScollY大于0小于Sensivity时的逻辑）
     *
     * @param currentY 滚动时当前实际的y
     * @param deltaY   前一次要滚动的距离，负值表示下拉，正值表示上拉
     */
    public void onMainContentScrolled(int currentY, int deltaY) {
        // Clamping to plus or minus the sensitivity keeps one call from counting for more than the
        // threshold. It also turns the Integer.MIN_VALUE and MAX_VALUE values that ChoiceFragment
        // passes into ordinary steps.
        deltaY = deltaY > actionBarAutoHideSensivity ? actionBarAutoHideSensivity : deltaY;
        deltaY = deltaY < -actionBarAutoHideSensivity ? -actionBarAutoHideSensivity : deltaY;

        if (Math.signum(deltaY) * Math.signum(actionBarAutoHideSignal) < 0) {
            // deltaY与actionBarAutoHideSignal积为负数，则说明该次滚动与之前滚动的方向不一致，此时重新对actionBarAutoHideSignal赋值
            actionBarAutoHideSignal = deltaY;
        } else {
            actionBarAutoHideSignal += deltaY;
        }

        // Example with sensitivity 20 and signal 0. A MAX_VALUE delta clamps to 20; the signs
        // multiply to 0, so the signal becomes 20 and show is false once currentY reaches the
        // minimum. A following MIN_VALUE delta clamps to -20; the signs differ, so the signal
        // resets to -20, and -20 <= -20 shows the bar.
        boolean show = currentY < actionBarAutoHideMinY || actionBarAutoHideSignal <= -actionBarAutoHideSensivity;
        autoShowOrHideActionBar(show);
    }

    /**
     * 显示或影藏ActionBar
     */
    public void autoShowOrHideActionBar(boolean show) {
        // Acting only on a change keeps repeated scroll events from re-running the translation on
        // the activity.
        if (show != actionBarShown) {
            actionBarShown = show;
            XTravel.setActionBarTranslation(show, getActivity());
        }
    }
    /**
     * 滚动相关属性和方法         结束
     */

}
