/*
 * Settings screen that shows the app version, rates the app, offers a call to the service phone
 * number, checks for updates and logs out. onCreate binds views, sets the logout button's
 * visibility from the login state and asks the server for the latest version. The version row
 * depends on that request: only a response reporting a newer version creates the dialog builder
 * the row shows, so until then tapping it does nothing. Logout clears the login state, sends an
 * empty push token to the server, returns RESULT_OK and closes the screen.
 */
package com.zenrotro.xtravel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.LogUtils;
import com.zenrotro.xtravel.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for the exit button, the rating text and the version row; the phone
 * row has its own listener.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private Button mExitBtn;
    /**
     * 评价
     */
    private TextView mScoreTv;
    private TextView mVersionTv;
    private TextView versionTextTv;
    /**
     * 版本更新的布局
     */
    private LinearLayout mVersionUpdateLy;
    /**
     * Stays null until checkVersion's response reports a newer version, and onClick shows it only
     * when set.
     */
    AlertDialog.Builder builder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        aboutLoginView();
        // Runs after initView because its callback writes into mVersionTv.
        checkVersion();
    }

    private void initView() {
        getSupportActionBar().setTitle("设置");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        mExitBtn = (Button) findViewById(R.id.activity_setting_btn_exit);
        mScoreTv = (TextView) findViewById(R.id.activity_setting_tv_score);
        mVersionTv = (TextView) findViewById(R.id.activity_setting_tv_version);
        versionTextTv = (TextView) findViewById(R.id.activity_setting_version);
        mVersionUpdateLy = (LinearLayout) findViewById(R.id.activity_setting_ly_version);
        // The label joins the app name, "v" and the package versionName, or getVersion's fallback
        // text when the lookup fails.
        versionTextTv.setText("世界观旅行" + "v" + getVersion());
        mExitBtn.setOnClickListener(this);
        mScoreTv.setOnClickListener(this);
        mVersionUpdateLy.setOnClickListener(this);
        findViewById(R.id.activity_setting_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number comes from a string resource, and the same text is dialled, so that
                // resource must hold something usable after "tel:".
                final TextView textView = new TextView(SettingActivity.this);
                textView.setText(R.string.activity_order_info_public_phone);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(20);
                new AlertDialog.Builder(SettingActivity.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon).setMessage(
                        "").setView(textView).setPositiveButton("拨打", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // ACTION_CALL starts the call at once instead of opening the dialer, which
                        // on Android requires the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri
                                .parse("tel:" + textView.getText().toString()));
                        startActivity(intent);

                    }

                }).setNegativeButton("取消", null).create().show();
            }
        });
    }

    /**
     * 判断是否有登录一些展示
     */
    private void aboutLoginView() {
        // Repeated in onResume so that a login or logout done on another screen is reflected when
        // the user comes back.
        if (XTravel.getAppLoginState()) {
            mExitBtn.setVisibility(View.VISIBLE);
        } else {
            mExitBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        aboutLoginView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_setting_ly_version:
                /**
                 * 版本更新
                 */
                if (builder != null) builder.show();
                break;

            case R.id.activity_setting_tv_score:
                /**
                 * 评价，跳转到应用市场
                 */
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(marketIntent);
                break;
            case R.id.activity_setting_btn_exit:
                /**
                 * 退出登录
                 */
                XTravel.setAppLoginOut();
                aboutLoginView();
                /**
                 * 清除tag 不再接受推送
                 */
                Map<String, String> registerPushParams = new HashMap<String, String>();
                // An empty push_token with the access token and device type is what unregisters
                // this device; the response is only logged.
                registerPushParams.put("access_token", XTravel.getUserData().getToken());
                registerPushParams.put("push_token", "");
                registerPushParams.put("device_type", "android");
                XTravel.requestNetNoLoading("https://api.sample.example//account/pushToken", registerPushParams, new XTravel.RemoteCallback() {

                    @Override
                    public void getStringResponse(String response) {
                        LogUtils.LOGD(LoginActivity.class, response + "!");
                    }

                });
                // RESULT_OK tells the caller that a logout happened; the screen closes without
                // waiting for the push request.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    private void checkVersion() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_type", "android");
        XTravel.requestNetNoLoading("https://api.sample.example/" + XTravel.PUBLIC_VERSION_URL, params, new XTravel.RemoteCallback() {
            @Override
            public void getStringResponse(String response) {
                // The "data" field is read as a string and parsed again for each field; absent
                // fields become empty strings.
                String data = JSONUtils.getString(response, "data", "");
                final String number = JSONUtils.getString(data, "number", "");
                final String description = JSONUtils.getString(data, "description", "");
                final String url = JSONUtils.getString(data, "url", "");
                // A true result from XTravel.getVersion leads to the update branch, a false one to
                // the up-to-date label.
                if (!XTravel.getVersion(number)) {
                    mVersionTv.setText("已是最新版本");
                } else {
                    mVersionTv.setText("有新版本可以更新");
                    builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setMessage(description);
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Uri uri;
                            // An empty URL only shows a toast, so the confirm button never starts
                            // an empty view intent.
                            if (TextUtils.isEmpty(url)) {
                                ToastUtil.showToast("下载地址有误，请等待修复");
                                return;
                            }
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                uri = Uri.parse(url);
                            } else {
                                uri = Uri.parse("http://" + url);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                        }
                    });

                }
            }
        });
    }

    /**
     * Returns this package's versionName; on any exception it returns fixed text meaning the
     * version number was not found.
     */
    public String getVersion() {
        String version = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            version = "找不到版本号";
        }
        return version;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isHandle = true;
                break;
            default:
                isHandle = super.onOptionsItemSelected(item);
                break;
        }
        return isHandle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back sets RESULT_CANCELED, in contrast to the RESULT_OK that logout sets.
        setResult(RESULT_CANCELED);
    }
}
