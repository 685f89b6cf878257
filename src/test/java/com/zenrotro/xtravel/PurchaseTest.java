/*
 * Exercises buying end to end against the fake server. It goes from a product's detail page
 * through the choice of item and the order form to the result screen, which places and pays the
 * order, and then books dates and guests for an order paid directly through the server. Each
 * screen is built from the intent Robolectric recorded for the previous screen, so the chain
 * follows the screens' own navigation. PayTask.setPaid decides whether payment succeeds. The local
 * Contacts provider supplies the contact that the booking form picks. Each test signs up its own
 * number, and orders are read back from the server by that number.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zenrotro.xtravel.ui.FillBookingActivity;
import com.zenrotro.xtravel.ui.FillOrdersActivity;
import com.zenrotro.xtravel.ui.OrderInfoActivity;
import com.zenrotro.xtravel.ui.OrderResultActivity;
import com.zenrotro.xtravel.ui.ProductInfoActivity;
import com.zenrotro.xtravel.ui.SelectProductActivity;
import com.zenrotro.xtravel.util.Bean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Buy a product and pay, book dates for a paid order. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest {

    @Before
    public void setUp() {
        // Run before each test; the tests then read users and orders back through the same
        // Harness.server().
        Harness.server();
    }

    /** A new account, signed in. */
    private static void signIn(String phone) throws Exception {
        // The password is pass followed by the characters after the seventh, so a number ending
        // 0901 gets pass0901.
        Harness.newUser(phone, "pass" + phone.substring(7));
        Harness.signIn(phone);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the product's buy bar to the order form of the second item, quantity set to 2. */
    private static FillOrdersActivity orderForm() {
        Intent intent = new Intent(RuntimeEnvironment.application, ProductInfoActivity.class)
                .putExtra("id", "2003").putExtra("type", "list");
        final ProductInfoActivity product = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
        // The product's list appears only after its data has arrived, so its presence marks the
        // end of the load.
        Harness.idleUntil("the product", () -> product.findViewById(android.R.id.list) != null);
        product.findViewById(R.id.activity_product_info_jump_layout).performClick();
        final SelectProductActivity select = Robolectric.buildActivity(SelectProductActivity.class,
                shadowOf(product).getNextStartedActivity()).setup().get();
        Harness.idleUntil("the items", () -> select.findViewById(android.R.id.list) != null);
        ListView items = (ListView) select.findViewById(android.R.id.list);
        // There are two items; index 1 is the one whose name and price of 2280 are checked and
        // which is then ordered.
        assertEquals(2, items.getAdapter().getCount());
        List<String> row = Harness.texts(items.getAdapter().getView(1, null, items));
        assertTrue(row.toString(), row.contains("阁楼家庭房3晚含三早") && row.contains("￥2280") && row.contains("7.6"));
        // The click goes to a freshly built row view, so that row must carry its own click handler
        // for the order form to start.
        items.getAdapter().getView(1, null, items).performClick();

        FillOrdersActivity form = Robolectric.buildActivity(FillOrdersActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        assertEquals("￥2280", text(form, R.id.activity_fill_orders_price_sum));
        form.findViewById(R.id.activity_fill_orders_num_btn_plus).performClick();
        form.findViewById(R.id.activity_fill_orders_num_btn_plus).performClick();
        // The quantity starts at 1 for 2280; two taps on plus make 3 and 6840, and one tap on
        // minus leaves 2 and 4560, which are the count and total the orders below expect.
        assertEquals("￥6840", text(form, R.id.activity_fill_orders_price_sum));
        form.findViewById(R.id.activity_fill_orders_num_btn_less).performClick();
        assertEquals("2", text(form, R.id.activity_fill_orders_num));
        assertEquals("￥4560", text(form, R.id.activity_fill_orders_price_sum));
        return form;
    }

    /** Taps pay on the form and runs the order screen it opens until it has paid or closed. */
    private static OrderResultActivity pay(FillOrdersActivity form) {
        form.findViewById(R.id.activity_fill_orders_pay_btn).performClick();
        final OrderResultActivity result = Robolectric.buildActivity(OrderResultActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        // Failure closes the screen and success fills in its title, so either one ends the wait.
        Harness.idleUntil("the payment", () -> result.isFinishing()
                || result.findViewById(R.id.activity_order_result_title) != null);
        return result;
    }

    @Test
    public void buyAndPay() throws Exception {
        final String phone = "13710000901";
        signIn(phone);

        // Unpaid by default: the order stays unpaid and the flow closes.
        OrderResultActivity failed = pay(orderForm());
        assertTrue(ShadowToast.showedToast("支付失败"));
        assertTrue(failed.isFinishing());
        // Even the failed flow finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
        List<Map<String, Object>> orders = Harness.server().orders(phone);
        assertEquals(1, orders.size());
        // The failed order is still stored, with status 0, the chosen item 3005, count 2 and money
        // 4560, which is 2 x 2280.
        assertEquals("0", orders.get(0).get("status"));
        assertEquals("3005", orders.get(0).get("item_id"));
        assertEquals("2", orders.get(0).get("count"));
        assertEquals("4560", orders.get(0).get("order_money"));

        // Paid: the result screen shows the order and the server's order becomes paid (901).
        PayTask.setPaid(true);
        OrderResultActivity paid;
        try {
            paid = pay(orderForm());
        } finally {
            // The flag is reset in finally, so a failed wait cannot leave later payments
            // succeeding.
            PayTask.setPaid(false);
        }
        assertFalse(paid.isFinishing());
        assertEquals("丽江花间堂古城3晚", text(paid, R.id.activity_order_result_title));
        assertEquals("阁楼家庭房3晚含三早", text(paid, R.id.activity_order_result_hint));
        assertEquals("2", text(paid, R.id.activity_order_result_sum));
        assertEquals("￥4560", text(paid, R.id.activity_order_result_sum_price));
        Harness.idleUntil("the paid order", () -> "901".equals(Harness.server().orders(phone).get(0).get("status")));
        // The earlier unpaid order is kept, so the paid one makes two.
        assertEquals(2, Harness.server().orders(phone).size());

        // An order the server refuses (the sale of 2004 has ended) is reported and the screen closes.
        Bean ended = new Bean();
        ended.id = "2004";
        ended.price = "799";
        ended.count = "1";
        // The result screen is built directly with a Bean for product 2004 instead of coming from
        // the form.
        final OrderResultActivity refused = Robolectric.buildActivity(OrderResultActivity.class, new Intent(RuntimeEnvironment.application,
                OrderResultActivity.class).putExtra("id", "3006").putExtra("bean", ended)).setup().get();
        Harness.idleUntil("the refused order", refused::isFinishing);
        assertEquals("下单失败", ShadowToast.getTextOfLatestToast());
        // The refusal adds no order to the server.
        assertEquals(2, Harness.server().orders(phone).size());
    }

    @Test
    public void itemWithoutListPrice() {
        SelectProductActivity select = Robolectric.buildActivity(SelectProductActivity.class,
                new Intent(RuntimeEnvironment.application, SelectProductActivity.class).putExtra("product_id", "2003")).setup().get();
        // The reply is fed straight to onResponse without any request; with price empty, the row
        // is expected to fall back to current_price, showing ￥1680.
        select.onResponse("{\"status\":200,\"data\":[{\"item_id\":\"3004\",\"item_name\":\"庭院大床房\",\"price\":\"\",\"current_price\":\"1680\"}]}");
        ListView items = (ListView) select.findViewById(android.R.id.list);
        assertTrue(Harness.texts(items.getAdapter().getView(0, null, items)).contains("￥1680"));
    }

    /** The system's contacts as the picker's result points at them: contact 7 with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA1});
                // The comparison is exact text, so a selection written with spaces or arguments
                // finds no number.
                if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=7").equals(selection)) {
                    phones.addRow(new Object[]{"13912345678"});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
            contact.addRow(new Object[]{Long.parseLong(uri.getLastPathSegment())});
            return contact;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void name(LinearLayout guests, int row, String name) {
        ((EditText) guests.getChildAt(row).findViewById(R.id.activity_fill_booking_user_item_name)).setText(name);
    }

    @Test
    public void bookPaidOrder() throws Exception {
        final String phone = "13710000902";
        signIn(phone);
        String token = String.valueOf(Harness.server().user(phone).get("access_token"));
        // Creates an order for item 3004 with a count of 2 straight through the API, bypassing the
        // screens; 3360 is 2 x 1680, that item's current price. The order is then paid the same
        // way.
        String order = new JSONObject(Harness.post("/product/addOrder", "snap_id", "2003", "item_id", "3004",
                "money", "3360", "count", "2", "access_token", token)).getJSONObject("data").getString("order_id");
        Harness.post("/product/payStatus", "order_id", order, "access_token", token);
        // Registering Contacts under the contacts authority makes the booking screen's resolver
        // queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);

        // The paid order's detail offers booking.
        final OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent(RuntimeEnvironment.application, OrderInfoActivity.class).putExtra("id", order)).setup().get();
        Harness.idleUntil("the order", () -> info.findViewById(R.id.activity_order_info_booking_btn_go) != null);
        info.findViewById(R.id.activity_order_info_booking_btn_go).performClick();
        final FillBookingActivity booking = Robolectric.buildActivity(FillBookingActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        LinearLayout guests = (LinearLayout) booking.findViewById(R.id.activity_fill_booking_user_layout);
        // One name row per guest, matching the order's count of 2.
        assertEquals(Arrays.asList("客人 1", "客人 2"), Harness.texts(guests));

        // An empty guest name is refused.
        name(guests, 0, "张三");
        // Only the first name is filled at this point.
        booking.findViewById(R.id.activity_fill_booking_btn_commit).performClick();
        assertEquals("客人姓名不能为空", ShadowToast.getTextOfLatestToast());
        name(guests, 1, "李四");

        // The calendar: the first day open is tomorrow; a stay of the item's 3 nights follows.
        booking.findViewById(R.id.activity_fill_booking_start_date_layout).performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ListView months = (ListView) calendar.findViewById(R.id.dialog_calendar_lv);
        GridView days = (GridView) months.getChildAt(0).findViewById(R.id.dialog_calendar_item_gv);
        // Tomorrow's day of the month is the cell text searched for among the first month's days.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < days.getChildCount(); i++) {
            View cell = days.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.tv)).getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                cell.performClick();
                break;
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String begin = format.format(day.getTime());
        assertEquals(begin, text(booking, R.id.activity_fill_booking_start_date));
        // The end date is three days after the start; a start on the 10th gives the 13th.
        day.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(format.format(day.getTime()), text(booking, R.id.activity_fill_booking_end_date));

        // The phone comes from the contact picked, handed back as the system would.
        booking.findViewById(R.id.activity_fill_booking_phone_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(booking).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picker's reply is contact 7's content URI; the screen then reads the number from the
        // provider.
        shadowOf(booking).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("13912345678", text(booking, R.id.activity_fill_booking_phone));

        booking.findViewById(R.id.activity_fill_booking_btn_commit).performClick();
        Harness.idleUntil("the booking", booking::isFinishing);
        assertEquals("预定成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> booked = Harness.server().orders(phone).get(0);
        // Booking moves the stored order to status 906, and its reserve_info holds the phone and
        // the guest names in row order.
        assertEquals("906", booked.get("status"));
        Map<?, ?> reserve = (Map<?, ?>) booked.get("reserve_info");
        assertEquals("13912345678", reserve.get("telphone"));
        assertEquals(Arrays.asList("张三", "李四"), reserve.get("real_name"));
    }
}
