/*
 * Collects a reservation for a product that has already been bought: one name row per guest, a
 * contact phone, and a start date picked from a calendar whose limits come from the product's time
 * fields. The end date then follows from the product's day count. onCreate builds the guest rows
 * and works out the date limits. onClick opens the calendar, opens the contact picker, or checks
 * the form before postBooking sends it. postBooking reads nameList, which only the submit branch
 * of onClick fills, so it must run after that check. onResponse returns RESULT_OK and closes only
 * on status 200.
 */
package com.zenrotro.xtravel.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.view.CalendarDialog;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.LogUtils;
import com.zenrotro.xtravel.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class FillBookingActivity extends BaseActivity implements BaseActivity.ResponseListener, View.OnClickListener, CalendarDialog.OnDateSetListener {

	public static final String EXTRA_BEAN = "bean";
	public static final String EXTRA_ORDER_ID = "id";
	
	/**
	 * Request code for the contact picker; onActivityResult handles a result only when it carries
	 * this code.
	 */
	private static final int CONTACT_CODE = 32;
	
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private Calendar calendar = Calendar.getInstance();
	/**
	 * One mutable Date, reused in turn for the start limit and then the end limit.
	 */
	private Date date = new Date();
	private Long useTime,serverTime;
	private Bean product;
	private TextView phone;
	private TextView startDate;
	private TextView endDate;
	private LinearLayout userLayout;
	private CalendarDialog dateDialog;
	/**
	 * Limits for CalendarDialog, with 1-based months; all stay 0 if parsing in onCreate fails
	 * before they are set.
	 */
	private int startYear,startMonth,startDay;
	private int endYear,endMonth,endDay;
	private AlertDialog dialog;
	private ArrayList<String> nameList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		// The intent must carry a Bean, because the rest of onCreate reads its fields without a
		// null check.
		product = getIntent().getParcelableExtra(EXTRA_BEAN);
		setContentView(R.layout.activity_fill_booking);
		
		findViewById(R.id.activity_fill_booking_start_date_layout).setOnClickListener(this);
		findViewById(R.id.activity_fill_booking_phone_layout).setOnClickListener(this);
		findViewById(R.id.activity_fill_booking_btn_commit).setOnClickListener(this);
		
		startDate = (TextView) findViewById(R.id.activity_fill_booking_start_date);
		endDate = (TextView) findViewById(R.id.activity_fill_booking_end_date);
		phone = (TextView) findViewById(R.id.activity_fill_booking_phone);
		
		// A phone from an earlier reservation wins; otherwise the logged-in user's phone is shown.
		if(product.reserveInfo != null){
			phone.setText(product.reserveInfo.phone);
		}else {
			phone.setText(XTravel.getUserData().getPhone());
		}
		
		userLayout = (LinearLayout) findViewById(R.id.activity_fill_booking_user_layout);
		
		// One row per guest; the submit check later expects every one of these rows to hold a
		// name.
		for(int i = 0;i < Integer.valueOf(product.count); i++){
			View userItem = getLayoutInflater().inflate(R.layout.activity_fill_booking_user_item, null);
			((TextView)userItem.findViewById(R.id.activity_fill_booking_user_item_title)).setText("客人 "+(i+1));
			// Saved names are matched to rows by index, so a non-empty realName list needs at
			// least count entries.
			if(product.reserveInfo != null && product.reserveInfo.realName != null && product.reserveInfo.realName.size() > 0){
				((TextView)userItem.findViewById(R.id.activity_fill_booking_user_item_name)).setText(product.reserveInfo.realName.get(i));
			}
			userLayout.addView(userItem);
		}
		
		// A parse failure in any time field skips every later step in this block, leaving the
		// remaining limits at 0.
		try {
			// Selectable dates start the day after the later of server time and use start time
			serverTime = Long.valueOf(product.serverTime) * 1000;
			useTime = Long.valueOf(product.useStartTime) * 1000;
			if(useTime > serverTime){
				date.setTime(useTime + 24 * 60 * 60 * 1000);
			}else {
				date.setTime(serverTime + 24 * 60 * 60 * 1000);
			}
			calendar.setTime(date);
			startYear = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so January, stored as 0, becomes 1 here.
			startMonth = calendar.get(Calendar.MONTH) + 1;
			startDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			// The end limit is the day of useEndTime itself, with no day added.
			date.setTime(Long.valueOf(product.useEndTime) * 1000);
			calendar.setTime(date);
			endYear = calendar.get(Calendar.YEAR);
			endMonth = calendar.get(Calendar.MONTH) + 1;
			endDay = calendar.get(Calendar.DAY_OF_MONTH);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onResponse(String result) {
		// A missing status defaults to 0 and so counts as a failure.
		int status = JSONUtils.getInt(result,"status",0);
		if(status == 200){
			Toast.makeText(this, "预定成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finishActivity(32);
			finish();
		}else {
			Toast.makeText(this, "预定失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_fill_booking_start_date_layout:
			// The dialog is built once with the limits from onCreate; later clicks show the same
			// instance.
			if(dateDialog == null){
				dateDialog = new CalendarDialog(this, this);
				dateDialog.setYearRange(startYear, endYear);
				dateDialog.setMonthRange(startMonth, endMonth);
				dateDialog.setDayRange(startDay, endDay);
			}
			dateDialog.show();
			break;
		case R.id.activity_fill_booking_phone_layout:
			// The chosen contact comes back in onActivityResult, which copies its number into the
			// phone field.
			startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI), CONTACT_CODE);
			break;
		case R.id.activity_fill_booking_btn_commit:
			
			// Rebuilt on every submit, so names from an earlier attempt never carry over.
			nameList = new ArrayList<String>();
			for(int i = 0; i < userLayout.getChildCount(); i++){
				// Each row's name view must be an EditText; trimming makes a name of only spaces
				// count as empty.
				String userNameStr = ((EditText)userLayout.getChildAt(i).findViewById(R.id.activity_fill_booking_user_item_name)).getText().toString().trim();
				if(!TextUtils.isEmpty(userNameStr)){
					nameList.add(userNameStr);
				}
				
				LogUtils.LOGD(FillBookingActivity.class, "name："+userNameStr);
			}
			
			// Blank names are not added, so a shorter list means at least one guest has no name.
			if(nameList.size() != userLayout.getChildCount()){
				Toast.makeText(this, "客人姓名不能为空", Toast.LENGTH_LONG).show();
			}else if (TextUtils.isEmpty(endDate.getText().toString().trim())) {
				Toast.makeText(this, "请选择日期", Toast.LENGTH_LONG).show();
			}else {
				// Each name is compared with all the names before it.
				for(int i = 0; i < nameList.size(); i++){
					String nameStr = nameList.get(i);
					// indexOf returns the first match, so an earlier index means a repeat. With A,
					// B, A, at i = 2 indexOf gives 0, a toast is shown and nothing is posted.
					if(nameList.indexOf(nameStr) < i){
						ToastUtil.showToast("客人姓名不能相同");
						return;
					}
				}
				postBooking();
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(RESULT_OK == resultCode && requestCode == CONTACT_CODE){
			Uri contactData = data.getData();
			// Only the first row of the picked contact is read.
			Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				cursor.moveToPosition(0);
				int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				// Looks up that contact's phone rows by id; if there are several numbers, the
				// first one is used.
				Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
				if(phoneCursor != null && phoneCursor.moveToFirst()) {
					phoneCursor.moveToPosition(0);
					String phoneStr = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
					phone.setText(phoneStr);
				}
				// Each cursor is closed whether or not it yielded a row.
				if(phoneCursor != null) {
					phoneCursor.close();
				}
			}
			if(cursor != null) {
				cursor.close();
			}
		}
		
	}
	
	private void postBooking(){
		try {
			// Builds {"real_name":[...]} as text and sends it in a single form field.
			JSONStringer realNameJson = new JSONStringer();
			    realNameJson.object();
			    realNameJson.key("real_name");
				realNameJson.array();
				for(int i = 0; i < nameList.size(); i++){
					realNameJson.value(nameList.get(i));
				}
				realNameJson.endArray();
				realNameJson.endObject();
			LogUtils.LOGD(FillBookingActivity.class, "nameArray："+realNameJson.toString());
			Map<String, String> params = new HashMap<String, String>();
			// The order id comes from the intent under EXTRA_ORDER_ID.
			params.put("order_id", getIntent().getStringExtra(EXTRA_ORDER_ID));
			// Both dates are in yyyy-MM-dd form, as written by onDateSet.
			params.put("begin", startDate.getText().toString());
			params.put("end", endDate.getText().toString());
			params.put("count", product.count);
			params.put("real_name", realNameJson.toString());
			params.put("telphone", phone.getText().toString());
			params.put("type","reserve");
			params.put("access_token", XTravel.getUserData().getToken());
			executeRequest("https://api.v3.booking.example//product/addReserve",params);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based. Month 2 and day 5 become "03" and "05", so the date reads
		// Y-03-05.
		String monthStr = String.valueOf(monthOfYear + 1);
		String dayStr = String.valueOf(dayOfMonth);
		if(monthStr.length() == 1){
			monthStr = "0"+monthStr;
		}
		if(dayStr.length() == 1){
			dayStr = "0"+dayStr;
		}
		startDate.setText(year+"-"+monthStr+"-"+dayStr);
		// The end date comes from XTravel.endDate, given the start text and product.day as an int.
		endDate.setText(XTravel.endDate(startDate.getText().toString(), Integer.valueOf(product.day)));
	}
}
