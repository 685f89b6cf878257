/*
 * Lists the products of one destination in a pull-to-refresh, load-more list. The place id and
 * name arrive as intent extras. getNetData posts limit, offset and the place id. onResponse either
 * replaces the adapter's contents on a refresh or appends a page on load-more, and in both cases
 * moves the inherited offset forward by the number of products received. A refresh resets offset
 * to 0 before its request. A short refresh page or an empty load-more page turns load-more off,
 * and an empty load-more reply with nothing listed shows the no-data view. Tapping a row opens
 * ProductInfoActivity for that product.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationListActivity extends BaseListActivity implements BaseListActivity.ResponseListener, ZrcListView.OnItemClickListener{

    private ZrcListView mZrcListView;

    private String placeId="";

    private String name = "";

    private BaseProductListAdapter adapter;

    private int choosePosition;

    private LinearLayout noDataLy;

    /**
     * End-of-list hint inside the list footer, shown only when load-more finds nothing more and
     * items are already listed.
     */
    private View footLayout;

    public DestinationListActivity() {
        super(R.layout.activity_destinationlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        getIntentData();
        initView();
        // Shows the footer's loading state while the first page is fetched.
        mZrcListView.startLoadMore();
        // The first page goes through the load-more path, so it is appended to the still-empty
        // adapter.
        getNetData(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Restarts paging from the first page for the new intent.
        offset=0;
    }

    private void getIntentData(){
        placeId = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
    }

    private void initView(){

        getSupportActionBar().setTitle(name);

        mZrcListView = (ZrcListView) findViewById(R.id.fragment_destination_lv);

        noDataLy = (LinearLayout) findViewById(R.id.activity_destination_ly_no_data);

        // Starts empty; onResponse fills it.
        adapter = new BaseProductListAdapter(new ArrayList<Bean>(), this, BaseProductListAdapter.NEED_HEAD_DIVIDER_TYPE);

        // 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(GetResourceUtil.getColor(R.color.ted597b));
        header.setCircleColor(GetResourceUtil.getColor(R.color.ted597b));
        mZrcListView.setHeadable(header);

        // 设置加载更多的样式（可选）
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(GetResourceUtil.getColor(R.color.ted597b));
        mZrcListView.setFootable(footer);

        // 设置列表项出现动画（可选）
        mZrcListView.setItemAnimForTopIn(R.anim.topitem_in);
        mZrcListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

        // 下拉刷新事件回调（可选）
        mZrcListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                // A refresh restarts from the first page and hides the end-of-list hint until
                // load-more reports the end again.
                offset = 0;
                footLayout.setVisibility(View.GONE);
                getNetData(true);
            }
        });

        // 加载更多事件回调（可选）
        mZrcListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                getNetData(false);
            }
        });

        // 为列表添加底部提示（可选）
        View foot = View.inflate(this, R.layout.common_activity_list_footer, null);
        footLayout = foot.findViewById(R.id.fragment_Choice_lv_foot_ly);
        mZrcListView.addFooterView(foot);

        // 设置适配器（必须）
        mZrcListView.setAdapter(adapter);

        mZrcListView.setOnItemClickListener(this);

    }

    private void getNetData(boolean isRefresh){
        // Hides the no-data view before every request; an empty load-more reply can show it again.
        noDataLy.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("limit", limit + "");
        params.put("offset", offset + "");
        params.put("weekend_id",placeId);
        if (isRefresh) {
            // Stops load-more during a refresh so the footer does not start a second request
            // alongside it.
            mZrcListView.stopLoadMore();
        }
        executeRequest(XTravel.PUBLIC_WEEKEND_PRODUCT, params,isRefresh);
    }

    @Override
    public void onResponse(String response) {
        JSONArray productsArray = JSONUtils.getJSONArray(JSONUtils.getString(response, "data", ""), "products", null);
        if (isRefresh) {
            // A full page means more data may follow: with a limit of 20, a page of 20 products
            // re-arms load-more, while a page of 12 turns it off.
            if (productsArray != null && productsArray.length() == limit) {
                // 借用上拉加载时的数据来决定是否隐藏底部 多次刷新请留意此处
                mZrcListView.startLoadMore();
            } else {
                // 隐藏底部提示
                mZrcListView.stopLoadMore();
            }
            // 刷新成功
            mZrcListView.setRefreshSuccess();
            // Old items are dropped before the refreshed page is added; a missing products array
            // leaves the list empty.
            adapter.clean();
            if (productsArray == null) {
                adapter.notifyDataSetChanged();
                return;
            }
        } else {
            // On load-more, no products means the end of the data has been reached.
            if(productsArray == null || productsArray.length() == 0){
                mZrcListView.setLoadMoreSuccess();
                // 隐藏底部提示
                mZrcListView.stopLoadMore();
                // With nothing loaded at all, the no-data view replaces the end hint; otherwise
                // the end hint is shown below the items.
                if(adapter.getData().size()== 0) {
                    footLayout.setVisibility(View.GONE);
                    /** 无数据提示界面 */
                    noDataLy.setVisibility(View.VISIBLE);
                }else{
                    footLayout.setVisibility(View.VISIBLE);
                }
                return;
            }
            mZrcListView.setLoadMoreSuccess();
            // A page that has products re-arms load-more for the next one.
            mZrcListView.startLoadMore();
        }

        isNeedAnimation = false;

        // E.g. offset 0 becomes 20 after a page of 20, then 35 after a page of 15; the refresh
        // branch reaches here with offset already reset to 0.
        offset += productsArray.length();

        for (int i = 0; i < productsArray.length(); i++) {
            Bean bean = new Bean();
            try {
                JSONObject object = productsArray.getJSONObject(i);
                // optString returns an empty string for a missing key, so absent fields leave
                // empty values instead of throwing.
                bean.id = object.optString("snap_id");
                bean.currentPrice = object.optString("current_price");
                bean.price = object.optString("price");
                bean.tagline = object.optString("title");
                bean.pic = object.optString("cover");
                bean.status = object.optString("status");
                bean.time = object.optString("server_time");
                bean.useEndTime = object.optString("buy_end");
                bean.useStartTime = object.optString("buy_begin");
                bean.reserve = object.optString("recommend");
                bean.place = object.optString("city_name");

                adapter.add(bean);
            } catch (JSONException e) {
                // Only the entry that failed is skipped; the rest of the page still loads.
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On error, a running refresh ends as failed and load-more stops so the footer does not
        // keep waiting.
        mZrcListView.setRefreshFail();
        mZrcListView.stopLoadMore();
    }

    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
        // Positions past the adapter's items, such as the added footer view, are ignored.
        if (position < adapter.getCount()) {
            final Bean bean = (Bean) adapter.getData().get(position);
            Intent intent = new Intent(this, ProductInfoActivity.class);
            intent.putExtra("id", bean.id);
            intent.putExtra("type", "list");
            startActivity(intent);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                // Marks the product at choosePosition as wished ("1") or not ("0") from the
                // returned result extra, then redraws the list.
                Bean bean = (Bean) adapter.getData().get(choosePosition);
                boolean result = data.getBooleanExtra("result", false);
                if (result) {
                    bean.wish = "1";
                } else {
                    bean.wish = "0";
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        Intent intent = null;

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            case R.id.activity_destination_select_add:
                if (XTravel.isSelectArea()) {

                }
                // Opens HotDestinationActivity whether or not an area is already selected.
                intent = new Intent(this, HotDestinationActivity.class);
                startActivity(intent);

                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.destination_menu, menu);
        return true;
    }

}
