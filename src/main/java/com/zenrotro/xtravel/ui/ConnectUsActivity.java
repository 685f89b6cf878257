/*
 * Shows a contact screen whose phone entry opens a confirmation dialog. The dialog shows the
 * public service number from a string resource in large centred text. Confirming with the call
 * button builds a tel: URI from that same text and starts a call intent. Cancelling only closes
 * the dialog. The action bar's home button finishes the screen, and other menu items go to the
 * base class.
 */
package com.zenrotro.xtravel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;

/**
 * 联系我们
 */
public class ConnectUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_us);
        initView();
    }

    /**
     * 初始化View
     */
    private void initView() {
        getSupportActionBar().setTitle("联系我们");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        findViewById(R.id.activity_connect_us_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Final so that the positive-button listener can read the displayed number when it
                // builds the tel: URI.
                final TextView textView = new TextView(ConnectUsActivity.this);
                textView.setText(R.string.activity_order_info_public_phone);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(20);

                new AlertDialog.Builder(ConnectUsActivity.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon).setMessage("").setView(textView)
                        .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The CALL action dials at once without opening the dialer first,
                                // and Android only allows it when the app holds the CALL_PHONE
                                // permission.
                                Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + textView.getText().toString()));
                                //启动
                                startActivity(phoneIntent);
                            }
                        }).setNegativeButton("取消", null).create().show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home finishes this activity directly instead of going through onBackPressed.
                finish();
            }
            break;

            default: {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        }

        return handled;
    }
}
