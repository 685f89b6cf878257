/*
 * Shared helpers for the Robolectric tests. One BackendServer runs per test JVM, and its URL is
 * published in the xtravel.server system property. Form POSTs set up accounts on that server,
 * signIn writes a signed-in user straight into the app, and idleUntil drives the main looper until
 * a screen condition holds. Tests call server() before their screens so that requests go to that
 * server.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrotro.xtravel.model.User;
import com.zenrotro.xtravel.server.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the tests and the start share: the backend stand-in, waiting for the main looper, the texts on screen. */
public final class Harness {

    /**
     * Static, so every test in the JVM shares one running server and its accounts.
     */
    private static BackendServer server;

    private Harness() {
    }

    /** Starts the backend stand-in once and points the app at it. */
    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = BackendServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call, not just the first, so the next call undoes any test that repointed
        // the property.
        System.setProperty("xtravel.server", server.url());
        return server;
    }

    /** Form-POSTs the key/value pairs to the backend stand-in and returns the reply's body. */
    public static String post(String path, String... keysAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time, so the arguments must come in key, value order; only the
        // values are URL-encoded.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server().url() + path).openConnection();
        // Sending a body makes this a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // An error status makes getInputStream throw, so a refused request surfaces as an
        // IOException.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Registers a new account with the phone and password on the backend stand-in, as a user would elsewhere. */
    public static void newUser(String phone, String password) throws IOException {
        // Each captcha is read from the server right after its request, so the four calls must run
        // in this order.
        post("/captcha/get", "phone", phone, "type", "register");
        post("/account/register", "phone", phone, "captcha", server().lastCaptcha(phone));
        post("/captcha/get", "phone", phone, "type", "password");
        post("/account/password", "phone", phone, "password", password, "captcha", server().lastCaptcha(phone));
    }

    /** Leaves the app signed in as the server's account of the phone, as a login before the test would. */
    public static User signIn(String phone) {
        // A key missing from the account becomes the text "null" through String.valueOf.
        Map<String, Object> account = server().user(phone);
        User user = new User();
        user.setPhone(phone);
        user.setToken(String.valueOf(account.get("access_token")));
        user.setUid(String.valueOf(account.get("uid")));
        user.setNickname(String.valueOf(account.get("nickname")));
        user.setGender(String.valueOf(account.get("gender")));
        user.setCity_code(String.valueOf(account.get("city_code")));
        user.setCityName(String.valueOf(account.get("city_name")));
        user.setAvatar(String.valueOf(account.get("avatar")));
        user.setReg_time(String.valueOf(account.get("reg_time")));
        XTravel.putUserData(user);
        XTravel.setAppLoginIn();
        return user;
    }

    /** Runs the main looper, moving its clock, until the condition holds, for at most ten seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // The limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Picasso hands finished pictures to the main thread with a short delay: let the clock move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep lets background threads, such as network replies, make progress
                // between looper runs; an interrupt is kept as the thread's flag.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The texts of the shown TextViews below the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
