/*
 * Lists areas fetched from XTravel.PUBLIC_WEEKEND. Tapping one records it as the selected area in
 * XTravel and opens DestinationListActivity. onCreate sets up the adapter over the shared list,
 * then getNetData calls the overridden executeRequest. That method POSTs through Volley and swaps
 * the loading and error views inherited from BaseListActivity. On status 200 it hands the body to
 * onResponses, which appends the parsed entries and refreshes the list.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.adapter.BaseListAdapter;
import com.zenrotro.xtravel.ui.adapter.ViewHolder;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotDestinationActivity extends BaseListActivity {
	
	private ListView listView;
	/**
	 * Shared by the adapter, which reads by position, and onResponses, which only ever appends to
	 * it.
	 */
	private ArrayList<Bean> list = new ArrayList<Bean>();
	private BaseListAdapter<Bean> adapter;

	public HotDestinationActivity() {
		// Passes the layout to BaseListActivity, which sets up the loading and error views this
		// class uses.
		super(R.layout.activity_hot_destination);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		getSupportActionBar().setTitle("选择您所在的区域");

		initView();
		getNetData();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.fragment_hot_lv);
		adapter = new BaseListAdapter<Bean>(list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(HotDestinationActivity.this,
							R.layout.fragment_hot_lv_item, null);
				}
				final Bean bean = list.get(position);
				ImageView imageView = ViewHolder.get(convertView,
						R.id.fragment_hot_item_iv);
				TextView textView = ViewHolder.get(convertView,
						R.id.fragment_hot_item_tv);
				XTravel.displayImage(
						list.get(position).pic,
						imageView);
				textView.setText(bean.name);
				// Set again on every bind, so a recycled row opens its current bean and not an old
				// one.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The selection is saved in XTravel before leaving, so other screens can
						// read it.
						XTravel.setSelectArea(true);
						XTravel.setSelectAreaId(bean.code);
						XTravel.setSelectAreaName(bean.name);
						Intent intent = new Intent(HotDestinationActivity.this,DestinationListActivity.class);
						intent.putExtra("id", bean.code);
						intent.putExtra("name", bean.name);
						// If DestinationListActivity is already in the task, the activities above
						// it are cleared and it is brought forward.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

				return convertView;
			}

		};
		listView.setAdapter(adapter);
	}

	private void getNetData() {
		// Null params make getParams fall back to Volley's default, which sends no form fields.
		executeRequest(XTravel.PUBLIC_WEEKEND, null);
	}

	public void onResponses(String result) {
		JSONObject object = JSONUtils.getJSONObject(result, "data", null);
		// A missing or empty data object leaves the list and adapter unchanged.
		if (object != null && object.length() > 0) {
			JSONArray jsonArray = object.optJSONArray("weekend");
			for (int i = 0; i < jsonArray.length(); i++) {
				Bean bean = new Bean();
				try {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					// optString yields an empty string for a missing key, so partial entries still
					// appear.
					bean.code = jsonObject.optString("weekend_id");
					bean.name = jsonObject.optString("name");
					bean.pic = jsonObject.optString("pic");
					list.add(bean);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A single refresh after all entries have been appended.
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void executeRequest(String url, final Map<String, String> params) {
		// Loading shows before the request is queued; every outcome below stops the animation and
		// hides loading.
		loadingView.setVisibility(View.VISIBLE);
		animationDrawable.start();
		request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){

			@Override
			public void onResponse(String response) {
				// Only status 200 reaches onResponses; any other status shows the error view, as a
				// network failure does.
				if(JSONUtils.getInt(response, "status", 0) == 200){
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
					animationDrawable.stop();
					onResponses(response);
				}else {
					errorView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
					animationDrawable.stop();
				}
			}}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				errorView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				animationDrawable.stop();
			}}){
			
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Null params fall back to Volley's default.
				return params != null ? params : super.getParams();
			}
		};
		// Retry button sends the same request again; set with the request, as a non-200 status
		// shows the error view too
		errorBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadingView.setVisibility(View.VISIBLE);
				animationDrawable.start();
				errorView.setVisibility(View.GONE);
				// A finished request has dropped its listeners, so the same URL and params go
				// out in a new one.
				executeRequest(url, params);
			}
		});
		// Tagged with the activity, so a cancelAll call with the same tag can drop it.
		request.setTag(this);
		XTravel.getRequestQueue().add(request);
	}

}
