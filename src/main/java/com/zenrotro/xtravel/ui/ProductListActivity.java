/*
 * Shows a list of discounted product packages with pull-to-refresh and load-more, and opens a
 * product's detail screen when a row is tapped. initView wires the ZrcListView's refresh and
 * load-more callbacks to getNetData. getNetData builds limit/offset paging parameters and hands
 * them, with the refresh flag, to the inherited executeRequest, and the reply comes back in
 * onResponse or onErrorResponse. The paging offset, the page size limit, the isRefresh flag and
 * the end-of-list footer footLy are inherited state shared by these methods. onCreate must call
 * initView before getNetData because the request path touches mListView and footLy.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.adapter.BaseProductListAdapter;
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

public class ProductListActivity extends BaseListActivity implements ZrcListView.OnItemClickListener, BaseListActivity.ResponseListener {
    private ZrcListView mListView;
    private BaseProductListAdapter adapter;

    /**
     * Passes the layout id to BaseListActivity; initView later looks up activity_product_lv, so
     * this layout must contain that view.
     */
    public ProductListActivity() {
        super(R.layout.activity_productlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        getSupportActionBar().setTitle("特惠套餐");

        initView();
        // The first fetch goes through the load-more path with isRefresh false, so its success is
        // reported with setLoadMoreSuccess, not setRefreshSuccess.
        mListView.startLoadMore();
        getNetData(false);
    }


    private void initView() {
        findViewById(R.id.activity_product_lv);
        mListView= (ZrcListView) findViewById(R.id.activity_product_lv);
        // The adapter starts with an empty list and onResponse fills it one Bean at a time.
        adapter=new BaseProductListAdapter(new ArrayList<Bean>(),this,BaseProductListAdapter.NEED_HEAD_DIVIDER_TYPE);
        mListView.setAdapter(adapter);
        //设置Header
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(GetResourceUtil.getColor(R.color.tffea5c));
        header.setCircleColor(GetResourceUtil.getColor(R.color.tffea5c));
        mListView.setHeadable(header);
        //设置Footer
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(Color.parseColor("#ffea5c"));
        mListView.setFootable(footer);
        // 设置列表项出现动画
        mListView.setItemAnimForTopIn(R.anim.topitem_in);
        mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);
        // 下拉刷新事件回调
        mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                getNetData(true);
            }
        });
        mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                getNetData(false);
            }
        });

        mListView.setOnItemClickListener(this);

        // Extra footer that becomes visible only when the server has no more products; it is added
        // after the adapter's rows, so its position equals the data size, which onItemClick
        // ignores.
        View footView = View.inflate(this, R.layout.common_activity_list_footer, null);
        footLy = (LinearLayout) footView.findViewById(R.id.fragment_Choice_lv_foot_ly);
        footLy.setVisibility(View.GONE);
        mListView.addFooterView(footView);

    }

    private void getNetData(boolean isRefresh) {
        if (isRefresh) {
            mListView.startLoadMore();
            // A refresh restarts paging at offset 0, which makes onResponse clear the old rows
            // when the first page arrives.
            offset = 0;
            footLy.setVisibility(View.GONE);
        }
        Map<String, String> params = new HashMap<String,String>();
        params.put("limit", limit+"");
        params.put("offset", offset+"");
        // The token is attached only when the user is logged in and user data exists; otherwise
        // the request is sent without it.
        if(XTravel.getAppLoginState()&&XTravel.getUserData()!=null)               //判断用户是否登录,如果需要传token
            params.put("access_token", XTravel.getUserData().getToken());        //登陆了就传token,没有登陆不传

        executeRequest("https://api.v3.travelapp.example/" + XTravel.PRODUCT_LIST_URL, params, isRefresh);
    }

    @Override
    public void onResponse(String response) {
        // Ends the pull-down animation before parsing, so the header spinner stops even when the
        // refreshed result turns out to be empty.
        if(isRefresh)
            mListView.setRefreshSuccess();
        // A missing data or products key yields null and falls through to the empty branch below.
        String dataJson = JSONUtils.getString(response, "data", "");
        JSONArray productsArray = JSONUtils.getJSONArray(dataJson, "products", null);
        if (productsArray != null && productsArray.length() > 0) {   //不为空的情况
            // Clearing only at offset 0 keeps earlier pages during load-more but replaces the
            // whole list on a refresh.
            if (offset == 0) {
                adapter.clean();
            }
            if (!isRefresh)
                mListView.setLoadMoreSuccess();
            // The offset advances by the rows actually received; for example, offset 20 plus a
            // 10-item page gives 30 for the next request.
            offset += productsArray.length(); // 累加新的offset
            for (int i = 0; i < productsArray.length(); i++) {
                Bean bean = new Bean();
                // A malformed entry is logged and skipped, and the remaining entries are still
                // added.
                try {
                    JSONObject object = productsArray.getJSONObject(i);
                    bean.id = object.optString("product_id");
                    bean.currentPrice = object.optString("current_price");
                    bean.price = object.optString("price");
                    bean.tagline = object.optString("title");
                    bean.pic = object.optString("cover");
                    bean.status = object.optString("status");

                    adapter.add(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            // An empty first page means there is no content at all, so a toast is shown; an empty
            // later page means the end was reached, so the footer appears instead.
            if (offset == 0) {
                ToastUtil.showToast("暂无特惠套餐内容");
                mListView.stopLoadMore();
            } else {
                footLy.setVisibility(View.VISIBLE);
                mListView.stopLoadMore();  //停止刷新(底部)

            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stops whichever animation the failed request started, chosen by the same flag that
        // getNetData passed along.
        if (isRefresh)
            mListView.setRefreshFail();
        else
            mListView.stopLoadMore();
    }

    @Override
    public void onItemClick(ZrcListView zrcListView, View view, int position, long id) {
        // 最后一项是footview,不响应点击
        if ((!(adapter.getData().size() == position))) {
            Bean bean = (Bean) adapter.getData().get(position);
            Intent infoIntent = new Intent(this, ProductInfoActivity.class);
            infoIntent.putExtra("id", bean.id);
            infoIntent.putExtra("type", "list");
            startActivity(infoIntent);
        }
    }

}
