/*
 * Shows the comments of one product in a paged list, 30 at a time. onCreate only sends the first
 * request. The layout, header, footer and adapter binding are built in onResponse when the first
 * reply arrives, together with the star value passed in the intent. Each reply adds its comments
 * to the adapter and moves offset forward. The footer's load-more listener calls loadMore again,
 * and an empty page stops load-more.
 */
package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.view.zrc.widget.SimpleFooter;
import com.zenrotro.xtravel.ui.view.zrc.widget.SimpleHeader;
import com.zenrotro.xtravel.ui.view.zrc.widget.ZrcListView;
import com.zenrotro.xtravel.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentListActivity extends BaseActivity implements BaseActivity.ResponseListener {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_STAR = "star";
    private ZrcListView listView;
    private int limit = 30;
    /**
     * Counts the comments already received and is sent as the start of the next request, e.g. 0,
     * then 30, then 60 after two full pages.
     */
    private int offset = 0;
    /**
     * Created with the activity so that comments from the first reply can be added before the list
     * view exists.
     */
    private ProductInfoActivity.CommentAdapter adapter = new ProductInfoActivity.CommentAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        // setContentView is only called in onResponse, after this first request has been answered.
        loadMore();
    }

    private void loadMore() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", getIntent().getStringExtra(EXTRA_ID));
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));

        executeRequest("https://api.v3.service.example//product/commentList", params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(String response) {
        // The data field is read as a string and then parsed for its comments array; a missing
        // array gives null and is handled like an empty page.
        JSONArray array = JSONUtils.getJSONArray(JSONUtils.getString(response, "data", ""), "comments", null);

        if (array != null && array.length() > 0) {
            offset += array.length();
            if (listView != null) {
                // Keeps load-more armed for the next page; on the first reply listView is still
                // null, and this is done at the end of the method instead.
                listView.startLoadMore();
            }

            for (int i = 0; i < array.length(); i++) {
                try {
                    adapter.addComment(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (listView != null) {
                listView.stopLoadMore();
            }
        }

        // The layout, header and footer are built for the first page only. A later page has been
        // added to the adapter, which the list already shows.
        if (listView != null) {
            return;
        }
        setContentView(R.layout.activity_comment_list);

        listView = (ZrcListView) findViewById(R.id.activity_comment_list);

        // The star extra must be a numeric string, because Float.valueOf throws on any other
        // value, including null.
        String star = getIntent().getStringExtra(EXTRA_STAR);
        ((TextView) findViewById(R.id.activity_comment_list_star_num)).setText(star);
        ((RatingBar) findViewById(R.id.activity_comment_list_star)).setRating(Float.valueOf(star));

        SimpleHeader header = new SimpleHeader(this);
        // Transparent text and circle make the pull-down header invisible.
        header.setTextColor(getResources().getColor(android.R.color.transparent));
        header.setCircleColor(getResources().getColor(android.R.color.transparent));
        listView.setHeadable(header);

        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(getResources().getColor(R.color.tffea5c));
        listView.setFootable(footer);

        // 设置列表项出现动画（可选）
        listView.setItemAnimForTopIn(R.anim.topitem_in);
        listView.setItemAnimForBottomIn(R.anim.bottomitem_in);

        // 设置加载更多监听
        listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });

        listView.setAdapter(adapter);
        // An empty first page leaves load-more off, so the footer never requests a second page.
        if (array != null && array.length() > 0) {
            listView.startLoadMore();
        }
    }
}
