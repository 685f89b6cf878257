/*
 * Shows a list of popular destinations fetched from a POST request, with an optional header for
 * the user's located city and a footer button that opens the full destination list.
 * onActivityCreated sets up the data and views in a fixed order. First, getJson maps the located
 * city name to a code using a bundled city list. Then initView builds the header, footer, adapter
 * and scroll listener. Last, getNetData sends the request with that code when one was found. A
 * status-200 reply goes to onResponses, which fills the shared list, sets up the header and
 * footer, and refreshes the adapter.
 */
package com.zenrotro.xtravel.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.model.City;
import com.zenrotro.xtravel.ui.DestinationActivity;
import com.zenrotro.xtravel.ui.DestinationListActivity;
import com.zenrotro.xtravel.ui.adapter.BaseListAdapter;
import com.zenrotro.xtravel.ui.adapter.ViewHolder;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.HanziToPinyin;
import com.zenrotro.xtravel.util.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotDestinationFragment extends BaseListFragment{

    private View footView;

    private View headView;
    private LinearLayout headLayout;

    private BaseListAdapter<Bean> adapter;

    /**
     * The adapter's only data source. onResponses appends to it and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<Bean> list = new ArrayList<>();//全部目的地数据

    private ListView listView;

    /**
     * Comes from the "location" flag in the reply; when it is false, the city header is hidden.
     */
    private boolean isShowHead;

    private String destinationCount;//目的地总数

    /**
     * Set in getJson from XTravel.getAddressData() and left null when that is empty. It is also
     * the text shown in the header and the name passed on a header click.
     */
    private String cityName;//定位城市名称

    /**
     * Stays empty unless cityName matches a name in the bundled city list. When it is empty, the
     * request is sent without a city_code parameter.
     */
    private String cityId = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        newInstance(R.layout.activity_hot_destination);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getJson must run before getNetData, which reads cityId. initView must also run before
        // the reply arrives, because onResponses uses headLayout, headView, footView and adapter.
        getJson();
        initView();
        getNetData();
    }

    private void initView(){
        listView = ((ListView) view.findViewById(R.id.fragment_hot_lv));

        headView = View.inflate(getActivity(), R.layout.fragment_hot_head, null);

        headLayout = ((LinearLayout) headView.findViewById(R.id.fragment_hot_head_ly));
        headLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DestinationListActivity.class);
                intent.putExtra("name", cityName);
                intent.putExtra("id", cityId);
                startActivity(intent);
            }
        });

        // A header view shifts list rows by one. ListView wraps the adapter, so the position
        // passed to getView below is still an index into list.
        listView.addHeaderView(headView);

        footView = View.inflate(getActivity(), R.layout.fragment_hot_footer, null);
        listView.addFooterView(footView);

        adapter = new BaseListAdapter<Bean>(list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if(convertView == null){
                    convertView = View.inflate(getActivity(), R.layout.fragment_hot_lv_item, null);
                }
                // Taken as final so the click listener opens the place that this row was bound to.
                final Bean bean = list.get(position);

                ImageView picIv = ViewHolder.get(convertView, R.id.fragment_hot_item_iv);

                XTravel.displayImage(list.get(position).pic, picIv);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), DestinationListActivity.class);
                        intent.putExtra("id", bean.code);
                        intent.putExtra("name", bean.name);
                        startActivity(intent);
                    }
                });

                return convertView;
            }
        };
        listView.setAdapter(adapter);

        //监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Reports scrolling only while the list is flinging. The first argument is 0 while the
            // first visible item is at index 0 or below (the header), and Integer.MAX_VALUE
            // otherwise.
            static final int ITEMS_THRESHOLD = 0;
            int lastFvi = 0;
            int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // The second argument gives the direction. For example, if lastFvi is 5 and
                    // firstVisibleItem is 3, then 5 - 3 = 2 > 0, so it is MIN_VALUE (moving up).
                    // If firstVisibleItem is 7, it is MAX_VALUE. If nothing changed, it is 0.
                    onMainContentScrolled(firstVisibleItem <= ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE,
                            lastFvi - firstVisibleItem > 0 ? Integer.MIN_VALUE :
                                    lastFvi != firstVisibleItem ? Integer.MAX_VALUE : 0
                    );
                    lastFvi = firstVisibleItem;
                }
            }
        });
    }

    private void getNetData(){
        // Both branches use the same URL; only the parameters differ. A null map makes getParams
        // fall back to Volley's default, so no city_code is sent.
        if(TextUtils.isEmpty(cityId)){
            executeRequest("https://api.v3.travel.example/" + XTravel.PUBLIC_HOT_URL, null);
        }else{
            Map<String, String> map = new HashMap<>();
            map.put("city_code", cityId);
            executeRequest("https://api.v3.travel.example/" + XTravel.PUBLIC_HOT_URL, map);
        }
    }

    private void getJson(){
        ArrayList<City> cityArrayList = new ArrayList<>();
        if(!TextUtils.isEmpty(XTravel.getAddressData())){
            cityName = XTravel.getAddressData();
        }
        InputStream inputStream = getResources().openRawResource(R.raw.citys);
        try {
            // available() on a raw resource is used as the full length, so the whole file is read
            // into one buffer before it is decoded as UTF-8.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);

            String json = new String(bytes,"UTF-8");

            JSONArray jsonArray = new JSONArray(json);

            for(int i = 0;i < jsonArray.length();i++){
                JSONObject object = jsonArray.getJSONObject(i);
                City city = new City();
                city.setName(object.optString("name"));
                city.setCode(object.optString("code"));
                // Stores the pinyin target of the first token that HanziToPinyin returns for the
                // city name.
                city.setOther(HanziToPinyin.getInstance().get(city.getName()).get(0).target);

                cityArrayList.add(city);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Compares exact names against every entry. If names repeat, the last matching code wins.
        for(int i = 0;i < cityArrayList.size();i++){

            if(cityName != null && cityName.equals(cityArrayList.get(i).getName())){
                cityId = cityArrayList.get(i).getCode();
            }
        }
    }

    public void onResponses(String response) {
        // Everything is read from the "data" object. When it is missing or empty, the list stays
        // unchanged, but the footer button below is still set up.
        JSONObject jsonObject = JSONUtils.getJSONObject(response, "data", null);

        if(jsonObject != null && jsonObject.length() > 0){
            isShowHead = jsonObject.optBoolean("location");
            if(!isShowHead){
                headLayout.setVisibility(View.GONE);
            }else{
                TextView cityTv = (TextView) headView.findViewById(R.id.fragment_hot_head_tv);
                cityTv.setText(cityName);
            }

            destinationCount = jsonObject.optString("count");

            // Each entry of "place" becomes a Bean: place_id becomes code, place_name becomes
            // name, and pic becomes the image URL. A row that cannot be read is skipped, and the
            // rest are still added.
            JSONArray jsonArray = jsonObject.optJSONArray("place");

            for(int j = 0;j < jsonArray.length();j++){
                Bean bean = new Bean();
                try {
                    JSONObject placeObject = (JSONObject) jsonArray.get(j);

                    bean.code = placeObject.optString("place_id");
                    bean.name = placeObject.optString("place_name");
                    bean.pic = placeObject.optString("pic");

                    list.add(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        }

        // Runs for every status-200 reply. With count "56" the label reads "查看全部目的地 (56)". With no
        // count it has no number.
        Button btn = ((Button) footView.findViewById(R.id.fragment_hot_footer_btn));

        if(TextUtils.isEmpty(destinationCount)){
            btn.setText("查看全部目的地");
        }else{
            btn.setText("查看全部目的地 (" + destinationCount + ")");
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DestinationActivity.class));
            }
        });
    }

    @Override
    protected void executeRequest(String url, final Map<String, String> keyValue) {
        loadingView.setVisibility(View.VISIBLE);
        animationDrawable.start();
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply without a readable "status" gives 0, so it takes the error branch.
                int status = JSONUtils.getInt(response, "status", 0);
                if (status == 200) {
                    errorView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);

                    animationDrawable.stop();

                    // Loading and error views are hidden before the data is applied. Any other
                    // status leaves only the error view showing.
                    onResponses(response);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);

                    animationDrawable.stop();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);

                animationDrawable.stop();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The parameters are sent as the POST form body.
                return keyValue != null ? keyValue : super.getParams();
            }
        };
        // The retry button sends the same URL and params again, in a new request (a finished one
        // has dropped its listeners). It is set with the request, as a non-200 status shows the
        // error view too.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                animationDrawable.start();

                errorView.setVisibility(View.GONE);

                executeRequest(url, keyValue);
            }
        });

        // Tags the request with the host activity so the shared queue can cancel it by that tag.
        request.setTag(getActivity());
        XTravel.getRequestQueue().add(request);
    }
}
