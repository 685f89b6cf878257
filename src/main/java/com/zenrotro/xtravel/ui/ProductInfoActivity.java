/*
 * Shows one product's detail page, built entirely from a single server reply. onCreateOptionsMenu
 * inflates the menu and sends the detail request. onResponse then parses the JSON and builds the
 * whole layout: the fading header, the buy bar with its countdown, the picture strip, notes,
 * static map and up to two comments. It also stores fields such as product, markerLatLng,
 * productList and the note strings, which onClick later reads to start other screens, fill the
 * notes dialog or share to WeChat or Weibo. Weibo sharing may first run an SSO authorization,
 * whose result returns through onActivityResult to AuthListener. onDestroy unregisters WeChat and
 * cancels the countdown.
 */
package com.zenrotro.xtravel.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.view.fadingactionbar.FadingActionBarHelper;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.JSONUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfoActivity extends BaseActivity implements BaseActivity.ResponseListener, View.OnClickListener {

    /**
     * Intent extra keys; their values are sent as the snap_id and type request parameters.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TYPE = "type";

    /**
     * Values a caller may put under EXTRA_TYPE; the activity forwards whatever it gets without
     * checking it.
     */
    public static final String TYPE_LIST = "list";
    public static final String TYPE_ORDER = "order";

    /**
     * Filled from product_pics in onResponse and passed to ProductPicActivity; stays null when the
     * reply has no pictures.
     */
    private ArrayList<Bean> productList;
    /**
     * Kept as fields because soldoutView and the click and dialog code read them after onResponse
     * returns.
     */
    private String coverStr;
    private String purchaseNoteStr;
    private String reserveNoteStr;
    private String hotelPolicyStr;
    private String statusStr;
    private LatLng markerLatLng;
    private List hotelPicList = new ArrayList<Map<String, String>>();
    private ImageView cover;
    /**
     * Server times are seconds; they are multiplied by 1000 before formatting, so use_begin
     * 1700000000 becomes a date like 2023.11.14.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
    private SimpleDateFormat downDDFormat = new SimpleDateFormat("d天");
    private SimpleDateFormat downMMFormat = new SimpleDateFormat("mm分ss秒");
    /**
     * One Date reused by every countdown tick; its time is set to the remaining milliseconds so
     * downMMFormat can print minutes and seconds from it.
     */
    private Date downDate = new Date();
    private AlertDialog buyHintDialog;
    private String averageScoreStr;
    private ListView listView;
    private View actionBarHeaderView;
    /**
     * Built in onResponse; null until the first reply, which is why the share menu item checks it.
     */
    private Bean product;
    private IWXAPI wxapi;
    private WeiboAuth wbAuth;
    private Oauth2AccessToken sinaToken;
    private SsoHandler ssoHandler;
    private IWeiboShareAPI wbapi;
    /**
     * Only created for snap products whose status is "sold".
     */
    private CountDownTimer downTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        // The WeChat API is registered again before each share and unregistered in onDestroy.
        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wbapi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        wbAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://travel.example/weibo", "follow_app_official_microblog");
        // Cached token from the application; AuthListener replaces it after a successful
        // authorization.
        sinaToken = XTravel.getSinaToken();
    }

    /**
     * Reached either directly when the Weibo token is still valid, or from AuthListener once
     * authorization succeeds.
     */
    private void startShareActivity() {
        startActivity(new Intent(this, InputSinaActivity.class)
                .putExtra("bean", product)
                .putExtra("type", "product")
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product, menu);

        // snap_id comes from EXTRA_ID and type from EXTRA_TYPE, so every menu creation or
        // invalidation fetches the detail again.
        Map<String, String> params = new HashMap<String, String>();
        params.put("snap_id", getIntent().getStringExtra(EXTRA_ID));
        params.put("type", getIntent().getStringExtra(EXTRA_TYPE));
        executeRequest("https://api.v3.travel.example//product/detail", params);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item with a loaded product sets ret; the home item calls onBackPressed
        // but still falls through to super.
        boolean ret = false;

        // Sharing waits for the detail, whose reply sets product and the layout the window shows on.
        if (item.getItemId() == R.id.action_product && product != null) {
            showShareWindow(findViewById(R.id.activity_product_info));
            ret = true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return ret || super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless statusStr is exactly "soldout". It swaps the picture button for the sold
     * badge, reloads the cover and turns it grayscale once loaded, and hides the buy bar. Because
     * it uses findViewById, it must run after setContentView.
     */
    private void soldoutView() {
        if (!TextUtils.isEmpty(statusStr) && "soldout".equals(statusStr)) {
            actionBarHeaderView.findViewById(R.id.activity_hotel_info_pic_btn).setVisibility(View.GONE);
            actionBarHeaderView.findViewById(R.id.activity_hotel_info_pic_sold).setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(coverStr)
                    .into(cover, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            cover.setImageBitmap(XTravel.toGrayscale(((BitmapDrawable) cover.getDrawable()).getBitmap()));
                        }

                        @Override
                        public void onError() {
                        }
                    });

            findViewById(R.id.activity_product_info_jump_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Every field is read with an empty-string default from the "data" object, then the layout is
     * inflated and filled in one pass. Each reply rebuilds the content view, the product bean and
     * the adapter.
     */
    @Override
    public void onResponse(String response) {
        final String data = JSONUtils.getString(response, "data", "");
        final String productIdStr = JSONUtils.getString(data, "product_id", "");
        JSONUtils.getString(data, "hotel_id", "");
        final String titleStr = JSONUtils.getString(data, "title", "");
        final String contentStr = JSONUtils.getString(data, "content", "");
        coverStr = JSONUtils.getString(data, "cover", "");
        final String buyBeginStr = JSONUtils.getString(data, "buy_begin", "");
        final String buyEndStr = JSONUtils.getString(data, "buy_end", "");
        final String useBeginStr = JSONUtils.getString(data, "use_begin", "");
        final String useEndStr = JSONUtils.getString(data, "use_end", "");
        final String reserveEndStr = JSONUtils.getString(data, "reserve_end", "");
        final String priceStr = JSONUtils.getString(data, "price", "");
        final String currentPriceStr = JSONUtils.getString(data, "current_price", "");
        final String saleStr = JSONUtils.getString(data, "sale", "");
        final String buyNumStr = JSONUtils.getString(data, "buy_num", "");
        purchaseNoteStr = JSONUtils.getString(data, "purchase_notes", "");
        reserveNoteStr = JSONUtils.getString(data, "reserve_notes", "");
        hotelPolicyStr = JSONUtils.getString(data, "hotel_policy", "");
        final String addressStr = JSONUtils.getString(data, "address", "");
        final String latStr = JSONUtils.getString(data, "lat", "");
        final String lngStr = JSONUtils.getString(data, "lon", "");
        // The position feeds both the footer's static map image and the coordinates sent to
        // MapActivity.
        final double lat = Double.valueOf(latStr);
        final double lng = Double.valueOf(lngStr);
        markerLatLng = new LatLng(lat, lng);
        statusStr = JSONUtils.getString(data, "status", "");
        final String serverTimeStr = JSONUtils.getString(data, "server_time", "");
        averageScoreStr = JSONUtils.getString(data, "average_score", "");
        String provinceStr = JSONUtils.getString(data, "province_name", "");
        String cityStr = JSONUtils.getString(data, "city_name", "");
        // Both names are needed, e.g. province "A" and city "B" give "A·B"; if either is empty,
        // the fallback text is shown instead.
        if (!TextUtils.isEmpty(provinceStr) && !TextUtils.isEmpty(cityStr)) {
            cityStr = provinceStr + "·" + cityStr;
        } else {
            cityStr = "无法获取城市";
        }

        // The comment block is itself an object holding "comments" and "count".
        JSONArray productPicArray = JSONUtils.getJSONArray(data, "product_pics", null);

        final String commentData = JSONUtils.getString(data, "comment", "");
        final JSONArray commentArray = JSONUtils.getJSONArray(commentData, "comments", null);
        final String commentSumStr = JSONUtils.getString(commentData, "count", "");
        // Only snap equal to 1 turns on the buy bar and countdown; any other value, or a missing
        // one, hides the bar.
        boolean snap = JSONUtils.getInt(data, "snap",0) == 1;
        // A fresh bean built from this reply; share, SelectProductActivity and the WeChat calls
        // all read it.
        product = new Bean();
        product.id = getIntent().getStringExtra(EXTRA_ID);
        product.pic = coverStr;
        product.name = titleStr;
        product.price =currentPriceStr;
        product.purchase = purchaseNoteStr;
        product.reserve = reserveNoteStr;
        product.policy = hotelPolicyStr;
        product.serverTime = serverTimeStr;
        product.useStartTime = useBeginStr;
        // useEndTime takes reserve_end, not use_end.
        product.useEndTime = reserveEndStr;
        actionBarHeaderView = getLayoutInflater().inflate(R.layout.activity_hotel_info_action_bar_header_layout, null);
        actionBarHeaderView.findViewById(R.id.activity_hotel_info_pic_btn).setVisibility(View.GONE);
        cover = (ImageView) actionBarHeaderView.findViewById(R.id.activity_hotel_info_pic);
        XTravel.displayImage(coverStr, cover);
        FadingActionBarHelper helper = new FadingActionBarHelper()
                .actionBarBackground(R.drawable.topbar)
                .headerView(actionBarHeaderView)
                .contentLayout(R.layout.activity_product_info);
        setContentView(helper.createView(this));
        helper.initActionBar(this);
        // Called here so a product that is already sold out shows the grayscale cover and no buy
        // bar.
        soldoutView();

        listView = (ListView) findViewById(android.R.id.list);

        // The countdown applies only while status is "sold"; other statuses keep the bar without a
        // timer or click handler set here.
        if (snap) {
            final TextView jumpDate = (TextView) findViewById(R.id.activity_product_info_jump_date);
            if (!TextUtils.isEmpty(statusStr) && "sold".equals(statusStr)) {
                // Seconds become milliseconds so the differences can be used directly as the timer
                // length.
                long buyBegin = Long.valueOf(buyBeginStr) * 1000L;
                long buyEnd = Long.valueOf(buyEndStr) * 1000L;
                long serverTime = Long.valueOf(serverTimeStr) * 1000L;
                long downTime = 0;
                // Before the sale starts, the bar reads "即将开售", turns grey and ignores clicks, and
                // the timer counts to the start. For example, buy_begin 1000 with server_time 400
                // gives 600000 ms. Otherwise the bar is clickable and the timer counts to buy_end.
                if (buyBegin > serverTime) {
                    TextView jumpHintText = (TextView) findViewById(R.id.activity_product_info_jump_data_title);
                    jumpHintText.setText("距离开始");
                    ((TextView) findViewById(R.id.activity_product_info_jump_hint)).setText("即将开售");
                    findViewById(R.id.activity_product_info_jump_hint).setBackgroundColor(Color.parseColor("#9E9E9E"));
                    findViewById(R.id.activity_product_info_jump_layout).setOnClickListener(null);

                    downTime = buyBegin - serverTime;
                } else {
                    findViewById(R.id.activity_product_info_jump_layout).setOnClickListener(this);

                    downTime = buyEnd - serverTime;
                }

                // Ticks every second. When the timer reaches the sale's start, the detail is asked
                // for again (creating the menu sends it) and its reply opens the buy bar; when it
                // reaches the sale's end, the status becomes soldout and the sold-out view is
                // applied. onDestroy cancels it.
                downTimer = new CountDownTimer(downTime, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // 259200000 ms is three days. At three days or more, only whole days show:
                        // 300000000 ms gives "3天".
                        if (millisUntilFinished >= 259200000) {
                            int DD = (int) (millisUntilFinished / 86400000);
                            jumpDate.setText(DD + "天");
                        } else if (millisUntilFinished < 86400000) {
                            int HH = (int) (millisUntilFinished / 3600000);
                            downDate.setTime(millisUntilFinished);

                            if (String.valueOf(HH).length() == 1) {
                                jumpDate.setText("0" + HH + "时" + downMMFormat.format(downDate));
                            } else {
                                jumpDate.setText(HH + "时" + downMMFormat.format(downDate));
                            }
                        } else {
                            // Between one and three days, whole days are shown, then the hours
                            // left over. For example, 100000000 ms gives DD 1 and HH 3, which ends
                            // up shown as "1天03时" followed by the minutes and seconds.
                            int DD = (int) (millisUntilFinished / 86400000);
                            int HH = (int) ((millisUntilFinished - DD * 86400000) / 3600000);
                            downDate.setTime(millisUntilFinished);

                            if (String.valueOf(HH).length() == 1) {
                                jumpDate.setText("0"+ HH + "时" + downMMFormat.format(downDate));
                                jumpDate.setText(DD+"天0" + HH + "时" + downMMFormat.format(downDate));
                            } else {
                                jumpDate.setText(DD + "天" + HH + "时" + downMMFormat.format(downDate));
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // buyBegin and serverTime are the values captured when the timer was
                        // built, so this matches the branch chosen above.
                        if (buyBegin > serverTime) {
                            invalidateOptionsMenu();
                            return;
                        }
                        statusStr = "soldout";
                        soldoutView();
                    }
                }.start();
            }
        } else {
            findViewById(R.id.activity_product_info_jump_layout).setVisibility(View.GONE);
        }

        // Views inside the header and footer are found on those views, because they are not in the
        // window until added to the list.
        final View headerView = getLayoutInflater().inflate(R.layout.activity_product_info_header_layout, null);
        ((TextView) headerView.findViewById(R.id.activity_product_info_title)).setText(titleStr);
        ((TextView) headerView.findViewById(R.id.activity_product_info_use_date)).setText(sdf.format(new Date(Long.valueOf(useBeginStr) * 1000)) + "至" + sdf.format(new Date(Long.valueOf(useEndStr) * 1000)));
        ((TextView) findViewById(R.id.activity_product_info_current_price)).setText("￥" + currentPriceStr);
        // The original price is struck through beside the current price; anti-aliasing is set on
        // the same Paint that draws it.
        TextView priceTextView = (TextView) findViewById(R.id.activity_product_info_price);
        priceTextView.setText("￥" + priceStr + " ");
        priceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        priceTextView.getPaint().setAntiAlias(true);
        ((TextView) headerView.findViewById(R.id.activity_product_info_buy_num)).setText(buyNumStr + "人购买");
        ((TextView) headerView.findViewById(R.id.activity_product_info_sale)).setText(saleStr + "折");
        ((TextView) headerView.findViewById(R.id.activity_product_info_content)).setText(contentStr.replace("\\n", "\n"));
        ((TextView) headerView.findViewById(R.id.activity_product_info_city)).setText(cityStr);

        // Each picture entry adds one item view to this strip and one bean to productList, in the
        // same order.
        final LinearLayout productPicLayout = (LinearLayout) headerView.findViewById(R.id.activity_product_info_product_pics);
        // Both the section and the strip open the gallery. With no pictures, the section is hidden
        // and productList stays null.
        if (productPicArray != null && productPicArray.length() > 0) {
            headerView.findViewById(R.id.activity_product_info_product_layout).setOnClickListener(this);
            headerView.findViewById(R.id.activity_product_info_product_pics).setOnClickListener(this);
            productList = new ArrayList<Bean>();
            for (int i = 0; i < productPicArray.length(); i++) {
                // An entry missing pic, title or description throws before anything is added, so
                // it is skipped in both the list and the strip.
                try {
                    JSONObject jsonObject = productPicArray.getJSONObject(i);
                    String picStr = jsonObject.getString("pic");
                    String nameStr = jsonObject.getString("title");
                    String productStr = jsonObject.getString("description");

                    Bean bean = new Bean();
                    bean.pic = picStr;
                    bean.product = productStr;
                    bean.name = nameStr;
                    productList.add(bean);

                    View view = getLayoutInflater().inflate(R.layout.activity_product_info_pic_item, null);
                    XTravel.displayImage(picStr, (ImageView) view.findViewById(R.id.activity_product_info_pic_item_pic));
                    // Untitled pictures hide their caption instead of showing an empty one.
                    if (TextUtils.isEmpty(nameStr)) {
                        view.findViewById(R.id.activity_product_info_pic_item_title).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.activity_product_info_pic_item_title).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.activity_product_info_pic_item_title)).setText(nameStr);
                    }

                    productPicLayout.addView(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            headerView.findViewById(R.id.activity_product_info_product_layout).setVisibility(View.GONE);
        }

        ((TextView) headerView.findViewById(R.id.activity_product_info_purchase_notes)).setText(purchaseNoteStr.replace("\\n", "\n"));
        // Tapping the purchase notes opens the notes dialog handled in onClick.
        headerView.findViewById(R.id.activity_product_info_purchase_layout).setOnClickListener(this);

        // The footer holds the address and a static map image; tapping it opens MapActivity at
        // markerLatLng.
        final View footerView = getLayoutInflater().inflate(R.layout.activity_product_info_footer_layout, null);
        footerView.findViewById(R.id.activity_product_info_static_map_layout).setOnClickListener(this);
        ((TextView) footerView.findViewById(R.id.activity_product_info_static_map_address)).setText(addressStr);
        XTravel.displayImage(
                XTravel.getStaticMapUrl(markerLatLng),
                (ImageView) footerView.findViewById(R.id.activity_product_info_static_map)
        );

        // Headers and footers are added before setAdapter; older Android versions require that
        // order.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);

        // The more button's tag carries product_id, which onClick reads to open the full comment
        // list.
        if (commentArray != null && commentArray.length() > 0) {
            ((TextView) headerView.findViewById(R.id.activity_product_info_comment_num)).setText("用户评价(" + commentSumStr + ")");
            footerView.findViewById(R.id.activity_product_info_more_btn).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.activity_product_info_more_btn).setTag(productIdStr);
            footerView.findViewById(R.id.activity_product_info_more_btn).setOnClickListener(this);
            CommentAdapter adapter = new CommentAdapter();
            // At most two comments are added: five comments add two, one comment adds one.
            for (int i = 0; i < (commentArray.length() > 2 ? 2 : commentArray.length()); i++) {
                try {
                    JSONObject jsonObject = commentArray.getJSONObject(i);
                    adapter.addComment(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            listView.setAdapter(adapter);
        } else {
            // With no comments, the hint in the header is shown and the list gets no adapter.
            listView.setAdapter(null);
            headerView.findViewById(R.id.activity_product_info_comment_hint).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reached only from the buy bar, which has this listener only once the sale has
            // started.
            case R.id.activity_product_info_jump_layout: {
                startActivity(new Intent(this, SelectProductActivity.class).putExtra("bean",product));
                break;
            }
            // The tag was set to product_id when comments existed, and the button is visible only
            // then.
            case R.id.activity_product_info_more_btn: {
                startActivity(
                        new Intent(this, CommentListActivity.class)
                                .putExtra("id", v.getTag().toString())
                                .putExtra("star", averageScoreStr)
                );
                break;
            }
            case R.id.activity_product_info_static_map_layout: {
                startActivity(
                        new Intent(this, MapActivity.class)
                                .putExtra("lat", markerLatLng.latitude)
                                .putExtra("lng", markerLatLng.longitude)
                );
                break;
            }
            // Both views open the same gallery with the beans built in onResponse.
            case R.id.activity_product_info_product_layout:
            case R.id.activity_product_info_product_pics: {
                startActivity(
                        new Intent(this, ProductPicActivity.class)
                                .putParcelableArrayListExtra("bean", productList)
                );
                break;
            }
            // The dialog is created once and reused. Its content is inflated fresh after each
            // show(), so a section hidden on an earlier opening is restored before the checks
            // below.
            case R.id.activity_product_info_purchase_layout: {
                if (buyHintDialog == null) {
                    buyHintDialog = new AlertDialog.Builder(this).create();
                }
                buyHintDialog.show();
                buyHintDialog.getWindow().setContentView(getLayoutInflater().inflate(R.layout.window_layout_buy_hint, null));
                buyHintDialog.getWindow().findViewById(R.id.window_layout_buy_hint_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyHintDialog.dismiss();
                    }
                });

                // Each empty note hides its whole section; literal "\n" sequences in the text
                // become real line breaks.
                if (!TextUtils.isEmpty(purchaseNoteStr)) {
                    ((TextView) buyHintDialog.getWindow().findViewById(R.id.window_layout_buy_hint_note_purchase)).setText(purchaseNoteStr.replace("\\n", "\n"));
                } else {
                    buyHintDialog.getWindow().findViewById(R.id.window_layout_buy_hint_note_purchase_layout).setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(reserveNoteStr)) {
                    ((TextView) buyHintDialog.getWindow().findViewById(R.id.window_layout_buy_hint_note_reserve)).setText(reserveNoteStr.replace("\\n", "\n"));
                } else {
                    buyHintDialog.getWindow().findViewById(R.id.window_layout_buy_hint_note_reserve_layout).setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(hotelPolicyStr)) {
                    ((TextView) buyHintDialog.getWindow().findViewById(R.id.window_layout_buy_hint_note_policy)).setText(hotelPolicyStr.replace("\\n", "\n"));
                } else {
                    buyHintDialog.getWindow().findViewById(R.id.window_layout_buy_hint_note_policy_layout).setVisibility(View.GONE);
                }

                break;
            }
            // With a valid Weibo token the share screen opens at once. Otherwise SSO authorization
            // starts, and its result comes back through onActivityResult to AuthListener.
            case R.id.window_layout_share_sina_btn:{
                shareWindow.dismiss();
                if (sinaToken.isSessionValid()) {
                    startShareActivity();
                } else {
                    ssoHandler = new SsoHandler(this, wbAuth);
                    ssoHandler.authorize(new AuthListener());
                }
                break;
            }
            case R.id.window_layout_share_friend_btn: {
                shareWindow.dismiss();
                // Both WeChat buttons register the app before sharing and differ only in the
                // second argument. Before the cover has loaded, the page is shared without a
                // picture.
                wxapi.registerApp("YOUR_WECHAT_APP_ID");
                XTravel.shareWeChat(
                        wxapi,
                        1,
                        product.name,
                        product.tagline,
                        cover.getDrawable() == null ? null : ((BitmapDrawable) cover.getDrawable()).getBitmap(),
                        getIntent().getStringExtra("id"),
                        "http://m.travel.example/share/product?product_id="
                );
                break;
            }
            case R.id.window_layout_share_wechat_btn:{
                shareWindow.dismiss();
                wxapi.registerApp("YOUR_WECHAT_APP_ID");
                XTravel.shareWeChat(
                        wxapi,
                        0,
                        product.name,
                        product.tagline,
                        cover.getDrawable() == null ? null : ((BitmapDrawable) cover.getDrawable()).getBitmap(),
                        getIntent().getStringExtra("id"),
                        "http://m.travel.example/share/product?product_id="
                );
                break;
            }
        }
    }

    /**
     * Only Weibo SSO results are handled here; ssoHandler exists only after the Weibo button has
     * started an authorization.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * On a valid token it stores the token in the application and opens the share screen. An
     * invalid token, an error or a cancel shows a toast using the application context instead.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle bundle) {
            sinaToken = Oauth2AccessToken.parseAccessToken(bundle);
            if (sinaToken.isSessionValid()) {
                XTravel.setSinaToken(sinaToken);
                startShareActivity();
            } else {
                Toast.makeText(XTravel.instance, "获取授权失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(XTravel.instance, "获取授权失败 :" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(XTravel.instance, "取消授权", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Backs the comment rows with a JSONArray. Rows are built from avatar, nickname, addtime,
     * score and content, and convertView is reused when given.
     */
    public static class CommentAdapter extends BaseAdapter {

        private JSONArray array = new JSONArray();

        public CommentAdapter() {
        }

        @Override
        public int getCount() {
            // The null check covers setComment being passed null.
            return array == null ? 0 : array.length();
        }

        @Override
        public JSONObject getItem(int i) {
            // A bad index or a non-object entry is logged and gives null.
            JSONObject jsonObject = null;
            try {
                jsonObject = array.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_product_info_comment_item, null);
            }

            JSONObject json = getItem(position);

            String avatarStr = JSONUtils.getString(json, "avatar", "");
            if (!TextUtils.isEmpty(avatarStr)) {
                XTravel.displayImage(avatarStr, (ImageView) convertView.findViewById(R.id.activity_product_info_comment_item_avatar));
            }

            ((TextView) convertView.findViewById(R.id.activity_product_info_comment_item_name)).setText(JSONUtils.getString(json, "nickname", ""));
            ((TextView) convertView.findViewById(R.id.activity_product_info_comment_item_date)).setText(JSONUtils.getString(json, "addtime", ""));
            RatingBar star = (RatingBar) convertView.findViewById(R.id.activity_product_info_comment_item_star);
            // The score string is parsed as the star rating, so "4.5" shows four and a half stars.
            star.setRating(Float.valueOf(JSONUtils.getString(json, "score", "")));
            ((TextView) convertView.findViewById(R.id.activity_product_info_comment_item_content)).setText(JSONUtils.getString(json, "content", ""));

            return convertView;
        }

        /**
         * Null comments are ignored; others are appended and the list is told to redraw.
         */
        public void addComment(JSONObject comment) {
            if (comment != null) {
                array.put(comment);
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces all rows with the given array instead of appending.
         */
        public void setComment(JSONArray c) {
            array = c;
            notifyDataSetChanged();
        }
    }

    /**
     * Cancelling the timer stops ticks and onFinish from touching views once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wxapi != null) {
            wxapi.unregisterApp();
        }
        if (downTimer != null) {
            downTimer.cancel();
        }
    }
}
