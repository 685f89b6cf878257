/*
 * Shows a pull-to-refresh list of products from the home endpoint, under a header of three
 * shortcut images and an ad image. The shortcuts open other screens. onAttach sets the layout, the
 * base fragment inflates it, and onActivityCreated builds the list and issues the first load.
 * Results come back through onResponse and onErrorResponse from BaseListFragment's request
 * handling. The header images are filled by a separate ad request, made on any load while no ad
 * picture is stored. Fling scrolling is turned into calls to the base class's action-bar hide
 * logic.
 */
package com.zenrotro.xtravel.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.DestinationListActivity;
import com.zenrotro.xtravel.ui.HotDestinationActivity;
import com.zenrotro.xtravel.ui.HotelListActivity;
import com.zenrotro.xtravel.ui.LocationProductListActivity;
import com.zenrotro.xtravel.ui.ProductInfoActivity;
import com.zenrotro.xtravel.ui.adapter.BaseProductListAdapter;
import com.zenrotro.xtravel.ui.view.zrc.widget.SimpleFooter;
import com.zenrotro.xtravel.ui.view.zrc.widget.SimpleHeader;
import com.zenrotro.xtravel.ui.view.zrc.widget.ZrcAbsListView;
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
 * 精选
 */
public class ChoiceFragment extends BaseListFragment implements View.OnClickListener, BaseListFragment.ResponseListener4Fragment, ZrcListView.OnItemClickListener {

