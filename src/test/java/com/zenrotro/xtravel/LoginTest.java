/*
 * Robolectric tests drive LoginActivity's pager pages, the password change reached from the
 * profile, and the terms screen, against a BackendServer kept for each test. Steps type into
 * EditTexts, click and idle the main looper, then read toasts, the current pager page, the XTravel
 * login state and the server's stored user records. logsIn posts to the login endpoint directly,
 * to prove which password the server now holds. Each test uses its own phone number, so accounts
 * made by one test do not affect another.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.zenrotro.xtravel.server.BackendServer;
import com.zenrotro.xtravel.ui.DealActivity;
import com.zenrotro.xtravel.ui.LoginActivity;
import com.zenrotro.xtravel.ui.PersonDetailActivity;
import com.zenrotro.xtravel.ui.RepairPwdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Log in, register, reset and change the password, and the terms. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Kept so tests can read stored users, tokens and the last captcha sent.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // A fresh server before each test; login() then talks to it.
        server = Harness.server();
    }

    /** As the drawer's order entry starts it when logged out (no type: back after login). */
    private LoginActivity login() {
        // A plain intent with no type extra, as the logged-out drawer entries send.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        // Idling lets work posted during setup run before the test types.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so handlers the click posted have run before the next check.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void waitToast(String text) {
        // Waits because the toasts that depend on the server appear only after its reply.
        Harness.idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int page(Activity activity, int pagerId) {
        // The index of the pager page now showing; 0 is the login page.
        return ((ViewPager) activity.findViewById(pagerId)).getCurrentItem();
    }

    private static void submit(Activity activity, String phone, String password) {
        // Fills phone, then password, then taps login.
        type(activity, R.id.login_item_one_phone, phone);
        type(activity, R.id.login_item_one_password, password);
        tap(activity, R.id.login_item_one_login);
    }

    private static boolean logsIn(String phone, String password) throws Exception {
        // Only a raw reply containing status 200 counts as a login; any other status gives false.
        return Harness.post("/account/login", "phone", phone, "password", password).contains("\"status\":200");
    }

    @Test
    public void logIn() throws Exception {
        String phone = "13730000001";
        Harness.newUser(phone, "pass1234");
        LoginActivity activity = login();

        // A seven-digit phone and a four-character password are refused before any request, so
        // their toasts are checked at once without waiting.
        submit(activity, "1373000", "pass1234");
        assertEquals("手机号格式有误", ShadowToast.getTextOfLatestToast());
        submit(activity, phone, "pass");
        assertEquals("密码为6-20位字母或数字", ShadowToast.getTextOfLatestToast());
        // A wrong password and an unknown number need the server's answer, so their toasts are
        // awaited.
        submit(activity, phone, "wrong1234");
        waitToast("手机号或者密码错误");
        submit(activity, "13730000999", "pass1234");
        waitToast("手机号尚未注册");
        // Neither failure finishes the screen or sets the login state.
        assertFalse(activity.isFinishing() || XTravel.getAppLoginState());

        submit(activity, phone, "pass1234");
        // A successful login finishes the activity, since no type extra was given.
        Harness.idleUntil("login", activity::isFinishing);
        assertTrue(XTravel.getAppLoginState());
        assertEquals(phone, XTravel.getUserData().getPhone());
        // The app stores the access token the server keeps for this user.
        assertEquals(server.user(phone).get("access_token"), XTravel.getUserData().getToken());
        String clientId = PushManager.getInstance().getClientid(activity);
        assertNotNull(clientId);
        // After login, the push client id reaches the server asynchronously, so the stored push
        // token is awaited.
        Harness.idleUntil("push token", () -> clientId.equals(server.user(phone).get("push_token")));
    }

    @Test
    public void registerWithCaptcha() {
        String phone = "13730000002";
        LoginActivity activity = login();
        tap(activity, R.id.login_item_one_phone_register);
        // The register link moves the pager to page 1.
        assertEquals(1, page(activity, R.id.activity_login_view_pager));
        type(activity, R.id.login_item_register_two_phone, phone);
        tap(activity, R.id.login_item_register_two_getcode);
        // Page 2 appears only after the code request is answered.
        Harness.idleUntil("code page", () -> page(activity, R.id.activity_login_view_pager) == 2);
        TextView repeat = (TextView) activity.findViewById(R.id.login_item_register_three_repeat);
        // The countdown text must show 50 to 60 seconds, and the button stays unclickable while it
        // counts.
        assertTrue(repeat.getText().toString().matches("(5\\d|60) 秒后重新获取"));
        assertFalse(repeat.isClickable());
        // 61 simulated seconds finish the countdown and make the button clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", repeat.getText().toString());
        assertTrue(repeat.isClickable());

        // The first code is kept, so the check after resending can see that the server issued a
        // new one.
        String first = server.lastCaptcha(phone);
        repeat.performClick();
        Harness.idleUntil("resent code", () -> !repeat.isClickable() && !first.equals(server.lastCaptcha(phone)));
        assertTrue(repeat.getText().toString().endsWith(" 秒后重新获取"));

        // The older code is refused and no user is created.
        type(activity, R.id.login_item_register_three_code, first);
        tap(activity, R.id.login_item_register_three_complete);
        waitToast("验证码不正确");
        assertNull(server.user(phone));

        // The latest code registers the user, logs in and finishes.
        type(activity, R.id.login_item_register_three_code, server.lastCaptcha(phone));
        tap(activity, R.id.login_item_register_three_complete);
        Harness.idleUntil("registered", activity::isFinishing);
        assertNotNull(server.user(phone));
        assertTrue(XTravel.getAppLoginState());
        assertEquals(server.user(phone).get("access_token"), XTravel.getUserData().getToken());
    }

    @Test
    public void resetAndChangePassword() throws Exception {
        String phone = "13730000003";
        Harness.newUser(phone, "pass1234");

        LoginActivity activity = login();
        tap(activity, R.id.login_item_one_forgetpwd);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forget_two_ly).getVisibility());
        type(activity, R.id.login_item_forgetpwd_two_phone, phone);
        tap(activity, R.id.login_item_forgetpwd_two_getcode);
        Harness.idleUntil("code page", () -> page(activity, R.id.activity_login_view_pager) == 2);
        // the server checks the code when the password is sent; a wrong one leads back to the code page
        type(activity, R.id.login_item_forgetpwd_three_code, "000000");
        // Next moves to page 3 without checking the code.
        tap(activity, R.id.login_item_forgetpwd_three_next);
        assertEquals(3, page(activity, R.id.activity_login_view_pager));
        type(activity, R.id.login_item_forgetpwd_four_pwd, "reset5678");
        tap(activity, R.id.login_item_forgetpwd_four_complete);
        waitToast("验证码输入有误，请重新输入");
        // A refused code returns the pager to the code page, 2.
        assertEquals(2, page(activity, R.id.activity_login_view_pager));
        type(activity, R.id.login_item_forgetpwd_three_code, server.lastCaptcha(phone));
        tap(activity, R.id.login_item_forgetpwd_three_next);
        assertEquals(3, page(activity, R.id.activity_login_view_pager));
        type(activity, R.id.login_item_forgetpwd_four_pwd, "reset5678");
        tap(activity, R.id.login_item_forgetpwd_four_complete);
        waitToast("密码找回成功");
        // Success returns to the login page, and the server accepts the new password.
        assertEquals(0, page(activity, R.id.activity_login_view_pager));
        assertTrue(logsIn(phone, "reset5678"));

        // signIn sets the login state, so the profile screen opens as a signed-in user.
        Harness.signIn(phone);
        PersonDetailActivity profile = Robolectric.buildActivity(PersonDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonDetailActivity.class)).setup().get();
        tap(profile, R.id.activity_persondetail_pwd);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(RepairPwdActivity.class.getName(), next.getComponent().getClassName());
        RepairPwdActivity repair = Robolectric.buildActivity(RepairPwdActivity.class, next).setup().get();
        // Idling lets the new screen's posted setup work run first.
        idle();
        type(repair, R.id.repair_item_one_phone, phone);
        tap(repair, R.id.repair_item_one_getcode);
        Harness.idleUntil("code page", () -> page(repair, R.id.activity_repair_view_pager) == 1);
        // The same code flow on RepairPwdActivity, whose pages are numbered 0 to 2.
        type(repair, R.id.repair_item_two_code, "000000");
        tap(repair, R.id.repair_item_two_next);
        type(repair, R.id.repair_item_three_pwd, "change90");
        tap(repair, R.id.repair_item_three_complete);
        waitToast("验证码输入有误，请重新输入");
        assertEquals(1, page(repair, R.id.activity_repair_view_pager));
        type(repair, R.id.repair_item_two_code, server.lastCaptcha(phone));
        tap(repair, R.id.repair_item_two_next);
        assertEquals(2, page(repair, R.id.activity_repair_view_pager));
        // The password field still holds the value typed before, since only the code was typed
        // again.
        tap(repair, R.id.repair_item_three_complete);
        Harness.idleUntil("changed", repair::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(logsIn(phone, "change90"));
        // After the change, the reset password no longer logs in.
        assertFalse(logsIn(phone, "reset5678"));
    }

    @Test
    public void termsFromLogin() {
        LoginActivity activity = login();
        TextView bottom = (TextView) activity.findViewById(R.id.activity_login_tv_bottom);
        tap(activity, R.id.login_item_one_phone_register);
        // The terms line shows once the register page is open.
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals("注册即表示同意示例云旅行服务条款", bottom.getText().toString());
        bottom.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealActivity.class.getName(), next.getComponent().getClassName());
        // The terms screen is built from the intent the tap started.
        DealActivity deal = Robolectric.buildActivity(DealActivity.class, next).setup().get();
        assertEquals("服务条款", deal.getSupportActionBar().getTitle());
        assertTrue(Harness.texts(deal.getWindow().getDecorView()).contains("服务条款将显示在此页。"));
    }
}
