/*
 * Lets the user pick a home city from a list read from a raw JSON resource and returns the choice
 * to the caller as "id" (city code) and "name" extras with RESULT_OK. onCreate runs getJson first,
 * which builds the sorted cityList, the letter-to-index map and the located-city fields, and then
 * initView, which builds the lists from that state. The action-bar SearchView switches among four
 * views (full list, history, search results, message text) through the show* methods. Search
 * results and history both display the one shared searchStartList, and history is kept in shared
 * preferences under HISTORY_LIST_NAME.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.model.City;
import com.zenrotro.xtravel.ui.adapter.BaseListAdapter;
import com.zenrotro.xtravel.ui.adapter.ViewHolder;
import com.zenrotro.xtravel.ui.view.Sidebar;
import com.zenrotro.xtravel.util.HanziToPinyin;
import com.zenrotro.xtravel.util.MyComparator;
import com.zenrotro.xtravel.util.SharedPreferencesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择常居地
 */
public class LongLiveActivity extends BaseActivity {
	private ArrayList<City> cityList = new ArrayList<City>();
	private ListView listView;
    private Sidebar sidebar;
    /**
     * Maps each first letter of a city's "other" value to the index of the first city with that
     * letter in the sorted cityList; the sidebar uses it to jump.
     */
    private Map<String, Integer> map = new HashMap<String, Integer>();
    /**
     * Stays empty unless a located address exists; getJson compares it against each city's full
     * name.
     */
    private String cityName = "";
    /**
     * Set only when cityName exactly matches a city in the list; cityId then holds that city's
     * code.
     */
    private boolean isShowHead;
    private String cityId;
    
    private RelativeLayout normalLy;
    private TextView noHistoryTv;
    private ListView searchListView;
    private ListView historyListView;
    /**
     * Backing list for both adapters: it holds history entries or search matches, whichever is
     * currently shown.
     */
    private ArrayList<City> searchStartList = new ArrayList<City>();
    /**
     * Scratch list for "contains" matches, appended after the "starts with" matches.
     */
    private ArrayList<City> searchContainList = new ArrayList<City>();
    private SearchAdapter searchAdapter;
    private SearchAdapter historyAdapter;
    