    private ZrcListView mListView;
    private BaseProductListAdapter adapter;
    private LinearLayout headLy;
    private LinearLayout footLy;
    private int choosePosition;
    private ImageView luxuryIv;
    private ImageView getawaysIv;
    private ImageView hotelIv;
    private ImageView adIv;
    /**
     * Set only from a non-empty ad response. While it stays empty, every getNetData call requests
     * the ad again.
     */
    private String advertisementUrl;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must come before the base onCreateView, which inflates mLayoutId; onAttach runs before
        // it.
        newInstance(R.layout.fragment_choice);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Reloads the first page as a refresh. The base then leaves the full-screen overlay alone, and
     * the outcome ends in setRefreshSuccess or setRefreshFail.
     */
    public void repeatGetNetData() {
        offset = 0;
        getNetData(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before the first load, because onResponse and the ad callback write
        // into the list, adapter and header images it creates.
        initView();
        //初次进入应刷新一次。此时limit = 10，offset = 0
        getNetData(false);

    }

    private void initView() {

        mListView = (ZrcListView) view.findViewById(R.id.fragment_choice_lv);
        adapter = new BaseProductListAdapter(new ArrayList<Bean>(), getActivity());
        mListView.setAdapter(adapter);

        // 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
        SimpleHeader header = new SimpleHeader(getActivity());

        header.setTextColor(GetResourceUtil.getColor(R.color.ted597b));
        header.setCircleColor(GetResourceUtil.getColor(R.color.ted597b));
        mListView.setHeadable(header);

        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(Color.parseColor("#ffea5c"));
        mListView.setFootable(footer);

        // 设置列表项出现动画（可选）
        mListView.setItemAnimForTopIn(R.anim.topitem_in);
        mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

        // 下拉刷新事件回调（可选）
        mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                getNetData(true);
            }
        });

        mListView.setOnItemClickListener(this);

        initHeadView();


        View footView = View.inflate(getActivity(), R.layout.fragment_choice_lv_foot, null);
        footLy = (LinearLayout) footView.findViewById(R.id.fragment_Choice_lv_foot_ly);
        mListView.addFooterView(footView);

        mListView.setOnScrollListener(new ZrcListView.OnScrollListener() {

            // Index of the first visible row at the previous fling event, used to tell scroll
            // direction.
            int lastFvi = 0;
            int scrollState;
            static final int ITEMS_THRESHOLD = 1;

            @Override
            public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //检测是否在滚动
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    return;
                }
                //检测是否到顶部
                onMainContentScrolled(firstVisibleItem <= ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE, lastFvi - firstVisibleItem > 0 ? Integer.MIN_VALUE : lastFvi == firstVisibleItem ? 0 : Integer.MAX_VALUE);
                lastFvi = firstVisibleItem;
            }
        });
    }

    /**
     * A refresh always restarts at offset 0, while other calls reuse the current offset. The
     * access token is added only when logged in with user data present.
     */
    private void getNetData(boolean isRef) {
        if (isRef) {
            offset = 0;
        }
        Map<String, String> params = new HashMap<>();
        params.put("limit", limit + "");
        params.put("offset", offset + "");

        if (TextUtils.isEmpty(advertisementUrl)) {
            getAd();
        }
        if (XTravel.getAppLoginState() && XTravel.getUserData() != null) {
            params.put("access_token", XTravel.getUserData().getToken());
        }
        // The three-argument form is used so the base can tell a pull-down refresh from the
        // initial load.
        executeRequest("https://api.travel-app.example/" + XTravel.PUBLIC_HOME_URL, params, isRef);


    }

    /**
     * Handles the three header shortcuts. The first opens the selected area's destination list
     * when an area is chosen, and the hot destination screen otherwise.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.fragment_choice_header_luxury:
                if (XTravel.isSelectArea()) {
                    intent = new Intent(getActivity(), DestinationListActivity.class);
                    intent.putExtra("id", XTravel.getSelectAreaId());
                    intent.putExtra("name", XTravel.getSelectAreaName());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(getActivity(), HotDestinationActivity.class));

                }
                break;
            case R.id.fragment_choice_header_getaways:
                startActivity(new Intent(getActivity(), LocationProductListActivity.class));
                break;
            case R.id.fragment_choice_header_hotel:
                startActivity(new Intent(getActivity(), HotelListActivity.class));
                break;
            default:
                break;
        }

    }

    @Override
    public void onResponse(String result) {
        // Ends the pull-down indicator first, whether or not the response has products.
        if (isRefresh) {
            mListView.setRefreshSuccess();
        }
        // The product array is read from data.product.products, each level parsed from the string
        // of the level above.
        JSONArray jsonArray = JSONUtils.getJSONArray(JSONUtils.getString(JSONUtils.getString(result, "data", ""), "product", ""), "products", null);
        if (jsonArray != null && jsonArray.length() > 0) {

            //是下拉刷新则清除数据源
            if (offset == 0) {
                adapter.clean();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Bean bean = new Bean();
                    // A JSONException skips only that item; the rest are still added.
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Server field names map onto Bean fields: title to tagline, cover to pic,
                        // buy_begin and buy_end to the use times, and snap_id to id.
                        bean.currentPrice = jsonObject.optString("current_price");
                        bean.price = jsonObject.optString("price");
                        bean.tagline = jsonObject.optString("title");
                        bean.pic = jsonObject.optString("cover");
                        bean.status = jsonObject.optString("status");
                        bean.time = jsonObject.optString("server_time");
                        bean.useEndTime = jsonObject.optString("buy_end");
                        bean.useStartTime = jsonObject.optString("buy_begin");
                        bean.place = jsonObject.optString("city_name");
                        bean.id = jsonObject.optString("snap_id");

                        adapter.add(bean);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // One notify after the loop redraws the list once rather than once per item.
                adapter.notifyDataSetChanged();
            }

        } else {
            // An empty first page means there is no content at all, so a toast reports it. An
            // empty later page only ends the load-more footer.
            if (offset == 0) {
                ToastUtil.showToast("暂无精选内容");
            } else {//没有更多内容
                //隐藏上次显示的“正在加载更多”
                mListView.stopLoadMore();
            }
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base calls this for refreshes and for later pages. Only a refresh has an indicator
        // to end here.
        if (isRefresh) {
            mListView.setRefreshFail();
        }
    }

    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
        // Position 0 is the header row and items occupy 1 through count, so the adapter index is
        // position - 1. With 10 items, position 10 maps to index 9, and position 11, the footer,
        // is ignored.
        if (position == 0 || position > adapter.getCount()) {
            return;
        }
        Bean bean = (Bean) adapter.getData().get(position - 1);
        Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
        intent.putExtra("id", bean.id);
        intent.putExtra("type", "list");//区分页面来源

        startActivity(intent);

    }

    private void initHeadView() {
        // Only the three shortcut images get click handling; the ad image is only filled by getAd.
        headLy = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_choice_lv_header, null);
        luxuryIv = (ImageView) headLy.findViewById(R.id.fragment_choice_header_luxury);
        getawaysIv = (ImageView) headLy.findViewById(R.id.fragment_choice_header_getaways);
        hotelIv = (ImageView) headLy.findViewById(R.id.fragment_choice_header_hotel);
        adIv = (ImageView) headLy.findViewById(R.id.fragment_choice_lv_header_product);
        luxuryIv.setOnClickListener(this);
        getawaysIv.setOnClickListener(this);
        hotelIv.setOnClickListener(this);
        mListView.addHeaderView(headLy);


    }

    private void getAd() {
        XTravel.requestNetNoLoading("https://api.travel-app.example/" + XTravel.PUBLIC_HOME_AD, null, new XTravel.RemoteCallback() {

            @Override
            public void getStringResponse(String response) {
                // Both arrays are read from the data object. The ad part and the icon part each
                // run only when their array came back non-null.
                JSONArray jsonArray = JSONUtils.getJSONArray(JSONUtils.getString(response, "data", ""), "ad", null);
                JSONArray iconArray = JSONUtils.getJSONArray(JSONUtils.getString(response, "data", ""), "icon", null);
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject firstAd = jsonArray.optJSONObject(0);
                    // Storing the first ad's picture marks the ad as loaded, so later getNetData
                    // calls skip this request.
                    advertisementUrl = firstAd.optString("pic");
                    String orderUrl = firstAd.optString("href");
                    XTravel.displayImage(advertisementUrl, adIv);
                }
                if (iconArray != null) {
                    // Icon slots are positional: indexes 0, 1 and 2 go to the luxury, getaways and
                    // hotel images, each paired with a bundled drawable.
                    XTravel.displayImageWithIcon(iconArray.optString(0), luxuryIv, R.drawable.luxury);
                    XTravel.displayImageWithIcon(iconArray.optString(1), getawaysIv, R.drawable.getaways);
                    XTravel.displayImageWithIcon(iconArray.optString(2), hotelIv, R.drawable.hotel);
                }
            }
        });
    }
}
