/*
 * Shows the details of one room, which arrives as a Parcelable Bean extra. onCreate builds an
 * ExpandableListView whose header holds a ViewPager of pictures, a row of small dot ImageViews
 * (one per picture) and text rows that are filled from the bean or hidden when the field is empty.
 * The pager adapter and the dot array are filled once in onCreate, and onPageSelected then redraws
 * the dots for the shown page. The expandable adapter has a single group with a single child. It
 * keeps the last group view it built so the collapse and expand callbacks can toggle that view's
 * summary tips, so getGroupView must run before either callback.
 */
package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class RoomInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
	/**
	 * Callers must put a Bean under this key, because onCreate reads its fields without a null
	 * check.
	 */
	public static final String EXTRA_BEAN = "bean";
	/**
	 * Created when the field is initialised, so it already exists when onCreate adds pictures and
	 * reads its count to size the dots.
	 */
	private RoomInfoPicAdapter adapter = new RoomInfoPicAdapter();
	private ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter();
	
	/**
	 * Holds one dot per picture, with its length fixed from the adapter count after all pictures
	 * are added. setImageBackground indexes it by page position.
	 */
	private ImageView[] tabs;
	private ViewGroup tabGroup;
	private ExpandableListView expandableList;
	private ViewPager viewPager;
	private Bean bean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Read before any view is filled, since every later step reads this bean.
		bean = getIntent().getParcelableExtra(EXTRA_BEAN);
		setContentView(R.layout.activity_room_info);
		
		expandableList = (ExpandableListView) findViewById(R.id.activity_room_info_expandable);
		// The header is inflated with no parent, so it scrolls as the list's first row.
		View headView = getLayoutInflater().inflate(R.layout.activity_room_info_header, null);
		// The header is added before setAdapter, because older ListView versions reject
		// addHeaderView once an adapter is set.
		expandableList.addHeaderView(headView);

		
		expandableList.setAdapter(expandableListAdapter);
		
		viewPager = (ViewPager) headView.findViewById(R.id.activity_room_info_view_pager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		
		tabGroup = (ViewGroup) headView.findViewById(R.id.activity_room_info_pager_tabs);
		
		// A null list gives zero pages and zero dots.
		if (bean.picList != null) {
			for (String pic : bean.picList) {		
				// Null or empty entries are replaced with a fixed default address. addPic drops
				// empty strings, so without this swap such an entry would yield no page; with it,
				// each entry yields exactly one page.
				if (TextUtils.isEmpty(pic)) {
					adapter.addPic("https://api.travel.example/");
				} else {
					adapter.addPic(pic);
				}
				LogUtils.LOGD(RoomInfoActivity.class, "图片：" + pic);
			}
		}
		
		// Sized only after the loop above, so the dot count equals the page count.
		tabs = new ImageView[adapter.getCount()];
		for ( int i = 0; i < tabs.length ; i++ ) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			tabs[i] = imageView;
			if ( i == 0 ) {
				tabs[i].setBackgroundResource(R.drawable.sale);
			}else {
				tabs[i].setBackgroundResource(R.drawable.sale);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			// Five-pixel margins on each side keep neighbouring dots apart.
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			tabGroup.addView(imageView,lp);
			// With exactly one picture the dot row is hidden. With zero pictures the loop body
			// never runs and the row stays as laid out.
			if (adapter.getCount() == 1) tabGroup.setVisibility(View.GONE);
		}
		
		
		TextView title = (TextView) headView.findViewById(R.id.activity_room_info_title);
		title.setText(bean.name);
		
		TextView price = (TextView) headView.findViewById(R.id.activity_room_info_price);
		price.setText(bean.price);
		
		// Exactly one of the two tips is visible, chosen by hasRoom.
		if (bean.hasRoom) {
			 headView.findViewById(R.id.activity_room_info_tip_wufang).setVisibility(View.GONE);
			 headView.findViewById(R.id.activity_room_info_tip_youfang).setVisibility(View.VISIBLE);
		} else {
			headView.findViewById(R.id.activity_room_info_tip_youfang).setVisibility(View.GONE);
			headView.findViewById(R.id.activity_room_info_tip_wufang).setVisibility(View.VISIBLE);
		}
		
		
		// Each optional row below follows this rule: a null or empty field hides its row instead
		// of showing blank text.
		if (!TextUtils.isEmpty(bean.buffet)) {
			TextView buffet = (TextView) headView.findViewById(R.id.activity_room_info_buffet);
			buffet.setText(bean.buffet);
		} else {
			headView.findViewById(R.id.activity_room_info_buffet).setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(bean.cancel)) {
			TextView cancel = (TextView) headView.findViewById(R.id.activity_room_info_cancel);
			cancel.setText(bean.cancel);
		} else {
			headView.findViewById(R.id.activity_room_info_cancel).setVisibility(View.GONE);
		}
		
		if (bean.wifi !=null && !TextUtils.isEmpty(bean.wifi)) {
			TextView wifi = (TextView) headView.findViewById(R.id.activity_room_info_wifi);
			wifi.setText(bean.wifi);
		} else {
			headView.findViewById(R.id.activity_room_info_wifi).setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(bean.type)) {
			TextView type = (TextView) headView.findViewById(R.id.activity_room_info_bed);
			type.setText(bean.type);
		} else {
			headView.findViewById(R.id.activity_room_info_bed).setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(bean.area)) {
			TextView area = (TextView) headView.findViewById(R.id.activity_room_info_area);
			// A suffix is appended, so an area of "25" shows as "25平米".
			area.setText(bean.area + "平米");
		} else {
			headView.findViewById(R.id.activity_room_info_area).setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(bean.floor)) {
			TextView floor = (TextView) headView.findViewById(R.id.activity_room_info_floor);
			floor.setText(bean.floor + "层");
		} else {
			headView.findViewById(R.id.activity_room_info_floor).setVisibility(View.GONE);
		}

		
	}
	
	
	/**
	 * Called from onPageSelected. It visits every dot, giving the dot at the selected position one
	 * background and all the others another.
	 */
	private void setImageBackground(int selectedPosition) {
		for(int i=0; i<tabs.length; i++){
			if(i == selectedPosition){
				tabs[i].setBackgroundResource(R.drawable.sale);
			}else{
				tabs[i].setBackgroundResource(R.drawable.sale);
			}
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean result = false;
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	
	/**
	 * Has a fixed size of one group and one child, and everything it shows comes from the
	 * activity's bean.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		/**
		 * Holds the last view returned by getGroupView and is read by onGroupCollapsed and
		 * onGroupExpanded. It is null until the first group view is built.
		 */
		private View groupView;
		
		@Override
		public int getGroupCount() { return 1;}

		@Override
		public int getChildrenCount(int groupPosition) { return 1;}

		@Override
		public Object getGroup(int groupPosition) { return groupPosition;}

		@Override
		public Object getChild(int groupPosition, int childPosition) { return childPosition;}

		/**
		 * Constant ids work here because there is only one group and one child, and hasStableIds
		 * is false.
		 */
		@Override
		public long getGroupId(int groupPosition) { return 0;}

		@Override
		public long getChildId(int groupPosition, int childPosition) { return 0;}

		@Override
		public boolean hasStableIds() { return false;}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_room_info_expandable_group, null);
			}
			// This method only hides tips for absent fields. Making them visible again is left to
			// onGroupCollapsed.
			if (TextUtils.isEmpty(bean.gift)) {
				convertView.findViewById(R.id.activity_room_info_expandable_group_tip_youli).setVisibility(View.GONE);
			}
			
			if (TextUtils.isEmpty(bean.other)) {
				convertView.findViewById(R.id.activity_room_info_expandable_group_tip_qita).setVisibility(View.GONE);
			}
			
			if (!bean.confirmation) {
				convertView.findViewById(R.id.activity_room_info_expandable_group_tip_queren).setVisibility(View.GONE);
			}
			
			// Stored so the expand and collapse callbacks can reach this exact view.
			groupView = convertView;
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// The child sets every view to VISIBLE or GONE in both branches, so a reused
			// convertView never keeps state left from an earlier bind.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_room_info_expandable_child,null);
			}
			
			TextView gift = (TextView) convertView.findViewById(R.id.activity_room_info_gift);
			
			if (TextUtils.isEmpty(bean.gift)) {
				convertView.findViewById(R.id.activity_room_info_tip_youli).setVisibility(View.GONE);
				gift.setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.activity_room_info_tip_youli).setVisibility(View.VISIBLE);
				gift.setVisibility(View.VISIBLE);
				gift.setText(bean.gift);
			}
			
			TextView other = (TextView) convertView.findViewById(R.id.activity_room_info_tip_qita);
			
			// The "other" text is written into the hint view, while the qita view itself only has
			// its visibility toggled.
			if (TextUtils.isEmpty(bean.other)) {
				other.setVisibility(View.GONE);
				convertView.findViewById(R.id.activity_room_info_tip_qita_hint).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.activity_room_info_tip_qita_hint).setVisibility(View.VISIBLE);
				other.setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.activity_room_info_tip_qita_hint)).setText(bean.other);
			}
			
			if (!bean.confirmation) {
				convertView.findViewById(R.id.activity_room_info_tip_queren_layout).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.activity_room_info_tip_queren_layout).setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) { return true;}
		
		@Override
		public void onGroupCollapsed(int groupPosition) {
			
			groupView.findViewById(R.id.activity_room_info_expandable_group_indicator).setBackgroundResource(R.drawable.sale);
			
			if (!TextUtils.isEmpty(bean.gift)) {
				groupView.findViewById(R.id.activity_room_info_expandable_group_tip_youli).setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(bean.other)) {
				groupView.findViewById(R.id.activity_room_info_expandable_group_tip_qita).setVisibility(View.VISIBLE);
			}
			if (bean.confirmation) {
				groupView.findViewById(R.id.activity_room_info_expandable_group_tip_queren).setVisibility(View.VISIBLE);
			}
			LogUtils.LOGD(RoomInfoActivity.class, "onGroupCollapsed()");
		}
		
		@Override
		public void onGroupExpanded(int groupPosition) {
			groupView.findViewById(R.id.activity_room_info_expandable_group_tip_youli).setVisibility(View.GONE);
			groupView.findViewById(R.id.activity_room_info_expandable_group_tip_youli).setVisibility(View.GONE);
			groupView.findViewById(R.id.activity_room_info_expandable_group_tip_qita).setVisibility(View.GONE);
			groupView.findViewById(R.id.activity_room_info_expandable_group_tip_queren).setVisibility(View.GONE);
			
			groupView.findViewById(R.id.activity_room_info_expandable_group_indicator).setBackgroundResource(R.drawable.sale);
			LogUtils.LOGD(RoomInfoActivity.class, "onGroupExpanded()");
		}
	}
	
	/**
	 * Supplies the pager pages. Each page is a fresh ImageView, cropped to fill and loaded through
	 * XTravel.displayRoomBigImage.
	 */
	private class RoomInfoPicAdapter extends PagerAdapter {
		private List<String> picList = new ArrayList<String>();
		@Override
		public int getCount() { return picList.size();}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		   // The object is the ImageView returned by instantiateItem, so removing it undoes the
		   // addView.
		   container.removeView((View)object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
		   ImageView img = new ImageView(container.getContext());
		   img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		   XTravel.displayRoomBigImage(picList.get(position), img);
		
		   container.addView(img);
		   return img;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) { return (view == object);}
		
		public void addPic(String picStr) {
			// Null or empty strings are skipped. Each accepted picture triggers
			// notifyDataSetChanged so an attached pager refreshes its count.
			if (!TextUtils.isEmpty(picStr)) {
				picList.add(picStr);
				notifyDataSetChanged();
			}
		}
	}


	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageSelected(int position) { setImageBackground(position);	}
}
