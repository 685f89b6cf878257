/*
 * Drives the message flow end to end under Robolectric. Two push payloads go through PushManager
 * to a launched MainActivity, and the test checks the drawer dot and the SMSProvider unread count.
 * It then opens MessageActivity from the drawer, follows a row into OrderInfoActivity, and
 * finishes with edit mode's single and select-all deletion. The helpers share no state, but each
 * step relies on the provider rows and open screens the step before left behind, so the assertions
 * must keep their order.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.zenrotro.xtravel.provider.SMSProvider;
import com.zenrotro.xtravel.ui.MessageActivity;
import com.zenrotro.xtravel.ui.OrderInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Pushed messages, the drawer's dot, the message screen and its edit mode. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppTest {

    /**
     * Advances the main looper's clock by half a second instead of only running tasks already due,
     * so delayed view work posted by the screens has run before the next assertion reads the
     * views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // lets the row animations end
    }

    /**
     * Builds the JSON body handed to PushManager.sendMessage. The order id goes in as msg_id,
     * which the provider query later reads back, and time is in seconds, as the caller passes it.
     */
    private static String push(String orderId, String title, String message, long time) throws Exception {
        return new JSONObject().put("msg_id", orderId).put("title", title).put("message", message)
                .put("time", time).toString();
    }

    /**
     * Counts provider rows whose is_read column equals the string "false". The try-with-resources
     * closes the cursor even if getCount throws.
     */
    private static int unread(MainActivity activity) {
        try (Cursor cursor = activity.getContentResolver().query(SMSProvider.SMS_URI, null,
                "is_read=?", new String[]{"false"}, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Reads the title of each row currently laid out as a child of the list, in display order.
     * Rows outside the visible area are not included, which is enough for the two rows used here.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.activity_message_item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void pushedMessages() throws Exception {
        Harness.server();
        MessageActivity.instance = null; // a messages screen another test left open is gone with its process
        Harness.signIn("13800138000");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity home = main.get();
        View dot = home.findViewById(R.id.activity_main_iv_remind);
        assertEquals(View.GONE, dot.getVisibility());

        // Both pushes are stamped about an hour ago, in seconds since the epoch, and the second is
        // sixty seconds newer, so the list later shows it first.
        long sent = System.currentTimeMillis() / 1000 - 3600;
        PushManager.getInstance().sendMessage(home, push("1000001", "订单待支付", "您的订单尚未支付", sent));
        PushManager.getInstance().sendMessage(home, push("1000002", "支付成功", "请尽快预约入住日期", sent + 60));
        idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(2, unread(home));

        home.findViewById(R.id.activity_main_ly_msg).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
        idle();
        // Opening MessageActivity marks every message read. The dot only refreshes when
        // MainActivity passes through pause and resume, so it is checked after that cycle.
        assertEquals(0, unread(home));
        main.pause().resume();
        assertEquals(View.GONE, dot.getVisibility());
        ListView list = (ListView) messages.findViewById(R.id.activity_message_lv);
        assertEquals(List.of("支付成功", "订单待支付"), titles(list));
        // Child 1 is the older push, carrying msg_id 1000001, the order the detail screen is
        // expected to load.
        View older = list.getChildAt(1);
        assertEquals("您的订单尚未支付",
                ((TextView) older.findViewById(R.id.activity_message_item_content)).getText().toString());

        older.findViewById(R.id.activity_message_item_layout).performClick();
        Intent open = shadowOf(messages).getNextStartedActivity();
        assertEquals(OrderInfoActivity.class.getName(), open.getComponent().getClassName());
        OrderInfoActivity order = Robolectric.buildActivity(OrderInfoActivity.class, open).setup().get();
        Harness.idleUntil("the order", () -> order.findViewById(R.id.activity_order_info_order_id) != null
                && "1000001".equals(((TextView) order.findViewById(R.id.activity_order_info_order_id)).getText().toString()));

        TextView edit = (TextView) messages.findViewById(R.id.right_tv);
        TextView delete = (TextView) messages.findViewById(R.id.activity_message_delete);
        TextView all = (TextView) messages.findViewById(R.id.left_tv);
        edit.performClick();
        idle();
        assertEquals("取消", edit.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick(); // nothing ticked yet
        idle();
        assertEquals("没有可删除的选项", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        // Ticks only row 0, the newer message. After the delete, the provider keeps just the row
        // with msg_id 1000001, and edit mode has closed again, back to its edit label.
        list.getChildAt(0).findViewById(R.id.activity_message_item_choose).performClick();
        delete.performClick();
        idle();
        assertEquals(List.of("订单待支付"), titles(list));
        assertEquals("编辑", edit.getText().toString());
        try (Cursor cursor = messages.getContentResolver().query(SMSProvider.SMS_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("1000001", cursor.getString(cursor.getColumnIndex("msg_id")));
        }

        edit.performClick();
        idle();
        // Select-all switches the button to its cancel label. Deleting then empties the adapter,
        // shows the empty view and hides the edit button, since nothing is left to edit.
        all.performClick();
        assertEquals("取消全选", all.getText().toString());
        delete.performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.activity_message_ly_nomsg).getVisibility());
        assertEquals(View.GONE, edit.getVisibility());
    }
}
