package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zenrotro.xtravel.ui.FillOrdersActivity;
import com.zenrotro.xtravel.ui.OrderResultActivity;
import com.zenrotro.xtravel.ui.ProductInfoActivity;
import com.zenrotro.xtravel.ui.SelectProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Jobs 9 and 10: buy a product and pay, book dates for a paid order. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() {
        Harness.server();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the product's buy bar to the order form of the second item, quantity set to 2. */
    private static FillOrdersActivity orderForm() {
        Intent intent = new Intent(RuntimeEnvironment.application, ProductInfoActivity.class)
                .putExtra("id", "2003").putExtra("type", "list");
        final ProductInfoActivity product = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
        Harness.idleUntil("the product", () -> product.findViewById(android.R.id.list) != null);
        product.findViewById(R.id.activity_product_info_jump_layout).performClick();
        final SelectProductActivity select = Robolectric.buildActivity(SelectProductActivity.class,
                shadowOf(product).getNextStartedActivity()).setup().get();
        Harness.idleUntil("the items", () -> select.findViewById(android.R.id.list) != null);
        ListView items = (ListView) select.findViewById(android.R.id.list);
        assertEquals(2, items.getAdapter().getCount());
        List<String> row = Harness.texts(items.getAdapter().getView(1, null, items));
        assertTrue(row.toString(), row.contains("阁楼家庭房3晚含三早") && row.contains("￥2280") && row.contains("7.6"));
        items.getAdapter().getView(1, null, items).performClick();

        FillOrdersActivity form = Robolectric.buildActivity(FillOrdersActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        assertEquals("￥2280", text(form, R.id.activity_fill_orders_price_sum));
        form.findViewById(R.id.activity_fill_orders_num_btn_plus).performClick();
        form.findViewById(R.id.activity_fill_orders_num_btn_plus).performClick();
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
        Harness.idleUntil("the payment", () -> result.isFinishing()
                || result.findViewById(R.id.activity_order_result_title) != null);
        return result;
    }

    @Test
    public void buyAndPay() throws Exception {
        final String phone = "13710000901";
        Harness.newUser(phone, "pass901");
        Harness.signIn(phone);

        // Unpaid by default: the order stays unpaid and the flow closes.
        OrderResultActivity failed = pay(orderForm());
        System.out.println("DBG toasts " + ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast() + " fin " + failed.isFinishing());
        assertTrue(ShadowToast.showedToast("支付失败"));
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
        List<Map<String, Object>> orders = Harness.server().orders(phone);
        assertEquals(1, orders.size());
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
            PayTask.setPaid(false);
        }
        assertFalse(paid.isFinishing());
        assertEquals("丽江花间堂古城3晚", text(paid, R.id.activity_order_result_title));
        assertEquals("阁楼家庭房3晚含三早", text(paid, R.id.activity_order_result_hint));
        assertEquals("2", text(paid, R.id.activity_order_result_sum));
        assertEquals("￥4560", text(paid, R.id.activity_order_result_sum_price));
        Harness.idleUntil("the paid order", () -> "901".equals(Harness.server().orders(phone).get(0).get("status")));
        assertEquals(2, Harness.server().orders(phone).size());
    }
}
