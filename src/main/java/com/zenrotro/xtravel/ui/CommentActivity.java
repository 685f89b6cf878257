/*
 * Collects a star rating and up to 140 characters of text for one order and posts them as a
 * comment. The rating bar swaps the text box hint by whole stars. The text watcher trims input
 * back to maxLength and keeps the remaining-count hint current. The submit button sends the order
 * id, score, token and content in one request. onResponse reads the reply status: on 200 it sets
 * RESULT_OK and closes, otherwise it shows a failure toast and leaves the screen open for another
 * try.
 */
package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

public class CommentActivity extends BaseActivity implements BaseActivity.ResponseListener, TextWatcher, RatingBar.OnRatingBarChangeListener, View.OnClickListener {

    private RatingBar star;
    private EditText input;
    private TextView hint;
    private TextView starSum;
    private int maxLength = 140;
    /**
     * Set by onTextChanged just before afterTextChanged runs, so afterTextChanged compares the new
     * text's length against maxLength from here.
     */
    private CharSequence latestText;
    private int selectionStart;
    private int selectionEnd;
    private int starRating;

    public static final String EXTRA_ORDER_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        setContentView(R.layout.activity_comment);

        findViewById(R.id.activity_comment_btn).setOnClickListener(this);

        star = (RatingBar) findViewById(R.id.activity_comment_star);
        star.setOnRatingBarChangeListener(this);

        input = (EditText) findViewById(R.id.activity_comment_input);
        input.addTextChangedListener(this);

        hint = (TextView) findViewById(R.id.activity_comment_hint);
        // Shows the remaining count before any typing; with an empty box this reads 140.
        hint.setText("还可以输入" + (140 - input.getText().length()) + "个字");

        starSum = (TextView) findViewById(R.id.activity_comment_star_num);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onResponse(String response) {

        // Only a status of 200 in the reply body counts as success; any other value shows the
        // failure toast and keeps the screen open.
        if (JSONUtils.getInt(response, "status", 0) == 200) {
            Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
            // RESULT_OK tells a caller that started this screen for a result that a comment was
            // added.
            setResult(RESULT_OK);
            finishActivity(32);
            finish();
        } else {
            Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        latestText = s;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Goes negative while the text is over maxLength; the trim below then brings the length
        // back to the limit.
        int number = maxLength - s.length();

        hint.setText("还可以输入" + number + "个字");
        // The selection is read after the edit, so after typing or pasting selectionStart is the
        // cursor just past the inserted text.
        selectionStart = input.getSelectionStart();
        selectionEnd = input.getSelectionEnd();

        // Over the limit, this deletes the whole overflow before the cursor at once and puts the cursor
        // where it began, e.g. 150 pasted characters are cut back to 140.
        if (latestText.length() > maxLength) {
            // Example: with 135 characters and the cursor at 100, pasting 10 gives length 145 and
            // cursor 110, so tempSelection is 110 - 5 = 105 and the last 5 pasted characters, from
            // 105 to 110, are removed.
            int tempSelection = selectionStart - (s.length() - maxLength);
            s.delete(tempSelection, selectionEnd);
            // setText fires this watcher again, but the text is then exactly maxLength long, so
            // the trim is skipped on that pass.
            input.setText(s);
            input.setSelection(tempSelection);
            Toast.makeText(XTravel.instance, "已经不能输入了", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
                                boolean fromUser) {
        // The float rating is truncated, so 3.5 stars counts as 3; a rating of 0 matches no case
        // and keeps the previous hint.
        starRating = (int) rating;
        switch (starRating) {
            case 1:
                input.setHint("Just so so");
                break;
            case 2:
                input.setHint("需要继续努力");
                break;
            case 3:
                input.setHint("套餐还可以");
                break;
            case 4:
                input.setHint("套餐不错哦");
                break;
            case 5:
                input.setHint("这个套餐太超值了");
                break;
        }
        // Shows the raw float, for example 4.0 rather than 4.
        starSum.setText(rating + "");
    }

    // 提交评论入口
    @Override
    public void onClick(View v) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("order_id", getIntent().getStringExtra(EXTRA_ORDER_ID));
        // The score is sent as whole stars, which matches the truncation in onRatingChanged.
        params.put("score", String.valueOf((int) star.getRating()));
        params.put("access_token", XTravel.getUserData().getToken());
        // An empty or whitespace-only box submits the current hint instead, so a rating given
        // without any text still sends the star-based phrase as the comment.
        if (TextUtils.isEmpty(input.getText().toString().trim())) {
            params.put("content", input.getHint().toString().trim());
        } else {
            params.put("content", input.getText().toString().trim());
        }
        executeRequest("https://api.v3.service.example//product/addComment", params);
    }
}
