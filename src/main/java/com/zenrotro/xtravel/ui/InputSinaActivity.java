/*
 * Lets the user edit share text for a hotel or product before posting it with its picture.
 * onCreate reads the Bean from the intent and fills the editor with a hotel or product message
 * depending on EXTRA_TYPE. It then shows the Bean's picture and how many of 140 characters are
 * left. While the user types, the watcher callbacks keep that count current and cut off any text
 * past the limit. Send passes the text, and the picture's bitmap when one is shown, to
 * XTravel.shareSina and closes.
 */
package com.zenrotro.xtravel.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.Bean;
import com.squareup.picasso.Picasso;

public class InputSinaActivity extends BaseActivity implements TextWatcher{
	public static final String EXTRA_BEAN = "bean";
	public static final String EXTRA_TYPE = "type";
	public static final String TYPE_PRODUCT = "product";
	public static final String TYPE_HOTEL = "hotel";
	
	private ImageView imageView;
	private EditText input;
	private TextView hintView;
	/**
	 * Cursor positions captured in afterTextChanged to work out how much typed text to remove.
	 */
	private int selectionStart;
	private int selectionEnd;
	/**
	 * Set in onTextChanged, which runs before afterTextChanged, where its length is tested against
	 * the limit.
	 */
	private CharSequence latestText;
	private int maxLength = 140;
	private Bean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
		// The Bean must be in the intent: every branch below reads its fields.
		bean = getIntent().getParcelableExtra(EXTRA_BEAN);
		setContentView(R.layout.activity_input_sina);
		input = (EditText) findViewById(R.id.activity_input_sina_input);
		String shareContentStr;
		// Only the value "hotel" selects the hotel message; any other type, or none, gives the
		// product message.
		if(InputSinaActivity.TYPE_HOTEL.equals(getIntent().getStringExtra(EXTRA_TYPE))){
			shareContentStr = "这个酒店很赞！" + bean.tagline + " " + bean.name + " http://m.travel.example/share/hotel?hotel_id=" + bean.id + "  @示例账号";
			input.setText(shareContentStr);
			input.setSelection(shareContentStr.length() - ("http://m.travel.example/share/hotel?hotel_id=" + bean.id).length());
		} else{
			shareContentStr = "这个超实惠！" + bean.name + " http://m.travel.example/share/product?product_id=" + bean.id + "  @示例账号";
			input.setText(shareContentStr);
		}
		
		// The cursor is put near the end, ahead of the trailing mention, so typing goes before it.
		input.setSelection(shareContentStr.length() - " @示例账号".length());
		
		input.addTextChangedListener(this);
		imageView = (ImageView) findViewById(R.id.activity_input_sina_pic);
		hintView = (TextView) findViewById(R.id.activity_input_sina_input_hint);
		Picasso.with(this).load(bean.pic).into(imageView);
		// Starting count, e.g. a 100-character message shows 40 left.
		hintView.setText("还可以输入" + (140 - input.getText().length()) + "个字");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.input_sina, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_send){
			// Sending reads the image view's drawable as a BitmapDrawable; before the picture has
			// loaded, or when it failed, the text is sent without one.
			XTravel.shareSina(input.getText().toString(), imageView.getDrawable() == null ? null : ((BitmapDrawable) imageView.getDrawable()).getBitmap());
			onBackPressed();
			return true;
		}else if(item.getItemId() == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		latestText = s;
	}

	@Override
	public void afterTextChanged(Editable s) {
		int number = maxLength - s.length();
		hintView.setText("还可以输入" + number + "个字");
		selectionStart = input.getSelectionStart();
		selectionEnd = input.getSelectionEnd();
		// Over the limit, the whole overflow before the cursor is deleted at once and the cursor is put
		// where it began. For example, a two-character word typed at 140 characters is deleted again.
		if (latestText.length() > maxLength) {
			// Example: 142 characters with the cursor at 142 gives 142 - (142 - 140) = 140, so
			// characters 140 to 142 are deleted and the cursor goes back to 140. Setting the text
			// runs the watcher again, but at 140 characters nothing more is cut.
			int tempSelection = selectionStart - (s.length() - maxLength);
			s.delete(tempSelection, selectionEnd);
			input.setText(s);
			input.setSelection(tempSelection);
			Toast.makeText(XTravel.instance, "已经不能输入了", Toast.LENGTH_LONG).show();
		}
	}
}
