/*
 * Robolectric tests drive the main screen and the screens its header icons and drawer open,
 * checking views, started intents and the Bean items held by list adapters. Every test first calls
 * Harness.server(). Several tests point the "xtravel.server" system property at a path that
 * answers with an error, or at a port that refuses connections. They call Harness.server() again
 * before tapping retry or pulling, and then expect the request to succeed. Replies, images and
 * pushes arrive asynchronously, so checks wait through Harness.idleUntil. The helpers at the end
 * read rows from the adapter, check picture widths, run the drawer's slide frames and simulate a
 * pull-down.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.zenrotro.xtravel.ui.DestinationListActivity;
import com.zenrotro.xtravel.ui.HotDestinationActivity;
import com.zenrotro.xtravel.ui.HotelListActivity;
import com.zenrotro.xtravel.ui.LocationProductListActivity;
import com.zenrotro.xtravel.ui.LoginActivity;
import com.zenrotro.xtravel.ui.MessageActivity;
import com.zenrotro.xtravel.ui.OrderListActivity;
import com.zenrotro.xtravel.ui.PersonDetailActivity;
import com.zenrotro.xtravel.ui.SettingActivity;
import com.zenrotro.xtravel.ui.WishListActivity;
import com.zenrotro.xtravel.util.Bean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start, the drawer, weekend areas, holiday products and curated hotels. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Before
    public void setUp() {
        // Runs before each test; the returned server is not kept here, because these tests only
        // read what the app shows.
        Harness.server();
    }

    @Test
    public void startShowsHomeListBannerAndIcons() {
        // launch() builds MainActivity from a launcher intent and runs it through setup(), so the
        // home list request is already in flight when this returns.
        MainActivity main = launch().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.activity_main_drawer_layout);
        // A fresh start leaves the drawer closed; only the toolbar home item opens it, as the
        // drawer test shows.
        assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.activity_main_left_drawer)));

        ListView list = (ListView) main.findViewById(R.id.fragment_choice_lv);
        // titles() counts only Bean items in the adapter, so header rows never count and the wait
        // ends once the five products have arrived.
        Harness.idleUntil("the home list", () -> titles(list).size() == 5);
        assertEquals(Arrays.asList("隐庐·大唐不夜城2晚", "华山脚下温泉1晚", "丽江花间堂古城3晚",
                "三亚海棠湾海景3晚+接机", "西溪悦庭1晚+双人SPA"), titles(list));
        // Unlike titles(), this collects displayed strings, so section labels, the city and
        // formatted prices must also be on screen.
        List<String> shown = Harness.texts(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("周末游", "国内短假", "最美酒店",
                "隐庐·大唐不夜城2晚", "西安", "￥1880", "￥1288")));

        // the banner and the three icons come from the server (160x120), not the bundled 48x48 icons
        int[] pictures = {R.id.fragment_choice_lv_header_product, R.id.fragment_choice_header_luxury,
                R.id.fragment_choice_header_getaways, R.id.fragment_choice_header_hotel};
        // Each of the four pictures is polled until loaded() sees a 160 px wide bitmap, so a
        // bundled 48x48 icon never ends the wait.
        for (int id : pictures) {
            ImageView picture = (ImageView) main.findViewById(id);
            // The content description only labels the wait; the condition is the bitmap width.
            Harness.idleUntil("picture " + picture.getContentDescription(), () -> loaded(picture));
        }
    }

    @Test
    public void homeListRetriesAFirstPageAnsweredWithAnError() {
        // every request reaches the wish call, which refuses without a login: retry asks again
        System.setProperty("xtravel.server", Harness.server().url() + "/account/wish?");
        // The property is set before launch so the very first home request goes to the wish path
        // and the error view appears.
        MainActivity main = launch().get();
        View error = main.findViewById(R.id.error_view);
        Harness.idleUntil("the error view", () -> error.getVisibility() == View.VISIBLE);
        // Harness.server() is called again before the retry click, and the retried request is then
        // expected to fill the list with the same five products.
        Harness.server();
        main.findViewById(R.id.activity_base_retry_btn).performClick();
        ListView list = (ListView) main.findViewById(R.id.fragment_choice_lv);
        Harness.idleUntil("the home list", () -> titles(list).size() == 5);
    }

    @Test
    public void drawerShowsAccountOpensEntriesFollowsUnreadAndLeavesOnSecondBack() {
        // The controller is kept because the drawer's login state and unread dot are checked again
        // after pause() and resume().
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        ShadowActivity shadow = shadowOf(main);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.activity_main_drawer_layout);
        View left = main.findViewById(R.id.activity_main_left_drawer);
        // Selecting the home menu item is how the drawer is opened here, as the toolbar button
        // would.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // DrawerLayout moves only as frames are drawn, so without settle() isDrawerOpen would
        // still be false.
        settle(main);
        assertTrue(drawer.isDrawerOpen(left));

        // logged out: the login entry, and every personal entry asks for a login
        View login = main.findViewById(R.id.activity_main_ly_login);
        View noLogin = main.findViewById(R.id.activity_main_ly_nologin);
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, noLogin.getVisibility());
        // The logged-out header starts LoginActivity with type 1, while the order, wish and
        // message entries in the loop start it with no type extra at all.
        noLogin.performClick();
        Intent next = shadow.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", 0));
        for (int entry : new int[]{R.id.activity_main_tv_order, R.id.activity_main_tv_wish, R.id.activity_main_ly_msg}) {
            main.findViewById(entry).performClick();
            next = shadow.getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(next.hasExtra("type"));
        }
        // Settings needs no login, so it opens SettingActivity directly.
        main.findViewById(R.id.activity_main_tv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // logged in: nickname and city, and each entry opens its screen
        Harness.signIn("13800138000");
        // Pausing and resuming makes the screen read the new login; the views found earlier are
        // the same instances and now show the account header.
        controller.pause().resume();
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, noLogin.getVisibility());
        assertEquals("小鹿", ((TextView) main.findViewById(R.id.activity_main_name)).getText().toString());
        assertEquals("常居地：西安市", ((TextView) main.findViewById(R.id.activity_main_address)).getText().toString());
        // entries and screens are parallel arrays: index i pairs the view clicked with the
        // activity it must start, e.g. index 1 is the order entry and OrderListActivity.
        int[] entries = {R.id.activity_main_ly_login, R.id.activity_main_tv_order, R.id.activity_main_tv_wish,
                R.id.activity_main_ly_msg, R.id.activity_main_tv_setting};
        Class<?>[] screens = {PersonDetailActivity.class, OrderListActivity.class, WishListActivity.class,
                MessageActivity.class, SettingActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            next = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }

        // the unread dot: a pushed message shows it, reading the messages hides it
        View dot = main.findViewById(R.id.activity_main_iv_remind);
        // Before any push arrives, the unread dot is hidden.
        assertEquals(View.GONE, dot.getVisibility());
        // The JSON payload is handed to the push SDK's sendMessage; the dot becomes visible only
        // after the main looper has run the delivery, hence the wait.
        PushManager.getInstance().sendMessage(main, "{\"msg_id\":\"1000003\",\"title\":\"预约成功\","
                + "\"message\":\"您的预约已确认\",\"time\":1700000000}");
        Harness.idleUntil("the unread dot", () -> dot.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.activity_main_ly_msg).performClick();
        // Main is paused while the message screen is built from the intent its entry started;
        // opening that screen clears the unread state that main reads again on resume.
        controller.pause();
        Robolectric.buildActivity(MessageActivity.class, shadow.getNextStartedActivity()).setup();
        controller.resume();
        assertEquals(View.GONE, dot.getVisibility());

        // back: the first press only warns, a second one within 2 s leaves
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Both presses call onKeyDown directly with the same event and no time is idled between
        // them, so the second falls inside the two-second window and finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void luxuryIconPicksAnAreaShowsItsProductsAndRemembersIt() {
        // On a fresh start no area is remembered, so the luxury icon opens the area picker first.
        MainActivity main = launch().get();
        View luxury = main.findViewById(R.id.fragment_choice_header_luxury);
        luxury.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HotDestinationActivity.class.getName(), next.getComponent().getClassName());

        // the areas answered with an error status: retry asks again
        System.setProperty("xtravel.server", Harness.server().url() + "/account/wish?");
        HotDestinationActivity areas = Robolectric.buildActivity(HotDestinationActivity.class, next).setup().get();
        View error = areas.findViewById(R.id.error_view);
        Harness.idleUntil("the error view", () -> error.getVisibility() == View.VISIBLE);
        // Normal answers are restored before the retry, so the three areas load.
        Harness.server();
        areas.findViewById(R.id.activity_base_retry_btn).performClick();
        assertEquals("选择您所在的区域", areas.getSupportActionBar().getTitle());
        ListView areaList = (ListView) areas.findViewById(R.id.fragment_hot_lv);
        // getChildCount counts laid-out rows; the picker is expected to show exactly three areas.
        Harness.idleUntil("the areas", () -> areaList.getChildCount() == 3);
        assertEquals(Arrays.asList("西安周边", "江浙沪周末", "海岛度假"), Harness.texts(areaList));
        // Child 1 is the second area; its id and name travel in the intent, and the same pair is
        // checked at the end when the icon skips the picker.
        areaList.getChildAt(1).performClick();
        next = shadowOf(areas).getNextStartedActivity();
        assertEquals(DestinationListActivity.class.getName(), next.getComponent().getClassName());

        DestinationListActivity products = Robolectric.buildActivity(DestinationListActivity.class, next).setup().get();
        assertEquals("江浙沪周末", products.getSupportActionBar().getTitle());
        ListView list = (ListView) products.findViewById(R.id.fragment_destination_lv);
        // Only two of the home products belong to this area, in the order the server gives.
        Harness.idleUntil("the area's products", () -> titles(list).size() == 2);
        assertEquals(Arrays.asList("西溪悦庭1晚+双人SPA", "乌镇西栅水岸民宿2晚"), titles(list));

        // a refresh that fails ends as failed, so the next pull refreshes
        list.setSelection(list.getCount() - 1);
        Harness.idleUntil("the end of the list", () -> products.findViewById(R.id.fragment_Choice_lv_foot_ly)
                .getVisibility() == View.VISIBLE);
        // Back at the top, the looper is idled so the pull starts from position 0; first holds the
        // first product item after the headers.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        Object first = list.getAdapter().getItem(list.getHeaderViewsCount());
        boolean[] failed = {false};
        // The listener sets the flag when any request finishes, including failures; the flag stays
        // set for the rest of the test.
        XTravel.getRequestQueue().addRequestFinishedListener(request -> failed[0] = true);
        System.setProperty("xtravel.server", "http://127.0.0.1:1");
        pull(list);
        Harness.idleUntil("the failed refresh", () -> failed[0]);
        Harness.server();
        // One simulated second passes before the second pull, so delayed main-looper work from the
        // failed refresh has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pull(list);
        // A successful refresh puts new item objects in the adapter, so comparing by identity
        // detects it even though the titles are unchanged.
        Harness.idleUntil("the next refresh", () -> list.getAdapter().getItem(list.getHeaderViewsCount()) != first);

        // the next tap on the icon goes straight to the remembered area
        luxury.performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DestinationListActivity.class.getName(), next.getComponent().getClassName());
        // The second tap goes straight to the product list with id "2" and the area's name, as
        // picked earlier in the picker.
        assertEquals("2", next.getStringExtra("id"));
        assertEquals("江浙沪周末", next.getStringExtra("name"));
    }

    @Test
    public void getawaysIconListsHolidayProductsWithLoadMoreAndRefresh() {
        MainActivity main = launch().get();
        // The getaways icon opens LocationProductListActivity, whose title is the holiday section.
        main.findViewById(R.id.fragment_choice_header_getaways).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        LocationProductListActivity holidays = Robolectric.buildActivity(LocationProductListActivity.class, next)
                .setup().get();
        assertEquals("国内短假", holidays.getSupportActionBar().getTitle());
        ListView list = (ListView) holidays.findViewById(R.id.activity_product_lv);
        View end = holidays.findViewById(R.id.fragment_Choice_lv_foot_ly);
        // The first page holds six holiday products, more than the home list shows.
        Harness.idleUntil("the holiday products", () -> titles(list).size() == 6);
        assertEquals(Arrays.asList("华山脚下温泉1晚", "丽江花间堂古城3晚", "大理洱海海景客栈2晚",
                "三亚海棠湾海景3晚+接机", "海棠湾亲子套房2晚", "乌镇西栅水岸民宿2晚"), titles(list));

        // scrolling to the end loads the next page, which is empty: the end hint shows
        list.setSelection(list.getCount() - 1);
        Harness.idleUntil("the end of the list", () -> end.getVisibility() == View.VISIBLE);
        // Still six rows: the empty next page appended nothing.
        assertEquals(6, titles(list).size());

        // pulling down at the top reloads the first page in place of the rows
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        Object first = list.getAdapter().getItem(list.getHeaderViewsCount());
        // pull() dispatches the gesture synchronously, so the end hint is hidden at once, before
        // the reply arrives.
        pull(list);
        assertEquals(View.GONE, end.getVisibility());
        // The refresh replaces the rows with new objects, so first is no longer the first item,
        // but the count and first title match the first page again.
        Harness.idleUntil("the refreshed rows", () -> list.getAdapter().getItem(list.getHeaderViewsCount()) != first);
        assertEquals(6, titles(list).size());
        assertEquals("华山脚下温泉1晚", titles(list).get(0));

        // a refresh whose reply holds no products leaves the list empty
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The version path answers without any products, and the list must be emptied rather than
        // keep the old rows.
        System.setProperty("xtravel.server", Harness.server().url() + "/public/version?");
        pull(list);
        Harness.idleUntil("the emptied list", () -> titles(list).isEmpty());
        // The property is restored so the server answers normally again.
        Harness.server();
    }

    @Test
    public void hotelIconListsCuratedHotelsPageByPage() {
        MainActivity main = launch().get();
        main.findViewById(R.id.fragment_choice_header_hotel).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // the first page answered with an error status (the wish call refuses without a login): retry asks again
        System.setProperty("xtravel.server", Harness.server().url() + "/account/wish?");
        // The property was set before building, so the first hotel page is refused.
        HotelListActivity hotels = Robolectric.buildActivity(HotelListActivity.class, next).setup().get();
        View error = hotels.findViewById(R.id.error_view);
        Harness.idleUntil("the error view", () -> error.getVisibility() == View.VISIBLE);
        Harness.server();
        hotels.findViewById(R.id.activity_base_retry_btn).performClick();
        assertEquals("最美酒店", hotels.getSupportActionBar().getTitle());
        ListView list = (ListView) hotels.findViewById(R.id.ac_hotel_list_lv);
        View end = hotels.findViewById(R.id.fragment_Choice_lv_foot_ly);
        // names() reads Bean.name, since hotel rows hold a name where products hold a tagline;
        // four hotels come on the first page.
        Harness.idleUntil("the hotels", () -> names(list).size() == 4);
        assertEquals(Arrays.asList("西安曲江隐庐酒店", "丽江古城花间堂", "三亚海棠湾度假酒店", "杭州西溪湿地悦庭酒店"),
                names(list));

        // the next page (from offset 4) is empty: no row repeats and the end hint shows
        list.setSelection(list.getCount() - 1);
        Harness.idleUntil("the end of the list", () -> end.getVisibility() == View.VISIBLE);
        // Still four names: the page from offset 4 repeated none.
        assertEquals(4, names(list).size());

        // after a refresh the next page fails to come: the footer closes as at the end
        int closed = list.getPaddingBottom();
        Object first = list.getAdapter().getItem(list.getHeaderViewsCount());
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The pull starts from the top after idling; the refreshed items are new objects, detected
        // by identity.
        pull(list);
        Harness.idleUntil("the refreshed hotels", () -> list.getAdapter().getItem(list.getHeaderViewsCount()) != first);
        // After the refresh, the next-page request goes to a refusing port and fails.
        System.setProperty("xtravel.server", "http://127.0.0.1:1");
        list.setSelection(list.getCount() - 1);
        // A failed next page must leave the bottom padding as it was at the end of the list.
        Harness.idleUntil("the closed footer", () -> list.getPaddingBottom() == closed);
        Harness.server();
    }

    // ------------------------------------------------------------------ helpers

    private static ActivityController<MainActivity> launch() {
        // ACTION_MAIN with the launcher category is the intent a home-screen start uses; setup()
        // creates, starts and resumes the activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The titles of the product rows the list holds. */
    private static List<String> titles(ListView list) {
        // Titles come out in adapter order, so equality with an expected list also checks the
        // order.
        List<String> titles = new ArrayList<>();
        for (Bean bean : beans(list)) {
            // Each product row's title is its Bean's tagline.
            titles.add(bean.tagline);
        }
        return titles;
    }

    /** The names of the hotel rows the list holds. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (Bean bean : beans(list)) {
            names.add(bean.name);
        }
        return names;
    }

    /**
     * Walks every adapter position, headers and footers included, and keeps only Bean items, so
     * non-Bean rows never appear in titles() or names().
     */
    private static List<Bean> beans(ListView list) {
        List<Bean> beans = new ArrayList<>();
        // A list with no adapter yet yields an empty list, so idleUntil can poll before the first
        // reply.
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Bean) {
                    beans.add((Bean) item);
                }
            }
        }
        return beans;
    }

    /** Whether the image view shows a picture of the server's size. */
    private static boolean loaded(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Only a BitmapDrawable with a bitmap 160 px wide counts; a null drawable or any other
        // kind gives false.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 160;
    }

    /** Lets the drawer's slide run to its end: it moves as frames are drawn. */
    private static void settle(MainActivity main) {
        // The 320x470 bitmap is only a target for draw(); each draw lets the drawer advance its
        // slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Twenty rounds of 50 ms give one simulated second of animation, each followed by a frame.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A finger pulling the list down by 390 px. */
    static void pull(View list) {
        // All events share down time t with event times 50 ms apart; y goes 10, 150, 400 at x 50,
        // a 390 px drag, and ACTION_UP releases it.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
    }
}
