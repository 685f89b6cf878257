/*
 * Shows a prompt whose highlighted destination link returns RESULT_OK to the caller. The close
 * text and the back key both return RESULT_CANCELED, so the caller gets one of these two results.
 */
package com.zenrotro.xtravel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.util.GetResourceUtil;

public class JustThisActivity extends Activity {
	private TextView closeTv;
	private TextView destinationTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_justthis);
		destinationTv = (TextView) findViewById(R.id.activity_justthis_destination);
		closeTv = (TextView) findViewById(R.id.activity_justthis_close);
		SpannableString spannableString = new SpannableString("没有看够？去【目的地】发现更多");
		// Characters 6 to 11 are the bracketed 【目的地】 part, the only coloured span.
		spannableString.setSpan(new ForegroundColorSpan(GetResourceUtil.getColor(R.color.tffea5c)), 6, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		destinationTv.setText(spannableString);
		destinationTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});
		closeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close goes through onBackPressed, so it gives the same cancelled result as the
				// back key.
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
