package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrotro.xtravel.XTravel;

/**
 * The travel service terms that the sign-in screens link to ("服务条款"), as plain scrolling
 * text. The view is built in code.
 */
public class DealActivity extends BaseActivity {

    private static final String TERMS = "旅行服务条款\n\n"
            + "一、服务内容\n"
            + "本应用为用户提供酒店、度假产品的浏览、预订与支付服务。具体产品信息、价格及预订规则以产品页面展示为准。\n\n"
            + "二、用户账号\n"
            + "用户使用手机号注册，应妥善保管账号与密码，因用户自身原因造成的账号损失由用户自行承担。\n\n"
            + "三、预订与支付\n"
            + "用户提交订单并完成支付后订单生效。订单的取消、退改按照所预订产品的规则执行。\n\n"
            + "四、个人信息\n"
            + "我们仅为完成预订、提供服务之目的收集和使用用户信息，未经用户同意不向第三方提供。\n\n"
            + "五、免责声明\n"
            + "因不可抗力或第三方原因导致服务中断或无法履行的，我们将尽力协助用户处理，但不承担由此产生的间接损失。\n\n"
            + "六、其他\n"
            + "注册即表示您已阅读并同意本条款。本条款的修改将在应用内公布。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("服务条款");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(15);
        textView.setText(TERMS);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
