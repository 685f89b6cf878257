/*
 * Drives a phone-number login screen that also hosts the registration and forgot-password flows as
 * extra pages of one view pager. Buttons start disabled and are re-enabled by text watchers as
 * fields fill in. Clicks from every page arrive in one onClick switch, which validates input and
 * posts form maps through XTravel's request helpers. Each response callback branches on the JSON
 * "status" field and then either moves the pager, starts a 60-second resend countdown, or stores
 * the user and leaves. Back navigation is computed from the current pager position, so the page
 * order that onClick builds must stay in step with myBack.
 */
package com.zenrotro.xtravel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrotro.xtravel.MainActivity;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.model.User;
import com.zenrotro.xtravel.ui.adapter.LoginAdapter;
import com.zenrotro.xtravel.ui.view.NoGestureViewPager;
import com.zenrotro.xtravel.util.GetResourceUtil;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.LogUtils;
import com.zenrotro.xtravel.util.RegularExpressionUtil;
import com.zenrotro.xtravel.util.ToastUtil;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public static final int TIME = 60;

    /**
     * Read from the "type" intent extra, defaulting to 0; after a successful login, 0 finishes
     * this screen, 1 opens MainActivity, 2 opens DestinationListActivity, and any other value
     * leaves the screen open.
     */
    private int type;

    private NoGestureViewPager mLoginVp;
    private LoginAdapter mLoginAdapter;
    private View loginView;
    private TextView bottomTv;

    /**
     * Both timers are created in initView and cancelled in onDestroy, so onCreate must have run
     * initView before the activity can be destroyed.
     */
    private CountDownTimer registerTimer;
    private CountDownTimer forgetTimer;

    private EditText loginPhoneEt;
    private EditText pwdEt;
    private Button loginBtn;

    /**
     * One inflated page serves as the phone-entry step for both flows; register_two_ly and
     * forget_two_ly inside it are swapped with setVisibility, which is why the forgot-password
     * phone field and button are also looked up in this view.
     */
    private View registerTwoView;
    private EditText registerPhoneEt;
    private Button registerGetCodeBtn;

    private View registerThreeView;
    private EditText registerCodeEt;

    private TextView registerReCodeTv;
    private Button registerCompleteBtn;

    private View forgetPwdThreeView;
    private View forgetPwdFourView;

    private EditText forgetPhoneEt;
    private Button forgetGetCodeBtn;

    private EditText forgetCodeEt;
    private Button forgetNextBtn;
    private TextView forgetReCodeTv;

    private EditText forgetNewPwdEt;
    private Button forgetCompleteBtn;

    /**
     * Holds the code typed on forgot-password page 2 until the final reset request sends it with
     * the new password; it starts empty and is overwritten each time Next is pressed.
     */
    private String forgetPwdCaptcha = "";
    /**
     * Set when the user enters the register or forgot flow, and read only by myBack to decide
     * whether stepping back to page 1 should show the terms line again.
     */
    private boolean isRegister = false;

    private LinearLayout register_two_ly;
    private LinearLayout forget_two_ly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getIntentData();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so the countdowns no longer write to the resend text views once the
        // activity is gone.
        registerTimer.cancel();
        forgetTimer.cancel();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
    }

    /**
     * Inflates all five pages up front and finds every field in its own page view, so the
     * references stay valid while pages are swapped in and out of the adapter.
     */
    private void initView() {
        getSupportActionBar().setTitle("登录");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        loginView = getLayoutInflater().inflate(R.layout.login_vp_item_one, null);
        registerTwoView = getLayoutInflater().inflate(R.layout.login_vp_item_register_two, null);
        registerThreeView = getLayoutInflater().inflate(R.layout.login_vp_item_register_three, null);
        forgetPwdThreeView = getLayoutInflater().inflate(R.layout.login_vp_item_forgetpwd_three, null);
        forgetPwdFourView = getLayoutInflater().inflate(R.layout.login_vp_item_forgetpwd_four, null);

        loginPhoneEt = (EditText) loginView.findViewById(R.id.login_item_one_phone);
        pwdEt = (EditText) loginView.findViewById(R.id.login_item_one_password);
        registerPhoneEt = (EditText) registerTwoView.findViewById(R.id.login_item_register_two_phone);
        registerCodeEt = (EditText) registerThreeView.findViewById(R.id.login_item_register_three_code);
        forgetPhoneEt = (EditText) registerTwoView.findViewById(R.id.login_item_forgetpwd_two_phone);
        forgetCodeEt = (EditText) forgetPwdThreeView.findViewById(R.id.login_item_forgetpwd_three_code);
        forgetNewPwdEt = (EditText) forgetPwdFourView.findViewById(R.id.login_item_forgetpwd_four_pwd);
        mLoginVp = (NoGestureViewPager) findViewById(R.id.activity_login_view_pager);
        bottomTv = (TextView) findViewById(R.id.activity_login_tv_bottom);
        registerReCodeTv = (TextView) registerThreeView.findViewById(R.id.login_item_register_three_repeat);
        forgetReCodeTv = (TextView) forgetPwdThreeView.findViewById(R.id.login_item_forgetpwd_three_repeat);

        loginBtn = (Button) loginView.findViewById(R.id.login_item_one_login);
        forgetGetCodeBtn = (Button) registerTwoView.findViewById(R.id.login_item_forgetpwd_two_getcode);
        forgetNextBtn = (Button) forgetPwdThreeView.findViewById(R.id.login_item_forgetpwd_three_next);
        forgetCompleteBtn = (Button) forgetPwdFourView.findViewById(R.id.login_item_forgetpwd_four_complete);
        registerGetCodeBtn = (Button) registerTwoView.findViewById(R.id.login_item_register_two_getcode);
        registerCompleteBtn = (Button) registerThreeView.findViewById(R.id.login_item_register_three_complete);

        register_two_ly = (LinearLayout) registerTwoView.findViewById(R.id.register_two_ly);
        forget_two_ly = (LinearLayout) registerTwoView.findViewById(R.id.forget_two_ly);

        // The prompt is 16 characters: the first 7 (the "registering means you agree" part) get
        // one color and indices 7 to 16, the remaining 9 naming the terms, get another, so
        // changing the text means changing both span ranges.
        SpannableString spannableString = new SpannableString("注册即表示同意示例云" + "旅行服务条款");
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.t929292)), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.teb5a7b)), 7, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bottomTv.setText(spannableString);
        bottomTv.setOnClickListener(this);
        // The terms line is shown only while the register phone page is current; it starts hidden
        // because page 0 is the login form.
        setBottomTvVisible(false);

        // Returning true consumes every touch on the pager, so users cannot swipe between steps;
        // pages change only through setCurrentItem calls in onClick, the response callbacks and
        // myBack.
        mLoginVp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The adapter starts with only the login page; the activity is also passed as its click
        // listener, which is how clicks on buttons inside the pages reach onClick.
        mLoginAdapter = new LoginAdapter(loginView);
        mLoginVp.setAdapter(mLoginAdapter);
        mLoginAdapter.setOnSignViewClickListener(this);
        // All six action buttons start disabled before the watchers are attached, matching the
        // empty fields; the watchers only change this state when text changes afterwards.
        setButtonBg(false, loginBtn);
        setButtonBg(false, forgetGetCodeBtn);
        setButtonBg(false, forgetNextBtn);
        setButtonBg(false, forgetCompleteBtn);
        setButtonBg(false, registerGetCodeBtn);
        setButtonBg(false, registerCompleteBtn);

        loginPhoneEt.addTextChangedListener(new MyTextWatcher(loginPhoneEt));
        loginPhoneEt.setPadding(20, 0, 20, 0);
        pwdEt.addTextChangedListener(new MyTextWatcher(pwdEt));
        pwdEt.setPadding(20, 0, 20, 0);
        registerPhoneEt.addTextChangedListener(new MyTextWatcher(registerPhoneEt));
        registerCodeEt.addTextChangedListener(new MyTextWatcher(registerCodeEt));

        forgetPhoneEt.addTextChangedListener(new MyTextWatcher(forgetPhoneEt));
        forgetCodeEt.addTextChangedListener(new MyTextWatcher(forgetCodeEt));
        forgetNewPwdEt.addTextChangedListener(new MyTextWatcher(forgetNewPwdEt));

        // Runs 60000 ms in 1000 ms steps; integer division shows whole seconds, so 59400 ms
        // remaining reads as 59 seconds. On finish the resend text becomes clickable again, which
        // re-enables the resend case in onClick.
        registerTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                registerReCodeTv.setText(millisUntilFinished / 1000 + " 秒后重新获取");
            }

            @Override
            public void onFinish() {
                registerReCodeTv.setText("重新获取");
                registerReCodeTv.setClickable(true);
            }
        };
        // Same 60-second countdown as registerTimer, but it drives the forgot-password resend text
        // view, so the two flows never share a countdown.
        forgetTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                forgetReCodeTv.setText(millisUntilFinished / 1000 + " 秒后重新获取");
            }

            @Override
            public void onFinish() {
                forgetReCodeTv.setText("重新获取");
                forgetReCodeTv.setClickable(true);
            }
        };
    }

    @Override
    public void onClick(View view) {
        Map<String, String> params;
        Map<String, String> forgetResendParams;
        Map<String, String> resetPwdParams;
        switch (view.getId()) {
            case R.id.activity_login_tv_bottom:
                startActivity(new Intent(LoginActivity.this, DealActivity.class));
                break;
            case R.id.login_item_one_login:
                // Input is checked before any request: the phone first, then the password, and the
                // first failure shows a toast and returns without calling the server.
                if (!RegularExpressionUtil.isCellphone(loginPhoneEt.getText().toString().trim())) {
                    ToastUtil.showToast("手机号格式有误");
                    return;
                }

                if (!RegularExpressionUtil.isPassword(pwdEt.getText().toString().trim())) {
                    ToastUtil.showToast("密码为6-20位字母或数字");
                    return;
                }

                params = new HashMap<>();
                params.put("phone", loginPhoneEt.getText().toString().trim());
                params.put("password", pwdEt.getText().toString().trim());
                params.put("device_type", "android");
                // The request sends phone, trimmed password and device type; the callback maps
                // status 200 to success, 302 to unregistered phone, 400 to wrong phone or
                // password, 500 to server error, and anything else, including a missing status
                // (default 0), to a generic failure toast.
                XTravel.requestNetNoStatus("https://api.v3.app.example/" + XTravel.ACCOUNT_LOGIN_URL, params, "登录中", this, new XTravel.RemoteCallback() {
                    @Override
                    public void getStringResponse(String response) {
                        int status = JSONUtils.getInt(response, "status", 0);
                        if (status == 200) {
                            String data = JSONUtils.getString(response, "data", "");
                            // Every field is read from the "data" object with an empty-string
                            // default, so a missing key yields an empty value on the User rather
                            // than a failure.
                            User user = new User();
                            user.setPhone(JSONUtils.getString(data, "phone", ""));
                            user.setToken(JSONUtils.getString(data, "access_token", ""));
                            user.setUid(JSONUtils.getString(data, "uid", ""));
                            user.setAvatar(JSONUtils.getString(data, "avatar", ""));
                            user.setCity_code(JSONUtils.getString(data, "city_code", ""));
                            user.setGender(JSONUtils.getString(data, "gender", ""));
                            user.setNickname(JSONUtils.getString(data, "nickname", ""));
                            user.setCityName(JSONUtils.getString(data, "city_name", ""));
                            user.setReg_time(JSONUtils.getString(data, "reg_time", ""));

                            // The user must be stored before the push request below, because that
                            // request reads the access token back through XTravel.getUserData().
                            XTravel.putUserData(user);
                            XTravel.setAppLoginIn();

                            //上传push token
                            Map<String, String> registerPush = new HashMap<>();
                            registerPush.put("access_token", XTravel.getUserData().getToken());
                            // A null push client id is sent as an empty string, so the
                            // "push_token" key is always present in the request.
                            if (PushManager.getInstance().getClientid(getApplicationContext()) == null) {
                                registerPush.put("push_token", "");
                            } else {
                                registerPush.put("push_token", PushManager.getInstance().getClientid(getApplicationContext()));
                            }
                            registerPush.put("device_type", "android");
                            // The push registration response is only logged; navigation below
                            // proceeds at once and does not wait for it or depend on its result.
                            XTravel.requestNetNoLoading("https://api.v3.app.example//account/pushToken", registerPush, new XTravel.RemoteCallback() {
                                @Override
                                public void getStringResponse(String response) {
                                    LogUtils.LOGD(LoginActivity.class, response + "!");
                                }
                            });

                            if (type == 0) {
                                finish();
                            } else if (type == 1) {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                // CLEAR_TOP with SINGLE_TOP means that if MainActivity is already
                                // in the task, the activities above it, including this one, are
                                // removed and the existing instance receives the intent instead of
                                // a new one being created.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else if (type == 2) {
                                // Same flags as type 1, aimed at DestinationListActivity, so an
                                // existing instance in the task is reused and the screens above it
                                // are cleared.
                                Intent intent = new Intent(LoginActivity.this, DestinationListActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        } else if (status == 302) {
                            ToastUtil.showToast("手机号尚未注册");
                        } else if (status == 400) {
                            ToastUtil.showToast("手机号或者密码错误");
                        } else if (status == 500) {
                            ToastUtil.showToast("内部错误");
                        } else {
                            ToastUtil.showToast("登录失败");
                        }
                    }
                });
                break;
            //忘记密码
            case R.id.login_item_one_forgetpwd:
                // Forgot-password pages sit at positions 1 to 3 (phone, code, new password), after
                // the login page at 0; myBack relies on this order when it steps back.
                List<View> forgetViews = new ArrayList<>();
                isRegister = false;
                getSupportActionBar().setTitle("忘记密码");
                // The shared phone page shows only its forgot-password section here; the register
                // case flips these two visibilities back.
                register_two_ly.setVisibility(View.GONE);
                forget_two_ly.setVisibility(View.VISIBLE);
                forgetViews.add(registerTwoView);
                forgetViews.add(forgetPwdThreeView);
                forgetViews.add(forgetPwdFourView);
                mLoginAdapter.clearView();
                mLoginAdapter.addView(forgetViews, false);
                mLoginAdapter.notifyDataSetChanged();
                // The terms line is not turned on here, unlike registration, because it belongs
                // only to the register flow.
                mLoginVp.setCurrentItem(1);
                break;
            //忘记密码获取验证码
            case R.id.login_item_forgetpwd_two_getcode:
                if (!RegularExpressionUtil.isCellphone(forgetPhoneEt.getText().toString().trim())) {
                    ToastUtil.showToast("手机号格式有误");
                    return;
                }

                // The "password" type asks the server for a reset code, so status 401 here means
                // the phone is not registered, the reverse of the register flow.
                params = new HashMap<>();
                params.put("phone", forgetPhoneEt.getText().toString().trim());
                params.put("type", "password");

                XTravel.requestNetNoStatus("https://api.v3.app.example/" + XTravel.CAPTCHA_GET_URL, params, "获取验证码中",
                        this, new XTravel.RemoteCallback() {
                            @Override
                            public void getStringResponse(String response) {
                                int status = JSONUtils.getInt(response, "status", 0);
                                // On success the pager moves to the code page and the resend text
                                // is made non-clickable until forgetTimer finishes, starting the
                                // 60-second wait.
                                if (status == 200) {
                                    setBottomTvVisible(false);
                                    mLoginVp.setCurrentItem(2);
                                    forgetReCodeTv.setClickable(false);
                                    forgetTimer.start();
                                } else if (status == 302) {
                                    ToastUtil.showToast("手机号格式不匹配");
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
            //忘记密码填写验证码
            case R.id.login_item_forgetpwd_three_next:
                // 验证码由服务器在找回密码时核对
                forgetPwdCaptcha = forgetCodeEt.getText().toString();
                // No request is made at this step; the code only moves forward to the new-password
                // page and is checked when the reset request is sent.
                mLoginVp.setCurrentItem(3);
                break;
            //忘记密码填写密码
            case R.id.login_item_forgetpwd_four_complete:
                // Only the new password is validated locally; the phone and code were taken on
                // earlier pages and are sent as they were stored.
                if (!RegularExpressionUtil.isPassword(forgetNewPwdEt.getText().toString().trim())) {
                    ToastUtil.showToast("密码为6-20位字母或数字");
                    return;
                }

                resetPwdParams = new HashMap<>();
                resetPwdParams.put("phone", forgetPhoneEt.getText().toString().trim());
                resetPwdParams.put("captcha", forgetPwdCaptcha);
                resetPwdParams.put("password", forgetNewPwdEt.getText().toString().trim());
                resetPwdParams.put("device_type", "android");
                // The reset request sends phone, stored code, new password and device type, all
                // four together.
                XTravel.requestNetNoStatus("https://api.v3.app.example/" + XTravel.ACCOUNT_PASSWORD_URL, resetPwdParams, "密码找回中",
                        this, new XTravel.RemoteCallback() {
                            @Override
                            public void getStringResponse(String response) {
                                int status = JSONUtils.getInt(response, "status", 0);
                                // A successful reset returns to the login page at position 0 so
                                // the user can sign in with the new password.
                                if (status == 200) {
                                    mLoginVp.setCurrentItem(0);
                                    ToastUtil.showToast("密码找回成功");
                                } else if (status == 401) {
                                    ToastUtil.showToast("验证码输入有误，请重新输入");
                                    mLoginVp.setCurrentItem(2);
                                } else if (status == 303) {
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
            //忘记密码重新获取验证码
            case R.id.login_item_forgetpwd_three_repeat:
                // A resend uses the phone still held in the forgot phone field, so that field must
                // not be cleared between the two pages.
                forgetResendParams = new HashMap<>();
                forgetResendParams.put("phone", forgetPhoneEt.getText().toString().trim());
                forgetResendParams.put("type", "password");

                XTravel.requestNetNoStatus("https://api.v3.app.example/" + XTravel.CAPTCHA_GET_URL, forgetResendParams, "获取验证码中",
                        this, new XTravel.RemoteCallback() {
                            @Override
                            public void getStringResponse(String response) {
                                int status = JSONUtils.getInt(response, "status", 0);
                                // A successful resend stays on the code page and only relocks the
                                // resend text and restarts the 60-second countdown.
                                if (status == 200) {
                                    forgetReCodeTv.setClickable(false);
                                    forgetTimer.start();
                                } else if (status == 302) {
                                    ToastUtil.showToast("手机号格式有误");
                                } else if (status == 400) {
                                    ToastUtil.showToast("发送短信过于频繁,请稍后再试");
                                } else if (status == 401) {
                                    ToastUtil.showToast("手机号尚未注册");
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
            //注册
            case R.id.login_item_one_phone_register:
                // Registration adds just two pages, phone at position 1 and code at position 2, so
                // position 3 never exists in this flow.
                List<View> list = new ArrayList<>();

                isRegister = true;
                getSupportActionBar().setTitle("注册");
                register_two_ly.setVisibility(View.VISIBLE);
                forget_two_ly.setVisibility(View.GONE);
                list.add(registerTwoView);
                list.add(registerThreeView);
                mLoginAdapter.clearView();
                mLoginAdapter.addView(list, true);
                mLoginAdapter.notifyDataSetChanged();
                // The terms line is shown for the register phone page; it is hidden again when a
                // code is sent or when the user backs out to login.
                setBottomTvVisible(true);
                mLoginVp.setCurrentItem(1);
                break;
            //获取验证码
            case R.id.login_item_register_two_getcode:
                if (!RegularExpressionUtil.isCellphone(registerPhoneEt.getText().toString().trim())) {
                    ToastUtil.showToast("手机号格式有误");
                    return;
                }

                params = new HashMap<>();
                params.put("phone", registerPhoneEt.getText().toString().trim());
                // The "register" type makes 401 mean the phone already exists, the opposite
                // meaning of 401 in the forgot-password flow.
                params.put("type", "register");

                XTravel.requestNetNoStatus("https://api.v3.app.example/" + XTravel.CAPTCHA_GET_URL, params, "获取验证码中",
                        this, new XTravel.RemoteCallback() {
                            @Override
                            public void getStringResponse(String response) {
                                int status = JSONUtils.getInt(response, "status", 0);
                                if (status == 200) {
                                    String data = JSONUtils.getString(response, "data", "");
                                    String captcha = JSONUtils.getString(data, "captcha", "");

                                    // On success the terms line is hidden, the pager moves to the
                                    // code page, and the resend text stays locked until
                                    // registerTimer finishes.
                                    setBottomTvVisible(false);
                                    mLoginVp.setCurrentItem(2);
                                    registerReCodeTv.setClickable(false);
                                    registerTimer.start();
                                } else if (status == 302) {
                                    ToastUtil.showToast("手机号格式不匹配");
                                } else if (status == 400) {
                                    ToastUtil.showToast("发送短信过于频繁,请稍后再试");
                                } else if (status == 401) {
                                    ToastUtil.showToast("手机号已存在");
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
            //完成注册
            case R.id.login_item_register_three_complete:
                // No local check runs on the code itself; the Complete button can only be pressed
                // once the code field has non-blank text, because registerCodeEt's watcher enables
                // it.
                Map<String, String> registerParams = new HashMap<>();
                registerParams.put("phone", registerPhoneEt.getText().toString().trim());
                registerParams.put("captcha", registerCodeEt.getText().toString().trim());
                registerParams.put("device_type", "android");
                XTravel.requestNetNoStatus("https://api.v3.app.example/" + XTravel.ACCOUNT_REGISTER_URL, registerParams, "注册中",
                        this, new XTravel.RemoteCallback() {
                            @Override
                            public void getStringResponse(String response) {
                                int status = JSONUtils.getInt(response, "status", 0);
                                // A successful registration stores only phone, token, uid and
                                // registration time, marks the app as logged in, and always
                                // finishes, whatever the "type" extra was.
                                if (status == 200) {
                                    String data = JSONUtils.getString(response, "data", "");
                                    User user = new User();
                                    user.setPhone(JSONUtils.getString(data, "phone", ""));
                                    user.setToken(JSONUtils.getString(data, "access_token", ""));
                                    user.setUid(JSONUtils.getString(data, "uid", ""));
                                    user.setReg_time(JSONUtils.getString(data, "reg_time", ""));

                                    XTravel.putUserData(user);
                                    XTravel.setAppLoginIn();

                                    finish();
                                } else if (status == 401) {
                                    ToastUtil.showToast("验证码不正确");
                                } else if (status == 402) {
                                    ToastUtil.showToast("该手机号已被注册");
                                } else if (status == 500) {
                                    ToastUtil.showToast("内部错误");
                                } else {
                                    ToastUtil.showToast("注册失败");
                                }
                            }
                        });
                break;
            case R.id.login_item_register_three_repeat:
                // The resend re-reads the register phone field, so it must still hold the number
                // that received the first code.
                Map<String, String> registerResendParams = new HashMap<>();
                registerResendParams.put("phone", registerPhoneEt.getText().toString().trim());
                registerResendParams.put("type", "register");

                XTravel.requestNetNoStatus("https://api.v3.app.example/" + XTravel.CAPTCHA_GET_URL, registerResendParams, "获取验证码中",
                        this, new XTravel.RemoteCallback() {
                            @Override
                            public void getStringResponse(String response) {
                                int status = JSONUtils.getInt(response, "status", 0);
                                // Success only relocks the resend text and restarts registerTimer;
                                // the pager is not moved because the user is already on the code
                                // page.
                                if (status == 200) {
                                    String data = JSONUtils.getString(response, "data", "");
                                    String captcha = JSONUtils.getString(data, "captcha", "");

                                    registerReCodeTv.setClickable(false);
                                    registerTimer.start();
                                } else if (status == 302) {
                                    ToastUtil.showToast("手机号格式不匹配");
                                } else if (status == 400) {
                                    ToastUtil.showToast("发送短信过于频繁,请稍后再试");
                                } else if (status == 401) {
                                    ToastUtil.showToast("该手机号已被注册");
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
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow shares myBack with the system back key, so both step back through
        // the pages instead of closing at once.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                myBack();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden terms line takes no layout space.
     */
    private void setBottomTvVisible(boolean isVisible) {
        if (isVisible) {
            bottomTv.setVisibility(View.VISIBLE);
        } else {
            bottomTv.setVisibility(View.GONE);
        }
    }

    /**
     * Enabled state and background are always set together, so a button that looks active is
     * always clickable and a disabled one always shows the disabled drawable.
     */
    private void setButtonBg(boolean flag, Button button) {
        if (flag) {
            button.setEnabled(true);
            button.setBackground(GetResourceUtil.getDrawable(R.drawable.btn_red_selector));
        } else {
            button.setEnabled(false);
            button.setBackground(GetResourceUtil.getDrawable(R.drawable.btn_buttong_disable));
        }
    }

    /**
     * One watcher class serves all seven fields; it keeps the field it was built for and switches
     * on that field's id to decide which button to update.
     */
    private class MyTextWatcher implements TextWatcher {
        private View mView;

        public MyTextWatcher(View view) {
            mView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The login button needs both phone and password to be non-blank after trimming, so
            // each of the two fields re-checks both; a phone of only spaces keeps it disabled.
            switch (mView.getId()) {
                case R.id.login_item_one_phone:
                    if (!loginPhoneEt.getText().toString().trim().equals("") && !pwdEt.getText().toString().trim().equals("")) {
                        setButtonBg(true, loginBtn);
                    } else {
                        setButtonBg(false, loginBtn);
                    }
                    break;
                case R.id.login_item_one_password:
                    if (!loginPhoneEt.getText().toString().trim().equals("") && !pwdEt.getText().toString().trim().equals("")) {
                        setButtonBg(true, loginBtn);
                    } else {
                        setButtonBg(false, loginBtn);
                    }
                    break;
                // Every other field controls exactly one button, which is enabled while that field
                // has non-blank text.
                case R.id.login_item_register_two_phone:
                    if (hasText(registerPhoneEt)) {
                        setButtonBg(true, registerGetCodeBtn);
                    } else {
                        setButtonBg(false, registerGetCodeBtn);
                    }
                    break;
                case R.id.login_item_register_three_code:
                    if (hasText(registerCodeEt)) {
                        setButtonBg(true, registerCompleteBtn);
                    } else {
                        setButtonBg(false, registerCompleteBtn);
                    }
                    break;
                case R.id.login_item_forgetpwd_two_phone:
                    if (hasText(forgetPhoneEt)) {
                        setButtonBg(true, forgetGetCodeBtn);
                    } else {
                        setButtonBg(false, forgetGetCodeBtn);
                    }
                    break;
                case R.id.login_item_forgetpwd_three_code:
                    if (hasText(forgetCodeEt)) {
                        setButtonBg(true, forgetNextBtn);
                    } else {
                        setButtonBg(false, forgetNextBtn);
                    }
                    break;
                case R.id.login_item_forgetpwd_four_pwd:
                    if (hasText(forgetNewPwdEt)) {
                        setButtonBg(true, forgetCompleteBtn);
                    } else {
                        setButtonBg(false, forgetCompleteBtn);
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Trims before comparing, so a field with only whitespace counts as empty; for example "  "
     * returns false.
     */
    private boolean hasText(EditText editText) {
        if (editText.getText().toString().trim().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        myBack();
    }

    /**
     * Steps back one page based on the pager position: 0 closes the screen, 1 returns to login and
     * restores its title, 2 returns to the phone page, and 3 (forgot flow only) returns to the
     * code page. The keyboard is hidden before every move.
     */
    private void myBack() {
        int position = mLoginVp.getCurrentItem();
        switch (position) {
            case 0:
                hideKeyboard(mLoginVp);
                finish();
                break;
            case 1:
                getSupportActionBar().setTitle("登录");
                hideKeyboard(mLoginVp);
                mLoginVp.setCurrentItem(0);
                setBottomTvVisible(false);
                break;
            case 2:
                hideKeyboard(mLoginVp);
                // Only registration shows the terms line on the phone page, so it is restored when
                // stepping back from the code page in that flow.
                if (isRegister) {
                    setBottomTvVisible(true);
                }
                mLoginVp.setCurrentItem(1);
                break;
            case 3:
                hideKeyboard(mLoginVp);
                mLoginVp.setCurrentItem(2);
                break;
        }
    }
}
