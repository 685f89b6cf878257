/*
 * Holds app-wide static state and helpers, which work only once onCreate has stored the instance.
 * Form POSTs go through one lazily built Volley queue whose HurlStack passes every URL through
 * rewriteUrl. The Picasso downloader installed in onCreate does the same, so the xtravel.server
 * setting redirects both network and image traffic. The request helpers differ only in the UI they
 * show and in whether a reply must carry status 200 before the callback sees it. Stored state
 * (user JSON, login flag, area, last location, Weibo token) lives in the one SharedPreferences
 * file named by PREFERENCE_NAME, and the date helpers share the single static yyyy-MM-dd format.
 */
package com.zenrotro.xtravel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.igexin.sdk.PushManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.zenrotro.xtravel.model.User;
import com.zenrotro.xtravel.provider.SMSProvider;
import com.zenrotro.xtravel.ui.view.DrawerArrowDrawable;
import com.zenrotro.xtravel.ui.view.LoadingDialog;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.LogUtils;
import com.zenrotro.xtravel.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * The application: network queue and request helpers, image loading, the stored user, area and
 * location, date helpers, sharing and signing. {@link #instance} is set in onCreate, before any
 * screen is built.
 */
public class XTravel extends Application {

    /**
     * Endpoint paths with no scheme or host; rewriteUrl returns any URL that does not start with
     * "http" unchanged.
     */
    public static final String ACCOUNT_AVATAR_URL = "/account/avatar";
    public static final String ACCOUNT_INFO_URL = "/account/info";
    public static final String ACCOUNT_LOGIN_URL = "/account/login";
    public static final String ACCOUNT_PASSWORD_URL = "/account/password";
    public static final String ACCOUNT_REGISTER_URL = "/account/register";
    public static final String ACCOUNT_WISH_URL = "/account/wish";
    public static final String CAPTCHA_GET_URL = "/captcha/get";
    public static final String HOTEL_LIST_URL = "/hotel/list";
    public static final String PRODUCT_LIST_URL = "/product/list";
    public static final String PUBLIC_HOME_AD = "/public/homeAd";
    public static final String PUBLIC_HOME_URL = "/public/home";
    public static final String PUBLIC_HOT_URL = "/public/hot";
    public static final String PUBLIC_PLACE_URL = "/public/place";
    public static final String PUBLIC_VERSION_URL = "/public/version";
    /**
     * Unlike the paths above these are absolute, so with xtravel.server set their scheme, host and
     * port are replaced as well.
     */
    public static final String PUBLIC_WEEKEND = "https://api.v3.travel.example/public/weekend";
    public static final String PUBLIC_WEEKEND_PRODUCT = "https://api.v3.travel.example/public/weekendProduct";
    public static final String PUBLIC_HOLIDAY = "https://api.v3.travel.example/public/holiday";

    /**
     * Name of the one SharedPreferences file behind every stored value below; a different name
     * would make all stored state read back as defaults.
     */
    public static final String PREFERENCE_NAME = "xtravel";

    /** The one setting: when set, every Volley and Picasso URL goes to this server. */
    private static final String SERVER_PROPERTY = "xtravel.server";

    /**
     * Keys inside that file; renaming one means the value stored under the old key is no longer
     * read.
     */
    private static final String KEY_USER = "user";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_SELECT_AREA = "select_area";
    private static final String KEY_SELECT_AREA_ID = "select_area_id";
    private static final String KEY_SELECT_AREA_NAME = "select_area_name";
    private static final String KEY_CITY = "city";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_SINA_TOKEN = "sina_token";
    private static final String KEY_SINA_EXPIRES = "sina_expires";

    /**
     * Set first thing in onCreate; every helper below that touches preferences, the content
     * resolver, Picasso or the queue dereferences it, so none of them may run before that.
     */
    public static XTravel instance;
    /**
     * Built once in onCreate and shared by every caller that takes it.
     */
    public static Drawable backArrowDrawable;
    public static Calendar calendar = Calendar.getInstance();
    /**
     * Used both to parse and to format in the date helpers below, so a change to the pattern
     * changes what they accept and what they return.
     */
    public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static ReceiveMsgListener receiveMsgListener;

    /**
     * Created on the first getRequestQueue call rather than in onCreate, then reused for every
     * request.
     */
    private static RequestQueue requestQueue;

    /**
     * Receives the raw reply text; the request helpers decide whether replies without status 200
     * ever reach it.
     */
    public interface RemoteCallback {
        void getStringResponse(String response);
    }

    public interface ReceiveMsgListener {
        void onReceive();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before everything else so that any static helper reached from here on can use the
        // context.
        instance = this;
        // The white back arrow of the up buttons: the drawer icon at its arrow end.
        DrawerArrowDrawable backArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                // Reports left-to-right whatever the device's layout direction.
                return false;
            }
        };
        backArrow.setProgress(1);
        // SRC_IN keeps the icon's shape and alpha and replaces its colour with white.
        backArrow.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        backArrowDrawable = backArrow;
        // Installing this as the singleton is what makes Picasso.with in the display helpers use
        // the rewriting downloader.
        Picasso picasso = new Picasso.Builder(this).downloader(new RewritingDownloader(this)).build();
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            // Already installed by an earlier start in this process; that one rewrites too.
            picasso.shutdown();
        }
        PushManager.getInstance().initialize(this);
    }

    // ------------------------------------------------------------------ network

    /**
     * Applies the setting {@code xtravel.server}: scheme, host and port are replaced by the
     * server's, path and query are kept. Unset, the URL is unchanged.
     */
    static String rewriteUrl(String url) {
        // Read on every call, so setting the property at run time takes effect from the next
        // request or image onward.
        String server = System.getProperty(SERVER_PROPERTY);
        // Null, relative and non-http URLs pass through unchanged.
        if (TextUtils.isEmpty(server) || url == null || !url.startsWith("http")) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int end = scheme + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(end);
    }

    public static RequestQueue getRequestQueue() {
        // Needs instance as its context, so it must not be reached before onCreate.
        if (requestQueue == null) {
            // HurlStack asks the UrlRewriter for each request's URL before connecting, which sends
            // all queue traffic through rewriteUrl.
            requestQueue = Volley.newRequestQueue(instance, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return XTravel.rewriteUrl(originalUrl);
                }
            }));
        }
        return requestQueue;
    }

    /** Posts params (may be null) as form fields through the app's queue, tagged when a tag is given. */
    public static Request<String> post(String url, final Map<String, String> params, Object tag,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // getParams hands Volley the caller's own map, read when the body is built; null means no
        // form fields.
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Requests without a tag cannot be cancelled by tag.
        if (tag != null) {
            request.setTag(tag);
        }
        // The queued request is returned so the caller can cancel it directly.
        return getRequestQueue().add(request);
    }

    /**
     * Form POST with a loading dialog. The callback gets only status 200 replies; any other
     * status, or no reply, is toasted.
     */
    public static void requestNet(String url, Map<String, String> params, String text, Context context,
                                  RemoteCallback callback) {
        requestWithLoading(url, params, text, context, callback, true);
    }

    /**
     * Form POST with a loading dialog. Every reply reaches the callback, which reads the status
     * itself.
     */
    public static void requestNetNoStatus(String url, Map<String, String> params, String text, Context context,
                                          RemoteCallback callback) {
        requestWithLoading(url, params, text, context, callback, false);
    }

    /**
     * Shared body of requestNet and requestNetNoStatus: it shows the dialog, posts, and dismisses
     * the dialog on both reply and error before anything else happens.
     */
    private static void requestWithLoading(String url, Map<String, String> params, String text, Context context,
                                           final RemoteCallback callback, final boolean onlyOk) {
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        // An empty or null text falls back to the default label.
        loadingDialog.setText(TextUtils.isEmpty(text) ? "加载中" : text);
        loadingDialog.show();
        // Tagged with the context, so cancelling that tag on the queue drops the request and both
        // of its callbacks.
        post(url, params, context, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                // With onlyOk, a reply whose status field is missing or not an int is read as the
                // default 0 and is toasted instead of delivered.
                if (!onlyOk || JSONUtils.getInt(response, "status", 0) == 200) {
                    callback.getStringResponse(response);
                } else {
                    ToastUtil.showToast("未知的错误");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loadingDialog.dismiss();
                ToastUtil.showToast("网络连接错误");
            }
        });
    }

    /**
     * Form POST without any UI; params may be null. Only status 200 replies reach the callback.
     */
    public static void requestNetNoLoading(final String url, Map<String, String> params, final RemoteCallback callback) {
        // Posted with no tag and no dialog, so nothing on screen depends on the outcome.
        post(url, params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Replies without status 200 and network errors are only logged; the callback
                // never hears of them.
                if (JSONUtils.getInt(response, "status", 0) == 200) {
                    callback.getStringResponse(response);
                } else {
                    LogUtils.LOGD(XTravel.class, url + " -> " + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtils.LOGD(XTravel.class, url + " failed", volleyError);
            }
        });
    }

    // ------------------------------------------------------------------ images

    /** Picasso's downloader with the same rewrite as the Volley queue. */
    private static class RewritingDownloader extends UrlConnectionDownloader {

        RewritingDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection openConnection(Uri uri) throws IOException {
            // Rewrites the URI through its string form so that one rewriteUrl serves both the
            // Volley and the Picasso stacks.
            return super.openConnection(Uri.parse(rewriteUrl(uri.toString())));
        }
    }

    public static void displayImage(String url, ImageView imageView) {
        if (isBlank(url)) {
            // Cancelling matters for recycled views: a load started earlier for this ImageView
            // would otherwise still fill it later.
            Picasso.with(instance).cancelRequest(imageView);
            return;
        }
        Picasso.with(instance).load(url).into(imageView);
    }

    /** The bundled drawable shows while loading, on failure and when there is no URL. */
    public static void displayImageWithIcon(String url, ImageView imageView, int iconRes) {
        if (isBlank(url)) {
            // Cancelled before the icon is set, so a late result cannot overwrite the icon.
            Picasso.with(instance).cancelRequest(imageView);
            imageView.setImageResource(iconRes);
            return;
        }
        Picasso.with(instance).load(url).placeholder(iconRes).error(iconRes).into(imageView);
    }

    /** Picasso refuses an empty or blank path. */
    private static boolean isBlank(String url) {
        return url == null || url.trim().length() == 0;
    }

    public static void displayRoomSmallImage(String url, ImageView imageView) {
        // Loads exactly as displayImage does; the small and big variants are handled alike.
        displayImage(url, imageView);
    }

    public static void displayRoomBigImage(String url, ImageView imageView) {
        displayImage(url, imageView);
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        // Draws the source through a zero-saturation colour matrix into a new ARGB_8888 bitmap of
        // the same size; the source bitmap is not changed and stays the caller's.
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    public static String getStaticMapUrl(LatLng latLng) {
        // Longitude comes first, then latitude; the same point is used both as the map centre and
        // as marker A.
        String point = latLng.longitude + "," + latLng.latitude;
        return "https://restapi.amap.example/v3/staticmap?location=" + point
                + "&zoom=15&size=600*300&markers=mid,,A:" + point;
    }

    /** Slides the activity's action bar up out of view, or back down. */
    public static void setActionBarTranslation(boolean show, Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The container is looked up by name, and getIdentifier returns 0 when no such id exists,
        // which the null checks below handle.
        int id = activity.getResources().getIdentifier("action_bar_container", "id", "android");
        View bar = id != 0 ? decor.findViewById(id) : null;
        if (bar == null) {
            // An AppCompat action bar carries the id in the app's own package.
            id = activity.getResources().getIdentifier("action_bar_container", "id", activity.getPackageName());
            bar = id != 0 ? decor.findViewById(id) : null;
        }
        if (bar != null) {
            // Hiding moves the bar up by its own height; a bar not laid out yet has height 0 and
            // does not move.
            bar.animate().translationY(show ? 0 : -bar.getHeight()).setDuration(200).start();
        }
    }

    // ------------------------------------------------------------------ stored state

    private static SharedPreferences preferences() {
        // Fetched on every call; all stored values go into this one file.
        return instance.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stored as one JSON string under KEY_USER; its keys must match those getUserData reads back.
     */
    public static void putUserData(User user) {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, which getUserData then reads
            // back as null.
            json.put("phone", user.getPhone());
            json.put("access_token", user.getToken());
            json.put("uid", user.getUid());
            json.put("avatar", user.getAvatar());
            json.put("city_code", user.getCity_code());
            json.put("gender", user.getGender());
            json.put("nickname", user.getNickname());
            json.put("city_name", user.getCityName());
            json.put("reg_time", user.getReg_time());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes to disk in the background, while later reads in this process see the new
        // value at once.
        preferences().edit().putString(KEY_USER, json.toString()).apply();
    }

    /** The stored user, or null when none was ever stored. Logging out keeps it. */
    public static User getUserData() {
        String stored = preferences().getString(KEY_USER, null);
        if (stored == null) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(stored);
        } catch (JSONException e) {
            // A stored string that is not valid JSON reads as no user.
            return null;
        }
        User user = new User();
        user.setPhone(JSONUtils.getString(json, "phone", null));
        user.setToken(JSONUtils.getString(json, "access_token", null));
        user.setUid(JSONUtils.getString(json, "uid", null));
        user.setAvatar(JSONUtils.getString(json, "avatar", null));
        user.setCity_code(JSONUtils.getString(json, "city_code", null));
        user.setGender(JSONUtils.getString(json, "gender", null));
        user.setNickname(JSONUtils.getString(json, "nickname", null));
        user.setCityName(JSONUtils.getString(json, "city_name", null));
        user.setReg_time(JSONUtils.getString(json, "reg_time", null));
        return user;
    }

    /**
     * The login flag is kept apart from the user record, so a user can be stored while the flag is
     * false.
     */
    public static void setAppLoginIn() {
        preferences().edit().putBoolean(KEY_LOGIN, true).apply();
    }

    public static void setAppLoginOut() {
        preferences().edit().putBoolean(KEY_LOGIN, false).apply();
    }

    public static boolean getAppLoginState() {
        // False until setAppLoginIn has been called.
        return preferences().getBoolean(KEY_LOGIN, false);
    }

    public static boolean isSelectArea() {
        // False until setSelectArea(true); the stored id and name have their own defaults and are
        // written separately.
        return preferences().getBoolean(KEY_SELECT_AREA, false);
    }

    public static void setSelectArea(boolean selectArea) {
        preferences().edit().putBoolean(KEY_SELECT_AREA, selectArea).apply();
    }

    public static String getSelectAreaId() {
        return preferences().getString(KEY_SELECT_AREA_ID, "");
    }

    public static void setSelectAreaId(String id) {
        preferences().edit().putString(KEY_SELECT_AREA_ID, id).apply();
    }

    public static String getSelectAreaName() {
        return preferences().getString(KEY_SELECT_AREA_NAME, "");
    }

    public static void setSelectAreaName(String name) {
        preferences().edit().putString(KEY_SELECT_AREA_NAME, name).apply();
    }

    public static void putAddressData(String city, String longitude, String latitude) {
        // City, longitude and latitude are written in one edit, so they are committed together.
        preferences().edit().putString(KEY_CITY, city).putString(KEY_LONGITUDE, longitude)
                .putString(KEY_LATITUDE, latitude).apply();
    }

    /** The city of the last location fix, "" before any. */
    public static String getAddressData() {
        return preferences().getString(KEY_CITY, "");
    }

    /** Whether the message store holds a message not yet marked read. */
    public static boolean isHasNoReadMessage() {
        // is_read is a text column: a row counts as unread when it is NULL or holds anything but
        // "true".
        Cursor cursor = instance.getContentResolver().query(SMSProvider.SMS_URI, new String[]{"_id"},
                "is_read IS NULL OR is_read != ?", new String[]{"true"}, null);
        // A null cursor, as when the provider cannot be reached, counts as no unread messages.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            // The cursor is closed whether or not getCount throws.
            cursor.close();
        }
    }

    // ------------------------------------------------------------------ dates and versions

    /** Today plus dayOffset days, as yyyy-MM-dd. */
    public static String getDateFormat(int dayOffset) {
        // dayOffset 0 is today, 1 tomorrow and negative values go back; month and year roll over
        // as needed.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        return format.format(day.getTime());
    }

    /** Weekday label ("周一" … "周日") of a yyyy-MM-dd date, "" if it does not parse. */
    public static String getWeek(String date) {
        Calendar day = parse(date);
        if (day == null) {
            return "";
        }
        String[] weeks = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so index 0 of the array must be
        // Sunday.
        return weeks[day.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** Month and day label ("3月5日") of a yyyy-MM-dd date, "" if it does not parse. */
    public static String getMonthStr(String date) {
        Calendar day = parse(date);
        if (day == null) {
            return "";
        }
        // MONTH is zero-based, hence the +1; the day has no leading zero.
        return (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
    }

    /** The yyyy-MM-dd date days after start, "" if start does not parse. */
    public static String endDate(String start, int days) {
        Calendar day = parse(start);
        if (day == null) {
            return "";
        }
        // add rolls over into the next month or year, and a negative days goes back.
        day.add(Calendar.DAY_OF_MONTH, days);
        return format.format(day.getTime());
    }

    private static Calendar parse(String date) {
        // Null or empty input yields null instead of throwing ParseException.
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            Calendar day = Calendar.getInstance();
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls over instead of failing, and text after the date is ignored.
            day.setTime(format.parse(date));
            return day;
        } catch (ParseException e) {
            return null;
        }
    }

    /** True when the server's dotted version number is newer than the installed one. */
    public static boolean getVersion(String serverVersion) {
        if (TextUtils.isEmpty(serverVersion)) {
            return false;
        }
        // Parts compare as numbers from the left, and missing parts count as 0: server "1.10"
        // against local "1.9.3" finds 10 > 9 and returns true, while "1.2" against "1.2.0" ends
        // equal and returns false.
        String[] remote = serverVersion.trim().split("\\.");
        String[] local = BuildConfig.VERSION_NAME.split("\\.");
        for (int i = 0; i < Math.max(remote.length, local.length); i++) {
            int r = i < remote.length ? versionPart(remote[i]) : 0;
            int l = i < local.length ? versionPart(local[i]) : 0;
            if (r != l) {
                return r > l;
            }
        }
        return false;
    }

    /**
     * A part that is not a plain integer, such as "3-beta", counts as 0.
     */
    private static int versionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ sharing

    /** The stored Weibo token; an empty, invalid one when none is stored. */
    public static Oauth2AccessToken getSinaToken() {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken(preferences().getString(KEY_SINA_TOKEN, ""));
        // Without a stored expiry the time is 0.
        token.setExpiresTime(preferences().getLong(KEY_SINA_EXPIRES, 0));
        return token;
    }

    public static void setSinaToken(Oauth2AccessToken token) {
        // Token and expiry are written in one edit, so they always change together.
        preferences().edit().putString(KEY_SINA_TOKEN, token.getToken())
                .putLong(KEY_SINA_EXPIRES, token.getExpiresTime()).apply();
    }

    /** Posts the text and picture to Weibo with the stored token. */
    public static void shareSina(String text, Bitmap pic) {
        new StatusesAPI(getSinaToken()).upload(text, pic);
    }

    /**
     * Shares the web page urlPrefix + id. Scene 1 is a friend chat, 0 is Moments (the reverse of
     * the SDK's own numbering).
     */
    public static void shareWeChat(IWXAPI api, int scene, String title, String description, Bitmap thumb,
                                   String id, String urlPrefix) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(urlPrefix + id));
        message.title = title;
        message.description = description;
        if (thumb != null) {
            // Scaled to 150 by 150 with filtering, whatever the aspect ratio; the bitmap passed in
            // is not changed.
            message.setThumbImage(Bitmap.createScaledBitmap(thumb, 150, 150, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time makes the transaction string differ from one request to the next.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // Any scene other than 1 goes to Moments.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    // ------------------------------------------------------------------ signing

    /**
     * SHA1withRSA signature of content with a PKCS#8 private key in Base64, itself in Base64.
     * Empty when the key cannot be used.
     */
    public static String sign(String content, String key) {
        try {
            // A key that is not Base64 or not PKCS#8 RSA throws here and ends in the catch below,
            // giving "".
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(privateKey);
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the signature on one line without line breaks.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.LOGD(XTravel.class, "sign failed: " + e);
            return "";
        }
    }

    /** The merchant's private key, which the project does not have. */
    public static String getRSA() {
        return "YOUR_ALIPAY_RSA_PRIVATE_KEY";
    }
}
