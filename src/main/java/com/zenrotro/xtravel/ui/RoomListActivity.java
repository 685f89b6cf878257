/*
 * Lists the rooms of one hotel, which arrives as a Parcelable Bean extra. onCreate picks default
 * dates and calls getData, which sends the hotel code and optional dates through executeRequest.
 * The layout is not set until the first reply reaches onResponse, which then inflates it, shows
 * the dates and binds the list. Every reply's "data" array is parsed into per-room Beans held by
 * RoomListAdapter. Tapping the date bar opens a DateWindow; a chosen range stores the new dates
 * and requests again, and tapping a row opens RoomInfoActivity with that room.
 */
package com.zenrotro.xtravel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.adapter.RoomListAdapter;
import com.zenrotro.xtravel.ui.view.DateWindow;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.LogUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomListActivity extends BaseActivity implements View.OnClickListener, BaseActivity.ResponseListener, DateWindow.DateOnSelected, AdapterView.OnItemClickListener {
	public static final String EXTRA_BEAN = "bean";
	private RoomListAdapter adapter = new RoomListAdapter();
	/**
	 * Stays true until the first date change. While true, onResponse inflates the layout; once
	 * false, a reply with rows replaces the adapter's contents instead.
	 */
	private boolean firstLoading = true;
	
	private LinearLayout dateLayout;
	private DateWindow dateWindow;
	private TextView startDate;
	private TextView startWeek;
	private TextView endDate;
	private TextView endWeek;
	private ListView listView;
	private Bean bean;
	
	private String startDateStr;
	private String endDateStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bean = getIntent().getParcelableExtra(EXTRA_BEAN);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(bean.name);

		// onResponse later parses these with XTravel.format, so they must be in that format.
		startDateStr = XTravel.getDateFormat(1);
		endDateStr = XTravel.getDateFormat(2);
		
		
		getData(startDateStr, endDateStr);
	}
	
	/**
	 * Sends begin and end only when both are non-empty. If either is empty, neither is sent.
	 */
	private void getData(final String beginStr, final String endStr) {
		Map<String, String> params = new HashMap<String, String>();
		
		
		params.put("hotel_code", bean.code);
		
		
		if (!TextUtils.isEmpty(beginStr) && !TextUtils.isEmpty(endStr)) {
			params.put("begin", beginStr);
			params.put("end", endStr);
		}
		
		
		
		executeRequest("https://api.travel.example//hotel/rooms", params);
	}

	@Override
	public void onResponse(String response) {
		LogUtils.LOGD(RoomListActivity.class, response);
		
		// setContentView is deferred to here, so the view fields stay null until the first reply.
		// onDateSelectedResponse is reached only through the date bar, which exists only after
		// this block.
		if (firstLoading) {
			setContentView(R.layout.activity_room_list);
			dateLayout = (LinearLayout) findViewById(R.id.activity_room_list_date_layout);
			findViewById(R.id.activity_room_list_date_layout).setOnClickListener(this);
			listView = (ListView) findViewById(R.id.activity_room_list);
			
			startDate = (TextView) findViewById(R.id.activity_room_list_start_date);
			startWeek = (TextView) findViewById(R.id.activity_room_list_start_week);
			
			endDate = (TextView) findViewById(R.id.activity_room_list_end_date);
			endWeek = (TextView) findViewById(R.id.activity_room_list_end_week);
			
			try {
				// Uses the shared XTravel.calendar. Calendar months start at 0, hence the +1, so a
				// parsed date of 5 March shows as "3-5".
				XTravel.calendar.setTime(XTravel.format.parse(startDateStr));
				
				int month = XTravel.calendar.get(Calendar.MONTH) + 1;
				int day = XTravel.calendar.get(Calendar.DAY_OF_MONTH);
				startDate.setText(month + "-" + day);
				
				startWeek.setText(XTravel.getWeek(startDateStr));
				
				
				XTravel.calendar.setTime(XTravel.format.parse(endDateStr));
				
				month = XTravel.calendar.get(Calendar.MONTH) + 1;
				day = XTravel.calendar.get(Calendar.DAY_OF_MONTH);
				endDate.setText(month + "-" + day);
				
				endWeek.setText(XTravel.getWeek(endDateStr));
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);
			
			dateLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
		}
		
		// A missing "data" key returns the null default and takes the error branch.
		JSONArray roomArray = JSONUtils.getJSONArray(response, "data", null);
		
		if (roomArray !=null &&  roomArray.length() > 0) {
			// On the first load the adapter is still empty. Later reloads clear the old rooms and
			// swap the load and error views for the list.
			if (!firstLoading) {
				adapter.clean();
				
				findViewById(R.id.activity_room_list_load_view).setVisibility(View.GONE);
				findViewById(R.id.activity_room_list_error_view).setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			
			for (int i = 0; i < roomArray.length(); i++) {
				// A JSONException skips only the room being parsed, and the rest are still added.
				try {
					// This bean describes one room, not the hotel held in the field, and is passed
					// on to RoomInfoActivity.
					Bean room = new Bean();
					JSONObject json = roomArray.getJSONObject(i);
					room.name = json.getString("room_name");
					room.pic = json.getString("image");
					LogUtils.LOGD(RoomListActivity.class, room.pic);
					room.picList = new ArrayList<String>();
					// A one-entry list gives RoomInfoActivity a single page, so its dot row is
					// hidden.
					room.picList.add(room.pic);
					// Only breakfast, other and cancel are checked with isNull. Any other missing
					// key throws, and that room is skipped.
					if (!json.isNull("breakfast")) {
						room.buffet = json.getString("breakfast");
					}
					room.wifi = json.getString("broadnet");
					room.type = json.getString("bed_type");
					room.area = json.getString("area");
					room.floor = json.getString("floor");
					// A status of 0 means no room is available, and any other value means a room
					// is available.
					room.hasRoom = json.getInt("status") == 0 ? false : true;
					// The integer rate gets a prefix, so 320 becomes "￥320".
					room.price = "￥" + String.valueOf(json.getInt("rate"));
					// Payment 1 maps to false, while confirmation 1 maps to true.
					room.payment =  json.getInt("payment") == 1 ? false : true;
					room.confirmation = json.getInt("confirmation") == 1 ? true : false;
					room.gift = json.getString("gift");
					if (!json.isNull("other")) {
						room.other = json.getString("other");
					}
					if (!json.isNull("cancel")) {
						room.cancel = json.getString("cancel");
					}
					adapter.addBean(room);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		} else {
			// An empty or missing array shows the error view and hides both the list and the
			// loading view.
			findViewById(R.id.activity_room_list_error_view).setVisibility(View.VISIBLE);
			findViewById(R.id.activity_room_list_load_view).setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.room_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// Starts as true and only the fallback branch replaces it with the base class result.
		boolean result = true;
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.activity_room_list_phone) {
			// Shows the hotel's phone number. The positive button starts ACTION_CALL, which
			// Android allows only with the CALL_PHONE permission.
			TextView number = new TextView(this);
			number.setText(bean.phone);
			number.setGravity(Gravity.CENTER);
			number.setTextSize(20);
			new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage("")
			.setView(number)
			.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + bean.phone));
					startActivity(intent);
				}
			}).setNegativeButton("取消",null).create().show();
			
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.activity_room_list_date_layout:
			// Created on first use and reused afterwards.
			if (dateWindow == null) {
				dateWindow = new DateWindow(RoomListActivity.this, this);
			}
			// The negative y offset of the bar's height places the window over the bar. The bar is
			// then hidden and onDateWindowDismiss restores it.
			dateWindow.showAsDropDown(findViewById(R.id.activity_room_list_date_layout), 0, -dateLayout.getHeight());
			dateLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
			dateLayout.setVisibility(View.INVISIBLE);
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onDateSelectedResponse(final String startDateStr,final String endDateStr) {
		findViewById(R.id.activity_room_list_load_view).setVisibility(View.VISIBLE);
		findViewById(R.id.activity_room_list_error_view).setVisibility(View.GONE);
		// Cleared before the request so the next reply takes the reload path.
		firstLoading = false;
		this.startDateStr = startDateStr;
		this.endDateStr = endDateStr;
		
		try {
			XTravel.calendar.setTime(XTravel.format.parse(startDateStr));
			
			int month = XTravel.calendar.get(Calendar.MONTH) + 1;
			int day = XTravel.calendar.get(Calendar.DAY_OF_MONTH);
			startDate.setText(month + "-" + day);
			
			startWeek.setText(XTravel.getWeek(startDateStr));
			
			
			XTravel.calendar.setTime(XTravel.format.parse(endDateStr));
			
			month = XTravel.calendar.get(Calendar.MONTH) + 1;
			day = XTravel.calendar.get(Calendar.DAY_OF_MONTH);
			endDate.setText(month + "-" + day);
			
			endWeek.setText(XTravel.getWeek(endDateStr));
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		getData(startDateStr, endDateStr);
	}
	
	@Override
	public void onDateWindowDismiss() {
		// Guards against a dismiss arriving before onResponse has assigned dateLayout.
		if (dateLayout != null) {
			dateLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
			dateLayout.setVisibility(View.VISIBLE);
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the room Bean parsed in onResponse, under the key RoomInfoActivity reads.
		startActivity(new Intent(this, RoomInfoActivity.class).putExtra(RoomInfoActivity.EXTRA_BEAN, adapter.getItem(position)));
	}
}