    private static String HISTORY_LIST_NAME = "HISTORY_LIST_NAME";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_longlive);
		// 使用最近定位的城市名
		if (!TextUtils.isEmpty(XTravel.getAddressData())) {
			cityName = XTravel.getAddressData();			
		}
		// Must run before initView, which reads isShowHead, cityId and map, all filled here.
		getJson();
		initView();
	}

	View footView;
	private void initView(){
		getSupportActionBar().setTitle("选择常居地");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		
		normalLy = (RelativeLayout) findViewById(R.id.normal_ly);
		listView = (ListView) findViewById(R.id.activity_longlive_lv);
		noHistoryTv = (TextView) findViewById(R.id.activity_longlive_nohistory);
		searchListView = (ListView) findViewById(R.id.activity_longlive_lv_search);
		historyListView = (ListView) findViewById(R.id.activity_longlive_lv_history);
		
		footView = getLayoutInflater().inflate(
				R.layout.activity_longlive_searchhistory_footer, null);
		footView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearHistoryList();
			}
		});
		historyListView.addFooterView(footView);
		
		searchAdapter = new SearchAdapter(searchStartList);
		// Both adapters wrap the same searchStartList, so filling it and notifying either adapter
		// refreshes whichever list is visible.
		historyAdapter = new SearchAdapter(searchStartList);
		historyListView.setAdapter(historyAdapter);
		searchListView.setAdapter(searchAdapter);
		
		// The header appears only when the located city was found in the list. Tapping it returns
		// cityId and cityName without touching the search history.
		if (isShowHead) {
			View headView = View.inflate(this, R.layout.activity_longlive_head, null);
			TextView cityNameTv = (TextView) headView.findViewById(R.id.city_name);
			cityNameTv.setText(cityName);
			cityNameTv.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					Intent intent = new Intent();
		    		intent.putExtra("id", cityId);
		    		intent.putExtra("name", cityName);
		    		setResult(RESULT_OK, intent);
		    		finish();
				}
			});
			listView.addHeaderView(headView);
		}
		
		sidebar = (Sidebar) this.findViewById(R.id.activity_longlive_bar);
        sidebar.setListView(listView,map);
        listView.setAdapter(new BaseListAdapter<City>(cityList) {
			public View getView(int position, View convertView, ViewGroup parent) {
				final City city = getItem(position);
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.activity_longlive_item, null);
				}
				TextView cityName = ViewHolder.get(convertView, R.id.city_name);
				TextView cityHead = ViewHolder.get(convertView, R.id.city_head);
				View divider = ViewHolder.get(convertView, R.id.divider);
				cityName.setText(city.getName());
				// Only the first city of each letter group has hasHead set, so the letter heading
				// appears once per group.
				if(city.isHasHead()) {
					cityHead.setVisibility(View.VISIBLE);
					cityHead.setText(city.getOther().substring(0, 1));
				} else {
					cityHead.setVisibility(View.GONE);
				}
				
				//判断下一个城市与当前城市是否同属一个头字母
				if(position<cityList.size()-1 && city.getOther().substring(0, 1).equals(getItem(position + 1).getOther().substring(0, 1))) {
					divider.setVisibility(View.VISIBLE);
				} else {
					divider.setVisibility(View.GONE);
				}
				
				cityName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
			    		intent.putExtra("id", city.getCode());
			    		intent.putExtra("name", city.getName());
			    		setResult(RESULT_OK, intent);
			    		LongLiveActivity.this.finish();
					}
				});
				return convertView;
			}
		});
	}
	
	private void getJson() {
		InputStream is = getResources().openRawResource(R.raw.citys);
		try {
			// Sizes the buffer from available() and reads the whole raw resource in one call
			// before decoding it as UTF-8.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			String json = new String(buffer, "UTF-8");
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				City city = new City();
				city.setName(jsonObject.optString("name"));
				city.setCode(jsonObject.optString("code"));
				// "other" is the target text of the first token HanziToPinyin returns for the
				// name. Sorting, headings and the sidebar map all use it.
				city.setOther(HanziToPinyin.getInstance().get(city.getName()).get(0).target);
				// 对重庆进行特别处理
				if (city.getName().equals("重庆市")) {
					// Replaces the computed value for this city so its first letter is C.
					city.setOther("CHONG");
				}
				cityList.add(city);
			}
		} catch (IOException e) {
			// On a read or parse error, the cities added so far remain; the sort and heading pass
			// below still runs over them.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		MyComparator comparator = new MyComparator();
		// The heading pass below assumes that cities sharing a first letter are adjacent after
		// this sort.
		Collections.sort(cityList, comparator);
		for(int i=0; i<cityList.size(); i++) {
			// For sorted first letters B, B, C: index 0 gets a head and map B→0, index 1 gets
			// none, and index 2 gets a head and map C→2.
			if(i!=0 && cityList.get(i).getOther().substring(0, 1).equals(cityList.get(i-1).getOther().substring(0, 1))) {
				cityList.get(i).setHasHead(false);
			} else {
				cityList.get(i).setHasHead(true);
				map.put(cityList.get(i).getOther().substring(0, 1), i);
			}
			if (cityName.equals(cityList.get(i).getName())) {
				cityId = cityList.get(i).getCode();
				isShowHead = true;
			} 
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.longlive, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		searchItem.collapseActionView();
		searchView.setQueryHint("搜索城市");

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows the stored history, or the no-history message when it is
				// empty. Losing focus returns to the full list.
				if (hasFocus) {
					searchStartList.clear();
					searchContainList.clear();
					if (getHistoryList().size() == 0) {
						showNoHistory();
					} else {
						showHistory();
						searchStartList.addAll(getHistoryList());
						historyAdapter.notifyDataSetChanged();
					}

				} else {
					showNormal();
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; results
				// update on every text change instead.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				searchStartList.clear();
				searchContainList.clear();
				// Clearing the text shows the history again, the same as gaining focus.
				if (TextUtils.isEmpty(newText)) {
					// 显示历史列表
					if (getHistoryList().size() == 0) {
						// 隐藏历史列表 显示没有搜索记录的提示
						showNoHistory();
					} else {
						showHistory();
						searchStartList.addAll(getHistoryList());
						historyAdapter.notifyDataSetChanged();
					}
				} else {
					// 根据关键字过滤出大概和精确的列表
					showSearch();
					for (City city : cityList) {
						// 以关键字开头的
						if (city.getName().startsWith(newText)) {
							searchStartList.add(city);
						} // 含有关键字的
						else if (city.getName().contains(newText)) {
							searchContainList.add(city);
						}
					}
					searchStartList.addAll(searchContainList);
					// With no matches, showNoMatching hides the search list, so the adapter is not
					// notified.
					if (searchStartList.size() == 0) {
						// 无匹配数据
						showNoMatching();
					} else {
						searchAdapter.notifyDataSetChanged();
					}
				}
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
	
	private void clearHistoryList() {
		ArrayList<City> list = getHistoryList();
		// Saves an empty list rather than removing the key, so getHistoryList then returns an
		// empty list.
		list.clear();
		SharedPreferencesUtil.putPreferences(getApplicationContext(), XTravel.PREFERENCE_NAME, HISTORY_LIST_NAME,
				list);
		//清空之后显示没有历史的
		showNoHistory();
	}

	private ArrayList<City> getHistoryList() {		
		ArrayList<City> list = (ArrayList<City>) SharedPreferencesUtil.getPreferences(getApplicationContext(),
				XTravel.PREFERENCE_NAME, HISTORY_LIST_NAME);
		// Nothing stored yet gives null, which becomes an empty list so callers can call size()
		// and addAll() directly.
		if (list == null) {
			list = new ArrayList<City>();			
		}
		return list;
	}

	private void addHistoryList(City city) {
		// Keeps the history newest first and unique by name. Adding F to [A,B,C,D,E] gives
		// [F,A,B,C,D]; adding C gives [C,A,B,D,E].
		ArrayList<City> list = new ArrayList<City>();
		list.addAll(getHistoryList());
		// 判断是否重复出现
		for (City temp : list) {
			// 如果重复了，将该重复元素移除，并将该元素添加到头部
			if (temp.getName().equals(city.getName())) {
				// Returning right after the removal stops the for-each from going on over the
				// changed list.
				list.remove(temp);
				list.add(0, city);
				SharedPreferencesUtil.putPreferences(getApplicationContext(), XTravel.PREFERENCE_NAME, HISTORY_LIST_NAME,
						list);
				return;
			}
		}
		// 不重复，且长度为5的时候，移除最后一个元素
		if (list.size() == 5) {
			// Drops the oldest entry so the list stays at five after the new city is added at the
			// front.
			list.remove(4);
		}
		// 将新元素添加到头部
		list.add(0, city);
		SharedPreferencesUtil.putPreferences(getApplicationContext(), XTravel.PREFERENCE_NAME, HISTORY_LIST_NAME,
				list);
	}

	/**
	 * 显示普通列表
	 */
	private void showNormal() {
		// Each show* method makes one of the four views visible and hides the other three.
		normalLy.setVisibility(View.VISIBLE);
		noHistoryTv.setVisibility(View.GONE);
		searchListView.setVisibility(View.GONE);
		historyListView.setVisibility(View.GONE);
	}

	/**
	 * 显示历史数据列表
	 */
	private void showHistory() {
		normalLy.setVisibility(View.GONE);
		noHistoryTv.setVisibility(View.GONE);
		searchListView.setVisibility(View.GONE);
		historyListView.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示无搜索历史提示
	 */
	private void showNoHistory() {
		normalLy.setVisibility(View.GONE);
		noHistoryTv.setVisibility(View.VISIBLE);
		// noHistoryTv is shared with showNoMatching, so the text is set each time it is shown.
		noHistoryTv.setText("暂无搜索历史");
		searchListView.setVisibility(View.GONE);
		historyListView.setVisibility(View.GONE);
	}

	/**
	 * 显示无匹配数据提示
	 */
	private void showNoMatching() {
		normalLy.setVisibility(View.GONE);
		noHistoryTv.setVisibility(View.VISIBLE);
		noHistoryTv.setText("无匹配数据");
		searchListView.setVisibility(View.GONE);
		historyListView.setVisibility(View.GONE);
	}

	/**
	 * 显示搜索列表
	 */
	private void showSearch() {
		normalLy.setVisibility(View.GONE);
		noHistoryTv.setVisibility(View.GONE);
		searchListView.setVisibility(View.VISIBLE);
		historyListView.setVisibility(View.GONE);
	}

	/**
	 * getView reads searchStartList directly, not its own list, which works only because both
	 * instances were built around that same list.
	 */
	private class SearchAdapter extends BaseListAdapter<City> {

		protected SearchAdapter(ArrayList<City> list) {
			super(list);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_destination_item, null);
			}
			TextView cityName = ViewHolder.get(convertView, R.id.city_name);
			cityName.setText(searchStartList.get(position).getName());
			cityName.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					Intent intent = new Intent();
		    		intent.putExtra("id", searchStartList.get(position).getCode());
		    		intent.putExtra("name", searchStartList.get(position).getName());
		    		// Only cities picked from search or history results are added to history;
		    		// header and full-list picks are not.
		    		addHistoryList(searchStartList.get(position));
		    		setResult(RESULT_OK, intent);
		    		LongLiveActivity.this.finish();
				}
			});
			return convertView;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The home arrow closes the screen with a fade and no result set.
		case android.R.id.home:
			finish();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem searchViewMenuItem = menu.findItem(R.id.menu_search);
		SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();

		// 修改搜索图标
		int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
		ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
		v.setImageResource(R.drawable.btn_search);

		return super.onPrepareOptionsMenu(menu);
	}
}
