/*
 * Drives the settings screen end to end against the backend that Harness starts. A signed-in user
 * first registers a push token. The version row is then checked twice: once with the server's
 * version set to the one the screen's label shows, and once with the seeded version restored.
 * After that the rate, support-phone and log-out rows are tapped in turn. Each tap is checked by
 * the intent the activity starts or the dialog it shows. Log-out is checked by the result the
 * screen finishes with, the login state, the cleared push token on the server and the exit button
 * on a new screen.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.zenrotro.xtravel.model.User;
import com.zenrotro.xtravel.server.BackendServer;
import com.zenrotro.xtravel.ui.SettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** Settings (version check, rate, support phone, log out). */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTest {

    /**
     * Builds a new SettingActivity through create, start and resume with setup(), so each call
     * runs the version check anew.
     */
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
    }

    private static TextView versionLabel(SettingActivity activity) {
        return (TextView) activity.findViewById(R.id.activity_setting_tv_version);
    }

    @Test
    public void settings() throws Exception {
        BackendServer server = Harness.server();
        String phone = "13730000020";
        Harness.newUser(phone, "pass1234");
        User user = Harness.signIn(phone);
        // Registers the push client id for this user, so that log-out has a token to clear; the
        // last step waits for it to become empty.
        String clientId = PushManager.getInstance().getClientid(RuntimeEnvironment.getApplication());
        Harness.post("/account/pushToken", "access_token", user.getToken(), "push_token", clientId, "device_type", "android");

        // Reads the version the server serves before the test changes it, so it can be restored
        // afterwards and compared with the update dialog and the download link.
        JSONObject seed = new JSONObject(Harness.post("/public/version", "device_type", "android")).getJSONObject("data");
        String number = seed.getString("number");
        String description = seed.getString("description");
        String url = seed.getString("url");
        SettingActivity current;
        // Serving 2.3.1, the version the label asserts below, makes the check report the app as
        // current. The finally block restores the seeded version even if the wait fails, because
        // the later steps expect an update.
        server.setVersion("2.3.1", "当前版本", url);
        try {
            current = open();
            Harness.idleUntil("version", () -> "已是最新版本".equals(versionLabel(current).getText().toString()));
        } finally {
            server.setVersion(number, description, url);
        }
        assertEquals("世界观旅行v2.3.1", ((TextView) current.findViewById(R.id.activity_setting_version)).getText().toString());

        // With the seeded version back, a second screen reports an update. This relies on the seed
        // differing from 2.3.1.
        SettingActivity activity = open();
        Harness.idleUntil("update", () -> "有新版本可以更新".equals(versionLabel(activity).getText().toString()));
        activity.findViewById(R.id.activity_setting_ly_version).performClick();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(description, shadowOf(update).getMessage().toString());
        // The positive button starts the download. Idling the main looper runs whatever it posted
        // before the started intent is read.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(url, download.getDataString());

        activity.findViewById(R.id.activity_setting_tv_score).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.zenrotro.xtravel", rate.getDataString());

        activity.findViewById(R.id.activity_setting_phone).performClick();
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        // The support number is looked for among all texts in the dialog's view tree, not only in
        // its message.
        assertTrue(Harness.texts(call.getWindow().getDecorView()).contains("4008001234"));
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        View exit = activity.findViewById(R.id.activity_setting_btn_exit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        // Log-out finishes the screen with RESULT_OK and clears the app's login state at once. The
        // server-side clearing of the push token happens later, hence the wait.
        exit.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(!XTravel.getAppLoginState());
        Harness.idleUntil("push token cleared", () -> "".equals(server.user(phone).get("push_token")));
        // A new screen opened while logged out hides the exit button.
        assertEquals(View.GONE, open().findViewById(R.id.activity_setting_btn_exit).getVisibility());
    }
}
