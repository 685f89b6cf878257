/*
 * Shows one order's details. onCreate sends the order id and the user's token through
 * executeRequest. onResponse reads the reply into the string fields, turns the numeric status into
 * a label and a screen type, and only then calls setContentView with one of four layouts.
 * setOrderData and setBookingData fill that layout from the fields, so they must run after the
 * fields are read and the layout is set. Click handlers open booking, review, payment, a call
 * dialog or the product page; a RESULT_OK from booking or review, or a successful payment, closes
 * this screen.
 */
package com.zenrotro.xtravel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.PayUtil;
import com.zenrotro.xtravel.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 订单信息
 */
public class OrderInfoActivity extends BaseActivity
        implements View.OnClickListener, PayUtil.PayListener, BaseActivity.ResponseListener {
    /**
     * Intent extra key under which callers pass the order id; the id is sent as order_id and
     * forwarded to the booking and review screens.
     */
    public static final String EXTRA_ID = "id";

    /**
     * Values for typeStr. onResponse sets one of them for a few status codes and picks the layout
     * by it; any other status falls to the generic layout.
     */
    public static final String TYPE_PAY = "pay";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_BOOKING = "booking";

    /**
     * Order id from the launching intent, read once in onCreate and shown in the order block.
     */
    private String orderId;
    private String coverStr;//图片
    private String titleStr;//主题
    private String itemNameStr;//套餐-副标题
    private String checkDaysStr;//预定日期
    private String useBegin;//使用、预约开始时间
    private String useEnd;//使用、预约结束时间
    private String reserveEndStr;//预约有效期
    private String countStr;//数量
    private String orderMoneyStr;//总价

    private String orderStatusNameStr;//订单状态
    private String orderTimeStr;//下单时间
    private String phoneStr;//联系人
    private String payTimeStr;//支付时间
    /**
     * Filled from the reply's snap_id key and passed as the id extra when the title opens
     * ProductInfoActivity.
     */
    private String productIdStr;//产品id
    private String reasonStr;
    private String beginStr;//预定时间
    private String bookingStatusNameStr;
    private String changeStr;//改期时间
    private String statusStr;//状态
    /**
     * Starts empty and is replaced only when real_name has entries; the same list goes to the
     * booking screen as realName.
     */
    private ArrayList<String> names = new ArrayList<>();//预定客人姓名
    private String telephoneStr;//预定手机号
    private String serverTime;
    /**
     * Raw JSON text of reserve_info. The booking fields are read from it, and setBookingData shows
     * the booking block only when it is non-empty.
     */
    private String reserveInfoStr;

    /**
     * Stays null for status codes that map to no type, which sends onResponse to the generic
     * layout.
     */
    private String typeStr;//判断跳转到哪个类型-未支付、未消费、已消费

    private Bean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Home-as-up shows the back arrow; its tap arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        orderId = getIntent().getStringExtra(EXTRA_ID);

        // The request carries the user's token and the order id. No content view is set here;
        // onResponse sets one once the status shows which layout fits.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", XTravel.getUserData().getToken());
        params.put("order_id", orderId);
        executeRequest("https://api.v3.app.example//product/orderInfo", params);
    }

    /**
     * Fills the order block that all four layouts share; it must run after setContentView, since
     * findViewById searches the current layout.
     */
    private void setOrderData() {
        // Times in the reply are Unix seconds, so each is multiplied by 1000 to get the
        // milliseconds Date expects: 1500000000 becomes 1500000000000 and is formatted in the
        // device's default time zone. order_time must be numeric, since Long.valueOf throws
        // NumberFormatException on an empty or non-numeric string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        //订单公共区域
        ((TextView) findViewById(R.id.activity_order_info_order_id)).setText(orderId);//订单号
        ((TextView) findViewById(R.id.activity_order_info_order_status)).setText(orderStatusNameStr);//订单状态
        ((TextView) findViewById(R.id.activity_order_info_order_phone)).setText(phoneStr);//电话
        ((TextView) findViewById(R.id.activity_order_info_order_time)).setText(
                dateFormat.format(new Date(Long.valueOf(orderTimeStr) * 1000)));//下单时间
        ((TextView) findViewById(R.id.activity_order_info_order_sum)).setText(countStr);//数量
        ((TextView) findViewById(R.id.activity_order_info_order_price)).setText("￥"+orderMoneyStr);//价格
    }

    /**
     * Fills the booking parts of the current layout from the reserve_info fields; the date-only
     * format drops the clock time from booking, change and expiry dates.
     */
    private void setBookingData() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // The booking block, its status label, guest rows and change line appear only when
        // reserve_info came back non-empty; the expiry and reason hints below are set either way.
        if (!TextUtils.isEmpty( reserveInfoStr)) {
            findViewById(R.id.activity_order_info_booking_layout).setVisibility(View.VISIBLE);
            TextView bookingView = (TextView) findViewById(R.id.activity_order_info_booking_time);
            // begin is seconds like the order time and must be numeric here, because Long.valueOf
            // throws on an empty value even when reserve_info is present.
            bookingView.setText(dateFormat.format(
                    new Date(Long.valueOf(beginStr) * 1000)));
            // Each code from 906 to 923 sets the booking status label, and failure states also
            // switch it to the tf8e71c color. 907 relabels the booking button as a retry, since
            // that status keeps the booking layout and its button. Codes outside this range leave
            // the label as the layout defines it.
            if ("906".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("审核中");
            }else if ("907".equals(statusStr)){
                ((Button) findViewById(R.id.activity_order_info_booking_btn_go))
                        .setText("重新预约");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约失败");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(getResources().getColor(R.color.tf8e71c));
            }else if ("908".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约失败");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(getResources().getColor(R.color.tf8e71c));
            }else if ("909".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约失败");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(getResources().getColor(R.color.tf8e71c));
            }else if ("910".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约失败");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(getResources().getColor(R.color.tf8e71c));
            }else if ("911".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约失败");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(getResources().getColor(R.color.tf8e71c));
            }else if ("912".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约成功");
            }else if ("913".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约成功");
            }else if ("914".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("已消费");
            }else if ("915".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("已消费");
            }else if ("916".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("已作废");
            } else if ("917".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约成功");
            }else if ("918".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约成功");
            }else if ("919".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("预约成功");
            }else if ("920".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("已失效");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(Color.parseColor("#929292"));
                // setFlags replaces every paint flag with strike-through alone, which clears
                // anti-aliasing, so the next line turns anti-aliasing back on; expired states 920
                // to 923 show the booking date struck through this way.
                bookingView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                bookingView.getPaint().setAntiAlias(true);
            }else if ("921".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("已失效");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(Color.parseColor("#929292"));
                // Same strike-through followed by the anti-alias restore as for 920.
                bookingView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                bookingView.getPaint().setAntiAlias(true);
            } else if ("922".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("已失效");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(Color.parseColor("#929292"));
                // Same strike-through followed by the anti-alias restore as for 920.
                bookingView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                bookingView.getPaint().setAntiAlias(true);
            } else if ("923".equals(statusStr)){
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setText("已失效");
                ((TextView) findViewById(R.id.activity_order_info_booking_time_status))
                        .setTextColor(Color.parseColor("#929292"));
                // Same strike-through followed by the anti-alias restore as for 920.
                bookingView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                bookingView.getPaint().setAntiAlias(true);
            }

            //预约区域
            ((TextView) findViewById(R.id.activity_order_info_booking_sum)).
                    setText(String.valueOf(names.size()));//数量
            ((TextView) findViewById(R.id.activity_order_info_booking_phone)).
                    setText(telephoneStr);//电话

            //改期
            if (!TextUtils.isEmpty(changeStr)) {
                // The change line appears only when reserve_info has a change time. Its status
                // text comes from codes 917 to 923, and any other code leaves it as the layout
                // defines it.
                findViewById(R.id.activity_order_info_change_time_layout).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.activity_order_info_change_time)).
                        setText(dateFormat.format(new Date(Long.valueOf(changeStr) * 1000)));//改期时间
                if ("917".equals(statusStr)){
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status)).
                            setText("审核中");//状态
                }else if ("918".equals(statusStr)){
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status)).
                            setText("改期失败");//状态
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status))
                            .setTextColor(getResources().getColor(R.color.tf8e71c));
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status))
                            .setTextColor(Color.parseColor("#929292"));
                }else if ("919".equals(statusStr)){
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status)).
                            setText("改期失败");//状态
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status))
                            .setTextColor(Color.parseColor("#929292"));
                }else if ("920".equals(statusStr)){
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status)).
                            setText("改期成功");//状态
                }else if ("921".equals(statusStr)){
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status)).
                            setText("改期成功");//状态
                } else if ("922".equals(statusStr)){
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status)).
                            setText("改期成功");//状态
                } else if ("923".equals(statusStr)){
                    ((TextView) findViewById(R.id.activity_order_info_change_time_status)).
                            setText("改期成功");//状态
                }
            }
            // One row per guest name is appended here without clearing earlier rows; rows do not
            // pile up because each onResponse call has just set a fresh layout.
            LinearLayout bookingUserLayout = (LinearLayout)
                    findViewById(R.id.activity_order_info_booking_user_layout);
            String name;
            // Guest numbers start at 1, so with two names the rows read guest 1 and guest 2. The
            // count shown above is names.size(), so it always matches the number of rows.
            for (int i = 0; i < names.size(); i++) {
                name = names.get(i);

                View bookingUserItem = getLayoutInflater()
                        .inflate(R.layout.activity_order_info_public_booking_item, null);
                ((TextView) bookingUserItem
                        .findViewById(R.id.activity_order_info_booking_item_title))
                        .setText("客人 " + (i + 1));//客人序号
                ((TextView) bookingUserItem
                        .findViewById(R.id.activity_order_info_booking_item_name))
                        .setText(name);//姓名

                bookingUserLayout.addView(bookingUserItem);
            }
        }

        //预约共有区域
        if (!TextUtils.isEmpty(reserveEndStr)) {
            ((TextView) findViewById(R.id.activity_order_info_booking_date_hint)).
                    setText("预约有效期：即日起至" + dateFormat.format(
                            new Date(Long.valueOf(reserveEndStr) * 1000)));//预约有效期
        }
        // When the server gives no reason, the hint view is set to GONE, so it takes no space
        // instead of leaving an empty line.
        if (!TextUtils.isEmpty(reasonStr)) {
            ((TextView) findViewById(R.id.activity_order_info_booking_status_hint)).
                    setText(reasonStr);//原因
        } else {
            findViewById(R.id.activity_order_info_booking_status_hint).setVisibility(View.GONE);//原因
        }
    }

    /**
     * Handles only the action-bar home arrow, which acts like the back key; every other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One listener serves every clickable view; onResponse registers it only on the views that the
     * chosen layout contains.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_order_info_booking_btn_go://预约
                // The bean carries the current booking so the booking screen can start from it.
                // realName is empty when no guest names came back.
                Bean productBean = new Bean();
                productBean.reserveInfo=new Bean();
                productBean.reserveInfo.begin=beginStr;
                productBean.reserveInfo.change=changeStr;
                productBean.reserveInfo.phone=telephoneStr;
                productBean.reserveInfo.realName=names;
                // The order's count, server time, usage window and check days go along as the
                // unparsed strings from the reply.
                productBean.count=countStr;
                productBean.serverTime=serverTime;
                productBean.useStartTime=useBegin;
                productBean.useEndTime=useEnd;
                productBean.day=checkDaysStr;

                Intent intent = new Intent(this, FillBookingActivity.class)
                        .putExtra("id", orderId)
                        .putExtra("bean", productBean);
                // Request code 32 is shared with the review screen; onActivityResult closes this
                // screen when either of them returns RESULT_OK.
                startActivityForResult(intent,32);
                break;
            case R.id.activity_order_info_comment_btn_go://点评
                startActivityForResult(new Intent(this, CommentActivity.class)
                        .putExtra("id", orderId),32);
                break;
            case R.id.activity_order_info_order_pay_layout:
                // initOrder is called before goPay with this order's id, order time, title, item
                // name and amount; the outcome comes back through onPayResponse.
                PayUtil payUtil = PayUtil.getInstance();
                payUtil.initOrder(this, XTravel.getUserData()
                        ,orderId,orderTimeStr,titleStr,itemNameStr,orderMoneyStr);
                payUtil.goPay(this);
                break;
            case R.id.activity_order_info_public_phone:
                // The number shown in the dialog comes from a string resource, and that same text
                // is what gets dialed, so editing the resource changes both.
                final TextView view = new TextView(this);
                view.setText(R.string.activity_order_info_public_phone);
                view.setGravity(Gravity.CENTER);
                view.setTextSize(20);
                new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage("")
                        .setView(view)
                        .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // ACTION_CALL dials at once instead of opening the dialer, and it
                                // needs the CALL_PHONE permission at run time.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(
                                        "tel:" + view.getText().toString()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create().show();
                break;
            // Tapping the title opens the product page for the snap_id value, with the type extra
            // set to order.
            case R.id.activity_order_info_public_title:
                startActivity(new Intent(this,ProductInfoActivity.class)
                        .putExtra("id", productIdStr)
                        .putExtra("type", "order"));
                break;
        }
    }

    /**
     * Payment callback. Success shows a toast and closes the screen; failure shows a toast and
     * keeps the order open, so the pay area can be tapped again.
     */
    @Override
    public void onPayResponse(boolean result) {
        if (result) {
            ToastUtil.showToast("支付成功");
            finish();
        } else {
            ToastUtil.showToast("支付失败");
        }
    }

    /**
     * Only request code 32 together with RESULT_OK closes the screen; cancelled or other results
     * leave it showing the data loaded before.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 32){
            finish();
        }
     }

    /**
     * Builds the whole page. Nothing happens unless the reply status is 200, so any other reply
     * sets no layout; each missing key falls back to its empty-string default.
     */
    @Override
    public void onResponse(String result) {
        if (JSONUtils.getInt(result, "status", 0) == 200) {
            // data is nested JSON kept as text and queried key by key; reserve_info is read from
            // it the same way further down.
            String data = JSONUtils.getString(result, "data", "");

            useBegin = JSONUtils.getString(data, "use_begin", "");
            useEnd = JSONUtils.getString(data, "use_end", "");
            serverTime = JSONUtils.getString(data, "server_time", "");

            // statusStr drives the label chain below as well as both status chains in
            // setBookingData.
            statusStr = JSONUtils.getString(data,"status","");//状态
            titleStr = JSONUtils.getString(data,"title","");//主题
            itemNameStr = JSONUtils.getString(data,"item_name","");//套餐名
            coverStr = JSONUtils.getString(data,"cover","");//图片
            checkDaysStr = JSONUtils.getString(data,"check_days","");//预定日期
            reserveEndStr = JSONUtils.getString(data,"reserve_end","");//预约有效期
            countStr = JSONUtils.getString(data,"count","");//数量
            orderMoneyStr = JSONUtils.getString(data,"order_money","");//总价

            orderTimeStr = JSONUtils.getString(data,"order_time","");//下单时间
            payTimeStr = JSONUtils.getString(data,"pay_time","");//支付时间
            productIdStr = JSONUtils.getString(data,"snap_id","");//产品id
            reasonStr = JSONUtils.getString(data,"reason","");//原因
            phoneStr = JSONUtils.getString(data, "phone", "");

            reserveInfoStr = JSONUtils.getString(data,"reserve_info","");

            beginStr = JSONUtils.getString(reserveInfoStr,"begin","");//预定时间
            changeStr = JSONUtils.getString(reserveInfoStr,"change","");//改期时间
            telephoneStr = JSONUtils.getString(reserveInfoStr,"telphone","");//预定手机号
            JSONArray array = JSONUtils.getJSONArray(reserveInfoStr,"real_name",null);//预定客人姓名
            // names stays empty when real_name is missing or empty, and the booking block in
            // setBookingData then shows no guests. Entries that fail to read are skipped, so names
            // can be shorter than the array.
            if (array != null && array.length() > 0) {
                names = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        String value = array.getString(i);
                        names.add(value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Maps the status code to the order status label and, for five codes, to a screen
            // type: 0 to pay, 901 and 907 to booking, and 914 and 921 to comment. An unlisted code
            // changes neither typeStr nor the label, so on first load both stay null.
            if ("0".equals(statusStr)) {
                typeStr = TYPE_PAY;
                orderStatusNameStr = "待支付";
            }else if ("900".equals(statusStr)) {
                orderStatusNameStr = "已取消";
            }else if ("901".equals(statusStr)) {
                typeStr = TYPE_BOOKING;//判断跳转到哪一个类型
                orderStatusNameStr = "未预约";
            }else if ("902".equals(statusStr)) {
                orderStatusNameStr = "已失效-自动退款中";
            }else if ("903".equals(statusStr)) {
                orderStatusNameStr = "已失效-自动退款完成";
            }else if ("904".equals(statusStr)) {
                orderStatusNameStr = "退款中-系统处理中";
            }else if ("905".equals(statusStr)) {
                orderStatusNameStr = "退款完成";
            }else if ("906".equals(statusStr)) {
                orderStatusNameStr = "已预约-审核中";
            }else if ("907".equals(statusStr)) {
                typeStr = TYPE_BOOKING;//判断跳转到哪一个类型
                orderStatusNameStr = "已预约-失败";
            }else if ("908".equals(statusStr)) {
                orderStatusNameStr = "已失效-自动退款中";
            }else if ("909".equals(statusStr)) {
                orderStatusNameStr = "已失效-自动退款完成";
            }else if ("910".equals(statusStr)) {
                orderStatusNameStr = "退款中-系统处理中";
            }else if ("911".equals(statusStr)) {
                orderStatusNameStr = "退款完成";
            }else if ("912".equals(statusStr)) {
                orderStatusNameStr = "已预约-成功";
            }else if ("913".equals(statusStr)) {
                orderStatusNameStr = "已预约-成功";
            }else if ("914".equals(statusStr)) {
                typeStr = TYPE_COMMENT;//判断跳转到哪一个类型
                orderStatusNameStr = "已消费";
            } else if ("915".equals(statusStr)) {
                orderStatusNameStr = "已消费";
            } else if ("916".equals(statusStr)) {
                orderStatusNameStr = "已作废-过期未消费";
            } else if ("917".equals(statusStr)) {
                orderStatusNameStr = "已预约-申请改期-审核中";
            } else if ("918".equals(statusStr)) {
                orderStatusNameStr = "已预约-申请改期-失败";
            } else if ("919".equals(statusStr)) {
                orderStatusNameStr = "已预约-申请改期-失败";
            } else if ("920".equals(statusStr)) {
                orderStatusNameStr = "已预约-申请改期-成功";
            } else if ("921".equals(statusStr)){
                typeStr = TYPE_COMMENT;//判断跳转到哪一个类型
                orderStatusNameStr = "已消费";
            } else if ("922".equals(statusStr)) {
                orderStatusNameStr = "已消费";
            } else if ("923".equals(statusStr)) {
                orderStatusNameStr = "已作废-过期未消费";
            }

            // Each branch sets its own layout first, so the fill calls that follow it work against
            // that layout's views.
            if (TYPE_PAY.equals(typeStr)) {
                setContentView(R.layout.activity_order_info_pay);
                findViewById(R.id.activity_order_info_order_pay_layout).setOnClickListener(this);//去支付

                ((TextView) findViewById(R.id.activity_order_info_order_pay_price))
                        .setText("￥" + orderMoneyStr);//支付区域价格
                setOrderData();
            } else if (TYPE_BOOKING.equals(typeStr)) {
                setContentView(R.layout.activity_order_info_booking);
                findViewById(R.id.activity_order_info_booking_btn_go).setOnClickListener(this);//预约
                // setBookingData may show the booking block, so for 901, labeled as not yet
                // booked, it is hidden right after; swapping these two steps would undo the hide.
                setBookingData();
                if ("901".equals(statusStr)){
                    findViewById(R.id.activity_order_info_booking_layout).setVisibility(View.GONE);
                }
                setOrderData();
            } else if (TYPE_COMMENT.equals(typeStr)) {
                setContentView(R.layout.activity_order_info_comment);
                findViewById(R.id.activity_order_info_comment_btn_go).setOnClickListener(this);//点评
                setOrderData();
                setBookingData();
            } else {//除TYPE_PAY、TYPE_COMMENT、TYPE_BOOKING之外的其他状态
                setContentView(R.layout.activity_order_info_other);
                setOrderData();
                // A 900 order, labeled cancelled, hides the whole booking area instead of filling
                // it.
                if ("900".equals(statusStr)){
                    findViewById(R.id.activity_order_info_public_booking).setVisibility(View.GONE);
                }else {
                    setBookingData();
                }
            }
            // These views are used after every branch, so each of the four layouts must define
            // these ids, or findViewById returns null here.
            findViewById(R.id.activity_order_info_public_phone).setOnClickListener(this);//电话
            findViewById(R.id.activity_order_info_public_title).setOnClickListener(this);//主题

            ((TextView) findViewById(R.id.activity_order_info_title)).setText(titleStr);//主题
            ((TextView) findViewById(R.id.activity_order_info_name)).setText("套餐：" + itemNameStr);//套餐
            XTravel.displayImage(coverStr, (ImageView) findViewById(R.id.activity_order_info_pic));//图片

        }
    }
}
