/*
 * Shows the signed-in user's orders in a pull-to-refresh list and opens an order's details when it
 * is tapped. Requests go out through the inherited executeRequest with the user's access token.
 * The base class hands each reply to onResponse or onErrorResponse, which either rebuild the
 * adapter or show the empty panel or a refresh failure. onCreate calls startLoadMore on the list,
 * every onResume fetches with the refresh flag false, and each pull-down fetches with it true.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.adapter.OrderListAdapter;
import com.zenrotro.xtravel.ui.view.zrc.widget.SimpleHeader;
import com.zenrotro.xtravel.ui.view.zrc.widget.ZrcListView;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.GetResourceUtil;
import com.zenrotro.xtravel.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is its own response listener and item-click listener, so both the list view and the
 * base request code call back into this instance.
 */
public class OrderListActivity extends BaseListActivity implements BaseListActivity.ResponseListener, ZrcListView.OnItemClickListener {
    /**
     * Holds the list's Bean rows. It starts empty and is cleared only when a non-empty order array
     * arrives.
     */
    private OrderListAdapter adapter;
    private ZrcListView mZrcListView;
    /**
     * Panel shown in place of the list when a fetch fails or returns no orders while the adapter
     * has no rows.
     */
    private LinearLayout noDataLy;

    public OrderListActivity() {
        super(R.layout.activity_order_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        // initView must run before startLoadMore, because initView is what assigns mZrcListView;
        // reversing the order would hit a null field.
        initView();

        mZrcListView.startLoadMore();
    }

    private void initView() {

        getSupportActionBar().setTitle("订单");

        mZrcListView = (ZrcListView) findViewById(R.id.activity_order_list_lv);
        noDataLy = (LinearLayout) findViewById(R.id.activity_order_list_ly_no_data);

        adapter = new OrderListAdapter(new ArrayList<Bean>(), this);
        mZrcListView.setAdapter(adapter);
        // The pull-down header uses the same color resource for its text and its circle.
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(GetResourceUtil.getColor(R.color.teb5a7b));
        header.setCircleColor(GetResourceUtil.getColor(R.color.teb5a7b));
        mZrcListView.setHeadable(header);

        mZrcListView.setOnItemClickListener(this);

        mZrcListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                // A pull-down passes true and the onResume fetch passes false; executeRequest
                // receives the flag unchanged.
                getNetData(true);
            }
        });
    }

    @Override
    public void onResponse(String response) {
        // If "data" is missing or is not a JSON array, orderArray stays null and the reply is
        // handled like an empty list.
        String data = JSONUtils.getString(response, "data", "");
        JSONArray orderArray = null;
        try {
            orderArray = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a non-empty array replaces the rows, because adapter.clean() runs only here, so an
        // empty reply leaves earlier rows in place. For example, with 2 rows shown and an empty
        // array returned, the else branch calls setRefreshFail and those 2 rows remain.
        if (orderArray != null && orderArray.length() > 0) {
            mZrcListView.setRefreshSuccess("加载成功");
            noDataLy.setVisibility(View.GONE);
            adapter.clean();
            for (int i = 0; i < orderArray.length(); i++) {
                Bean bean = new Bean();
                // The try wraps each element separately, so an entry that is not a JSON object
                // makes getJSONObject throw and only that order is skipped. optString fills any
                // absent key with an empty string.
                try {
                    JSONObject jsonObject = orderArray.getJSONObject(i);
                    bean.useStartTime = jsonObject.optString("use_begin");
                    bean.serverTime = jsonObject.optString("server_time");
                    bean.id = jsonObject.optString("order_id");
                    bean.productId = jsonObject.optString("product_id");
                    bean.status = jsonObject.optString("status");
                    bean.tagline = jsonObject.optString("title");
                    // name and hint both take item_name, and useEndTime and reserve both take
                    // reserve_end.
                    bean.name = jsonObject.optString("item_name");
                    bean.hint = jsonObject.optString("item_name");
                    bean.pic = jsonObject.optString("cover");
                    bean.day = jsonObject.optString("check_days");
                    bean.useEndTime = jsonObject.optString("reserve_end");
                    bean.reserve = jsonObject.optString("reserve_end");
                    bean.count = jsonObject.optString("count");
                    bean.orderMoney = jsonObject.optString("order_money");
                    bean.orderTime = jsonObject.optString("order_time");
                    bean.payTime = jsonObject.optString("pay_time");
                    bean.phone = jsonObject.optString("phone");
                    bean.reason = jsonObject.optString("reason");

                    // unableTime on the outer bean and reserveInfo.begin both take
                    // reserve_info.begin. Without a reserve_info object, the bean's reserveInfo is
                    // never set.
                    JSONObject reserveInfo = jsonObject.optJSONObject("reserve_info");
                    if (reserveInfo != null) {
                        bean.reserveInfo = new Bean();
                        bean.unableTime = reserveInfo.optString("begin");
                        bean.reserveInfo.begin = reserveInfo.optString("begin");
                        bean.reserveInfo.change = reserveInfo.optString("change");
                        bean.reserveInfo.phone = reserveInfo.optString("telphone");
                        // A missing real_name array gives an empty list rather than null, so
                        // realName is a list whenever reserveInfo exists.
                        JSONArray realName = JSONUtils.getJSONArray(reserveInfo, "real_name", null);
                        List<String> realNameList = new ArrayList<>();
                        if (realName != null) {
                            for (int j = 0; j < realName.length(); j++) {
                                realNameList.add(realName.optString(j));
                            }
                        }
                        bean.reserveInfo.realName = realNameList;
                    }

                    adapter.add(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Rows are added one at a time and the view is notified once after the loop; for
            // example, three orders mean three add calls and one notify.
            adapter.notifyDataSetChanged();
        } else {
            // With no rows at all the empty panel is shown; with existing rows, only the header
            // reports a failed refresh.
            if (adapter.getCount() == 0) {
                noDataLy.setVisibility(View.VISIBLE);
            } else {
                mZrcListView.setRefreshFail("加载失败");
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network errors follow the same rule as an empty reply: the panel when nothing is shown,
        // a refresh failure otherwise.
        if (adapter.getCount() == 0) {
            noDataLy.setVisibility(View.VISIBLE);
        } else {
            mZrcListView.setRefreshFail("加载失败");
        }
    }

    private void getNetData(boolean isRefresh) {
        Map<String, String> params = new HashMap<String, String>();
        // The token is read on every call, so each fetch uses the current user's token.
        params.put("access_token", XTravel.getUserData().getToken());
        executeRequest("https://api.v3.travel.example//product/orderList", params, isRefresh);
    }

    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
        // position goes straight to the adapter, and the order's id is the only value passed to
        // the details screen, under the key "id".
        Bean bean = adapter.getItem(position);
        Intent intent = new Intent(this, OrderInfoActivity.class);
        intent.putExtra("id", bean.id);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, including right after onCreate, so the list reloads
        // after an order's details have been viewed.
        getNetData(false);
    }

}
