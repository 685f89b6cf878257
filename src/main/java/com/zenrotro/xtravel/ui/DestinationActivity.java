/*
 * Loads all provinces and their places with one request and shows them as a single flat list. Each
 * province with at least one place becomes a header row, followed by one row per place. mAreaList
 * is shared by onResponse, which appends to it and notifies the adapter, and by the adapter, which
 * picks the layout for each row from the item's code. Tapping a place row opens
 * DestinationListActivity with that place's id and name.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.adapter.ViewHolder;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 目的地Activity
 */
public class DestinationActivity extends BaseListActivity implements BaseListActivity.ResponseListener {
    /**
     * Province headers carry type and code "0"; places carry type "1" and their place_id as code.
     */
    private ArrayList<Bean> mAreaList;

    private ListView mDestinationLv;

    private DestinationAdapter mDestinationAdapter;

    public DestinationActivity() {
        // The content layout is handed to BaseListActivity here; onCreate does not call
        // setContentView itself.
        super(R.layout.activity_destination);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        getSupportActionBar().setTitle("选择目的地");
        initView();
        getNetData();
    }

    private void initView() {
        mDestinationLv = (ListView) findViewById(R.id.activity_destination_lv);
        mAreaList = new ArrayList<Bean>();
        mDestinationAdapter = new DestinationAdapter();
        mDestinationLv.setDivider(null);
        mDestinationLv.setAdapter(mDestinationAdapter);
    }

    private void getNetData() {
        // No parameters are sent; the reply must hold a data array of provinces, each with its own
        // place array.
        executeRequest("https://api.v3.service.example/" + XTravel.PUBLIC_PLACE_URL, null);
    }

    @Override
    public void onResponse(String response) {
        JSONArray dataArray = JSONUtils.getJSONArray(response, "data", null);
        if (dataArray != null && dataArray.length() > 0) {
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    JSONArray placeArray = JSONUtils.getJSONArray(dataArray.getJSONObject(i), "place", null);
                    // Provinces without places get no header, so no empty section appears in the
                    // list.
                    if (placeArray.length() != 0) {
                        Bean provinceBean = new Bean();
                        provinceBean.name = JSONUtils.getString(dataArray.getJSONObject(i), "province_name", "");
                        provinceBean.type = "0";
                        provinceBean.code = "0";
                        mAreaList.add(provinceBean);
                    }
                    for (int j = 0; j < placeArray.length(); j++) {
                        Bean bean = new Bean();
                        bean.name = JSONUtils.getString(placeArray.getJSONObject(j), "place_name", "");
                        bean.code = JSONUtils.getString(placeArray.getJSONObject(j), "place_id", "");
                        bean.type = "1";
                        mAreaList.add(bean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only called when data had entries; an empty or missing array leaves the list as it
            // was.
            mDestinationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean super_result = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            break;

            default: {
                super_result = super.onOptionsItemSelected(item);
            }
            break;
        }

        return super_result;
    }

    private class DestinationAdapter extends BaseAdapter {

        /**
         * Two view types keep recycled header rows and place rows apart, since the two use
         * different layouts.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a province header and type 0 is a place, decided by whether the code is
            // "0".
            return mAreaList.get(position).code.equals("0") ? 1 : 0;
        }

        @Override
        public int getCount() {
            return mAreaList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAreaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            final Bean bean = (Bean) getItem(position);
            switch (type) {
                case 0:
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.activity_destination_item, null);
                    }

                    final TextView cityName = ViewHolder.get(convertView, R.id.city_name);
                    // The listener is set on every bind, so a recycled row always opens the place
                    // it now shows.
                    cityName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DestinationActivity.this, DestinationListActivity.class);
                            // The id and name extras are what DestinationListActivity reads in
                            // getIntentData.
                            intent.putExtra("id", bean.code);
                            intent.putExtra("name", bean.name);
                            startActivity(intent);
                        }
                    });
                    cityName.setText(bean.name);

                    break;
                case 1:
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.activity_destination_item_province, null);
                    }

                    TextView name = ViewHolder.get(convertView, R.id.province_name);
                    name.setText(bean.name);

                    break;
            }
            return convertView;
        }
    }
}
