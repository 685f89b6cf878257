/*
 * Tests the product detail screen against the test server. openProduct starts ProductInfoActivity
 * the way the product list does and waits until the reply has built the comment list; the tests
 * then read labels, click rows and check the intents those clicks start. productDetail covers
 * prices, the notes dialog, the map, comments, the buy link and an ended sale.
 * picturesAndAllComments seeds 31 comments through server requests, then checks the pictures
 * screen and the comment list's paging. saleCountdowns feeds edited detail replies into onResponse
 * to drive the countdown, and checks that a destroyed screen stops updating.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.xtravel.ui.CommentListActivity;
import com.zenrotro.xtravel.ui.MapActivity;
import com.zenrotro.xtravel.ui.ProductInfoActivity;
import com.zenrotro.xtravel.ui.ProductPicActivity;
import com.zenrotro.xtravel.ui.SelectProductActivity;
import com.zenrotro.xtravel.util.Bean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** A product's detail, its pictures and all its comments. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest extends AppTest {

    @Before
    public void setUp() {
        // Called before every test, ahead of any request the test makes.
        Harness.server();
    }

    /** Opens the detail as ChoiceFragment does and waits for the reply to build the screen. */
    private static ProductInfoActivity openProduct(String snapId) {
        // Type "list" opens the detail as from the product list, unlike the "order" type used for
        // an order's snapshot.
        Intent intent = new Intent(RuntimeEnvironment.application, ProductInfoActivity.class)
                .putExtra("id", snapId).putExtra("type", "list");
        final ProductInfoActivity activity = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
        // android.R.id.list only exists once the server's reply has built the screen, so its
        // presence ends the wait.
        Harness.idleUntil("the product detail", () -> activity.findViewById(android.R.id.list) != null);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void productDetail() {
        ProductInfoActivity activity = openProduct("2001");
        // Gathers every text shown in the window, so labels can be checked without knowing their
        // view ids.
        List<String> texts = Harness.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("隐庐·大唐不夜城2晚"));
        assertTrue(texts.contains("陕西省·西安"));
        assertTrue(texts.contains("6.9折"));
        assertTrue(texts.contains("用户评价(3)"));
        assertEquals("￥1288", text(activity, R.id.activity_product_info_current_price));
        // The original price label ends with a trailing space and is compared as it stands.
        assertEquals("￥1880 ", text(activity, R.id.activity_product_info_price));
        assertTrue(text(activity, R.id.activity_product_info_buy_num).matches("\\d+人购买"));
        assertTrue(text(activity, R.id.activity_product_info_use_date).matches("\\d{4}\\.\\d\\d\\.\\d\\d至\\d{4}\\.\\d\\d\\.\\d\\d"));
        // On sale for ten more days: the buy bar counts down in whole days.
        assertTrue(text(activity, R.id.activity_product_info_jump_date).matches("\\d+天"));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Only comment rows are counted: the adapter's total minus its header and footer views,
        // here 2.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // Purchase notes open in a dialog.
        activity.findViewById(R.id.activity_product_info_purchase_layout).performClick();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notes.isShowing());
        assertTrue(((TextView) notes.getWindow().findViewById(R.id.window_layout_buy_hint_note_purchase)).getText().length() > 0);
        // Closes the notes through the dialog's own button.
        notes.getWindow().findViewById(R.id.window_layout_buy_hint_btn).performClick();

        // The map row opens the map at the product's point.
        activity.findViewById(R.id.activity_product_info_static_map_layout).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Coordinates are compared as doubles with a 1e-9 tolerance; a missing extra would fall
        // back to 0 and fail.
        assertEquals(34.2196, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(108.9621, map.getDoubleExtra("lng", 0), 1e-9);

        // The comments' "more" opens all comments of product 101.
        activity.findViewById(R.id.activity_product_info_more_btn).performClick();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
        // The "more" intent carries product id 101, not the snap id 2001 the detail was opened
        // with.
        assertEquals("101", comments.getStringExtra("id"));

        // The buy bar (jump row) opens the item choice with the product.
        activity.findViewById(R.id.activity_product_info_jump_layout).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectProductActivity.class.getName(), buy.getComponent().getClassName());
        // The parcelled Bean handed to the item choice keeps the snap id 2001.
        assertEquals("2001", ((Bean) buy.getParcelableExtra("bean")).id);

        // A product whose sale has ended has no buy bar and shows the sold marker.
        ProductInfoActivity soldOut = openProduct("2004");
        assertEquals(View.GONE, soldOut.findViewById(R.id.activity_product_info_jump_layout).getVisibility());
        assertEquals(View.VISIBLE, soldOut.findViewById(R.id.activity_hotel_info_pic_sold).getVisibility());
    }

    @Test
    public void picturesAndAllComments() throws Exception {
        // 31 comments on product 108 (snap 2008), one more than a page, from a user's stayed orders.
        String phone = "13710000801";
        Harness.newUser(phone, "pass801");
        // The token is read from the server's user record, since this test never signs in through
        // the app.
        String token = String.valueOf(Harness.server().user(phone).get("access_token"));
        // Each of the 31 rounds places an order and moves it to 914, the stayed status. It then
        // comments with score 4 and the round number as text.
        for (int i = 1; i <= 31; i++) {
            String order = new JSONObject(Harness.post("/product/addOrder", "snap_id", "2008", "item_id", "3010",
                    "money", "688", "count", "1", "access_token", token)).getJSONObject("data").getString("order_id");
            Harness.server().setOrderStatus(order, "914");
            Harness.post("/product/addComment", "order_id", order, "score", "4", "access_token", token,
                    "content", "第" + i + "条");
        }

        // The pictures row opens the pictures with their titles and descriptions.
        ProductInfoActivity product = openProduct("2008");
        product.findViewById(R.id.activity_product_info_product_pics).performClick();
        Intent picsIntent = shadowOf(product).getNextStartedActivity();
        ProductPicActivity pics = Robolectric.buildActivity(ProductPicActivity.class, picsIntent).setup().get();
        ListView picList = (ListView) pics.findViewById(android.R.id.list);
        // This product has a single picture row, holding its title and description.
        assertEquals(1, picList.getAdapter().getCount());
        List<String> picTexts = Harness.texts(picList.getAdapter().getView(0, null, picList));
        assertTrue(picTexts.toString(), picTexts.contains("水岸") && picTexts.contains("窗下就是河"));

        // "More" opens all comments: the first page of 30, then the rest when the end is reached.
        product.findViewById(R.id.activity_product_info_more_btn).performClick();
        Intent commentsIntent = shadowOf(product).getNextStartedActivity();
        final CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class, commentsIntent).setup().get();
        Harness.idleUntil("the first page", () -> comments.findViewById(R.id.activity_comment_list) != null);
        // All 31 scores are 4, so the average reads 4.0.
        assertEquals("4.0", text(comments, R.id.activity_comment_list_star_num));
        ListView list = (ListView) comments.findViewById(R.id.activity_comment_list);
        assertEquals(30, list.getAdapter().getCount());
        // Selecting row 29, the last of the first 30, reaches the end of the list, which is
        // expected to load the next page. The wait ends once the adapter holds 31 rows.
        list.setSelection(29);
        Harness.idleUntil("the second page", () -> ((ListView) comments.findViewById(R.id.activity_comment_list))
                .getAdapter().getCount() == 31);
        // The page is added to the list shown, which keeps its place.
        assertSame(list, comments.findViewById(R.id.activity_comment_list));
    }

    @Test
    public void saleCountdowns() throws Exception {
        // A sale that starts in three seconds: when its countdown ends, the buy bar stays and nothing is sold out.
        ProductInfoActivity soon = openProduct("2006");
        JSONObject reply = new JSONObject(Harness.post("/product/detail", "snap_id", "2006", "type", "list"));
        // Sets buy_begin to three seconds after the reply's server_time, so the countdown ends
        // within the four seconds idled below.
        reply.getJSONObject("data").put("buy_begin", reply.getJSONObject("data").getLong("server_time") + 3);
        soon.onResponse(reply.toString());
        assertEquals("距离开始", text(soon, R.id.activity_product_info_jump_data_title));
        // Idles four seconds of looper time, one more than the countdown, so its end has run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, soon.findViewById(R.id.activity_product_info_jump_layout).getVisibility());
        assertEquals(View.GONE, soon.findViewById(R.id.activity_hotel_info_pic_sold).getVisibility());

        // A screen left during its countdown (2007's sale ends within two days) no longer ticks.
        ActivityController<ProductInfoActivity> ending = Robolectric.buildActivity(ProductInfoActivity.class,
                new Intent(RuntimeEnvironment.application, ProductInfoActivity.class).putExtra("id", "2007").putExtra("type", "list")).setup();
        Harness.idleUntil("the product detail", () -> ending.get().findViewById(android.R.id.list) != null);
        // Remembers the remaining-time label before the screen goes away.
        String left = text(ending.get(), R.id.activity_product_info_jump_date);
        // Takes the activity through pause, stop and destroy. Three seconds of looper time must
        // then leave the label unchanged, so any tick still posted would fail the test.
        ending.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, text(ending.get(), R.id.activity_product_info_jump_date));
    }
}
