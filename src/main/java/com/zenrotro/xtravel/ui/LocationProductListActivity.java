/*
 * Shows a paged list of products from XTravel.PUBLIC_HOLIDAY, with pull-to-refresh and load-more.
 * It works like the hotel list in that offset grows by the rows received and each reply becomes
 * Bean rows. Here, though, a refresh keeps load-more open only when a full page arrives. When the
 * first page comes back empty, a no-data layout replaces the list. A tapped row opens
 * ProductInfoActivity with the product id and the type "list".
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationProductListActivity extends BaseListActivity implements
		ZrcListView.OnItemClickListener, BaseListActivity.ResponseListener {

	private ZrcListView mListView;
	private BaseProductListAdapter adapter;
	/**
	 * Layout shown in place of the list when load-more finds nothing and the adapter has no rows.
	 */
	private LinearLayout noDataLy;
	private View footLayout;

	public LocationProductListActivity() {
		super(R.layout.activity_location_product);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		getSupportActionBar().setTitle("国内短假");
		initView();

		// The first page is requested as a load-more, with isRefresh false, so it is appended to
		// the empty adapter.
		mListView.startLoadMore();
		getNetData(false);
	}

	private void initView() {
		noDataLy = (LinearLayout) findViewById(R.id.activity_location_product_no_data);
		mListView = (ZrcListView) findViewById(R.id.activity_product_lv);
		adapter = new BaseProductListAdapter(new ArrayList<Bean>(), this,
                BaseProductListAdapter.NEED_HEAD_DIVIDER_TYPE);

		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(GetResourceUtil.getColor(R.color.ted597b));
		header.setCircleColor(GetResourceUtil.getColor(R.color.ted597b));
		mListView.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(GetResourceUtil.getColor(R.color.ted597b));
		mListView.setFootable(footer);

		// 设置Item增加动画
		mListView.setItemAnimForTopIn(R.anim.topitem_in);
		mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

		mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				// A refresh restarts at offset 0 and hides the end-of-list row; its reply then
				// decides whether load-more stays open.
				offset = 0;
				mListView.startLoadMore();
				footLayout.setVisibility(View.GONE);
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

		View footView = View.inflate(this,
				R.layout.common_activity_list_footer, null);
		footLayout = footView.findViewById(R.id.fragment_Choice_lv_foot_ly);
		mListView.addFooterView(footView);
		mListView.setAdapter(adapter);
	}

	/**
	 * Only limit and offset are sent: no type and no access token.
	 */
	private void getNetData(boolean isRefresh) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("limit", "" + limit);
		params.put("offset", "" + offset);
		executeRequest(XTravel.PUBLIC_HOLIDAY, params, isRefresh);
	}

	@Override
	public void onResponse(String response) {
		JSONArray productsArray = JSONUtils.getJSONArray(
				JSONUtils.getString(response, "data", ""), "products", null);

		if (isRefresh) {
			// A full page means more may follow, e.g. with a limit of 10, 10 products keep
			// load-more open and 7 close it.
			if (productsArray != null && productsArray.length() == limit) {
				mListView.startLoadMore();
			} else {
				mListView.stopLoadMore();
			}
			mListView.setRefreshSuccess();
			adapter.clean();
			// A reply without products leaves the list empty.
			if (productsArray == null) {
				adapter.notifyDataSetChanged();
				return;
			}
		} else {
			if (productsArray == null || productsArray.length() == 0) {
				mListView.setLoadMoreSuccess();
				mListView.stopLoadMore();
				// With no rows at all, the list and its footer are hidden and the no-data layout
				// takes their place.
				if (adapter.getData().size() == 0) {
					footLayout.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
					noDataLy.setVisibility(View.VISIBLE);
				} else {
					footLayout.setVisibility(View.VISIBLE);
				}
				return;
			} else {
				mListView.setLoadMoreSuccess();
				mListView.startLoadMore();
			}
		}
		// The inherited animation flag is cleared whenever a page of rows is added.
		isNeedAnimation = false;
		// Offset grows by the count received, e.g. 10 plus 10 gives 20 for the next page.
		offset += productsArray.length();
		for (int i = 0; i < productsArray.length(); i++) {
			Bean bean = new Bean();
			try {
				JSONObject jsonObject = productsArray.getJSONObject(i);
				// Server keys map onto Bean fields: snap_id as id, title as tagline, buy_begin and
				// buy_end as the use times, and recommend as reserve. A missing key gives an empty
				// string.
				bean.id = jsonObject.optString("snap_id");
				bean.currentPrice = jsonObject.optString("current_price");
				bean.price = jsonObject.optString("price");
				bean.tagline = jsonObject.optString("title");
				bean.pic = jsonObject.optString("cover");
				bean.status = jsonObject.optString("status");
				bean.time = jsonObject.optString("server_time");
				bean.useEndTime = jsonObject.optString("buy_end");
				bean.useStartTime = jsonObject.optString("buy_begin");
				bean.reserve = jsonObject.optString("recommend");

				bean.place = jsonObject.optString("city_name");
				adapter.add(bean);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (isRefresh) {
			mListView.setRefreshFail();
		} else {
			// A failed page closes load-more, as an empty one does; a refresh opens it again.
			mListView.stopLoadMore();
		}
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		// Positions at or past getCount belong to the added footer view and are ignored.
		if (position < adapter.getCount()) {
			Bean bean = (Bean) adapter.getData().get(position);
			Intent intent = new Intent(this, ProductInfoActivity.class);
			intent.putExtra("id", bean.id);
			// The detail screen is given the product id and the source type "list", and no result
			// is expected back.
			intent.putExtra("type", "list");
			startActivity(intent);
		}
	}
}
