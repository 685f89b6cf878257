/*
 * Hosts the main screen: a fragment container that starts on a ChoiceFragment, plus a left drawer
 * whose header shows the logged-in user or a login prompt and whose entries open orders, wish
 * list, messages and settings. At creation it starts AMap locating; the first fix is stored
 * through XTravel and ends locating, and a two-minute handler timeout ends it if no fix arrives.
 * Login state, profile fields and the unread-message dot are read from XTravel on every onResume,
 * and a static XTravel listener updates the dot between resumes. A second back press within two
 * seconds is needed to leave.
 */
package com.zenrotro.xtravel;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.zenrotro.xtravel.model.User;
import com.zenrotro.xtravel.ui.LoginActivity;
import com.zenrotro.xtravel.ui.MessageActivity;
import com.zenrotro.xtravel.ui.OrderListActivity;
import com.zenrotro.xtravel.ui.PersonDetailActivity;
import com.zenrotro.xtravel.ui.SettingActivity;
import com.zenrotro.xtravel.ui.WishListActivity;
import com.zenrotro.xtravel.ui.fragment.ChoiceFragment;
import com.zenrotro.xtravel.ui.view.ActionBarDrawerToggle;
import com.zenrotro.xtravel.ui.view.DrawerArrowDrawable;
import com.zenrotro.xtravel.ui.view.RoundedImageView;
import com.zenrotro.xtravel.util.GetResourceUtil;

/**
 * Serves as click listener for the drawer entries, as the timeout Runnable posted on handler, and
 * as the AMap location listener.
 */
