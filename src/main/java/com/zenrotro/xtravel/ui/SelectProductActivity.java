/*
 * Lists the purchasable items of one product and opens the order form for the item the user taps.
 * onCreate takes the product bean, or builds one from a bare id, and requests the item list;
 * onResponse inflates the layout and hands the returned array to the inner adapter. Each row shows
 * the title, the current price, the original price struck through and a discount figure. A tap
 * copies that item's prices, name and check days into the shared product bean and starts the order
 * screen with request code 32. When that screen returns OK, this one finishes too.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so that the body of the request made in onCreate arrives in
 * onResponse.
 */
public class SelectProductActivity extends BaseActivity implements
        BaseActivity.ResponseListener {
    /**
     * One key serves both ways: it reads the incoming product and passes the updated product on to
     * FillOrdersActivity.
     */
    public static final String EXTRA_BEAN = "bean";
    /**
     * Read only when no bean was passed, as a fallback way to name the product.
     */
    public static final String EXTRA_PRODUCT_ID = "product_id";
    private SelectProductAdapter adapter;
    private ListView listView;
    /**
     * Shared by every row: startActivity overwrites its price, current price, hint and day fields
     * on each tap before forwarding it.
     */
    private Bean product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        // A parcelled bean takes precedence; without one, a new Bean carries only the id and every
        // other field keeps Bean's defaults.
        product = getIntent().getParcelableExtra(EXTRA_BEAN);
        if (product == null) {
            product = new Bean();
            product.id = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        }
        Map<String, String> params = new HashMap<String, String>();
        // The product id travels to the server under the key snap_id.
        params.put("snap_id", product.id);
        executeRequest("https://api.sample.example//product/itemList", params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = false;
        final int id = item.getItemId();
        // The action bar's home arrow behaves exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            isHandle = true;
        } else {
            isHandle = super.onOptionsItemSelected(item);
        }
        return isHandle;
    }

    @Override
    public void onResponse(String s) {
        // null is passed as the fallback value, and the null check below handles a response
        // without a usable array.
        JSONArray array = JSONUtils.getJSONArray(s, "data", null);
        // The layout is set here rather than in onCreate, so nothing is drawn until a response
        // arrives; with null or empty data the list keeps no adapter.
        setContentView(R.layout.activity_select_product);
        listView = (ListView) findViewById(android.R.id.list);
        if (array != null) {
            if (array.length() > 0) {
                adapter = new SelectProductAdapter();
                adapter.setProductArray(array);
                listView.setAdapter(adapter);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject object = array.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Receives the JSONObject stored as the tapped row's tag; missing fields become empty strings.
     */
    private void startActivity(JSONObject data) {
        if (data != null) {
            String id = JSONUtils.getString(data, "item_id", "");
            String title = JSONUtils.getString(data, "item_name", "");
            String price = JSONUtils.getString(data, "price", "");
            String real_price = JSONUtils.getString(data, "current_price", "");
            String checkDays = JSONUtils.getString(data, "check_days", "");
            // The bean's price gets the original "price" field and currentPrice gets
            // "current_price"; with an empty item_id the bean is still updated but no screen
            // opens.
            product.price = price;
            product.currentPrice = real_price;
            product.hint = title;
            product.day = checkDays;

            if (!TextUtils.isEmpty(id)) {
                // Request code 32 is the one onActivityResult checks before finishing.
                startActivityForResult(
                        new Intent(this, FillOrdersActivity.class).putExtra(
                                "id", id).putExtra(EXTRA_BEAN, product), 32);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 32 closes this list; cancelling the order form leaves the
        // list open for another choice.
        if (resultCode == RESULT_OK) {
            if (requestCode == 32) {
                finish();
            }
        }
    }

    /**
     * Holds the raw JSONArray, so each row is a JSONObject read directly from the response.
     */
    private class SelectProductAdapter extends BaseAdapter {
        private JSONArray array;
        /**
         * One decimal place with a leading digit, e.g. 8 becomes "8.0" and 7.5 stays "7.5".
         */
        private DecimalFormat df = new DecimalFormat("#0.0");

        @Override
        public int getCount() {
            return array == null ? 0 : array.length();
        }

        @Override
        public JSONObject getItem(int i) {
            JSONObject object = null;
            try {
                object = array.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            // The click listener is attached only when a view is first inflated; recycled views
            // keep it, and it reads the tag set at bind time.
            if (convertView == null) {
                convertView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_select_product_item, null);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SelectProductActivity.this.startActivity((JSONObject) view
                                .getTag());
                    }
                });
            }
            JSONObject data = getItem(i);
            // Set on every bind, including for recycled views, so a tap always opens the item now
            // shown in that row.
            convertView.setTag(data);
            String title = JSONUtils.getString(data, "item_name", "");
            // The view named item_price shows this current price, while the view named
            // item_current_price later shows the original price struck through.
            String price = JSONUtils.getString(data, "current_price", "");
            String original_price = JSONUtils.getString(data, "price", "");
            // Shown as a tenths discount, e.g. 80 / 100 = 0.8, displayed as "8.0". Only ratios
            // above 0.1 fill the label; smaller ones, and prices that are not numbers, leave it
            // empty. Equal strings, including two empty ones, skip the division and show "10.0".
            if (!price.equals(original_price)) {
                Double d = 0.0;
                try {
                    d = Double.valueOf(price) / Double.valueOf(original_price);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (d > 0.1) {
                    TextView textView = (TextView) convertView.findViewById(R.id.activity_select_product_item_sale);
                    // 保留一位小数
                    textView.setText(df.format(d * 10) + "");
                } else {
                    ((TextView) convertView.findViewById(R.id.activity_select_product_item_sale)).setText("");
                }
            } else {
                ((TextView) convertView.findViewById(R.id.activity_select_product_item_sale)).setText("10.0");
            }

            ((TextView) convertView
                    .findViewById(R.id.activity_select_product_item_title))
                    .setText(title);
            ((TextView) convertView
                    .findViewById(R.id.activity_select_product_item_price))
                    .setText("￥" + price);
            TextView textView = ((TextView) convertView
                    .findViewById(R.id.activity_select_product_item_current_price));
            // setFlags replaces every paint flag with strike-through alone, which is why
            // anti-aliasing is switched back on in the next line.
            textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            textView.getPaint().setAntiAlias(true);
            textView.setText("￥" + original_price + " ");
            return convertView;
        }

        /**
         * Does not notify the list, so it is called before setAdapter in onResponse.
         */
        public void setProductArray(JSONArray array) {
            this.array = array;
        }
    }
}
