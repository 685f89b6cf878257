/*
 * Shows a scrolling list of hotel pictures whose addresses arrive as the string list extra
 * EXTRA_PICS. onCreate hands that list to an inner adapter, which loads each address into a
 * recycled row through XTravel.displayImage. The home button goes back.
 */
package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;

import java.util.ArrayList;
import java.util.List;

public class HotelPicActivity extends BaseActivity {
    public static final String EXTRA_PICS = "pics";

    private ListView listView;
    /**
     * Created with the field, so it starts with an empty list and onCreate only swaps in the
     * extra's list.
     */
    private HotelPicAdapter adapter = new HotelPicAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        setContentView(R.layout.activity_hotel_pic);
        listView = (ListView) findViewById(R.id.activity_hotel_pic_list);
        // The intent's list replaces the adapter's list itself, so getCount and getItem read it
        // directly.
        adapter.setPicList(getIntent().getStringArrayListExtra(EXTRA_PICS));
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class HotelPicAdapter extends BaseAdapter {
        private List<String> picList = new ArrayList<String>();

        @Override
        public int getCount() {
            return picList.size();
        }

        @Override
        public Object getItem(int position) {
            return picList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view, and its ViewItem is kept in
            // the tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_hotel_pic_item, null);
                ViewItem item = new ViewItem();
                item.pic = (ImageView) convertView.findViewById(R.id.activity_hotel_pic_item_pic);
                item.title = (TextView) convertView.findViewById(R.id.activity_hotel_pic_item_title);
                convertView.setTag(item);
            }
            ViewItem item = (ViewItem) convertView.getTag();
            // Each item is an address string; the image is loaded into the row's picture view on
            // every bind, including reused rows.
            XTravel.displayImage(getItem(position).toString(), item.pic);
            return convertView;
        }

        public void setPicList(List<String> picList) {
            this.picList = picList;
        }
    }

    private static class ViewItem {
        ImageView pic;
        TextView title;
    }
}