public class MainActivity extends FragmentActivity implements
		View.OnClickListener, Runnable, AMapLocationListener {

	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long exitTime = 0;
	/**
	 * Request code passed when the settings screen is started for a result.
	 */
	public static final int SETTING_NUMBER = 0x000c;
	public static final int JUST_THIS_BACK_NUMBER = 0x000a;
	/**
	 * Request code passed when the wish list is started for a result.
	 */
	public static final int WISH_LIST_NUMBER = 0x000b;

	private LocationManagerProxy locationManager;
	/**
	 * Stays null until the first non-null fix arrives, which is how run() tells whether the
	 * timeout should stop locating.
	 */
	private AMapLocation aMapLocation;
	/**
	 * Created on the main thread, so the posted timeout runs there too.
	 */
	private Handler handler = new Handler();

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerArrowDrawable drawerArrow;

	/**
	 * The left drawer.
	 */
	private View leftDrawer;

	private TextView mWishListTv;
	private TextView mSettingTv;
	private TextView mOrderTv;

	private RoundedImageView mHeadIv;
	private TextView nameTv;
	private TextView addressTv;

	private ImageView remindIv;

	private TextView msgTv;

	private LinearLayout loginLy;
	private LinearLayout noLoginLy;

	private XTravel.ReceiveMsgListener receiveMsgListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Runs before the drawer is set up and also starts locating and posts the timeout.
		initView();

		// False keeps the first fragment off the back stack, so back never pops to an empty
		// container.
		replaceFragment(new ChoiceFragment(), false);

		drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);
		leftDrawer = findViewById(R.id.activity_main_left_drawer);
		leftDrawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// consume clicks so they don't reach the views below
			}
		});
		// Forcing left-to-right keeps the arrow drawn the same way for every layout direction.
		drawerArrow = new DrawerArrowDrawable(MainActivity.this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				drawerArrow, R.string.app_name, R.string.app_name) {

			// This method called when drawer closed.
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			// This method called when drawer opened.
			public void onDrawerOpened(View drawerView) {
				XTravel.setActionBarTranslation(true, MainActivity.this);
				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		// This listener sits in a static field, so each new MainActivity replaces the previous
		// one, and onDestroy clears it unless a newer one took its place. The dot is updated only
		// while logged in; when logged out it keeps its last visibility until onResume.
		XTravel.receiveMsgListener = receiveMsgListener = new XTravel.ReceiveMsgListener() {

			@Override
			public void onReceive() {
				if (XTravel.getAppLoginState()) {
					if (XTravel.isHasNoReadMessage()) {
						remindIv.setVisibility(View.VISIBLE);
					} else {
						remindIv.setVisibility(View.GONE);
					}
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopLocation();
		// Clears the shared listener only if it is still this instance's, so a newer
		// MainActivity's listener survives this one being destroyed.
		if (XTravel.receiveMsgListener == receiveMsgListener)
			XTravel.receiveMsgListener = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Init the action bar and the views, and start locating.
	 */
	private void initView() {
		// Home-as-up plus home button enabled makes the icon deliver android.R.id.home, which
		// onOptionsItemSelected turns into a drawer toggle.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(
				GetResourceUtil.getDrawable(R.drawable.shijieguan_logo));
		getActionBar().setTitle("");

		mWishListTv = (TextView) findViewById(R.id.activity_main_tv_wish);
		mSettingTv = (TextView) findViewById(R.id.activity_main_tv_setting);
		mOrderTv = (TextView) findViewById(R.id.activity_main_tv_order);
		nameTv = (TextView) findViewById(R.id.activity_main_name);
		addressTv = (TextView) findViewById(R.id.activity_main_address);

		remindIv = (ImageView) findViewById(R.id.activity_main_iv_remind);

		msgTv = (TextView) findViewById(R.id.activity_main_tv_msg);

		loginLy = (LinearLayout) findViewById(R.id.activity_main_ly_login);
		noLoginLy = (LinearLayout) findViewById(R.id.activity_main_ly_nologin);

		mHeadIv = (RoundedImageView) findViewById(R.id.activity_main_head);

		loginLy.setOnClickListener(this);
		noLoginLy.setOnClickListener(this);

		mWishListTv.setOnClickListener(this);
		mSettingTv.setOnClickListener(this);
		mOrderTv.setOnClickListener(this);
		findViewById(R.id.activity_main_ly_msg).setOnClickListener(this);

		locationManager = LocationManagerProxy.getInstance(this);
		// Time and distance thresholds of 2000 and 10 are passed to the proxy; results arrive in
		// onLocationChanged(AMapLocation).
		locationManager.requestLocationUpdates("lbs", 2000, 10, this);
		// give up locating if nothing arrives within two minutes
		handler.postDelayed(this, 2 * 60 * 1000);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs after restore so the arrow matches whether the drawer was left open or closed.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Checks visibility rather than open state, so a drawer that is still sliding is
			// closed on a press.
			if (drawerLayout.isDrawerVisible(leftDrawer)) {
				drawerLayout.closeDrawer(leftDrawer);
			} else {
				drawerLayout.openDrawer(leftDrawer);
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			// Example: exitTime 0, press at 10000 ms gives 10000 > 2000, so toast and exitTime =
			// 10000; press at 11500 gives 1500, so onBackPressed runs; press at 14000 gives 2500,
			// so the toast shows again.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				result = true;
			} else {
				onBackPressed();
				result = true;
			}
		} else {
			// Key ups and every other key go to the default handling.
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/** Replace the current fragment to new one.
	 *
	 * The back stack is cleared first.
	 * */
	public void replaceFragment(Fragment showFragment, boolean needAddStack) {
		// Popping with a null name and INCLUSIVE empties the whole back stack before the new
		// fragment goes in.
		getSupportFragmentManager().popBackStackImmediate(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.container, showFragment);
		if (needAddStack)
			transaction.addToBackStack(null);
		// Unlike commit(), this does not throw when called after the state has been saved, but the
		// change may be lost if the activity is restored.
		transaction.commitAllowingStateLoss();
	}

	/** Hide the from fragment and show the to fragment.
	 *
	 * The to fragment is added first if it isn't added yet.
	 */
	public void replaceFragment(Fragment from, Fragment to) {
		// Passing the same instance twice does nothing.
		if (from != to) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// Fragments stay alive and keep their state while hidden; commit() here requires that
			// the activity state has not been saved yet.
			if (to.isAdded()) {
				// 先隐藏当前的Fragment,显示下一个
				transaction.hide(from).show(to).commit();
			} else {
				// 先隐藏当前的Fragment,显示下一个
				transaction.hide(from).add(R.id.container, to).show(to)
						.commit();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_main_ly_login:
			Intent detailIntent = new Intent(this, PersonDetailActivity.class);
			startActivity(detailIntent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		case R.id.activity_main_ly_nologin:
			Intent loginIntent = new Intent(this, LoginActivity.class);
			// Only this entry passes the type extra; the login redirects from orders, wish list
			// and messages start LoginActivity without it and without the fade animation.
			loginIntent.putExtra("type", 1);
			startActivity(loginIntent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		case R.id.activity_main_tv_order:
			if (!XTravel.getAppLoginState()) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				Intent orderIntent = new Intent(this, OrderListActivity.class);
				startActivity(orderIntent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			break;
		case R.id.activity_main_tv_wish:
			if (!XTravel.getAppLoginState()) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				Intent wishIntent = new Intent(this, WishListActivity.class);
				startActivityForResult(wishIntent, WISH_LIST_NUMBER);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			break;
		case R.id.activity_main_ly_msg:
			if (!XTravel.getAppLoginState()) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				Intent msgIntent = new Intent(this, MessageActivity.class);
				startActivity(msgIntent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			break;
		// Settings opens whether or not the user is logged in.
		case R.id.activity_main_tv_setting:
			Intent settingIntent = new Intent(this, SettingActivity.class);
			startActivityForResult(settingIntent, SETTING_NUMBER);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return, so changes made in login, profile or settings screens show up in
		// the drawer header.
		if (XTravel.getAppLoginState()) {
			loginLy.setVisibility(View.VISIBLE);
			noLoginLy.setVisibility(View.GONE);
			User user = XTravel.getUserData();
			// Null user or empty avatar URL falls back to the bundled default avatar.
			if (user != null && !TextUtils.isEmpty(user.getAvatar()))
				XTravel.displayImage(user.getAvatar(), mHeadIv);
			else
				mHeadIv.setImageDrawable(GetResourceUtil
						.getDrawable(R.drawable.avatar));
			if (user != null && !TextUtils.isEmpty(user.getNickname()))
				nameTv.setText(user.getNickname());
			else
				nameTv.setText("未设置昵称");
			// Emptiness is tested on the city code, but the text shows getCityName().
			if (user != null && !TextUtils.isEmpty(user.getCity_code()))
				addressTv.setText("常居地：" + user.getCityName());
			else
				addressTv.setText("常居地：未设置");
			// Refreshing the dot here also corrects it after the receive listener skipped updates
			// while logged out.
			if (XTravel.isHasNoReadMessage()) {
				remindIv.setVisibility(View.VISIBLE);
			} else {
				remindIv.setVisibility(View.GONE);
			}
		} else {
			loginLy.setVisibility(View.GONE);
			noLoginLy.setVisibility(View.VISIBLE);
		}
	}

	private void stopLocation() {
		// Repeat calls skip the proxy, since the field is nulled after the first, and only cancel
		// the timeout again.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destroy();
		}
		locationManager = null;
		// Cancels the pending timeout so run() does not fire after locating already stopped.
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// A fix already triggered stopLocation, which also removed this callback; this check
		// covers only the timeout-without-fix case.
		if (aMapLocation == null)
			stopLocation();
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// The first non-null result is taken as final: locating stops before the city and
		// coordinates are stored.
		if (aMapLocation != null) {
			this.aMapLocation = aMapLocation;
			String cityStr = aMapLocation.getCity();
			stopLocation();
			// Longitude and latitude are stored as strings built by concatenating the doubles with
			// an empty string.
			XTravel.putAddressData(cityStr, aMapLocation.getLongitude() + "",
					aMapLocation.getLatitude() + "");
		}
	}

	/**
	 * Required by the listener interface; only the AMap overload above receives data.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
