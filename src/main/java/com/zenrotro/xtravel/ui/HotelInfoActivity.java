/*
 * Shows one hotel's detail page. onCreateOptionsMenu sends the detail request, and onResponse
 * parses the reply into a header, a fading action bar with the cover picture, a footer with a
 * static map and a list of on-site experiences. The reply also fills a Bean that later drives the
 * wish toggle, Weibo and WeChat sharing and the web link. The star item flips the wish state
 * through a second request, and onBackPressed returns that state to the caller. Two nested
 * adapters fill the expandable facility dialog and the experience list.
 */
package com.zenrotro.xtravel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.view.FuckGridView;
import com.zenrotro.xtravel.ui.view.HotelFacilityMoreWindow;
import com.zenrotro.xtravel.ui.view.fadingactionbar.FadingActionBarHelper;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.LogUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelInfoActivity extends BaseActivity implements View.OnClickListener,BaseActivity.ResponseListener{
	/**
	 * Intent extra holding the hotel id; it is sent as hotel_id in the detail request and is also
	 * the id put into WeChat share links.
	 */
	public static final String EXTRA_ID = "id";
	/**
	 * Result extra holding the current wish state as a boolean, set in onBackPressed.
	 */
	public static final String EXTRA_RESULT = "result";
	/**
	 * Rows are added in onResponse, and the adapter is attached to the list only after all rows
	 * have been added.
	 */
	private ExperienceListAdapter experienceAdapter = new ExperienceListAdapter();
	/**
	 * Set on every reply, either from the hotel's lat/lon or from fixed default coordinates; read
	 * by the static map footer and by the map activity.
	 */
	private LatLng markerLatLng;
	/**
	 * Picture URLs from the reply's "pics" array. The first one feeds the grey header image, and
	 * the whole list goes to the gallery activity; the ArrayList casts there hold because this is
	 * created as an ArrayList.
	 */
	private List<String> picList= new ArrayList<String>();
	/**
	 * Set in onResponse; its current drawable is the bitmap handed to WeChat sharing.
	 */
	private ImageView hotelInfoPicImageView;
	/**
	 * Looked up before the detail request is sent, so the reply and the wish callback can change
	 * its icon.
	 */
	private MenuItem starMenu;
	/**
	 * Wish state, first taken from the reply's "wish" field and then flipped after each successful
	 * wish request.
	 */
	private boolean isFavorite;
	private IWXAPI wxapi;
	private IWeiboShareAPI wbapi;
	/**
	 * Created only when a Weibo share starts without a valid token; onActivityResult forwards to
	 * it while it is set.
	 */
	private SsoHandler ssoHandler;
	private WeiboAuth wbAuth;
	/**
	 * Token checked by the Weibo share button; replaced when authorization completes.
	 */
	private Oauth2AccessToken sinaToken;
	/**
	 * Null until the detail reply has been parsed; the star and share menu items check it before
	 * using it.
	 */
	private Bean bean;
	private HotelFacilityMoreWindow facilityMoreWindow;
	/**
	 * Built lazily on the first tap of the facility row and reused afterwards, with fresh content
	 * on each tap.
	 */
	private AlertDialog facilityMoreDialog;

	/**
	 * Sets up only the action bar arrow, the two share APIs and Weibo authorization; the page's
	 * content view is not set until the detail reply arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		
		//通信初始化
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wbapi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		//授权初始化
		wbAuth = new WeiboAuth(this, 
				"YOUR_WEIBO_APP_KEY", "http://hotelguide.example/weibo", "follow_app_official_microblog");
		// Starts from the token the app has already stored, so a user who authorized earlier can
		// share at once.
		sinaToken = XTravel.getSinaToken();
	}

	/**
	 * Opens the Weibo compose screen for this hotel. It is reached either directly when the token
	 * is valid or from AuthListener after a successful authorization.
	 */
	private void startShareActivity(){
		startActivity(new Intent(this, InputSinaActivity.class).putExtra("bean", bean).putExtra("type", "hotel"));
	}

	/**
	 * Inflates the menu, keeps the star item and then requests the hotel detail, so starMenu
	 * exists before onResponse sets its icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hotel, menu);
		starMenu = menu.findItem(R.id.activity_hotel_menu_star);
		Map<String, String> params = new HashMap<String, String>();
		params.put("hotel_id", getIntent().getStringExtra(EXTRA_ID));
		//如果用户已登录把access_token传进去
		if(XTravel.getAppLoginState() && XTravel.getUserData()!=null){
			params.put("access_token", XTravel.getUserData().getToken());
		}
		// The activity is the ResponseListener here, and onResponse parses the reply.
		executeRequest("https://api.v3.hotelguide.example//hotel/detail", params);
		return true;
	}

	/**
	 * Handles up navigation, the wish star and share; any other item falls through to the
	 * superclass and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
			//收藏按钮
		case R.id.activity_hotel_menu_star:
			// A guest is sent to login and the star state stays as it is.
			if(!XTravel.getAppLoginState()){
				Intent intent = new Intent(HotelInfoActivity.this, LoginActivity.class);
				startActivity(intent);
				break;
			}
			// Until the detail reply has come, the hotel and its wish state are unknown, so the
			// star does nothing yet.
			if(bean == null){
				break;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("access_token", XTravel.getUserData().getToken());
			params.put("hotel_id", bean.id);
			final String loadText;
			// The request type follows the current state: true sends "cancel" and false sends
			// "collect", each with its own loading text.
			if(isFavorite){
				params.put("type", "cancel");
				loadText = "取消收藏中";
			}else{
				params.put("type", "collect");
				loadText = "收藏中";
			}
			XTravel.requestNet("https://api.v3.hotelguide.example/"+XTravel.ACCOUNT_WISH_URL, params, loadText, this, new XTravel.RemoteCallback() {
				@Override
				public void getStringResponse(String response) {
					// Only status 200 changes anything: the flag is flipped and the icon updated
					// to match. Any other status leaves both as they were. The flip reads
					// isFavorite when the reply arrives, not the type that was sent.
					if(JSONUtils.getInt(response, "status", 0) == 200){
						if(isFavorite){
							isFavorite = false;
							starMenu.setIcon(R.drawable.btn_wish_normal);
						}else{
							isFavorite = true;
							starMenu.setIcon(R.drawable.btn_wish_pressed);
						}
					}
				}
			});
			break;
		//分享按钮
		case R.id.activity_hotel_menu_share:
			// The share window needs the content view and the hotel, both made by the detail reply.
			if(bean != null){
				showShareWindow(findViewById(R.id.activity_hotel_info));
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Handles taps on header and footer views registered with this activity and on the share
	 * window buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//点击酒店图片进酒店图片列表
		case R.id.activity_hotel_info_pic_layout:
		case R.id.activity_hotel_info_pic:
		case R.id.activity_hotel_info_pic_btn:
			// The cover picture, the cover layout and the count button all open the gallery with
			// every collected picture URL.
			startActivity(new Intent(HotelInfoActivity.this, HotelPicActivity.class).putStringArrayListExtra("pics", (ArrayList<String>) picList));
			break;
		case R.id.activity_hotel_info_static_map_layout:
			// Passes the coordinates set by onResponse; the footer holding this layout is only
			// built there.
			startActivity(new Intent(this, MapActivity.class).putExtra("lat", markerLatLng.latitude).putExtra("lng", markerLatLng.longitude));
			break;
		case R.id.activity_hotel_info_jump_layout:
			// Plays the tap animation and opens the web page for the hotel code from the reply.
			v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topitem_in));
			startActivity(new Intent(this, WebActivity.class).putExtra("code", bean.code));
			break;
		case R.id.window_layout_share_sina_btn:
			shareWindow.dismiss();
			// With a valid token the compose screen opens at once; otherwise SSO authorization
			// runs, and AuthListener continues to the compose screen on success.
			if (sinaToken.isSessionValid()) {
				startShareActivity();
			}else {
				ssoHandler = new SsoHandler(this, wbAuth);
				ssoHandler.authorize(new AuthListener());
			}
			
			break;
		//分享微信好友
		case R.id.window_layout_share_friend_btn:
			shareWindow.dismiss();
			// The app is registered again before each share.
			wxapi.registerApp("YOUR_WECHAT_APP_ID");
			// The shared image is the bitmap currently shown in the cover image view, none before it has loaded.
			XTravel.shareWeChat(wxapi, 1, bean.name, bean.tagline, hotelInfoPicImageView.getDrawable() == null ? null : ((BitmapDrawable)hotelInfoPicImageView.getDrawable()).getBitmap(),
					getIntent().getStringExtra(EXTRA_ID),"http://m.hotelguide.example/share/hotel?hotel_id=");
			break;
		//分享朋友圈
		case R.id.window_layout_share_wechat_btn:
			shareWindow.dismiss();
			wxapi.registerApp("YOUR_WECHAT_APP_ID");
			// Same call as the friend share above except that the second argument is 0 instead of
			// 1.
			XTravel.shareWeChat(wxapi, 0, bean.name, bean.tagline, hotelInfoPicImageView.getDrawable() == null ? null : ((BitmapDrawable)hotelInfoPicImageView.getDrawable()).getBitmap(),
					getIntent().getStringExtra(EXTRA_ID),"http://m.hotelguide.example/share/hotel?hotel_id=");
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the whole page from the detail reply. Every scalar is read with a default, so a
	 * missing key gives an empty string instead of an exception. The Bean is filled before any
	 * view is built, and the list adapter is attached last, after headers, footer and experience
	 * rows.
	 */
	@Override
	public void onResponse(String response) {
		LogUtils.LOGD(HotelInfoActivity.class, "设施："+response);
		String jsonData = JSONUtils.getString(response, "data", "");
		//获取数据
		String idStr = JSONUtils.getString(jsonData, "hotel_id", "");
		String codeStr = JSONUtils.getString(jsonData, "hotel_code", "");
		String titleStr = JSONUtils.getString(jsonData, "hotel_name", "");
		String taglineStr = JSONUtils.getString(jsonData, "tagline", "");
		String addressStr = JSONUtils.getString(jsonData, "address", "");
		String phoneStr = JSONUtils.getString(jsonData, "tel", "");
		String latStr = JSONUtils.getString(jsonData, "lat", "");
		String lngStr = JSONUtils.getString(jsonData, "lon", "");
		// Both lat and lon must be present to use the hotel's position; if either is empty the
		// fixed default is used. A non-numeric value makes Double.valueOf throw.
		if(!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lngStr)){
			double lat = Double.valueOf(latStr);
			double lng = Double.valueOf(lngStr);
			markerLatLng = new LatLng(lat, lng);
		}else{
			markerLatLng = new LatLng(34.341568, 108.940174);//默认经纬度
		}
		String descriptionStr = JSONUtils.getString(jsonData, "description", "");
		JSONUtils.getString(jsonData, "low_rate", "");
		String picStr = JSONUtils.getString(jsonData, "cover", "");
		String addressHintStr = JSONUtils.getString(jsonData, "province_name", "");
		// The wish field is read as a string with default "0": "1" gives true, any other number
		// gives false, and non-numeric text throws NumberFormatException.
		isFavorite = Integer.valueOf(JSONUtils.getString(jsonData, "wish", "0"))==1;
		if(isFavorite){
			starMenu.setIcon(R.drawable.btn_wish_pressed);
		}else{
			starMenu.setIcon(R.drawable.btn_wish_normal);
		}
		//酒店设施
		JSONArray facilityArray = JSONUtils.getJSONArray(jsonData, "facility_all", null);
		JSONArray facilityJSONArray = null;
		JSONArray serveJSONArray = null;
		JSONArray roomJSONArray = null;
		if (facilityArray != null) {
			try {
				facilityJSONArray = facilityArray.getJSONArray(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				serveJSONArray = facilityArray.getJSONArray(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				roomJSONArray = facilityArray.getJSONArray(2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		//酒店落地体验
		JSONArray experienceJSONArray = JSONUtils.getJSONArray(jsonData, "practice", null);
		//酒店照片
		JSONArray picJSONArray = JSONUtils.getJSONArray(jsonData, "pics", null);
		//特色房型
		JSONUtils.getJSONArray(jsonData, "products", null);
				
		//保存到bean中，做分享数据
		bean = new Bean();
		// These fields are what sharing, the web link and the wish request read later.
		bean.pic = picStr;
		bean.name = titleStr;
		bean.phone = phoneStr;
		bean.id = idStr;
		bean.code = codeStr;
		bean.tagline = taglineStr;
		
		//标题或头部，其布局是静态写死的
		View headerView = getLayoutInflater().inflate(R.layout.activity_hotel_info_header_layout, null);
		View actionBarHeaderView = getLayoutInflater().inflate(R.layout.activity_hotel_info_action_bar_header_layout, null);
		//酒店特殊设施
		LinearLayout facilityLayout = (LinearLayout)headerView.findViewById(R.id.activity_hotel_info_facility_layout);
		
		// The header shows at most three special facilities: a length of 5 gives n=3, a length of
		// 4 gives n=3, and a length of 2 gives n=2.
		if(facilityJSONArray!=null && facilityJSONArray.length()>0){
			int n;
			if(facilityJSONArray.length()>=4){
				n=3;
			}else{
				n=facilityJSONArray.length();
			}
			for(int i=0;i< n;i++){
				try {
					JSONObject dataJson = facilityJSONArray.getJSONObject(i);
					// facility_id comes as a string. An item that fails to parse is skipped with a
					// stack trace. An id outside 1–15 still adds an item, but with no text or
					// icon.
					int facility_id = Integer.valueOf(dataJson.getString("facility_id"));
					View view = getLayoutInflater().inflate(R.layout.activity_hotel_info_special_item, null);
					TextView facilityItemButton = (TextView)view.findViewById(R.id.activity_hotel_info_facility_item_icons);
					switch (facility_id) {
					case 1:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon004, "米其林餐厅");
						break;
					case 2:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon007, "高尔夫");
						break;
					case 3:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon014, "水疗spa");
						break;
					case 4:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon008, "露天温泉");
						break;
					case 5:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon012, "游泳池");
						break;
					case 6:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon015, "户外瑜伽");
						break;
					case 7:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon011, "花园院落");
						break;
					case 8:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon013, "酒吧");
						break;
					case 9:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon005, "休闲书吧");
						break;
					case 10:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon006, "健身中心");
						break;
					case 11:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon010, "儿童乐园");
						break;
					case 12:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon009, "按摩浴缸");
						break;
					case 13:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon001, "饕餮美食");
						break;
					case 14:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon016, "免费停车场");
						break;
					case 15:
						setTextDrawable(facilityItemButton, R.drawable.facilities_icon003, "无线网络");
						break;
					default:
						break;
					}
					facilityLayout.addView(view);
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// The "more" item is added only if the services or room array exists. The click
			// listener is set on the whole facility row, not only on that item.
			if (serveJSONArray != null || roomJSONArray != null) {
				View view = getLayoutInflater().inflate(R.layout.activity_hotel_info_special_item, null);
				facilityLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each time, the window content is replaced after show(), because
						// AlertDialog installs its own layout when shown. A fresh layout and
						// adapter are built on every tap.
						if (facilityMoreDialog == null) {
							facilityMoreDialog = new AlertDialog.Builder(HotelInfoActivity.this).create();
						}
						facilityMoreDialog.show();
						facilityMoreDialog.getWindow().setContentView(
								getLayoutInflater().inflate(R.layout.window_layout_hotel_info_facility,null)
							);
						facilityMoreDialog.getWindow().findViewById(R.id.window_layout_hotel_info_facility_dismiss)
								.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								facilityMoreDialog.dismiss();
							}
						});
						ExpandableListView listView = (ExpandableListView) facilityMoreDialog.getWindow().findViewById(R.id.window_layout_hotel_info_facility_list);
						FacilityListAdapter adapter=new FacilityListAdapter(facilityArray);
						listView.setAdapter(adapter);
						// Every category group is expanded so all grids show at once.
						for(int i=0;i<adapter.getGroupCount();i++){
							listView.expandGroup(i);
						}
					}
				});
				setTextDrawable((TextView) view.findViewById(R.id.activity_hotel_info_facility_item_icons), R.drawable.facilities_more,  "查看更多");
				facilityLayout.addView(view);
			}
		}
		if (picJSONArray != null && picJSONArray.length()>0) {
			TextView picNumButton = (TextView) actionBarHeaderView.findViewById(R.id.activity_hotel_info_pic_btn);
			// The count comes from the array length, so it includes entries whose "pic" later
			// fails to parse.
			picNumButton.setText(String.valueOf(picJSONArray.length()));//酒店图片数量 
			for(int i=0;i<picJSONArray.length();i++){
				try {
					// URLs are appended to the list; an entry without "pic" is skipped.
					picList.add(picJSONArray.getJSONObject(i).getString("pic"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		//设置数据
		//标题
		TextView titleTextView = (TextView) headerView.findViewById(R.id.activity_hotel_info_title);
		titleTextView.setText(titleStr);
		//地图提示
		TextView mapHintTextView = (TextView) headerView.findViewById(R.id.activity_hotel_info_map_hint);
		mapHintTextView.setText(addressHintStr);
		
		//酒店大图
		hotelInfoPicImageView = (ImageView) actionBarHeaderView.findViewById(R.id.activity_hotel_info_pic);
		XTravel.displayImage(picStr, hotelInfoPicImageView);
		ImageView imageViewGray=(ImageView) headerView.findViewById(R.id.activity_hotel_info_pic_gray);
		if (picList != null && 
				picList.size()>0) {
			// The grey header picture loads the first gallery URL. On success it is replaced by a
			// grayscale copy of the loaded bitmap; on error the view is left as Picasso leaves it.
			Picasso.with(this).load(picList.get(0)).into(imageViewGray,
					new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					imageViewGray.setImageBitmap(XTravel.toGrayscale(((BitmapDrawable)imageViewGray.getDrawable()).getBitmap()));
				}
				@Override
				public void onError() {
				}
			});
		}
		TextView pic_gray_intro_TextView=(TextView) headerView.findViewById(R.id.activity_hotel_info_pic_gray_title);
		pic_gray_intro_TextView.setText(taglineStr);
		
		//酒店介绍
		TextView introTextView = (TextView) headerView.findViewById(R.id.activity_hotel_info_description);
		// Leading and trailing whitespace of the description is dropped.
		introTextView.setText(descriptionStr.trim());
		
		//action bar
		FadingActionBarHelper helper = new FadingActionBarHelper()
				.actionBarBackground(R.drawable.topbar)
				.headerView(actionBarHeaderView).contentLayout(R.layout.activity_hotel_info_test);
		// The content view is first created here, so views looked up with findViewById, such as
		// the list and the share window anchor, exist only after a reply.
		setContentView(helper.createView(this));
		helper.initActionBar(this);
		
		//体验
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 is the header view added below, so a tap on the header opens the
				// gallery; experience rows are not handled here.
				if(position == 0){
					startActivity(new Intent(HotelInfoActivity.this, HotelPicActivity.class).putStringArrayListExtra("pics", (ArrayList<String>) picList));
				}
			}
		});
		
		View footerView = getLayoutInflater().inflate(R.layout.activity_hotel_info_footer_layout, null);
		// Both footer rows route their clicks to onClick.
		footerView.findViewById(R.id.activity_hotel_info_static_map_layout).setOnClickListener(this);
		footerView.findViewById(R.id.activity_hotel_info_jump_layout).setOnClickListener(this);
		//静态地图
		ImageView map = (ImageView) footerView.findViewById(R.id.activity_hotel_info_static_map);
		XTravel.displayImage(XTravel.getStaticMapUrl(markerLatLng), map);
		TextView addressTextView = (TextView) footerView.findViewById(R.id.activity_hotel_info_static_map_address);
		addressTextView.setText(addressStr);
		
		// The header and footer are added before setAdapter, which older Android versions require
		// for header and footer views.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		
		
		//落地体验
		if(experienceJSONArray != null && experienceJSONArray.length()>0){
			for(int i=0;i<experienceJSONArray.length();i++){
				try {
					JSONObject experienceJSON = experienceJSONArray.getJSONObject(i);
					// getString throws when a key is missing, which skips that experience;
					// addExperience also drops rows with an empty name or picture.
					experienceAdapter.addExperience(
							experienceJSON.getString("practice_name"), 
							experienceJSON.getString("pic"),
							experienceJSON.getString("description"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		listView.setAdapter(experienceAdapter);
	}
	/**
	 * The wish state is set as the result before super.onBackPressed finishes the activity, so the
	 * caller can update its own star.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, isFavorite));
		super.onBackPressed();
	}

	/**
	 * Puts the icon above the text at the drawable's intrinsic size.
	 */
	private void setTextDrawable(TextView textView, int resID, String text) {
		textView.setText(text);
		textView.setCompoundDrawablesWithIntrinsicBounds(
				null,
				getResources().getDrawable(resID),
				null, null);
	}
	/**
	 * Forwards to the SSO handler only after a Weibo authorization has started, so the handler can
	 * finish and call AuthListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO 授权回调
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	/**
	 * Unregisters the WeChat app when the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wxapi != null) {
			wxapi.unregisterApp();
		}
	}

	/**
	 * Same as the other setTextDrawable, but resources come from the given context; the nested
	 * grid adapter passes its parent's context.
	 */
	private void setTextDrawable(Context context,TextView textView, int drawableId, String text) {
		textView.setText(text);
		textView.setCompoundDrawablesWithIntrinsicBounds(
				null,
				context.getResources().getDrawable(drawableId),
				null,
				null
				);
	}
	/**
	 * On a valid token it stores the token in the app and continues to the compose screen; on an
	 * invalid token, an error or a cancel it only shows a toast.
	 */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			sinaToken = Oauth2AccessToken.parseAccessToken(values);
			if (sinaToken.isSessionValid()) {
				// 保存 Token
				XTravel.setSinaToken(sinaToken);
				startShareActivity();
			} else {
				Toast.makeText(XTravel.instance, "获取授权失败",Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(XTravel.instance, "获取授权失败 :" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(XTravel.instance, "取消授权", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each group is one of the facility_all sub-arrays, and each non-empty group has exactly one
	 * child, a grid holding all of its items.
	 */
	private class FacilityListAdapter extends BaseExpandableListAdapter{
		private JSONArray jsonArray;
		
		public FacilityListAdapter(JSONArray jsonArray){
			this.jsonArray=jsonArray;
		}
		@Override
		public int getGroupCount() {
			return jsonArray!=null?jsonArray.length():0;
		}

		/**
		 * For example, [[a,b],[],[c]] gives child counts 1, 0 and 1; an index that is not an array
		 * gives 0.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			if (jsonArray != null) {
				try {
					if(jsonArray.getJSONArray(groupPosition).length()>0){
						count = 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.window_layout_hotel_info_facility_group, null);
			}
			TextView group=(TextView) convertView.findViewById(R.id.window_layout_hotel_info_facility_group);
			// Group titles follow position 0 to 2; a later position gets no title set here.
			switch(groupPosition){
			case 0:
				group.setText("特色设施");
				break;
			case 1:
				group.setText("酒店服务");
				break;
			case 2:
				group.setText("房间设施");
				break;
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.window_layout_hotel_info_facility_child, null);
			}
			final FuckGridView gridView = (FuckGridView) convertView.findViewById(R.id.window_layout_hotel_info_facility_child);
			try {
				// A new grid adapter is built for the group's array each time the child view is
				// bound.
				gridView.setAdapter(new ChildAdapter(jsonArray.getJSONArray(groupPosition)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * One grid cell per facility object in a single group array.
		 */
		public class ChildAdapter extends BaseAdapter{
			private JSONArray jsonArray;
			public ChildAdapter(JSONArray jsonArray){
				this.jsonArray=jsonArray;
			}
			@Override
			public int getCount() {
				// The count is the number of objects in the group array.
				return jsonArray.length();
			}

			@Override
			public JSONObject getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if(convertView==null){
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.window_layout_hotel_info_facility_child_item, null);
				}
				final TextView icon = (TextView)convertView.findViewById(R.id.window_layout_hotel_info_facility_child_item_icon);
				try {
					JSONObject json=jsonArray.getJSONObject(position);
					// Ids 1–15 are special facilities, 100–109 services and 200–209 room
					// facilities. A missing id comes back as null, and Integer.valueOf then throws
					// NumberFormatException, which is caught below.
					String facility_id=JSONUtils.getString(json, "facility_id", null);
					switch (Integer.valueOf(facility_id)) {
					case 1:
						setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon004, "米其林餐厅");
								break;
							case 2:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon007, "高尔夫");
								break;
							case 3:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon014, "水疗spa");
								break;
							case 4:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon008, "露天温泉");
								break;
							case 5:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon012, "游泳池");
								break;
							case 6:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon015, "户外瑜伽");
								break;
							case 7:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon011, "花园院落");
								break;
							case 8:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon013, "酒吧");
								break;
							case 9:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon005, "休闲书吧");
								break;
							case 10:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon006, "健身中心");
								break;
							case 11:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon010, "儿童乐园");
								break;
							case 12:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon009, "按摩浴缸");
								break;
							case 13:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon001, "饕餮美食");
								break;
							case 14:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon016, "免费停车场");
								break;
							case 15:
								setTextDrawable(parent.getContext(), icon, R.drawable.facilities_icon003, "无线网络");
								break;
							//服务设施 100~109
							case 100:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon001, "接机服务");
								break;
							case 101:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon002, "管家服务");
								break;
							case 102:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon003, "送餐服务");
								break;
							case 103:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon004, "儿童看护");
								break;
							case 104:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon005, "租车服务");
								break;
							case 105:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon006, "洗衣服务");
								break;
							case 106:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon007, "行李寄存");
								break;
							case 107:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon008, "ATM机");
								break;
							case 108:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon009, "票务服务");
								break;
							case 109:
								setTextDrawable(parent.getContext(), icon, R.drawable.serve_icon010, "无障碍通道");
								break;
							//房间设施
							case 200:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon001, "Ipod播放器");
								break;
							case 201:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon002, "迷你酒吧");
								break;
							case 202:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon003, "遥控窗帘");
								break;
							case 203:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon004, "浴缸");
								break;
							case 204:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon005, "吹风机");
								break;
							case 205:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon006, "保险箱");
								break;
							case 206:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon007, "小冰箱");
								break;
							case 207:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon008, "咖啡机");
								break;
							case 208:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon009, "熨斗");
								break;
							case 209:
								setTextDrawable(parent.getContext(), icon, R.drawable.room_icon010, "无烟房");
								break;
						default:
							break;
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
				return convertView;
			}
		}
	}
	/**
	 * Holds the experience rows built from the reply's "practice" array.
	 */
	private class ExperienceListAdapter extends BaseAdapter{
		
		private List<Bean> experienceList = new ArrayList<Bean>();

		@Override
		public int getCount() {
			return experienceList.size();
		}

		@Override
		public Object getItem(int position) {
			return experienceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.activity_hotel_info_experience_item, null);
				// Listeners are attached only when a row view is first inflated and are kept when
				// the view is reused. A tap animates the inner layout.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.findViewById(R.id.activity_hotel_info_experience_item_layout).startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.topitem_in));
					}
				});
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returning false leaves the long click unconsumed, so the animation does
						// not block other handling.
						v.startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.topitem_in));
						return false;
					}
				});
			}
			Bean bean = experienceList.get(position);
			ImageView img = (ImageView) convertView.findViewById(R.id.activity_hotel_info_experience_item_pic);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.activity_hotel_info_experience_item_title);
			titleTextView.setText(bean.name);
			TextView introTextView = (TextView) convertView.findViewById(R.id.activity_hotel_info_experience_item_content);
			// The introduction line is hidden when the text is empty and shown again for rows that
			// have text.
			if(!TextUtils.isEmpty(bean.introduction)){
				introTextView.setText(bean.introduction);
				introTextView.setVisibility(View.VISIBLE);
			}else{
				introTextView.setVisibility(View.GONE);
			}
			XTravel.displayImage(bean.pic, img);
			return convertView;
		}
		/**
		 * A row is added only when both title and picture are non-empty; the introduction may be
		 * empty. Each add notifies the list.
		 */
		public void addExperience(String title,String pic,String intro){
			if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(pic)){
				Bean b = new Bean();
				b.name = title;
				b.introduction = intro;
				b.pic = pic;
				experienceList.add(b);
				notifyDataSetChanged();
			}
		}
	}
}
