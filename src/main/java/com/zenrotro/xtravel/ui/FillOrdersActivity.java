/*
 * Order form for one product. It shows the current price, the struck-through list price and a
 * discount figure, and lets the user pick a quantity from 1 to 5 while the total follows. A
 * logged-in user then goes on to OrderResultActivity; others are sent to LoginActivity.
 * product.price is overwritten with the running total, and product.count is set from the quantity
 * before launch, so the next screen receives both in the same Bean. A RESULT_OK from that screen
 * is passed back and this screen closes.
 */
package com.zenrotro.xtravel.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.ToastUtil;

import java.text.DecimalFormat;

public class FillOrdersActivity extends BaseActivity implements View.OnClickListener{
	
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_BEAN = "bean";
	
	private TextView priceSum;
	/**
	 * Keeps the unit price apart, because product.price is replaced by the total.
	 */
	private String unitPriceStr;
	private Button less;
	private Button plus;
	private Bean product;
	private AlertDialog buyHintDialog;
	private TextView num ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		product = getIntent().getParcelableExtra(EXTRA_BEAN);
		setContentView(R.layout.activity_fill_orders);
		((TextView)findViewById(R.id.activity_select_product_item_title)).setText(product.hint);
		((TextView)findViewById(R.id.activity_select_product_item_price)).setText("￥"+product.currentPrice);

		TextView originalPrice = ((TextView)findViewById(R.id.activity_select_product_item_current_price));
		originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
		originalPrice.getPaint().setAntiAlias(true);//抗锯齿
		originalPrice.setText("￥"+product.price+" ");
		DecimalFormat df = new DecimalFormat("#0.0");
		// The prices are compared as strings; equal text shows "10.0", meaning no discount.
		if(!product.currentPrice.equals(product.price)){
			// Current 80 over list 100 gives 0.8, shown as "8.0". A ratio of 0.1 or less leaves
			// the view untouched.
			Double sale = Double.valueOf(product.currentPrice)/Double.valueOf(product.price);
			if(sale > 0.1){
				((TextView)findViewById(R.id.activity_select_product_item_sale)).setText(""+df.format(sale * 10));
			}
		}else {
			((TextView)findViewById(R.id.activity_select_product_item_sale)).setText("10.0");
		}
		// Hides the buy button, which this screen does not use.
		findViewById(R.id.activity_select_product_item_btn).setVisibility(View.GONE);
		
		findViewById(R.id.activity_fill_orders_pay_btn).setOnClickListener(this);
		
		unitPriceStr = product.currentPrice;
		num = (TextView) findViewById(R.id.activity_fill_orders_num);
		priceSum = (TextView) findViewById(R.id.activity_fill_orders_price_sum);
		priceSum.setText("￥"+unitPriceStr);
		less = (Button) findViewById(R.id.activity_fill_orders_num_btn_less);
		less.setOnClickListener(this);
		plus = (Button) findViewById(R.id.activity_fill_orders_num_btn_plus);
		plus.setOnClickListener(this);
		// From here on, product.price holds the total for the chosen quantity.
		product.price = product.currentPrice;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.activity_fill_orders_num_btn_less:
			// The displayed number is the only record of the quantity.
			int numLess = Integer.valueOf(num.getText().toString());
			// Only 2 or more can drop, so the floor is 1. From 3 it goes to 2 and the total
			// becomes the unit price times 2.
			if(numLess >= 2) {
				less.setEnabled(true);
				plus.setEnabled(true);
				num.setText(""+(--numLess));
				// The unit price must be an integer string for Integer.valueOf.
				product.price = String.valueOf(Integer.valueOf(unitPriceStr) * numLess);
				priceSum.setText("￥"+product.price);
				if(numLess == 1){
					less.setEnabled(false);
				}
			}else {
				less.setEnabled(false);
			}
			
			break;
		case R.id.activity_fill_orders_num_btn_plus:
			int numPlus = Integer.valueOf(num.getText().toString());
			// Only 4 or less can rise, so the cap is 5; reaching 5 disables plus.
			if(numPlus <= 4){
				plus.setEnabled(true);
				less.setEnabled(true);
				num.setText(""+(++numPlus));
				product.price = String.valueOf(Integer.valueOf(unitPriceStr) * numPlus);
				priceSum.setText("￥"+product.price);
				if(numPlus == 5){
					plus.setEnabled(false);
				}
			}else {
				plus.setEnabled(false);
			}
			break;
		case R.id.activity_fill_orders_pay_btn:
			if(!XTravel.getAppLoginState()){
				//通知登录
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}else {
				product.count = num.getText().toString();
				// A total of 0 blocks the order.
				if(Integer.valueOf(product.price) == 0){
					ToastUtil.showToast("价格不能为0");
				}else {
					// Request code 32 matches onActivityResult; the order id is passed on under
					// FillBookingActivity's key.
					startActivityForResult(new Intent(this, OrderResultActivity.class).putExtra(FillBookingActivity.EXTRA_ORDER_ID, getIntent().getStringExtra(EXTRA_ID)).putExtra(EXTRA_BEAN, product), 32);
				}
				
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful order closes this screen and reports RESULT_OK upward.
		if(RESULT_OK == resultCode && requestCode == 32){
			setResult(RESULT_OK);
			finishActivity(32);
			finish();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_OK);
	}

}
