/*
 * Follows one signed-in user's wishes across three screens and checks the server's wish list after
 * each step. First a heart is tapped on the hotel list. Then the star of a hotel detail is used,
 * and its result updates the row back on the list. Then a heart is cancelled in the wish list.
 * Last, a heart kept from before a refresh that emptied the list is tapped, and its wish must
 * still reach the server. Rows are found only among shown children, so the tall screen
 * configuration decides which hotels can be reached.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zenrotro.xtravel.server.BackendServer;
import com.zenrotro.xtravel.ui.HotelInfoActivity;
import com.zenrotro.xtravel.ui.HotelListActivity;
import com.zenrotro.xtravel.ui.WishListActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** Wish a hotel from a list and from its detail; the wish list shows it; cancelling removes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class WishTest extends AppTest {

    private static final String PHONE = "13720000001";

    @Test
    public void wishFromListAndDetailThenCancelInTheWishList() throws Exception {
        BackendServer server = Harness.server();
        Harness.newUser(PHONE, "abc123");
        Harness.signIn(PHONE);

        // a finger on the screen: no list row is selected (a selected row would select its heart too)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // the heart on a row of the hotel list
        HotelListActivity hotels = Robolectric.buildActivity(HotelListActivity.class).setup().get();
        ListView list = (ListView) hotels.findViewById(R.id.ac_hotel_list_lv);
        Harness.idleUntil("the hotels", () -> row(list, "杭州西溪湿地悦庭酒店") != null);
        assertFalse(heart(list, "丽江古城花间堂").isSelected());
        heart(list, "丽江古城花间堂").performClick();
        Harness.idleUntil("the wished heart", () -> heart(list, "丽江古城花间堂").isSelected());
        // The server keeps wishes by hotel id; the wished row is hotel 2.
        assertEquals(Collections.singletonList("2"), server.wishes(PHONE));

        // the star of the detail screen
        View hangzhou = row(list, "杭州西溪湿地悦庭酒店");
        // The position passed is the row's adapter position: its child index plus the first
        // visible position.
        list.performItemClick(hangzhou, list.indexOfChild(hangzhou) + list.getFirstVisiblePosition(), 0);
        Intent opened = shadowOf(hotels).getNextStartedActivity();
        // the star tapped before the detail has come does nothing
        System.setProperty("xtravel.server", "http://127.0.0.1:1");
        shadowOf(Robolectric.buildActivity(HotelInfoActivity.class, opened).setup().get())
                .clickMenuItem(R.id.activity_hotel_menu_star);
        Harness.server();
        // After Harness.server() is called again, a second detail activity from the same intent
        // loads the detail.
        HotelInfoActivity detail = Robolectric.buildActivity(HotelInfoActivity.class, opened).setup().get();
        Harness.idleUntil("the hotel detail", () -> detail.findViewById(android.R.id.list) != null);
        shadowOf(detail).clickMenuItem(R.id.activity_hotel_menu_star);
        // The star shows a loading dialog. Its text is read from the whole view tree, and its
        // closing marks the end of the request.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(Harness.texts(loading.getWindow().getDecorView()).contains("收藏中"));
        Harness.idleUntil("the wish of the detail", () -> !loading.isShowing());
        // The server keeps wishes in the order they were made: 2, then 4.
        assertEquals(Arrays.asList("2", "4"), server.wishes(PHONE));
        // Back press finishes with RESULT_OK and the result extra set to true. The list only sees
        // it once receiveResult hands it over, and that is what marks the row's heart.
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        assertTrue(result.getBooleanExtra(HotelInfoActivity.EXTRA_RESULT, false));
        shadowOf(hotels).receiveResult(opened, Activity.RESULT_OK, result);
        Harness.idleUntil("the row's heart", () -> heart(list, "杭州西溪湿地悦庭酒店").isSelected());

        // the wish list, latest first; cancelling one removes it
        WishListActivity wishes = Robolectric.buildActivity(WishListActivity.class).setup().get();
        ListView wished = (ListView) wishes.findViewById(R.id.activity_wish_lv);
        Harness.idleUntil("the wished hotels", () -> row(wished, "丽江古城花间堂") != null);
        // The wish list is latest first, so hotel 4 shows above hotel 2.
        assertEquals(Arrays.asList("杭州西溪湿地悦庭酒店", "丽江古城花间堂"), Arrays.asList(
                Harness.texts(wished.getChildAt(0)).get(0), Harness.texts(wished.getChildAt(1)).get(0)));
        assertTrue(heart(wished, "丽江古城花间堂").isSelected());
        heart(wished, "丽江古城花间堂").performClick();
        // Cancelling clears the heart once the server answers and removes 2 from the server's
        // list.
        Harness.idleUntil("the cancelled heart", () -> !heart(wished, "丽江古城花间堂").isSelected());
        assertEquals(Collections.singletonList("4"), server.wishes(PHONE));

        // A new wish list loaded from the server no longer shows the cancelled hotel.
        WishListActivity again = Robolectric.buildActivity(WishListActivity.class).setup().get();
        ListView left = (ListView) again.findViewById(R.id.activity_wish_lv);
        Harness.idleUntil("the wish list again", () -> row(left, "杭州西溪湿地悦庭酒店") != null);
        assertEquals(null, row(left, "丽江古城花间堂"));

        // a heart shown before a refresh whose reply holds no hotels emptied the list: its wish changes no row
        View sanya = heart(list, "三亚海棠湾度假酒店");
        // Aims the app at the version endpoint with a trailing question mark. The refresh then
        // gets a reply with no hotels, and the list empties down to its footer.
        System.setProperty("xtravel.server", server.url() + "/public/version?");
        HomeTest.pull(list);
        Harness.idleUntil("the emptied list", () -> list.getAdapter().getCount() == list.getFooterViewsCount());
        // Reset before the tap, so the wish request reaches the real endpoint.
        Harness.server();
        sanya.performClick();
        Dialog wishing = ShadowDialog.getLatestDialog();
        Harness.idleUntil("the wish", () -> !wishing.isShowing());
        // The wish for hotel 3 is still recorded after 4, even though its row no longer exists.
        assertEquals(Arrays.asList("4", "3"), server.wishes(PHONE));
    }

    /** The shown row whose texts include the name, or null. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException when no shown row has the name, so a missing row fails the
     * test where it is used.
     */
    private static View heart(ListView list, String name) {
        return row(list, name).findViewById(R.id.list_hotel_item_wish);
    }
}
