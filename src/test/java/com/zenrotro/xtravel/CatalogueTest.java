/*
 * Drives real activities under Robolectric against the BackendServer started by Harness. Each test
 * builds a screen from an Intent, waits with idleUntil for its network data, clicks views, and
 * checks the Intent that a click starts or the result it sets. No click starts a real screen:
 * getNextStartedActivity reads the recorded Intent, which the test then builds into the next
 * screen by hand.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.zenrotro.xtravel.ui.ConnectUsActivity;
import com.zenrotro.xtravel.ui.DestinationActivity;
import com.zenrotro.xtravel.ui.DestinationListActivity;
import com.zenrotro.xtravel.ui.JustThisActivity;
import com.zenrotro.xtravel.ui.ProductInfoActivity;
import com.zenrotro.xtravel.ui.ProductListActivity;
import com.zenrotro.xtravel.ui.fragment.HotDestinationFragment;
import com.zenrotro.xtravel.util.Bean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screens started by an Intent or shown through MainActivity, and the catalogue's paging. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest extends AppTest {

    @Before
    public void setUp() {
        // Called before each test because server() also resets xtravel.server to the base URL,
        // which a test may have pointed elsewhere.
        Harness.server();
    }

    @Test
    public void specialOffersListAndOpenAProduct() {
        // setup() takes the activity through create, start and resume, so its views exist for
        // findViewById.
        ProductListActivity offers = Robolectric.buildActivity(ProductListActivity.class, intent(ProductListActivity.class))
                .setup().get();
        assertEquals("特惠套餐", offers.getSupportActionBar().getTitle());
        ListView list = (ListView) offers.findViewById(R.id.activity_product_lv);
        // titles reads adapter items rather than laid-out rows, so the count includes rows that
        // are off screen.
        Harness.idleUntil("the offers", () -> titles(list).size() == 5);
        assertEquals(Arrays.asList("隐庐·大唐不夜城2晚", "丽江花间堂古城3晚", "三亚海棠湾海景3晚+接机",
                "西溪悦庭1晚+双人SPA", "乌镇西栅水岸民宿2晚"), titles(list));

        // The position adds the header count, so the click lands on the first product and not on a
        // header.
        list.performItemClick(list.getChildAt(0), list.getHeaderViewsCount(), 0);
        Intent next = shadowOf(offers).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), next.getComponent().getClassName());
        // The first offer's id and the list source travel as extras to the product screen.
        assertEquals("101", next.getStringExtra("id"));
        assertEquals("list", next.getStringExtra("type"));
        ProductInfoActivity product = Robolectric.buildActivity(ProductInfoActivity.class, next).setup().get();
        View screen = product.getWindow().getDecorView();
        // The product screen loads its own data, so its title appears only after that request
        // completes.
        Harness.idleUntil("the product", () -> Harness.texts(screen).contains("隐庐·大唐不夜城2晚"));
    }

    @Test
    public void contactUsOffersTheHotline() {
        ConnectUsActivity contact = Robolectric.buildActivity(ConnectUsActivity.class, intent(ConnectUsActivity.class))
                .setup().get();
        assertEquals("联系我们", contact.getSupportActionBar().getTitle());
        View phone = contact.findViewById(R.id.activity_connect_us_phone);

        // The first click's dialog is cancelled and the second click's is confirmed, so both
        // buttons are checked.
        phone.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Harness.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("4008001234", "拨打", "取消")));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the pending main-thread work so that the button's effects show before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(contact).getNextStartedActivity());

        phone.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(contact).getNextStartedActivity();
        // Confirming places the call with ACTION_CALL and the hotline as a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());
    }

    @Test
    public void hotDestinationsAroundTheLocatedCity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The fix's city and coordinates are what the header and its intent are checked against
        // below.
        AMapLocation fix = new AMapLocation("lbs");
        fix.setCity("西安市");
        fix.setLatitude(34.26);
        fix.setLongitude(108.94);
        LocationManagerProxy.deliver(fix);

        Fragment choice = main.getSupportFragmentManager().findFragmentById(R.id.container);
        HotDestinationFragment hot = new HotDestinationFragment();
        // the places answered with an error status (the wish call refuses without a login): retry asks again
        System.setProperty("xtravel.server", Harness.server().url() + "/account/wish?");
        main.replaceFragment(choice, hot);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(choice.isHidden());
        View error = hot.getView().findViewById(R.id.error_view);
        Harness.idleUntil("the error view", () -> error.getVisibility() == View.VISIBLE);
        // Restores the base URL so that the retry reaches the normal handlers.
        Harness.server();
        hot.getView().findViewById(R.id.activity_base_retry_btn).performClick();
        ListView list = (ListView) hot.getView().findViewById(R.id.fragment_hot_lv);
        Button all = (Button) hot.getView().findViewById(R.id.fragment_hot_footer_btn);
        // The footer counts 7 places while the list below shows 6 rows, so its number is not the
        // row count.
        Harness.idleUntil("the hot places", () -> all.getText().toString().equals("查看全部目的地 (7)"));
        // the located city's province first (西安, 华山), then the other hot places
        List<String> places = new ArrayList<>();
        // Header and footer rows are skipped; the rest are Bean items whose name is read.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            places.add(((Bean) list.getItemAtPosition(i)).name);
        }
        assertEquals(Arrays.asList("西安", "华山", "丽江", "大理", "三亚", "杭州"), places);

        // the header: the located city
        TextView city = (TextView) hot.getView().findViewById(R.id.fragment_hot_head_tv);
        assertEquals("西安市", city.getText().toString());
        hot.getView().findViewById(R.id.fragment_hot_head_ly).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DestinationListActivity.class.getName(), next.getComponent().getClassName());
        // The header passes the city code as id, together with the city name.
        assertEquals("610100", next.getStringExtra("id"));
        assertEquals("西安市", next.getStringExtra("name"));

        // a row: its place
        Harness.idleUntil("the rows", () -> list.getChildCount() > 2);
        // One past the header count is the second place row, 华山, whose id 102 is expected below.
        list.getChildAt(list.getHeaderViewsCount() + 1).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DestinationListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("id"));
        assertEquals("华山", next.getStringExtra("name"));

        // the footer: every place by province
        all.performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DestinationActivity.class.getName(), next.getComponent().getClassName());
        // The recorded intent is built into a real DestinationActivity so the flow can continue on
        // it.
        DestinationActivity destinations = Robolectric.buildActivity(DestinationActivity.class, next).setup().get();
        assertEquals("选择目的地", destinations.getSupportActionBar().getTitle());
        ListView byProvince = (ListView) destinations.findViewById(R.id.activity_destination_lv);
        Harness.idleUntil("the provinces", () -> byProvince.getChildCount() > 3);
        // Each province heading comes before its own places: 陕西省, then 西安 and 华山, then 云南省.
        assertEquals(Arrays.asList("陕西省", "西安", "华山", "云南省"), Harness.texts(byProvince).subList(0, 4));
        // find searches the row views depth-first for the TextView that shows 华山, and that
        // TextView is clicked.
        find(byProvince, "华山").performClick();
        next = shadowOf(destinations).getNextStartedActivity();
        assertEquals(DestinationListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("id"));
        assertEquals("华山", next.getStringExtra("name"));
    }

    @Test
    public void justThisLinkAndCloseGiveTheirResults() {
        JustThisActivity prompt = Robolectric.buildActivity(JustThisActivity.class, intent(JustThisActivity.class))
                .setup().get();
        TextView link = (TextView) prompt.findViewById(R.id.activity_justthis_destination);
        assertEquals("没有看够？去【目的地】发现更多", link.getText().toString());
        link.performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());

        // A finishing activity cannot be reused, so a new one is built to test the close button.
        prompt = Robolectric.buildActivity(JustThisActivity.class, intent(JustThisActivity.class)).setup().get();
        prompt.findViewById(R.id.activity_justthis_close).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
    }

    // ------------------------------------------------------------------ helpers

    private static Intent intent(Class<?> screen) {
        // Builds an explicit intent for the screen class, with the Robolectric application as the
        // context.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Walks the adapter, header and footer entries included, and keeps only Bean items, so
        // those entries drop out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Bean) {
                titles.add(((Bean) item).tagline);
            }
        }
        return titles;
    }

    /** The shown view below the group whose text is the given one. */
    private static View find(ViewGroup group, String text) {
        // Searches depth-first in child order: the first matching TextView wins, and null means
        // nothing below the group matched.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = find((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
