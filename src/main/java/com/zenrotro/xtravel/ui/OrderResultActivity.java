/*
 * Places an order for the product passed in the intent, pays for it, then shows a result screen.
 * onCreate sends the add-order request. A reply with status 200 yields the order id and time,
 * PayUtil uses them to start payment, and PayUtil reports the outcome to onPayResponse. The layout
 * is set only after payment succeeds, and request code 32 links the booking screen to
 * onActivityResult and onFinish.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.PayUtil;
import com.zenrotro.xtravel.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class OrderResultActivity extends BaseActivity implements BaseActivity.ResponseListener, View.OnClickListener, PayUtil.PayListener {
    public static final String EXTRA_ITEM_ID = "id";
    public static final String EXTRA_BEAN = "bean";
    /**
     * Product taken from the EXTRA_BEAN extra. Its id, price and count build the request, and its
     * fields fill the result screen.
     */
    private Bean product;
    /**
     * Set only by a status-200 reply, then passed to the booking screen under EXTRA_ITEM_ID.
     */
    private String orderIdStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        product = getIntent().getParcelableExtra(EXTRA_BEAN);
        Map<String, String> params = new HashMap<>();
        // snap_id takes the bean's id, while item_id comes from the separate EXTRA_ITEM_ID extra.
        params.put("snap_id", product.id);
        params.put("item_id", getIntent().getStringExtra(EXTRA_ITEM_ID));
        params.put("money", product.price);
        params.put("count", product.count);
        params.put("access_token", XTravel.getUserData().getToken());

        executeRequest("https://api.v3.travel.example//product/addOrder", params);
    }

    @Override
    public void onResponse(String response) {
        // A missing status defaults to "0", which falls into the failure branch.
        String status = JSONUtils.getString(response, "status", "0");
        if ("200".equals(status)) {
            // data is read as a string and parsed again to get order_id; order_time is fetched the
            // same way below.
            orderIdStr = JSONUtils.getString(JSONUtils.getString(response, "data", ""), "order_id", "");
            PayUtil payUtil = PayUtil.getInstance();
            payUtil.initOrder(this, XTravel.getUserData(), orderIdStr,
                    JSONUtils.getString(JSONUtils.getString(response, "data", ""), "order_time", ""),
                    product.hint, product.name, product.price);
            // This activity is the PayListener, so the payment outcome arrives in onPayResponse.
            payUtil.goPay(this);
        } else {
            // The order was not placed: back to the form, which stays open.
            ToastUtil.showToast("下单失败");
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_order_result_btn_go:
                startActivityForResult(
                        new Intent(this, FillBookingActivity.class).putExtra(EXTRA_ITEM_ID, orderIdStr).putExtra(EXTRA_BEAN, product), 32);
                break;
            case R.id.activity_order_result_btn_back:
                onFinish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPayResponse(boolean result) {
        if (result) {
            // Nothing was shown before this point. The buttons exist only in this layout, so their
            // listeners can be attached only after setContentView.
            setContentView(R.layout.activity_order_result);
            ((TextView) findViewById(R.id.activity_order_result_title)).setText(product.name);
            ((TextView) findViewById(R.id.activity_order_result_hint)).setText(product.hint);
            ((TextView) findViewById(R.id.activity_order_result_sum)).setText(product.count);
            ((TextView) findViewById(R.id.activity_order_result_sum_price)).setText("\uffe5" + product.price);
            XTravel.displayImage(product.pic, (ImageView) this.findViewById(R.id.activity_order_result_pic));

            findViewById(R.id.activity_order_result_btn_go).setOnClickListener(this);
            findViewById(R.id.activity_order_result_btn_back).setOnClickListener(this);
        } else {
            ToastUtil.showToast("支付失败！");
            // A failed payment also ends with RESULT_OK returned to the caller.
            onFinish();
        }
    }

    private void onFinish() {
        setResult(RESULT_OK);
        // finishActivity(32) closes the booking screen if it is still open. setResult comes before
        // finish so the caller receives RESULT_OK.
        finishActivity(32);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Only a RESULT_OK from the request-32 booking screen closes this screen; any other
            // result keeps it open.
            if (requestCode == 32)
                onFinish();
        }
    }
}
