/*
 * Stand-in for the app's backend (the account, catalogue, hotel and order API that the app's
 * placeholder hosts name), for Alipay's risk-check gateway (/gateway.do) and for the AMap static
 * map (/v3/staticmap). Plain JDK HttpServer on a free loopback port, run in-process by the tests
 * and the start; the app reaches it through the system property xtravel.server.
 *
 * It routes by path only (host ignored, repeated slashes as one), reads form-POSTed and
 * multipart bodies, and answers {"status": int, "data": ...} in UTF-8. Every reply is computed
 * from the request and the state held in memory, which starts from seed.json next to this class.
 */
package com.zenrotro.xtravel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

    static final String SEED = "com/zenrotro/xtravel/server/seed.json";
    static final String PIC_PREFIX = "https://img.travel.example/pic/";
    static final String AVATAR_PREFIX = "https://img.travel.example/avatar/";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long DAY = 86400L;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final long today; // local midnight of the start day, in seconds

    private final Map<String, Object> version;
    private final Map<String, String> cityNames = new LinkedHashMap<String, String>();
    private final List<Map<String, Object>> provinces;
    private final List<Map<String, Object>> weekends;
    private final Map<String, Object> homeAd;
    private final List<Map<String, Object>> hotels;
    private final List<Map<String, Object>> products;
    private final Set<String> pictures = new LinkedHashSet<String>();

    private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, LinkedHashSet<String>> wishes = new HashMap<String, LinkedHashSet<String>>();
    private final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Map<String, String> lastCaptcha = new HashMap<String, String>();
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private long nextOrderId = 1000001L;
    private long nextUid = 10001L;

    /** Starts a server with the seed data on a free loopback port. */
    public static BackendServer start() throws IOException {
        return new BackendServer();
    }

    @SuppressWarnings("unchecked")
    private BackendServer() throws IOException {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTimeInMillis() / 1000L;

        Map<String, Object> seed = (Map<String, Object>) Json.parse(readSeed());
        collectPictures(seed);
        version = map(seed.get("version"));
        for (Map<String, Object> city : list(seed.get("cities"))) {
            cityNames.put(str(city, "code"), str(city, "name"));
        }
        provinces = list(seed.get("provinces"));
        weekends = list(seed.get("weekends"));
        homeAd = map(seed.get("home_ad"));
        hotels = list(seed.get("hotels"));
        products = list(seed.get("products"));
        for (Map<String, Object> p : products) {
            for (String k : new String[]{"buy_begin", "buy_end", "use_begin", "use_end", "reserve_end"}) {
                p.put(k, day(num(p, k + "_days")));
            }
            for (Map<String, Object> comment : list(p.get("comments"))) {
                comment.put("addtime", date(day(num(comment, "days"))));
                comment.remove("days");
            }
        }
        for (Map<String, Object> u : list(seed.get("users"))) {
            String phone = str(u, "phone");
            u.put("reg_time", day(num(u, "reg_days")));
            u.remove("reg_days");
            u.put("push_token", "");
            LinkedHashSet<String> w = new LinkedHashSet<String>();
            for (Object id : (List<Object>) u.remove("wishes")) {
                w.add(id.toString());
            }
            wishes.put(phone, w);
            users.put(phone, u);
            tokens.put(str(u, "access_token"), phone);
            nextUid = Math.max(nextUid, Long.parseLong(str(u, "uid")) + 1);
        }
        for (Map<String, Object> o : list(seed.get("orders"))) {
            Map<String, Object> p = findProduct(str(o, "snap_id"));
            Map<String, Object> item = findItem(p, str(o, "item_id"));
            long orderTime = Math.min(day(num(o, "order_days")) + 10 * 3600, now() - 600);
            Map<String, Object> order = newOrder(str(o, "order_id"), str(o, "phone"), p, item, (int) num(o, "count"), orderTime);
            order.put("status", str(o, "status"));
            if (!"0".equals(str(o, "status")) && !"900".equals(str(o, "status"))) {
                order.put("pay_time", orderTime + 600);
            }
            Map<String, Object> reserve = map(o.get("reserve"));
            if (reserve != null) {
                Map<String, Object> info = new LinkedHashMap<String, Object>();
                info.put("begin", day(num(reserve, "begin_days")));
                info.put("telphone", str(reserve, "telphone"));
                info.put("real_name", reserve.get("real_name"));
                order.put("reserve_info", info);
            }
            orders.add(order);
            nextOrderId = Math.max(nextOrderId, Long.parseLong(str(o, "order_id")) + 1);
        }

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** "http://127.0.0.1:<port>" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ------------------------------------------------------------------ state for tests

    /** The account of phone as the server holds it now (password, access_token, push_token, ...), or null. */
    public synchronized Map<String, Object> user(String phone) {
        Map<String, Object> u = users.get(phone);
        if (u == null) {
            return null;
        }
        Map<String, Object> copy = new LinkedHashMap<String, Object>(u);
        copy.put("city_name", cityName(str(u, "city_code")));
        return copy;
    }

    /** The user's orders, newest first, each as /product/orderInfo gives it. */
    public synchronized List<Map<String, Object>> orders(String phone) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> o : userOrders(phone)) {
            out.add(orderView(o));
        }
        return out;
    }

    /** hotel_ids the user has collected, in the order they were collected. */
    public synchronized List<String> wishes(String phone) {
        Set<String> w = wishes.get(phone);
        return w == null ? new ArrayList<String>() : new ArrayList<String>(w);
    }

    /** The last captcha sent to phone (either type), or null. */
    public synchronized String lastCaptcha(String phone) {
        return lastCaptcha.get(phone);
    }

    /** Changes the latest version that /public/version announces. */
    public synchronized void setVersion(String number, String description, String url) {
        version.put("number", number);
        version.put("description", description);
        version.put("url", url);
    }

    /** The back office's step: moves an order on, e.g. 906 (booking checked) to 912, or 912 to 914 (stayed). */
    public synchronized void setOrderStatus(String orderId, String status) {
        Map<String, Object> o = findOrder(orderId);
        if (o == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        o.put("status", status);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Reply {
        final int http;
        final String type;
        final byte[] body;

        Reply(int http, String type, byte[] body) {
            this.http = http;
            this.type = type;
            this.body = body;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = path(ex.getRequestURI());
            Map<String, String> params = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, UTF8), params);
            }
            synchronized (this) {
                reply = route(path, params, files);
            }
        } catch (RuntimeException e) {
            reply = json(500, "");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.http, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        ex.close();
    }

    /**
     * The path of the request, with repeated slashes as one. A request line such as
     * "POST //product/detail" is read by the JDK as authority "product" plus path "/detail", so
     * such a path is put back together from the URI's parts.
     */
    static String path(URI uri) {
        String p = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            p = "/" + uri.getRawAuthority() + p;
        }
        return p.replaceAll("/{2,}", "/");
    }

    private Reply route(String path, Map<String, String> q, Map<String, byte[]> files) {
        if ("/account/login".equals(path)) return login(q);
        if ("/account/register".equals(path)) return register(q);
        if ("/account/password".equals(path)) return password(q);
        if ("/account/info".equals(path)) return info(q);
        if ("/account/avatar".equals(path)) return avatar(q, files);
        if ("/account/wish".equals(path)) return wish(q);
        if ("/account/pushToken".equals(path)) return pushToken(q);
        if ("/captcha/get".equals(path)) return captcha(q);
        if ("/hotel/list".equals(path)) return hotelList(q);
        if ("/hotel/detail".equals(path)) return hotelDetail(q);
        if ("/hotel/rooms".equals(path)) return rooms(q);
        if ("/public/home".equals(path)) return home(q);
        if ("/public/homeAd".equals(path)) return ok(homeAd);
        if ("/public/hot".equals(path)) return hot(q);
        if ("/public/weekend".equals(path)) return weekend();
        if ("/public/weekendProduct".equals(path)) return weekendProduct(q);
        if ("/public/holiday".equals(path)) return productPage(q, listed("holiday"), false);
        if ("/public/place".equals(path)) return place();
        if ("/public/version".equals(path)) return ok(version);
        if ("/product/list".equals(path)) return productPage(q, listed("special"), true);
        if ("/product/detail".equals(path)) return productDetail(q);
        if ("/product/commentList".equals(path)) return commentList(q);
        if ("/product/itemList".equals(path)) return itemList(q);
        if ("/product/addOrder".equals(path)) return addOrder(q);
        if ("/product/payStatus".equals(path)) return payStatus(q);
        if ("/product/orderList".equals(path)) return orderList(q);
        if ("/product/orderInfo".equals(path)) return orderInfo(q);
        if ("/product/addReserve".equals(path)) return addReserve(q);
        if ("/product/addComment".equals(path)) return addComment(q);
        if ("/gateway.do".equals(path)) return gateway(q);
        if ("/v3/staticmap".equals(path)) return staticMap(q);
        if (path.startsWith("/pic/") && pictures.contains(path.substring(5))) {
            return new Reply(200, "image/png", Png.solid(160, 120, Png.colourOf(path.substring(5))));
        }
        if (path.startsWith("/avatar/") && avatars.containsKey(path.substring(8))) {
            return new Reply(200, "image/jpeg", avatars.get(path.substring(8)));
        }
        return new Reply(404, "application/json; charset=utf-8", envelope(404, ""));
    }

    private static Reply json(int status, Object data) {
        return new Reply(200, "application/json; charset=utf-8", envelope(status, data));
    }

    private static Reply ok(Object data) {
        return json(200, data);
    }

    private static byte[] envelope(int status, Object data) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", status);
        m.put("data", data);
        return Json.write(m).getBytes(UTF8);
    }

    // ------------------------------------------------------------------ accounts

    private Reply captcha(Map<String, String> q) {
        String phone = p(q, "phone");
        String type = p(q, "type");
        if (!isPhone(phone)) {
            return json(302, "");
        }
        if (!"register".equals(type) && !"password".equals(type)) {
            return json(300, "");
        }
        boolean known = users.containsKey(phone);
        if ("register".equals(type) == known) {
            return json(401, "");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        captchas.put(phone + "|" + type, code);
        lastCaptcha.put(phone, code);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("phone", phone);
        return ok(data);
    }

    private Reply register(Map<String, String> q) {
        String phone = p(q, "phone");
        if (!isPhone(phone)) {
            return json(302, "");
        }
        if (users.containsKey(phone)) {
            return json(402, "");
        }
        String code = captchas.get(phone + "|register");
        if (code == null || !code.equals(p(q, "captcha"))) {
            return json(401, "");
        }
        captchas.remove(phone + "|register");
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        u.put("phone", phone);
        u.put("password", null);
        u.put("uid", String.valueOf(nextUid++));
        u.put("access_token", newToken(phone));
        u.put("nickname", "");
        u.put("gender", "");
        u.put("city_code", "");
        u.put("avatar", "");
        u.put("reg_time", now());
        u.put("push_token", "");
        users.put(phone, u);
        wishes.put(phone, new LinkedHashSet<String>());
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"phone", "access_token", "uid", "reg_time"}) {
            data.put(k, u.get(k));
        }
        return ok(data);
    }

    private Reply password(Map<String, String> q) {
        String phone = p(q, "phone");
        if (!isPhone(phone)) {
            return json(305, "");
        }
        if (!p(q, "password").matches("[A-Za-z0-9]{6,20}")) {
            return json(303, "");
        }
        String code = captchas.get(phone + "|password");
        if (!users.containsKey(phone) || code == null || !code.equals(p(q, "captcha"))) {
            return json(401, "");
        }
        captchas.remove(phone + "|password");
        users.get(phone).put("password", p(q, "password"));
        return ok("");
    }

    private Reply login(Map<String, String> q) {
        String phone = p(q, "phone");
        Map<String, Object> u = users.get(phone);
        if (u == null) {
            return json(302, "");
        }
        if (u.get("password") == null || !u.get("password").equals(p(q, "password"))) {
            return json(400, "");
        }
        u.put("access_token", newToken(phone));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"phone", "access_token", "uid", "avatar", "city_code", "gender", "nickname"}) {
            data.put(k, str(u, k));
        }
        data.put("city_name", cityName(str(u, "city_code")));
        data.put("reg_time", u.get("reg_time"));
        return ok(data);
    }

    private Reply info(Map<String, String> q) {
        Map<String, Object> u = userOf(q);
        if (u == null) {
            return json(403, "");
        }
        String key = p(q, "key");
        String value = p(q, "value").trim();
        if ("nickname".equals(key)) {
            if (value.isEmpty() || value.length() > 15) {
                return json(400, "");
            }
        } else if ("gender".equals(key)) {
            if (!"男".equals(value) && !"女".equals(value) && !"保密".equals(value)) {
                return json(400, "");
            }
        } else if ("city_code".equals(key)) {
            if (!value.matches("\\d{6}")) {
                return json(400, "");
            }
        } else {
            return json(400, "");
        }
        u.put(key, value);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put(key, value);
        if ("city_code".equals(key)) {
            data.put("city_name", cityName(value));
        }
        return ok(data);
    }

    private Reply avatar(Map<String, String> q, Map<String, byte[]> files) {
        Map<String, Object> u = userOf(q);
        if (u == null) {
            return json(403, "");
        }
        byte[] file = files.get("avatar");
        if (file == null || file.length == 0) {
            return json(400, "");
        }
        String name = str(u, "uid") + "_" + (avatars.size() + 1) + ".jpg";
        avatars.put(name, file);
        u.put("avatar", AVATAR_PREFIX + name);
        return ok(AVATAR_PREFIX + name);
    }

    private Reply pushToken(Map<String, String> q) {
        Map<String, Object> u = userOf(q);
        if (u == null) {
            return json(403, "");
        }
        u.put("push_token", p(q, "push_token"));
        return ok("");
    }

    private Reply wish(Map<String, String> q) {
        Map<String, Object> u = userOf(q);
        if (u == null) {
            return json(403, "");
        }
        Map<String, Object> h = findHotel(p(q, "hotel_id"));
        if (h == null) {
            return json(404, "");
        }
        Set<String> w = wishes.get(str(u, "phone"));
        String id = str(h, "hotel_id");
        if ("collect".equals(p(q, "type"))) {
            w.add(id);
        } else if ("cancel".equals(p(q, "type"))) {
            w.remove(id);
        } else {
            return json(400, "");
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("hotel_id", id);
        data.put("wish", w.contains(id) ? "1" : "0");
        return ok(data);
    }

    // ------------------------------------------------------------------ hotels

    private Reply hotelList(Map<String, String> q) {
        String type = p(q, "type");
        Map<String, Object> u = userOf(q);
        List<Map<String, Object>> chosen = new ArrayList<Map<String, Object>>();
        if ("choice".equals(type)) {
            chosen.addAll(hotels);
        } else if ("surround".equals(type)) {
            String city = p(q, "city");
            for (Map<String, Object> h : hotels) {
                if (city.isEmpty() || str(h, "city_name").startsWith(city)) {
                    chosen.add(h);
                }
            }
        } else if ("wish".equals(type)) {
            if (u == null) {
                return json(403, "");
            }
            List<String> ids = new ArrayList<String>(wishes.get(str(u, "phone")));
            Collections.reverse(ids);
            for (String id : ids) {
                chosen.add(findHotel(id));
            }
        } else {
            return json(400, "");
        }
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> h : page(chosen, q, 10)) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (String k : new String[]{"hotel_id", "hotel_code", "hotel_name", "tagline", "cover", "place_name", "province_name"}) {
                row.put(k, str(h, k));
            }
            row.put("low_rate", String.valueOf(lowRate(h)));
            row.put("wish", wishFlag(u, h));
            row.put("product", hotelProducts(h).isEmpty() ? "0" : "1");
            rows.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("hotels", rows);
        data.put("count", chosen.size());
        return ok(data);
    }

    private Reply hotelDetail(Map<String, String> q) {
        Map<String, Object> h = findHotel(p(q, "hotel_id"));
        if (h == null) {
            return json(404, "");
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"hotel_id", "hotel_code", "hotel_name", "tagline", "address", "tel", "lat", "lon",
                "description", "cover", "province_name", "city_name", "place_name"}) {
            data.put(k, str(h, k));
        }
        data.put("low_rate", String.valueOf(lowRate(h)));
        data.put("wish", wishFlag(userOf(q), h));
        List<Object> facilityAll = new ArrayList<Object>();
        for (Object group : (List<?>) h.get("facilities")) {
            List<Object> g = new ArrayList<Object>();
            for (Object id : (List<?>) group) {
                Map<String, Object> f = new LinkedHashMap<String, Object>();
                f.put("facility_id", id.toString());
                g.add(f);
            }
            facilityAll.add(g);
        }
        data.put("facility_all", facilityAll);
        data.put("practice", h.get("practice"));
        List<Object> pics = new ArrayList<Object>();
        for (Object pic : (List<?>) h.get("pics")) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("pic", pic);
            pics.add(m);
        }
        data.put("pics", pics);
        List<Object> ps = new ArrayList<Object>();
        for (Map<String, Object> p : hotelProducts(h)) {
            ps.add(productRow(p));
        }
        data.put("products", ps);
        return ok(data);
    }

    private Reply rooms(Map<String, String> q) {
        Map<String, Object> h = findHotel(p(q, "hotel_code"));
        if (h == null) {
            return json(404, "");
        }
        long begin = today;
        long end = today + DAY;
        if (!p(q, "begin").isEmpty() && !p(q, "end").isEmpty()) {
            try {
                begin = parseDate(p(q, "begin"));
                end = parseDate(p(q, "end"));
            } catch (ParseException e) {
                return json(400, "");
            }
        }
        if (end <= begin) {
            return json(400, "");
        }
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> room : list(h.get("rooms"))) {
            boolean full = num(room, "rooms") <= 0;
            long sum = 0;
            int nights = 0;
            Calendar c = Calendar.getInstance();
            for (long night = begin; night < end; night += DAY) {
                c.setTimeInMillis(night * 1000L);
                int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday 1 .. Sunday 7
                boolean weekend = weekday == 5 || weekday == 6;
                sum += weekend ? num(room, "weekend_rate") : num(room, "rate");
                nights++;
                for (Object d : (List<?>) room.get("full_weekdays")) {
                    if (((Number) d).intValue() == weekday) {
                        full = true;
                    }
                }
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (String k : new String[]{"room_name", "image", "breakfast", "broadnet", "bed_type", "area", "floor",
                    "payment", "confirmation", "gift", "other", "cancel"}) {
                if (room.containsKey(k)) {
                    row.put(k, room.get(k));
                }
            }
            row.put("status", full ? 0 : 1);
            row.put("rate", Math.round((double) sum / nights));
            rows.add(row);
        }
        return ok(rows);
    }

    // ------------------------------------------------------------------ catalogue

    private Reply home(Map<String, String> q) {
        List<Map<String, Object>> chosen = listed("home");
        Map<String, Object> product = new LinkedHashMap<String, Object>();
        product.put("products", productRows(page(chosen, q, 10), false));
        product.put("count", chosen.size());
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("product", product);
        return ok(data);
    }

    private Reply productPage(Map<String, String> q, List<Map<String, Object>> chosen, boolean withProductId) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("products", productRows(page(chosen, q, 10), withProductId));
        data.put("count", chosen.size());
        return ok(data);
    }

    private Reply weekend() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("weekend", weekends);
        return ok(data);
    }

    /** Products of a weekend area; the app also sends place ids under weekend_id. */
    private Reply weekendProduct(Map<String, String> q) {
        String id = p(q, "weekend_id");
        if (id.isEmpty()) {
            return json(400, "");
        }
        List<Map<String, Object>> chosen = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : products) {
            // The hot-destination header sends the located city's code instead of an area or place id.
            if (id.equals(str(p, "weekend_id")) || id.equals(str(p, "place_id"))
                    || id.equals(placeCityCode(str(p, "place_id")))) {
                chosen.add(p);
            }
        }
        return productPage(q, chosen, false);
    }

    private String placeCityCode(String placeId) {
        for (Map<String, Object> prov : provinces) {
            for (Map<String, Object> pl : list(prov.get("place"))) {
                if (placeId.equals(str(pl, "place_id"))) {
                    return str(pl, "city_code");
                }
            }
        }
        return "";
    }

    private Reply place() {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> prov : provinces) {
            List<Object> places = new ArrayList<Object>();
            for (Map<String, Object> pl : list(prov.get("place"))) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("place_id", str(pl, "place_id"));
                m.put("place_name", str(pl, "place_name"));
                places.add(m);
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("province_name", str(prov, "province_name"));
            m.put("place", places);
            out.add(m);
        }
        return ok(out);
    }

    /** Hot places: those of the located city's province first, then the other hot ones. */
    private Reply hot(Map<String, String> q) {
        String cityCode = p(q, "city_code");
        boolean located = cityNames.containsKey(cityCode);
        String provinceCode = located ? cityCode.substring(0, 2) : "";
        List<Object> near = new ArrayList<Object>();
        List<Object> far = new ArrayList<Object>();
        int count = 0;
        for (Map<String, Object> prov : provinces) {
            for (Map<String, Object> pl : list(prov.get("place"))) {
                count++;
                boolean same = located && str(pl, "city_code").startsWith(provinceCode);
                if (!same && !Boolean.TRUE.equals(pl.get("hot"))) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("place_id", str(pl, "place_id"));
                m.put("place_name", str(pl, "place_name"));
                m.put("pic", str(pl, "pic"));
                (same ? near : far).add(m);
            }
        }
        near.addAll(far);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("location", located);
        data.put("count", String.valueOf(count));
        data.put("place", near);
        return ok(data);
    }

    private Reply productDetail(Map<String, String> q) {
        Map<String, Object> p = findProduct(p(q, "snap_id"));
        if (p == null) {
            return json(404, "");
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"product_id", "snap_id", "hotel_id", "title", "content", "cover", "price", "current_price",
                "purchase_notes", "reserve_notes", "hotel_policy", "address", "lat", "lon", "province_name", "city_name"}) {
            data.put(k, str(p, k));
        }
        for (String k : new String[]{"buy_begin", "buy_end", "use_begin", "use_end", "reserve_end"}) {
            data.put(k, p.get(k));
        }
        data.put("server_time", now());
        data.put("status", saleStatus(p));
        data.put("sale", sale(p));
        data.put("buy_num", String.valueOf(buyNum(p)));
        data.put("average_score", averageScore(p));
        // A snapshot opened from an order shows no buy bar.
        data.put("snap", "order".equals(p(q, "type")) ? 0 : 1);
        data.put("product_pics", p.get("pics"));
        List<Map<String, Object>> comments = list(p.get("comments"));
        Map<String, Object> comment = new LinkedHashMap<String, Object>();
        comment.put("count", String.valueOf(comments.size()));
        comment.put("comments", new ArrayList<Object>(comments.subList(0, Math.min(2, comments.size()))));
        data.put("comment", comment);
        return ok(data);
    }

    private Reply commentList(Map<String, String> q) {
        Map<String, Object> p = findProduct(p(q, "product_id"));
        if (p == null) {
            return json(404, "");
        }
        List<Map<String, Object>> comments = list(p.get("comments"));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("comments", page(comments, q, 30));
        data.put("count", String.valueOf(comments.size()));
        data.put("average_score", averageScore(p));
        return ok(data);
    }

    private Reply itemList(Map<String, String> q) {
        Map<String, Object> p = findProduct(p(q, "snap_id"));
        if (p == null) {
            return json(404, "");
        }
        return ok(p.get("items"));
    }

    // ------------------------------------------------------------------ orders

    private Reply addOrder(Map<String, String> q) {
        Map<String, Object> u = userOf(q);
        if (u == null) {
            return json(403, "");
        }
        Map<String, Object> p = findProduct(p(q, "snap_id"));
        Map<String, Object> item = findItem(p, p(q, "item_id"));
        if (p == null || item == null) {
            return json(404, "");
        }
        int count;
        try {
            count = Integer.parseInt(p(q, "count"));
        } catch (NumberFormatException e) {
            return json(400, "");
        }
        long money = Long.parseLong(str(item, "current_price")) * count;
        if (count < 1 || !String.valueOf(money).equals(p(q, "money"))) {
            return json(400, "");
        }
        if (!"sold".equals(saleStatus(p)) || num(p, "buy_begin") > now()) {
            return json(405, "");
        }
        Map<String, Object> o = newOrder(String.valueOf(nextOrderId++), str(u, "phone"), p, item, count, now());
        orders.add(o);
        return orderReply(o, "order_time", "order_money");
    }

    private Reply payStatus(Map<String, String> q) {
        Map<String, Object> o = ownOrder(q);
        if (o == null) {
            return notYours(q);
        }
        if ("0".equals(o.get("status"))) {
            o.put("status", "901");
            o.put("pay_time", now());
        } else if (!"901".equals(o.get("status"))) {
            return json(400, "");
        }
        return orderReply(o);
    }

    private Reply orderList(Map<String, String> q) {
        Map<String, Object> u = userOf(q);
        if (u == null) {
            return json(403, "");
        }
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> o : userOrders(str(u, "phone"))) {
            out.add(orderView(o));
        }
        return ok(out);
    }

    private Reply orderInfo(Map<String, String> q) {
        Map<String, Object> o = ownOrder(q);
        if (o == null) {
            return notYours(q);
        }
        return ok(orderView(o));
    }

    private Reply addReserve(Map<String, String> q) {
        Map<String, Object> o = ownOrder(q);
        if (o == null) {
            return notYours(q);
        }
        if (!"901".equals(o.get("status")) && !"907".equals(o.get("status"))) {
            return json(400, "");
        }
        long begin;
        long end;
        try {
            begin = parseDate(p(q, "begin"));
            end = parseDate(p(q, "end"));
        } catch (ParseException e) {
            return json(400, "");
        }
        List<Object> names = new ArrayList<Object>();
        try {
            Object parsed = Json.parse(p(q, "real_name"));
            Object arr = parsed instanceof Map ? ((Map<?, ?>) parsed).get("real_name") : parsed;
            if (arr instanceof List) {
                names.addAll((List<?>) arr);
            }
        } catch (RuntimeException e) {
            return json(400, "");
        }
        if (end <= begin || begin > num(o, "use_end") || names.isEmpty() || p(q, "telphone").trim().isEmpty()) {
            return json(400, "");
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("begin", begin);
        info.put("end", end);
        info.put("telphone", p(q, "telphone").trim());
        info.put("real_name", names);
        o.put("reserve_info", info);
        o.put("status", "906");
        return orderReply(o);
    }

    private Reply addComment(Map<String, String> q) {
        Map<String, Object> o = ownOrder(q);
        if (o == null) {
            return notYours(q);
        }
        String status = str(o, "status");
        if (!"914".equals(status) && !"921".equals(status)) {
            return json(400, "");
        }
        int score;
        try {
            score = Integer.parseInt(p(q, "score"));
        } catch (NumberFormatException e) {
            return json(400, "");
        }
        String content = p(q, "content").trim();
        if (score < 0 || score > 5 || content.isEmpty() || content.length() > 140) {
            return json(400, "");
        }
        Map<String, Object> u = userOf(q);
        String nickname = str(u, "nickname");
        if (nickname.isEmpty()) {
            String phone = str(u, "phone");
            nickname = phone.substring(0, 3) + "****" + phone.substring(7);
        }
        Map<String, Object> comment = new LinkedHashMap<String, Object>();
        comment.put("nickname", nickname);
        comment.put("avatar", str(u, "avatar"));
        comment.put("score", score);
        comment.put("content", content);
        comment.put("addtime", date(now()));
        list(findProduct(str(o, "snap_id")).get("comments")).add(0, comment);
        o.put("status", "914".equals(status) ? "915" : "922");
        return orderReply(o);
    }

    /** The order's id and status, with the named fields of it between them. */
    private Reply orderReply(Map<String, Object> o, String... keys) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("order_id", o.get("order_id"));
        for (String k : keys) {
            data.put(k, o.get(k));
        }
        data.put("status", o.get("status"));
        return ok(data);
    }

    /** An order_id that is not the caller's: 403 without a valid token, else 404. */
    private Reply notYours(Map<String, String> q) {
        return json(userOf(q) == null ? 403 : 404, "");
    }

    private Map<String, Object> newOrder(String id, String phone, Map<String, Object> p, Map<String, Object> item, int count, long time) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("order_id", id);
        o.put("phone", phone);
        o.put("snap_id", str(p, "snap_id"));
        o.put("product_id", str(p, "product_id"));
        o.put("item_id", str(item, "item_id"));
        o.put("title", str(p, "title"));
        o.put("item_name", str(item, "item_name"));
        o.put("cover", str(p, "cover"));
        o.put("check_days", str(item, "check_days"));
        o.put("use_begin", p.get("use_begin"));
        o.put("use_end", p.get("use_end"));
        o.put("reserve_end", p.get("reserve_end"));
        o.put("count", String.valueOf(count));
        o.put("order_money", String.valueOf(Long.parseLong(str(item, "current_price")) * count));
        o.put("order_time", time);
        o.put("pay_time", "");
        o.put("reason", "");
        o.put("status", "0");
        return o;
    }

    /** The order as orderList and orderInfo give it; reserve_info only once booked. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> orderView(Map<String, Object> o) {
        Map<String, Object> v = new LinkedHashMap<String, Object>(o);
        v.remove("reserve_info");
        v.put("server_time", now());
        Map<String, Object> info = (Map<String, Object>) o.get("reserve_info");
        if (info != null) {
            Map<String, Object> i = new LinkedHashMap<String, Object>(info);
            i.put("real_name", new ArrayList<Object>((List<Object>) info.get("real_name")));
            v.put("reserve_info", i);
        }
        return v;
    }

    private List<Map<String, Object>> userOrders(String phone) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> o : orders) {
            if (phone.equals(o.get("phone"))) {
                out.add(0, o);
            }
        }
        return out;
    }

    private Map<String, Object> ownOrder(Map<String, String> q) {
        Map<String, Object> u = userOf(q);
        Map<String, Object> o = findOrder(p(q, "order_id"));
        if (u == null || o == null || !str(u, "phone").equals(o.get("phone"))) {
            return null;
        }
        return o;
    }

    private Map<String, Object> findOrder(String id) {
        for (Map<String, Object> o : orders) {
            if (id.equals(o.get("order_id"))) {
                return o;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ outside services

    /**
     * Alipay's risk check: XML whose is_success is T for a well-formed PAYMENT check. The sign is not
     * checked: the app sends it empty, as the project has no merchant key to sign with.
     */
    private Reply gateway(Map<String, String> q) {
        // Only these four parameters are read, and the partner is matched against no merchant,
        // while Alipay's gateway refuses a partner it does not know.
        boolean good = "alipay.security.risk.detect".equals(p(q, "service"))
                && !p(q, "partner").isEmpty() && !p(q, "order_no").isEmpty() && "PAYMENT".equals(p(q, "scene_code"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay>");
        if (good) {
            // risk_level is fixed at 0 here; Alipay's gateway rates each order's risk, so there it
            // varies.
            xml.append("<is_success>T</is_success><response><risk_result><order_no>").append(escape(p(q, "order_no")))
                    .append("</order_no><risk_level>0</risk_level></risk_result></response>");
        } else {
            xml.append("<is_success>F</is_success><error>ILLEGAL_ARGUMENT</error>");
        }
        xml.append("</alipay>");
        return new Reply(200, "text/xml; charset=utf-8", xml.toString().getBytes(UTF8));
    }

    /** The static map: a plain picture of the asked size (size=600*300). */
    private Reply staticMap(Map<String, String> q) {
        // No key, location or zoom is read; AMap's static map service refuses a request without a
        // valid key and draws the area around the given location.
        int w = 600;
        int h = 300;
        String[] size = p(q, "size").split("\\*");
        if (size.length == 2 && size[0].matches("\\d{1,4}") && size[1].matches("\\d{1,4}")) {
            w = Math.max(1, Math.min(1024, Integer.parseInt(size[0])));
            h = Math.max(1, Math.min(1024, Integer.parseInt(size[1])));
        }
        return new Reply(200, "image/png", Png.solid(w, h, 0xdfe8d0));
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, Object> userOf(Map<String, String> q) {
        String phone = tokens.get(p(q, "access_token"));
        return phone == null ? null : users.get(phone);
    }

    private String newToken(String phone) {
        String t = String.format("%016x%016x", random.nextLong(), random.nextLong());
        tokens.put(t, phone);
        return t;
    }

    private String cityName(String code) {
        String name = cityNames.get(code);
        return name == null ? "" : name;
    }

    private Map<String, Object> findHotel(String id) {
        for (Map<String, Object> h : hotels) {
            if (id.equals(str(h, "hotel_id")) || id.equals(str(h, "hotel_code"))) {
                return h;
            }
        }
        return null;
    }

    /** By snap_id, or by product_id (the special-offer list hands product ids on as snap_id). */
    private Map<String, Object> findProduct(String id) {
        for (Map<String, Object> p : products) {
            if (id.equals(str(p, "snap_id"))) {
                return p;
            }
        }
        for (Map<String, Object> p : products) {
            if (id.equals(str(p, "product_id"))) {
                return p;
            }
        }
        return null;
    }

    private static Map<String, Object> findItem(Map<String, Object> p, String itemId) {
        if (p == null) {
            return null;
        }
        for (Map<String, Object> item : list(p.get("items"))) {
            if (itemId.equals(str(item, "item_id"))) {
                return item;
            }
        }
        return null;
    }

    private List<Map<String, Object>> hotelProducts(Map<String, Object> h) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : products) {
            if (str(h, "hotel_id").equals(str(p, "hotel_id"))) {
                out.add(p);
            }
        }
        return out;
    }

    private static long lowRate(Map<String, Object> h) {
        long low = Long.MAX_VALUE;
        for (Map<String, Object> room : list(h.get("rooms"))) {
            low = Math.min(low, num(room, "rate"));
        }
        return low == Long.MAX_VALUE ? 0 : low;
    }

    private String wishFlag(Map<String, Object> u, Map<String, Object> h) {
        return u != null && wishes.get(str(u, "phone")).contains(str(h, "hotel_id")) ? "1" : "0";
    }

    private List<Map<String, Object>> listed(String list) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : products) {
            if (((List<?>) p.get("lists")).contains(list)) {
                out.add(p);
            }
        }
        return out;
    }

    private List<Object> productRows(List<Map<String, Object>> ps, boolean withProductId) {
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> p : ps) {
            Map<String, Object> row = productRow(p);
            if (!withProductId) {
                row.remove("product_id");
            }
            rows.add(row);
        }
        return rows;
    }

    private Map<String, Object> productRow(Map<String, Object> p) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"snap_id", "product_id", "title", "cover", "price", "current_price", "city_name", "recommend"}) {
            row.put(k, str(p, k));
        }
        row.put("status", saleStatus(p));
        row.put("server_time", now());
        row.put("buy_begin", p.get("buy_begin"));
        row.put("buy_end", p.get("buy_end"));
        return row;
    }

    /** "sold" until the sale ends (a countdown shows before it starts), then "soldout". */
    private String saleStatus(Map<String, Object> p) {
        return now() < num(p, "buy_end") ? "sold" : "soldout";
    }

    private long buyNum(Map<String, Object> p) {
        long n = num(p, "sold");
        for (Map<String, Object> o : orders) {
            String s = str(o, "status");
            if (str(p, "snap_id").equals(o.get("snap_id")) && !"0".equals(s) && !"900".equals(s)) {
                n += Long.parseLong(str(o, "count"));
            }
        }
        return n;
    }

    /** The discount in tenths, e.g. 1288 of 1880 gives "6.9". */
    private static String sale(Map<String, Object> p) {
        double tenths = Double.parseDouble(str(p, "current_price")) * 10 / Double.parseDouble(str(p, "price"));
        String s = String.format(Locale.ROOT, "%.1f", tenths);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static String averageScore(Map<String, Object> p) {
        List<Map<String, Object>> comments = list(p.get("comments"));
        if (comments.isEmpty()) {
            return "0";
        }
        double sum = 0;
        for (Map<String, Object> c : comments) {
            sum += num(c, "score");
        }
        return String.format(Locale.ROOT, "%.1f", sum / comments.size());
    }

    private static <T> List<T> page(List<T> all, Map<String, String> q, int defaultLimit) {
        int offset = intParam(q, "offset", 0);
        int limit = intParam(q, "limit", defaultLimit);
        if (offset >= all.size() || limit <= 0) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(offset, Math.min(all.size(), offset + limit)));
    }

    private static int intParam(Map<String, String> q, String key, int dflt) {
        try {
            return Math.max(0, Integer.parseInt(p(q, key)));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static boolean isPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private long day(long days) {
        return today + days * DAY;
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(seconds * 1000L));
    }

    private static long parseDate(String s) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setLenient(false);
        return f.parse(s).getTime() / 1000L;
    }

    private static String p(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v.toString();
    }

    static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @SuppressWarnings("unchecked")
    private void collectPictures(Object o) {
        if (o instanceof String && ((String) o).startsWith(PIC_PREFIX)) {
            pictures.add(((String) o).substring(PIC_PREFIX.length()));
        } else if (o instanceof Map) {
            for (Object v : ((Map<String, Object>) o).values()) {
                collectPictures(v);
            }
        } else if (o instanceof List) {
            for (Object v : (List<Object>) o) {
                collectPictures(v);
            }
        }
    }

    /** seed.json from the test class path, or from stubs/server/resources under the working folder. */
    private static String readSeed() throws IOException {
        InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(SEED);
        if (in == null) {
            in = new FileInputStream(new File("stubs/server/resources/" + SEED));
        }
        try {
            return new String(readAll(in), UTF8);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        Charset latin = Charset.forName("ISO-8859-1");
        String all = new String(body, latin); // one char per byte, so offsets are byte offsets
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = all.substring(start, next);
            if (part.startsWith("\r\n")) {
                part = part.substring(2);
            }
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String name = null;
                String filename = null;
                for (String line : part.substring(0, headEnd).split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                        name = attribute(line, "name");
                        filename = attribute(line, "filename");
                    }
                }
                byte[] content = part.substring(headEnd + 4).getBytes(latin);
                if (name != null && filename == null) {
                    params.put(name, new String(content, UTF8));
                } else if (name != null) {
                    files.put(name, content);
                }
            }
            pos = next + 2;
        }
    }

    private static String attribute(String header, String key) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                return piece.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }
}
