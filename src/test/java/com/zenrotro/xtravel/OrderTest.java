/*
 * Tests the orders list and the order detail against the test server returned by Harness.server().
 * Each test signs up a fresh account, places orders through the server's HTTP endpoints and pushes
 * them to the wanted status. It then opens the screens and checks their rows, status labels,
 * buttons and the activities they start. The token field ties the helpers together: signIn must
 * run before order, because every order request carries it. ordersAndDetail walks one order per
 * status through the list and the detail; commentOnOrder checks the comment screen's input rules
 * and that a sent comment reaches the product's comment list.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenrotro.xtravel.ui.CommentActivity;
import com.zenrotro.xtravel.ui.FillBookingActivity;
import com.zenrotro.xtravel.ui.OrderInfoActivity;
import com.zenrotro.xtravel.ui.OrderListActivity;
import com.zenrotro.xtravel.ui.ProductInfoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The orders list and an order's detail, commenting on an order. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTest {

    /**
     * Access token of the account signed in by signIn. It is set once per test and read by every
     * order request.
     */
    private String token;

    @Before
    public void setUp() {
        // Called before every test, ahead of any request the test makes.
        Harness.server();
    }

    /** A new account, signed in. */
    private void signIn(String phone) throws Exception {
        // The password is "pass" plus the phone's characters from index 7 onward; for 13710001101
        // that gives "pass1101".
        Harness.newUser(phone, "pass" + phone.substring(7));
        token = Harness.signIn(phone).getToken();
    }

    /** Orders one unit of the item on the server and moves it on to the status (0 stays unpaid). */
    private String order(String snapId, String itemId, String money, String status) throws Exception {
        // Places a single-unit order and reads the new id from data.order_id in the server's
        // reply.
        String id = new JSONObject(Harness.post("/product/addOrder", "snap_id", snapId, "item_id", itemId,
                "money", money, "count", "1", "access_token", token)).getJSONObject("data").getString("order_id");
        // Every status other than "0" goes through payStatus first, so the order is paid before
        // anything else happens to it.
        if (!"0".equals(status)) {
            Harness.post("/product/payStatus", "order_id", id, "access_token", token);
        }
        // "906" is reached by a real booking request, with check-in five days ahead and check-out
        // seven, so the detail later shows a booking date and a guest. "901" needs nothing beyond
        // payment; any other status is set on the server directly.
        if ("906".equals(status)) {
            Harness.post("/product/addReserve", "order_id", id, "begin", XTravel.getDateFormat(5),
                    "end", XTravel.getDateFormat(7), "count", "1", "real_name", "{\"real_name\":[\"王五\"]}",
                    "telphone", "13700000000", "type", "reserve", "access_token", token);
        } else if (!"0".equals(status) && !"901".equals(status)) {
            Harness.server().setOrderStatus(id, status);
        }
        return id;
    }

    /**
     * Opens the detail with the order id as the "id" extra and waits until the title view exists,
     * which the tests treat as the reply having built the screen.
     */
    private static OrderInfoActivity openOrder(String id) {
        final OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent(RuntimeEnvironment.application, OrderInfoActivity.class).putExtra("id", id)).setup().get();
        Harness.idleUntil("the order " + id, () -> info.findViewById(R.id.activity_order_info_title) != null);
        return info;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent, checks that it targets the given activity and returns its
     * "id" extra. Each call consumes one intent, so calls must match clicks one to one.
     */
    private static String started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next.getStringExtra("id");
    }

    @Test
    public void ordersAndDetail() throws Exception {
        signIn("13710001101");
        // No orders yet: the empty view, which goes when the list comes back with the orders.
        ActivityController<OrderListActivity> listed = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(RuntimeEnvironment.application, OrderListActivity.class)).setup();
        // A fresh account has no orders, so the list first shows its empty view.
        final View noData = listed.get().findViewById(R.id.activity_order_list_ly_no_data);
        Harness.idleUntil("the empty view", () -> noData.getVisibility() == View.VISIBLE);
        // Four orders for the same snap and item, placed in the order unpaid, paid, booked,
        // stayed. The list shows the newest first, so stayed is row 0 and unpaid is row 3.
        String unpaid = order("2008", "3010", "688", "0");
        String paid = order("2008", "3010", "688", "901");
        String booked = order("2008", "3010", "688", "906");
        String stayed = order("2008", "3010", "688", "914");

        // The list, newest first, with each status's action.
        final OrderListActivity orders = listed.pause().resume().get();
        final ListView list = (ListView) orders.findViewById(R.id.activity_order_list_lv);
        // Pausing and resuming reloads the list. The wait ends once all four rows have arrived.
        Harness.idleUntil("the orders", () -> list.getAdapter().getCount() == 4);
        assertEquals(View.GONE, noData.getVisibility());
        // The action labels line up with rows 0 to 3, that is stayed, booked, paid, unpaid.
        String[] actions = {"我要评价", "已预约-审核中", "立即预约", "立即支付"};
        for (int i = 0; i < 4; i++) {
            List<String> row = Harness.texts(list.getAdapter().getView(i, null, list));
            assertEquals(Arrays.asList("乌镇西栅水岸民宿2晚", "水岸大床房2晚含门票", actions[i]), row);
        }
        // Row 0 (stayed) leads to the comment screen and row 2 (paid) to the booking form, each
        // carrying its order's id.
        list.getAdapter().getView(0, null, list).findViewById(R.id.order_list_item_action).performClick();
        assertEquals(stayed, started(orders, CommentActivity.class));
        list.getAdapter().getView(2, null, list).findViewById(R.id.order_list_item_action).performClick();
        assertEquals(paid, started(orders, FillBookingActivity.class));
        // The unpaid row's action first shows a toast echoing its label, then the test waits for
        // the failure toast that the payment attempt ends with here.
        list.getAdapter().getView(3, null, list).findViewById(R.id.order_list_item_action).performClick();
        assertEquals("立即支付", ShadowToast.getTextOfLatestToast());
        Harness.idleUntil("the payment", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // Clicking the body of row 1, not its action, opens the detail for the booked order.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals(booked, started(orders, OrderInfoActivity.class));

        // Unpaid: pay from the detail (unpaid by default).
        OrderInfoActivity info = openOrder(unpaid);
        assertEquals("待支付", text(info, R.id.activity_order_info_order_status));
        assertEquals("￥688", text(info, R.id.activity_order_info_order_pay_price));
        // Clears earlier toasts so the wait below can only match a failure from this payment, not
        // the one left by the list.
        ShadowToast.reset();
        info.findViewById(R.id.activity_order_info_order_pay_layout).performClick();
        Harness.idleUntil("the payment", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

        // Paid: book.
        info = openOrder(paid);
        assertEquals("未预约", text(info, R.id.activity_order_info_order_status));
        info.findViewById(R.id.activity_order_info_booking_btn_go).performClick();
        assertEquals(paid, started(info, FillBookingActivity.class));

        // Booked: the booking under review with its guest; the hotline; the product snapshot.
        info = openOrder(booked);
        assertEquals("已预约-审核中", text(info, R.id.activity_order_info_order_status));
        assertEquals("审核中", text(info, R.id.activity_order_info_booking_time_status));
        // The booking date shown is the begin date sent in order, five days from now.
        assertEquals(XTravel.getDateFormat(5), text(info, R.id.activity_order_info_booking_time));
        assertTrue(Harness.texts(info.findViewById(R.id.activity_order_info_booking_user_layout)).contains("王五"));
        // A booking that comes back without its guests' names shows none (the screen's own request finds no order).
        JSONObject reply = new JSONObject(Harness.post("/product/orderInfo", "order_id", booked, "access_token", token));
        reply.getJSONObject("data").getJSONObject("reserve_info").remove("real_name");
        OrderInfoActivity nameless = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent(RuntimeEnvironment.application, OrderInfoActivity.class).putExtra("id", "none")).setup().get();
        nameless.onResponse(reply.toString());
        assertEquals("0", text(nameless, R.id.activity_order_info_booking_sum));
        info.findViewById(R.id.activity_order_info_public_phone).performClick();
        AlertDialog hotline = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the hotline dialog starts an ACTION_CALL intent. Idling the looper runs the
        // work posted by the click before the intent is read.
        hotline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());
        // The title opens ProductInfoActivity with snap id 2008 and type "order", the product as
        // it was ordered.
        info.findViewById(R.id.activity_order_info_public_title).performClick();
        Intent snapshot = shadowOf(info).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), snapshot.getComponent().getClassName());
        assertEquals("2008", snapshot.getStringExtra("id"));
        assertEquals("order", snapshot.getStringExtra("type"));

        // Stayed: comment.
        info = openOrder(stayed);
        assertEquals("已消费", text(info, R.id.activity_order_info_order_status));
        info.findViewById(R.id.activity_order_info_comment_btn_go).performClick();
        assertEquals(stayed, started(info, CommentActivity.class));
    }

    @Test
    public void commentOnOrder() throws Exception {
        signIn("13710001201");
        String stayed = order("2007", "3009", "2399", "914");
        OrderInfoActivity info = openOrder(stayed);
        info.findViewById(R.id.activity_order_info_comment_btn_go).performClick();
        // The comment screen was started for a result, so its intent comes from
        // getNextStartedActivityForResult.
        final CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
        EditText input = (EditText) comment.findViewById(R.id.activity_comment_input);

        // Four stars give their hint; two characters typed at 140 are refused whole.
        ((RatingBar) comment.findViewById(R.id.activity_comment_star)).setRating(4);
        assertEquals("套餐不错哦", input.getHint().toString());
        // Fills the box with 140 characters and puts the cursor at the end, so the counter reports
        // nothing left.
        char[] full = new char[140];
        Arrays.fill(full, '好');
        input.setText(new String(full));
        input.setSelection(140);
        assertEquals("还可以输入0个字", text(comment, R.id.activity_comment_hint));
        // Two more characters at the limit are refused whole: a toast appears, the text stays
        // unchanged and the cursor stays at 140.
        input.getText().insert(input.getSelectionStart(), "你好");
        assertEquals("已经不能输入了", ShadowToast.getTextOfLatestToast());
        assertEquals(new String(full), input.getText().toString());
        assertEquals(140, input.getSelectionStart());

        // Empty text sends the stars' hint.
        input.setText("");
        // With the input empty, sending uses the four-star hint as the comment text. The wait ends
        // when the comment screen finishes.
        comment.findViewById(R.id.activity_comment_btn).performClick();
        Harness.idleUntil("the comment", comment::isFinishing);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // Once commented, the order moves on the server from 914 to 915.
        assertEquals("915", Harness.server().orders("13710001201").get(0).get("status"));

        // The product's comments show it.
        final ProductInfoActivity product = Robolectric.buildActivity(ProductInfoActivity.class,
                new Intent(RuntimeEnvironment.application, ProductInfoActivity.class)
                        .putExtra("id", "2007").putExtra("type", "order")).setup().get();
        Harness.idleUntil("the product", () -> product.findViewById(android.R.id.list) != null);
        ListView comments = (ListView) product.findViewById(android.R.id.list);
        // The first comment row sits after the list's header views. It must contain the hint text
        // and the author's masked phone.
        List<String> first = Harness.texts(comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments));
        assertTrue(first.toString(), first.contains("套餐不错哦") && first.contains("137****1201"));
    }
}
