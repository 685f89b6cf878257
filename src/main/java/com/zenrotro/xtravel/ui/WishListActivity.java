/*
 * Shows the signed-in user's wished hotels in a load-more list and reports wish changes back to
 * whoever opened it. onCreate sets up the list and issues the first page request, and the
 * load-more listener issues every later one. onResponse either appends hotels and advances the
 * inherited offset, or shows the empty panel and stops loading. Tapping a row opens
 * HotelInfoActivity for a result, and onActivityResult rewrites that row's wish flag through
 * choosePosition. Leaving by back or the up arrow returns the adapter's record of wish toggles
 * under the "wish" extra.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.zenrotro.xtravel.MainActivity;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListActivity extends BaseListActivity implements
		BaseListActivity.ResponseListener, ZrcListView.OnItemClickListener {

	private ZrcListView mZrcListView;
	private BaseHotelListAdapter mHotelAdapter;
	private LinearLayout noWishLy;
	private Button noWishBtn;

	/**
	 * Index of the last tapped row, set when the detail screen is opened and read when its result
	 * returns.
	 */
	private int choosePosition;

	private List<Integer> list = new ArrayList<Integer>();

	public WishListActivity() {
		super(R.layout.activity_wish);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		getNetData();
	}

	private void initView() {
		getSupportActionBar().setTitle("心愿");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		mZrcListView = (ZrcListView) findViewById(R.id.activity_wish_lv);
		noWishLy = (LinearLayout) findViewById(R.id.activity_wish_ly_no_wish);
		noWishBtn = (Button) findViewById(R.id.activity_wish_btn_no_wish);

		mHotelAdapter = new BaseHotelListAdapter(new ArrayList(), this);
		mZrcListView.setAdapter(mHotelAdapter);
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(GetResourceUtil
				.getColor(android.R.color.transparent));
		header.setCircleColor(GetResourceUtil
				.getColor(android.R.color.transparent));
		// 设置下拉刷新的样式
		mZrcListView.setHeadable(header);

		// 设置加载更多的样式
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(GetResourceUtil.getColor(R.color.teb5a7b));
		mZrcListView.setFootable(footer);

		// item出现的动画
		mZrcListView.setItemAnimForTopIn(R.anim.topitem_in);
		mZrcListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

		// 设置加载更多的监听器
		mZrcListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				getNetData();
			}
		});

		mZrcListView.setOnItemClickListener(this);

		noWishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WishListActivity.this,
						MainActivity.class);
				// Clear-task only takes effect together with new-task, so MainActivity becomes the
				// sole activity of a fresh task instead of being stacked on this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Requests the page at the current offset; limit and offset are inherited, and the reply is
	 * handled by onResponse or onErrorResponse.
	 */
	private void getNetData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "wish");
		params.put("limit", limit + "");
		params.put("offset", offset + "");
		// Without user data the request goes out with no token at all.
		if (XTravel.getUserData() != null)
			params.put("access_token", XTravel.getUserData().getToken());

		executeRequest("https://api.travel.example/" + XTravel.HOTEL_LIST_URL, params);
	}

	@Override
	public void onResponse(String response) {
		// Reads the "hotels" array inside the "data" field; a missing field yields null and is
		// handled like an empty page.
		JSONArray hotelArray = JSONUtils.getJSONArray(
				JSONUtils.getString(response, "data", ""), "hotels", null);

		if (hotelArray != null && hotelArray.length() > 0) {
			noWishLy.setVisibility(View.GONE);
			mZrcListView.setRefreshSuccess("加载成功");
			mZrcListView.startLoadMore();
			// A zero offset marks the first page, so old rows are dropped and the page replaces
			// them instead of being appended.
			if (offset == 0) {
				mHotelAdapter.clean();
			}
			// Offset moves by the rows actually received, e.g. from 0 to 10 after a ten-hotel
			// page, so the next load-more asks from the eleventh hotel.
			offset += hotelArray.length();

			for (int i = 0; i < hotelArray.length(); i++) {
				Bean bean = new Bean();
				try {
					JSONObject jsonObject = hotelArray.getJSONObject(i);
					// optString turns a missing key into an empty string, so a partial hotel still
					// becomes a row.
					bean.id = jsonObject.optString("hotel_id");
					bean.name = jsonObject.optString("hotel_name");
					bean.price = jsonObject.optString("low_rate");
					bean.tagline = jsonObject.optString("tagline");
					bean.pic = jsonObject.optString("cover");
					bean.wish = jsonObject.optString("wish");
					bean.place = jsonObject.optString("place_name");
					bean.province = jsonObject.optString("province_name");
					bean.product = jsonObject.optString("product");
					mHotelAdapter.add(bean);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mHotelAdapter.notifyDataSetChanged();
		} else {
			// An empty first page shows the no-wish panel; an empty later page only tells the user
			// there is nothing more.
			if (offset == 0) {
				noWishLy.setVisibility(View.VISIBLE);
			} else {
				ToastUtil.showToast("就这么多了");
			}
			mZrcListView.stopLoadMore();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A failure only ends the load-more state; rows and offset stay, so the next load-more
		// requests the same page.
		mZrcListView.stopLoadMore();
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		Bean bean = (Bean) mHotelAdapter.getData().get(position);
		startActivityForResult(
				new Intent(this, HotelInfoActivity.class).putExtra("id",
						bean.id), 100);
		choosePosition = position;
	}

	/**
	 * Any OK result with data, whatever its request code, is applied to the row at choosePosition:
	 * a true "result" extra marks it wished ("1"), false or missing marks it not ("0").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				Bean bean = (Bean) mHotelAdapter.getData().get(choosePosition);
				if (data.getBooleanExtra("result", false)) {
					bean.wish = "1";
				} else {
					bean.wish = "0";
				}
				mHotelAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow goes through onBackPressed so it returns the same result as the back
			// key.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("wish", mHotelAdapter.getSparseArray());
		intent.putExtras(bundle);
		// The result has to be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
}
