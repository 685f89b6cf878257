/*
 * Lists hotels in the user's current city. onCreate starts AMap location updates and schedules
 * itself as a Runnable timeout; the first fix that carries a city stops locating, trims the city
 * name and requests the first page. Pages are requested with the base class's limit and offset:
 * each response adds its hotels to the adapter, clears it when offset is 0, and advances offset,
 * while the load-more listener asks for the next page. A tap opens the hotel's details with
 * request code 100, and the boolean that comes back sets the wish flag on the tapped row. Locating
 * stops in onStop and restarts in onRestart if no fix was obtained.
 */
package com.zenrotro.xtravel.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.VolleyError;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.adapter.BaseHotelListAdapter;
import com.zenrotro.xtravel.ui.view.zrc.widget.SimpleFooter;
import com.zenrotro.xtravel.ui.view.zrc.widget.SimpleHeader;
import com.zenrotro.xtravel.ui.view.zrc.widget.ZrcListView;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.GetResourceUtil;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周边
 */
public class SurroundActivity extends BaseListActivity
        implements AMapLocationListener,
        BaseListActivity.ResponseListener,
        ZrcListView.OnItemClickListener,
        Runnable {
    private BaseHotelListAdapter mHotelAdapter;
    private ZrcListView mZrcListView;
    private LinearLayout noDataLy;
    /**
     * Index of the row last tapped, read in onActivityResult to find which bean's wish flag to
     * update.
     */
    private int choosePosition;


    /**
     * Stays null until a fix with a city arrives; run and onRestart use that to tell whether
     * locating has succeeded.
     */
    private AMapLocation aMapLocation;
    private LocationManagerProxy locationManager;


    private String cityName;
    /**
     * Created with the activity, so the timeout posted to it runs on the main thread.
     */
    private Handler handler = new Handler();

    public SurroundActivity() {
        super(R.layout.activity_surround);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("周边");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        /**
         * 加载的时候显示
         */
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);


        initView();
        locationManager = LocationManagerProxy.getInstance(this);
        // Asks the "lbs" provider for updates at most every 2000 ms and 10 m, delivered to
        // onLocationChanged.
        locationManager.requestLocationUpdates(
                "lbs", 2000, 10, this);
        // 超时后停止定位
        handler.postDelayed(this, 120000);

    }


    /**
     * Can run more than once: the null check skips an absent manager, and removing the callback
     * cancels a pending timeout.
     */
    private void stopLocation() {
        if (null != locationManager) {
            locationManager.removeUpdates(this);
            locationManager.destroy();
        }
        // Nulled so that later calls, and onRestart's check, don't touch the destroyed manager.
        locationManager = null;
        handler.removeCallbacks(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends both the updates and the pending timeout.
        stopLocation();

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Left before the first fix: locating starts again, with a new timeout.
        if (aMapLocation == null) {
            locationManager = LocationManagerProxy.getInstance(this);
            locationManager.requestLocationUpdates(
                    "lbs", 2000, 10, this);
            handler.postDelayed(this, 120000);
        }
    }

    @Override
    public void run() {
        // Runs once the delay posted in onCreate or onRestart has passed, and acts only if no
        // usable fix arrived by then.
        if (aMapLocation == null) {
            ToastUtil.showToast("12秒内还没有定位成功，停止定位");
            stopLocation();
        }
    }

    /**
     * 定位接口回调
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A failed fix carries no city; locating goes on until a fix with one, or the timeout.
        if (null != aMapLocation && !TextUtils.isEmpty(aMapLocation.getCity())) {

            this.aMapLocation = aMapLocation;

            String city = aMapLocation.getCity();
            /**
             * 市发送请求
             */
            cityName = city.substring(0, city.length() - 1);

            // Locating stops before the request so that later fixes can't start another first-page
            // request.
            stopLocation();

            getNetData();
        }
    }

    /**
     * This and the three methods below are required by the listener interface and do nothing; only
     * the AMapLocation callback is used.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * 初始化
     */
    private void initView() {
        noDataLy = (LinearLayout) findViewById(R.id.activity_surround_ly_no_data);
        mZrcListView = (ZrcListView) findViewById(R.id.fragment_surround_lv);

        mHotelAdapter = new BaseHotelListAdapter(new ArrayList<>(), this);

        mZrcListView.setAdapter(mHotelAdapter);

        // 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
        SimpleHeader header = new SimpleHeader(this);
        // Transparent text and circle leave the pull-to-refresh header without a visible
        // indicator.
        header.setTextColor(GetResourceUtil.getColor(android.R.color.transparent));
        header.setCircleColor(GetResourceUtil.getColor(android.R.color.transparent));
        mZrcListView.setHeadable(header);

        // 设置加载更多的样式（可选）
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(Color.parseColor("#25253A"));
        mZrcListView.setFootable(footer);

        // 设置列表项出现动画（可选）
        mZrcListView.setItemAnimForTopIn(R.anim.topitem_in);
        mZrcListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

        // 加载更多事件回调（可选）
        mZrcListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                getNetData();
            }
        });

        // 点击事件
        mZrcListView.setOnItemClickListener(this);

    }


    /**
     * 网络数据
     */
    private void getNetData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "surround");
        // Offset counts the hotels received so far, so the next request continues where the last
        // page ended.
        params.put("limit", limit + "");
        params.put("offset", offset + "");
        params.put("city", cityName);
        if (XTravel.getAppLoginState()) {
            params.put("access_token", XTravel.getUserData().getToken());
        }
        executeRequest("https://api.sample.example/" + XTravel.HOTEL_LIST_URL, params);

    }

    /**
     * 返回数据
     */
    @Override
    public void onResponse(String response) {
        String data = JSONUtils.getString(response, "data", "");
        JSONArray array = JSONUtils.getJSONArray(data, "hotels", null);
        if (array != null && array.length() > 0) {
            noDataLy.setVisibility(View.GONE);
            mZrcListView.setRefreshSuccess("加载成功");
            mZrcListView.startLoadMore();
            // At offset 0 this is a first page, so earlier rows are cleared before the new ones
            // are added.
            if (offset == 0) {
                mHotelAdapter.clean();
            }
            // Advanced by the whole page before the loop, e.g. offset 0 and 10 hotels gives 10 for
            // the next request, even if some elements fail to parse.
            offset += array.length();
            for (int i = 0; i < array.length(); i++) {
                Bean bean = new Bean();
                try {
                    JSONObject object = array.getJSONObject(i);
                    // optString gives an empty string for any missing key, so a bean never holds
                    // null in these fields.
                    bean.id = object.optString("hotel_id");
                    bean.code = object.optString("hotel_code");
                    bean.name = object.optString("hotel_name");
                    bean.price = object.optString("low_rate");
                    bean.tagline = object.optString("tagline");
                    bean.pic = object.optString("cover");
                    bean.wish = object.optString("wish");
                    bean.place = object.optString("place_name");
                    bean.province = object.optString("province_name");
                    mHotelAdapter.add(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An empty first page shows the no-data layout; an empty later page shows a toast
            // saying that is all there is, and load-more stops in both cases.
            if (offset == 0) {
                noDataLy.setVisibility(View.VISIBLE);
            } else {
                ToastUtil.showToast("就这么多了");
            }
            mZrcListView.stopLoadMore();
        }
        mHotelAdapter.notifyDataSetChanged();
    }

    /**
     * 返回数据的错误
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // A failed request only ends load-more; rows already loaded and offset stay as they were.
        mZrcListView.stopLoadMore();
    }

    /**
     * 去详情
     */
    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
        Bean bean = (Bean) mHotelAdapter.getData().get(position);
        startActivityForResult(new Intent(SurroundActivity.this,
                HotelInfoActivity.class).putExtra("id", bean.id), 100);
        choosePosition = position;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data is applied: "result" true sets wish to "1", anything else
        // "0".
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bean bean = (Bean) mHotelAdapter.getData().get(choosePosition);
            boolean result = data.getBooleanExtra("result",
                    false);
            if (result) {
                bean.wish = "1";
            } else {
                bean.wish = "0";
            }
            mHotelAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity directly instead of going through onBackPressed.
                finish();
                isHandle = true;
                break;
            default:
                isHandle = super.onOptionsItemSelected(item);
                break;
        }
        return isHandle;
    }

}
