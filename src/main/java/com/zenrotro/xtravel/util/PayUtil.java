/*
 * Runs a two-step Alipay payment for one order held in a single shared instance. initOrder stores
 * the activity, user and order fields and shows a progress dialog. goPay stores a listener and
 * posts a signed risk-detection request through the Volley queue. If the XML reply reports
 * is_success as T, goAliPay signs an order string and runs PayTask on a new thread, whose result
 * returns through the handler. On success the listener gets true and the server is sent a
 * payStatus POST; failures dismiss the dialog and report false. Since all state lives in the
 * singleton, initOrder must run before goPay, and a new order overwrites the previous one.
 */
package com.zenrotro.xtravel.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.alipay.Result;
import com.zenrotro.xtravel.model.User;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PayUtil {
    /**
     * Marks the Message carrying the PayTask result so the handler can tell it apart.
     */
    private static final int SDK_PAY_FLAG = 1;

    private Activity activity;
    private ProgressDialog progressDialog;

    private User user;
    private String orderId;
    /**
     * Sent as order_category in both the signed string and the parameter map of the risk request.
     */
    private String orderItemType = "酒店^旅游^度假";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Time of initOrder; it becomes the risk request's timestamp and the fallback order time.
     */
    private String postTime;
    private String orderTime;
    private String orderItemName;
    private String orderItemInfo;
    private String orderMoney;

    /**
     * Holds whichever request was built last. Each one is tagged with the activity, so the queue
     * can cancel it by that tag.
     */
    private Request<?> request;
    private PayListener payListener;

    /**
     * The holder class is initialized on the first call here, so the single instance is created
     * lazily, and class initialization makes that creation happen once.
     */
    public static final PayUtil getInstance() {
        return PayUtilHolder.INSTANCE;
    }

    private static class PayUtilHolder {
        private static final PayUtil INSTANCE = new PayUtil();
    }

    /**
     * This must run before goPay: the check request, goAliPay and the handler all read the fields
     * and the dialog set here. The dialog is indeterminate and is closed only by the outcome paths
     * further down.
     */
    public void initOrder(Activity activity, User user, String orderId, String orderTime, String itemName, String itemInfo, String itemMoney) {
        this.activity = activity;

        progressDialog = ProgressDialog.show(activity, null, "正在检查支付环境...", true);
        this.user = user;
        this.orderId = orderId;
        postTime = sdf.format(new Date());

        // 检查服务器下单时间
        if (TextUtils.isEmpty(orderTime)) {
            this.orderTime = postTime;
        } else {
            // orderTime arrives as seconds since the epoch, so "60" becomes 60000 ms before
            // formatting. A non-numeric value throws NumberFormatException here.
            this.orderTime = sdf.format(new Date(Long.valueOf(orderTime) * 1000));
        }

        this.orderItemName = itemName;
        this.orderItemInfo = itemInfo;
        this.orderMoney = itemMoney;

    }

    /**
     * The listener must be set before the request is queued, because every failure path only
     * dismisses the dialog and reports when payListener is non-null.
     */
    public void goPay(PayListener payListener) {
        this.payListener = payListener;
        goAliCheck();
    }

    private void goAliCheck() {
        request = new StringRequest(Request.Method.POST, "https://mapi.alipay.com/gateway.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.LOGD(PayUtil.class, response);

                        if (!TextUtils.isEmpty(response)) {
                            // 解析风险检测结果
                            XmlPullParser xmlPullParser = Xml.newPullParser();
                            try {
                                xmlPullParser.setInput(new StringReader(response));
                                // 获得事件类型
                                int eventType = xmlPullParser.getEventType();
                                // The pull parser walks events until it meets an is_success tag;
                                // nextText returns that element's text.
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    switch (eventType) {
                                    case XmlPullParser.START_DOCUMENT:
                                        break;
                                    case XmlPullParser.START_TAG:
                                        // 获得标签的名字
                                        String tagName = xmlPullParser.getName();
                                        if ("is_success".equals(tagName)) {
                                            String result = xmlPullParser.nextText();
                                            if ("T".equals(result)) {
                                                ToastUtil.showToast("检查成功");
                                                goAliPay();
                                            } else {
                                                ToastUtil.showToast("检查失败");
                                                if (payListener != null) {
                                                    progressDialog.dismiss();
                                                    payListener.onPayResponse(false);
                                                }
                                            }
                                            // Returning here skips the failure report after the
                                            // loop, so a reply that contains is_success produces
                                            // exactly one outcome.
                                            return;
                                        }
                                        break;
                                    case XmlPullParser.END_TAG:
                                        break;
                                    default:
                                    }

                                    eventType = xmlPullParser.next();
                                }

                            } catch (Exception e) {
                                // A parse error falls through to the failure report below, the
                                // same path as a reply with no is_success tag.
                                e.printStackTrace();
                            }
                            // No success tag was read: the reply is malformed, so the check failed.
                            if (payListener != null) {
                                progressDialog.dismiss();
                                payListener.onPayResponse(false);
                            }
                        } else {
                            // An empty reply body counts as a failed check.
                            if (payListener != null) {
                                progressDialog.dismiss();
                                payListener.onPayResponse(false);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors from Volley also end the flow with false.
                        if (payListener != null) {
                            progressDialog.dismiss();
                            payListener.onPayResponse(false);
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The signed string lists the keys in alphabetical order, from _input_charset
                // through timestamp, joined by &, with raw values. The map below carries the same
                // values plus sign and sign_type, which are not part of what gets signed.
                String s = "_input_charset=utf-8&";
                s += "buyer_account_no=" + user.getUid() + "&";
                s += "buyer_reg_date=" + user.getReg_time() + "&";
                s += "order_amount=" + orderMoney + "&";
                s += "order_category=" + orderItemType + "&";
                s += "order_credate_time=" + orderTime + "&";
                s += "order_item_name=" + orderItemName + "&";
                s += "order_no=" + orderId + "&";
                s += "partner=YOUR_ALIPAY_PARTNER_ID&";
                s += "scene_code=PAYMENT&";
                s += "service=alipay.security.risk.detect&";
                s += "terminal_type=APP&";
                s += "timestamp=" + postTime;

                // Signed with the key from XTravel.getRSA(), the same key goAliPay's sign uses.
                String sign = XTravel.sign(s, XTravel.getRSA());

                Map<String, String> params = new HashMap<String, String>();
                params.put("service", "alipay.security.risk.detect");
                params.put("timestamp", postTime);
                params.put("sign", sign);
                params.put("sign_type", "RSA");
                params.put("_input_charset", "utf-8");
                params.put("terminal_type", "APP");
                params.put("partner", "YOUR_ALIPAY_PARTNER_ID");
                params.put("scene_code", "PAYMENT");
                params.put("buyer_account_no", user.getUid());
                params.put("buyer_reg_date", user.getReg_time());
                params.put("order_no", orderId);
                params.put("order_credate_time", orderTime);
                params.put("order_item_name", orderItemName);
                params.put("order_category", orderItemType);
                params.put("order_amount", orderMoney);

                return params;
            }

        };
        request.setTag(activity);
        XTravel.getRequestQueue().add(request);
    }

    private void goAliPay() {
        // Runs from the Volley response listener, so the dialog text can be changed here before
        // the work moves to a background thread.
        progressDialog.setMessage("正在支付...");

        // 订单
        String orderInfo = getOrderInfo(orderItemName, orderItemInfo, orderMoney, orderId);

        // 对订单做RSA 签名
        String sign = sign(orderInfo);
        // Only the signature is encoded. The order fields stay raw inside quotes, because they are
        // exactly what was signed.
        try {
            /**
             * 仅需对sign 做URL编码
             */
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);
                // 调用支付接口
                String result = alipay.pay(payInfo);

                // PayTask.pay blocks until the user finishes, so it runs on its own thread. Its
                // result string is handed to the handler, which touches the dialog and listener on
                // the handler's thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Built without an explicit Looper, this Handler is bound to the thread that first created the
     * singleton.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SDK_PAY_FLAG:
                // Closed first, so every outcome below starts with the dialog gone.
                progressDialog.dismiss();

                // Result parses the raw PayTask string; only its resultStatus is used here.
                Result resultObj = new Result((String) msg.obj);
                String resultStatus = resultObj.resultStatus;

                // 判断resultStatus 为“9000”则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    ToastUtil.showToast("支付成功");

                    // With no listener, neither the callback nor the server notification happens.
                    if (payListener != null) {
                        // 决定跳转
                        payListener.onPayResponse(true);

                        // 告诉服务器真正支付成功
                        request = new StringRequest(Request.Method.POST, "https://api.travelapp.example//product/payStatus",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The logged value is the status field of the JSON reply,
                                        // with 0 passed to JSONUtils.getInt as the fallback.
                                        LogUtils.LOGD(PayUtil.class, "PAY_STATUS：" + JSONUtils.getInt(response, "status", 0));
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                }) {

                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {

                                Map<String, String> params = new HashMap<String, String>();
                                params.put("access_token", user.getToken());
                                params.put("order_id", orderId);

                                return params;
                            }
                        };
                        request.setTag(activity);
                        XTravel.getRequestQueue().add(request);
                    }
                } else {
                    // "8000"代表支付结果还在等待确认，其余代表支付失败
                    if (TextUtils.equals(resultStatus, "8000")) {
                        // For the pending case only a toast is shown; the listener gets no call,
                        // and the flow ends without a result.
                        ToastUtil.showToast("支付结果确认中");
                    } else {
                        ToastUtil.showToast("支付失败");

                        if (payListener != null) {
                            progressDialog.dismiss();

                            payListener.onPayResponse(false);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * create the order info. 创建订单信息
     * 
     */
    private String getOrderInfo(String subject, String body, String price, String orderid) {

        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + orderid + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + "http://www.travelapp.example/appbetapay/payalipay/getPayStatus.php" + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";

        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
        orderInfo += "&return_url=\"m.alipay.com\"";

        return orderInfo;
    }


    /**
     * sign the order info. 对订单信息进行签名
     * 
     * @param content
     *            待签名订单信息
     */
    private String sign(String content) {
        // Signs with the key from XTravel.getRSA(); the caller URL-encodes the result before
        // appending it.
        return SignUtils.sign(content, XTravel.getRSA());
    }

    /**
     * get the sign type we use. 获取签名方式
     * 
     */
    private String getSignType() {
        // Appended after the signature, so it is not covered by it.
        return "sign_type=\"RSA\"";
    }

    /**
     * Called with true once the payment succeeds, and with false on a failed check, a parse or
     * network error, or a failed payment. A pending result triggers no call.
     */
    public interface PayListener {
        public void onPayResponse(boolean success);
    }
}
