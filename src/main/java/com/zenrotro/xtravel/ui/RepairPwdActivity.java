/*
 * Runs a three-step password reset: enter a phone number and request an SMS code, enter the code,
 * then set a new password. The steps are pages of a NoGestureViewPager whose touches are
 * swallowed, so only setCurrentItem calls in onClick move between them. onClick handles every
 * button through the listener given to RepairPwdAdapter. It sends the code and reset requests
 * through XTravel.requestNetNoStatus and branches on the status field of each reply. MyTextWatcher
 * and setButtonBg drive button enabling, and a 60-second CountDownTimer gates the resend link. The
 * code typed on page two is kept in forgetPwdCaptcha until the final submit.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.adapter.RepairPwdAdapter;
import com.zenrotro.xtravel.ui.view.NoGestureViewPager;
import com.zenrotro.xtravel.util.GetResourceUtil;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.RegularExpressionUtil;
import com.zenrotro.xtravel.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RepairPwdActivity extends BaseActivity implements View.OnClickListener {
    private NoGestureViewPager mRepairVp;
    private View repairOneView;
    private View repairTwoView;
    private View repairThreeView;
    private RepairPwdAdapter mRepairPwdAdapter;
    private Button getCodeBtn;
    private Button nextBtn;
    private Button completeBtn;
    private EditText repairPhoneEt;
    private EditText repairCodeEt;
    private EditText repairPwdEt;
    private TextView repairReCodeTv;

    /**
     * Created in initView, started after each successful code request and cancelled in onDestroy.
     */
    private CountDownTimer resendTimer;
    /**
     * Holds the code from page two; it starts empty and is set only when next is pressed.
     */
    private String forgetPwdCaptcha="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_pwd);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so the timer no longer writes to repairReCodeTv after the screen is
        // gone; initView always runs in onCreate, so the timer exists here.
        resendTimer.cancel();
    }

    /**
     * 初始化控件
     */
    private void initView() {

        getSupportActionBar().setTitle("修改密码");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        // Each page is inflated separately so its views can be looked up before the pager shows
        // it; the list order below fixes the page indexes 0, 1 and 2 that setCurrentItem uses.
        repairOneView = getLayoutInflater().inflate(R.layout.repir_vp_item_one, null);
        repairTwoView = getLayoutInflater().inflate(R.layout.repair_vp_item_two, null);
        repairThreeView = getLayoutInflater().inflate(R.layout.repair_vp_item_three, null);



        repairReCodeTv = (TextView) repairTwoView.findViewById(R.id.repair_item_two_repeat);
        repairPhoneEt = (EditText) repairOneView.findViewById(R.id.repair_item_one_phone);

        repairCodeEt = (EditText) repairTwoView.findViewById(R.id.repair_item_two_code);
        repairPwdEt = (EditText) repairThreeView.findViewById(R.id.repair_item_three_pwd);
        mRepairVp = (NoGestureViewPager) findViewById(R.id.activity_repair_view_pager);
        getCodeBtn = (Button) repairOneView.findViewById(R.id.repair_item_one_getcode);
        nextBtn = (Button) repairTwoView.findViewById(R.id.repair_item_two_next);
        completeBtn = (Button) repairThreeView.findViewById(R.id.repair_item_three_complete);

        SpannableString str = new SpannableString("注册即表示同意世界观旅行服务条款");
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.t929292)), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.teb5a7b)), 7, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mRepairVp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Consuming every touch stops the user from swiping between steps, so each page
                // can only be left through its button.
                return true;  //禁止滑动
            }
        });
        ArrayList<View> views = new ArrayList<View>();
        views.add(repairOneView);
        views.add(repairTwoView);
        views.add(repairThreeView);

        // All three buttons start disabled, and MyTextWatcher enables each one once its field has
        // text.
        setButtonBg(false, getCodeBtn);
        setButtonBg(false, nextBtn);
        setButtonBg(false, completeBtn);

        repairPhoneEt.addTextChangedListener(new MyTextWatcher(repairPhoneEt));
        repairCodeEt.addTextChangedListener(new MyTextWatcher(repairCodeEt));
        repairPwdEt.addTextChangedListener(new MyTextWatcher(repairPwdEt));
        mRepairPwdAdapter = new RepairPwdAdapter(views);
        mRepairVp.setAdapter(mRepairPwdAdapter);
        // Clicks on the buttons inside the pages are routed back to onClick through the adapter.
        mRepairPwdAdapter.setOnSignViewClickListener(this);
        //短信验证码重新获取
        resendTimer=new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                repairReCodeTv.setText(((millisUntilFinished / 1000) + " 秒后重新获取"));
            }

            @Override
            public void onFinish() {
                repairReCodeTv.setText("重新获取");
                // The resend link becomes clickable again only when the countdown ends.
                repairReCodeTv.setClickable(true); //可以点击了
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled=true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the whole flow from any step, discarding what was entered.
                finish();
                break;
            default:
                handled=super.onOptionsItemSelected(menuItem);

        }
        return handled;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.repair_item_one_getcode:

                // The trimmed number is checked locally first, so a badly formatted number is
                // never sent.
                if(!RegularExpressionUtil.isCellphone(repairPhoneEt.getText().toString().trim())) {
                    ToastUtil.showToast("手机号格式有误");
                    return;
                }
                Map<String, String> params= new HashMap<String,String>();
                params.put("phone", repairPhoneEt.getText().toString().trim());
                params.put("type", "password");       //验证码类型
                // On status 200 the pager moves to the code page and the countdown starts; each
                // other listed status gets its own toast, and a missing status reads as 0 and ends
                // in the generic failure toast.
                XTravel.requestNetNoStatus("https://api.v3.travelapp.example/" + XTravel.CAPTCHA_GET_URL, params, "获取验证码中",this, new XTravel.RemoteCallback() {
                    @Override
                    public void getStringResponse(String response) {
                        int status = JSONUtils.getInt(response, "status", 0);
                        if (status == 200) {
                            mRepairVp.setCurrentItem(1);   //显示第二个
                            resendTimer.start();                   //开始倒计时
                            // Stays unclickable until onFinish re-enables it, so a code cannot be
                            // re-requested during the countdown.
                            repairReCodeTv.setClickable(false);//不可操作
                        } else if (status == 302) {
                            ToastUtil.showToast("手机号格式有误");
                        } else if (status == 400) {
                            ToastUtil.showToast("发送短信过于频繁,请稍后再试");
                        } else if (status == 401) {
                            ToastUtil.showToast("该手机号尚未注册");
                        } else if (status == 402) {
                            ToastUtil.showToast("当天同一种操作的发送短信数超过3次");
                        } else if (status == 500) {
                            ToastUtil.showToast("内部错误");
                        } else {
                            ToastUtil.showToast("获取验证码失败");
                        }
                    }
                });
                break;
            case R.id.repair_item_three_complete:
                // The new password is checked locally first; if it fails, no request is sent and
                // the user stays on this page.
                if(!RegularExpressionUtil.isPassword(repairPwdEt.getText().toString().trim())) {
                    ToastUtil.showToast("密码为6-20位字母或数字");      //显示提示
                    return;                          //不允许跳转
                }
                Map<String, String> forgetSubmitParams= new HashMap<String,String>();
                forgetSubmitParams.put("phone", repairPhoneEt.getText().toString().trim());
                forgetSubmitParams.put("captcha", forgetPwdCaptcha);
                forgetSubmitParams.put("password", repairPwdEt.getText().toString().trim());
                forgetSubmitParams.put("device_type", "android");       //用户设备类型
                // Sends the phone, the stored code and the new password together in one request.
                XTravel.requestNetNoStatus("https://api.v3.travelapp.example/" + XTravel.ACCOUNT_PASSWORD_URL, forgetSubmitParams, "密码修改中",this, new XTravel.RemoteCallback() {
                    @Override
                    public void getStringResponse(String response) {
                        int status = JSONUtils.getInt(response, "status", 0);
                        if (status == 200) {
                            // Success closes the screen, and the toast still appears after finish.
                            finish();
                            ToastUtil.showToast("密码修改成功");
                        } else if (status == 401) {
                            ToastUtil.showToast("验证码输入有误，请重新输入");
                            // A wrong code sends the user back to page index 1 to retype it;
                            // forgetPwdCaptcha is replaced when next is pressed again.
                            mRepairVp.setCurrentItem(1);
                        } else if(status == 303){
                            ToastUtil.showToast("密码格式不正确");
                        } else if (status == 305) {
                            ToastUtil.showToast("手机号格式有误");
                        } else if (status == 500) {
                            ToastUtil.showToast("内部错误");
                        } else {
                            ToastUtil.showToast("密码找回失败");
                        }
                    }

                });
                break;
            case R.id.repair_item_two_next:
                // Unlike the phone and password, the code is not trimmed, so it is sent exactly as
                // typed.
                forgetPwdCaptcha = repairCodeEt.getText().toString();   //验证码由服务器在修改密码时核对
                mRepairVp.setCurrentItem(2);
                break;
            case R.id.repair_item_two_repeat:
                // Resend reuses the phone typed on page one and the same code type as the first
                // request.
                Map<String, String> forgetCodeParams= new HashMap<String,String>();
                forgetCodeParams.put("phone", repairPhoneEt.getText().toString().trim());
                forgetCodeParams.put("type", "password");       //验证码类型
                XTravel.requestNetNoStatus("https://api.v3.travelapp.example/" + XTravel.CAPTCHA_GET_URL, forgetCodeParams, "获取验证码中",this, new XTravel.RemoteCallback() {
                    @Override
                    public void getStringResponse(String response) {
                        int status = JSONUtils.getInt(response, "status", 0);
                        // Only restarts the countdown; the pager stays on the code page.
                        if (status == 200) {
                            // 开始倒计时,不能再次点击
                            resendTimer.start();                   //开始倒计时
                            repairReCodeTv.setClickable(false);     //不能再点击
                        } else if (status == 302) {
                            ToastUtil.showToast("手机号格式有误");
                        } else if (status == 400) {
                            ToastUtil.showToast("发送短信过于频繁,请稍后再试");
                        } else if (status == 401) {
                            ToastUtil.showToast("该手机号尚未注册");
                        } else if (status == 402) {
                            ToastUtil.showToast("当天同一种操作的发送短信数超过3次");
                        } else if (status == 500) {
                            ToastUtil.showToast("内部错误");
                        } else {
                            ToastUtil.showToast("获取验证码失败");
                        }
                    }
                });
                break;
            case R.id.activity_repair_tv_bottom:
                startActivity(new Intent(this, DealActivity.class));
                break;
        }



    }


    /**
     * Enabled state and background always change together, so a disabled button also looks
     * disabled.
     */
    private void setButtonBg(boolean flag, Button bt) {     //根据按钮状态，显示多种效果
        if (flag) {
            bt.setEnabled(true);
            bt.setBackground(GetResourceUtil.getDrawable(R.drawable.btn_red_selector));
        } else {
            bt.setEnabled(false);
            bt.setBackground(GetResourceUtil.getDrawable(R.drawable.btn_buttong_disable));
        }
    }

    // 判断输入框是否有内容
    private boolean hasText(EditText et) {
        boolean isAlreadyText = false;
        // Whitespace-only input counts as empty because the text is trimmed first.
        if (!et.getText().toString().trim().equals("")) {
            isAlreadyText = true;        //有字符
        }
        return isAlreadyText;
    }

    /**
     * One watcher is created per field, and the stored view's id picks which single button that
     * field controls.
     */
    private class MyTextWatcher implements TextWatcher {      //输入文本框的监听器
        private View mView;

        public MyTextWatcher(View v) {
            mView = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke, so a button turns off again as soon as its field is
            // cleared.
            switch (mView.getId()) {
                case R.id.repair_item_three_pwd:
                    // Any non-blank password enables complete; the length and character rule is
                    // checked only when complete is pressed.
                    if (hasText(repairPwdEt)) {
                        setButtonBg(true, completeBtn);
                    } else {
                        setButtonBg(false, completeBtn);
                    }
                    break;
                case R.id.repair_item_two_code:
                    if (!repairCodeEt.getText().toString().trim().equals("")) {
                        setButtonBg(true, nextBtn);
                    } else {
                        setButtonBg(false, nextBtn);
                    }
                    break;
                case R.id.repair_item_one_phone:
                    if (!repairPhoneEt.getText().toString().trim().equals("")) {
                        setButtonBg(true, getCodeBtn);
                    } else {
                        setButtonBg(false, getCodeBtn);
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
