/*
 * Shows a paged list of hotels from the server, with pull-to-refresh at the top and load-more at
 * the bottom. onCreate builds the list, then asks for the first page. A refresh resets the
 * inherited offset and asks again with isRefresh true, while load-more asks for the next page.
 * onResponse turns each hotel into a Bean row and moves offset forward by the count received. A
 * tapped row opens HotelInfoActivity for a result, and onActivityResult writes the returned
 * favourite flag into that same row, which choosePosition records.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelListActivity extends BaseListActivity implements
		BaseListActivity.ResponseListener, ZrcListView.OnItemClickListener{

	private ZrcListView mListView;
	private BaseHotelListAdapter adapter;
	private View footLayout;
	/**
	 * Index of the last tapped row, saved in onItemClick and read back in onActivityResult to find
	 * the row whose wish flag changes.
	 */
	private int choosePosition;

	public HotelListActivity() {
		super(R.layout.activity_hotel_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		getSupportActionBar().setTitle("最美酒店");
		initView();

		// Load-more is opened before the first request, so the first page goes out with isRefresh
		// false and is appended to the empty adapter.
		mListView.startLoadMore();
		getNetData(false);
	}

	private void initView(){
		mListView = (ZrcListView) findViewById(R.id.ac_hotel_list_lv);
		adapter = new BaseHotelListAdapter(new ArrayList<Bean>(), this);

		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(GetResourceUtil.getColor(R.color.ted597b));
		header.setCircleColor(GetResourceUtil.getColor(R.color.ted597b));
		mListView.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(GetResourceUtil.getColor(R.color.ted597b));
		mListView.setFootable(footer);

		//设置Item增加动画
		mListView.setItemAnimForTopIn(R.anim.topitem_in);
		mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

		mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				// A refresh restarts paging at offset 0, reopens load-more (an empty or failed
				// page closes it) and hides the end-of-list row until paging stops again.
				offset = 0;
				mListView.startLoadMore();
				footLayout.setVisibility(View.GONE);
				getNetData(true);
			}
		});

		mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener(){
			@Override
			public void onStart() {
				getNetData(false);
			}
		});

		mListView.setOnItemClickListener(this);

		View footView = View.inflate(this,
				R.layout.common_activity_list_footer, null);
		// End-of-list row inside the added footer view: it is shown when load-more stops and rows
		// exist, and hidden when there are none.
		footLayout = footView
				.findViewById(R.id.fragment_Choice_lv_foot_ly);
		mListView.addFooterView(footView);
		mListView.setAdapter(adapter);
	}

	/**
	 * Each request sends limit, offset and the fixed type "choice", plus the access token only
	 * when logged in with user data present.
	 */
	private void getNetData(boolean isRefresh){
		Map<String, String> params = new HashMap<String, String>();
		params.put("limit", "" + limit);
		params.put("offset", "" + offset);
		params.put("type", "choice");
		if (XTravel.getAppLoginState() && XTravel.getUserData() != null){
			params.put("access_token", XTravel.getUserData().getToken());
		}
		executeRequest("https://api.v3.travel.example/" + XTravel.HOTEL_LIST_URL, params, isRefresh);
	}

	@Override
	public void onResponse(String response) {
		JSONArray hotelArray = JSONUtils.getJSONArray(
				JSONUtils.getString(response, "data", ""), "hotels", null);

		// isRefresh is the inherited field, not a parameter. On refresh the old rows are dropped
		// before the new page is added; a reply without hotels leaves the list empty.
		if (isRefresh) {
			mListView.setRefreshSuccess();
			adapter.clean();
			if (hotelArray == null) {
				adapter.notifyDataSetChanged();
				return;
			}
		} else {
			if (hotelArray == null || hotelArray.length() == 0) {
				mListView.setLoadMoreSuccess();
				mListView.stopLoadMore();
				if (adapter.getData().size() == 0) {
					footLayout.setVisibility(View.GONE);
				}else{
					footLayout.setVisibility(View.VISIBLE);
				}
				return;
			} else {
				mListView.setLoadMoreSuccess();
				mListView.startLoadMore();
			}
		}

		// Offset grows by the rows actually received, e.g. offset 20 plus 20 hotels gives 40, so
		// the next load-more starts at 40.
		offset += hotelArray.length();
		for (int i = 0; i < hotelArray.length(); i++){
			Bean bean = new Bean();
			try {
				JSONObject jsonObject = hotelArray.getJSONObject(i);
				// optString gives an empty string for a missing key, so absent fields become empty
				// rather than failing; only a non-object element throws, and only that row is
				// skipped.
				bean.id = jsonObject.optString("hotel_id");
				bean.product = jsonObject.optString("product");
				bean.name = jsonObject.optString("hotel_name");
				bean.price = jsonObject.optString("low_rate");
				bean.tagline = jsonObject.optString("tagline");
				bean.pic = jsonObject.optString("cover");
				bean.wish = jsonObject.optString("wish");
				bean.place = jsonObject.optString("place_name");
				bean.province = jsonObject.optString("province_name");

				adapter.add(bean);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (isRefresh){
			mListView.setRefreshFail();
		}else{
			// A failed page closes load-more, as an empty one does; a refresh opens it again.
			mListView.stopLoadMore();
		}
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		// The footer view sits after the adapter's rows, so positions at or past getCount are the
		// footer and are ignored.
		if (position < adapter.getCount()){
			Bean bean = (Bean) adapter.getData().get(position);
			// Request code 100 is the one case handled in onActivityResult.
			startActivityForResult(new Intent(this, HotelInfoActivity.class)
					.putExtra("id", bean.id), 100);
			choosePosition = position;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a RESULT_OK reply with data updates the row: a "result" extra of true sets wish to
		// "1", anything else to "0".
		if (resultCode == RESULT_OK && data != null){
			switch(requestCode){
			case 100:
				Bean bean = (Bean) adapter.getData().get(choosePosition);
				boolean isFavorite = data.getBooleanExtra("result", false);
				if(isFavorite){
					bean.wish = "1";
				}else{
					bean.wish = "0";
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
