/*
 * Holds a list of room Beans and renders each as a row with the name, price, picture, optional
 * detail tags and two pairs of tips where only one of each pair is visible. Rows are filled
 * through a ViewHolder cached in the view's tag. Every view's visibility is set on each call, so
 * recycled rows don't keep an earlier room's state. Callers add rooms one at a time with addBean,
 * which does not notify, and empty the list with clean, which does.
 */
package com.zenrotro.xtravel.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.Bean;

import java.util.ArrayList;
import java.util.List;

public class RoomListAdapter extends BaseAdapter{

	/**
	 * Owned by the adapter and changed only through addBean and clean; since addBean drops null
	 * input, getItem never returns null.
	 */
	private List<Bean> beans = new ArrayList<Bean>();
	@Override
	public int getCount() {
		return beans.size();
	}
	
	@Override
	public Bean getItem(int position) {
		return beans.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids are positions, not room identifiers.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is created and tagged only for freshly inflated rows; a recycled convertView
		// already carries it in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.activity_room_list_item, null);
			ViewHolder holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.activity_room_list_item_title);
			holder.price = (TextView) convertView.findViewById(R.id.activity_room_list_item_price);
			holder.buffet = (TextView) convertView.findViewById(R.id.activity_room_list_item_buffet);
			holder.wifi = (TextView) convertView.findViewById(R.id.activity_room_list_item_wifi);
			holder.bed = (TextView) convertView.findViewById(R.id.activity_room_list_item_bed);
			holder.area = (TextView) convertView.findViewById(R.id.activity_room_list_item_area);
			holder.floor = (TextView) convertView.findViewById(R.id.activity_room_list_item_floor);
			
			holder.tipDanBao = (TextView) convertView.findViewById(R.id.activity_room_list_item_tip_danbao);
			holder.tipYuFu = (TextView) convertView.findViewById(R.id.activity_room_list_item_tip_yufu);
			holder.tipWuFang= (TextView) convertView.findViewById(R.id.activity_room_list_item_tip_wufang);
			holder.tipYouFang = (TextView) convertView.findViewById(R.id.activity_room_list_item_tip_youfang);
			holder.pic= (ImageView) convertView.findViewById(R.id.activity_room_list_item_pic);

			convertView.setTag(holder);
		}
		Bean bean = getItem(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// Each optional field is shown only when non-empty; TextUtils.isEmpty treats null as empty
		// too, hiding the view. The bed view displays bean.type.
		if(!TextUtils.isEmpty(bean.buffet)){
			holder.buffet.setVisibility(View.VISIBLE);
			holder.buffet.setText(bean.buffet);
		}else{
			holder.buffet.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(bean.wifi)){
			holder.wifi.setVisibility(View.VISIBLE);
			holder.wifi.setText(bean.wifi);
		}else{
			holder.wifi.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(bean.type)){
			holder.bed.setVisibility(View.VISIBLE);
			holder.bed.setText(bean.type);
		}else{
			holder.bed.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(bean.area)){
			holder.area.setVisibility(View.VISIBLE);
			// Area and floor get unit suffixes appended, e.g. an area of "25" shows as "25平米".
			holder.area.setText(bean.area+"平米");
		}else{
			holder.area.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(bean.floor)){
			holder.floor.setVisibility(View.VISIBLE);
			holder.floor.setText(bean.floor+"层");
		}else{
			holder.floor.setVisibility(View.GONE);
		}
		
		holder.title.setText(bean.name);
		holder.price.setText(bean.price);
		XTravel.displayRoomSmallImage(bean.pic, holder.pic);
		
		// hasRoom decides which one of tipYouFang or tipWuFang is visible.
		if(bean.hasRoom){
			holder.tipWuFang.setVisibility(View.GONE);
			holder.tipYouFang.setVisibility(View.VISIBLE);
		}else{
			holder.tipWuFang.setVisibility(View.VISIBLE);
			holder.tipYouFang.setVisibility(View.GONE);
		}
		
		// When payment is true tipDanBao is shown, otherwise tipYuFu; exactly one of the two is
		// visible.
		if(bean.payment){
			holder.tipYuFu.setVisibility(View.GONE);
			holder.tipDanBao.setVisibility(View.VISIBLE);
		}else{
			holder.tipDanBao.setVisibility(View.GONE);
			holder.tipYuFu.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	/**
	 * Appends without calling notifyDataSetChanged, so after a batch of adds the caller must
	 * notify for the list to redraw.
	 */
	public void addBean(Bean bean) {
		if(bean != null){
			beans.add(bean);
		}
	}
	
	/**
	 * Empties the list and notifies at once, so the list shows no rows right away.
	 */
	public void clean(){
		beans.clear();
		notifyDataSetChanged();
	}

	private static class ViewHolder{
		TextView title;
		TextView buffet;
		TextView area;
		TextView floor;
		TextView wifi;
		TextView bed;
		TextView price;
		TextView tipYuFu;
		TextView tipDanBao;
		TextView tipYouFang;
		TextView tipWuFang;
		ImageView pic;
	}
}
