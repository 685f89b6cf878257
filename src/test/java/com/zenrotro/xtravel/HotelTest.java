/*
 * Robolectric tests walk from the hotel list to one hotel's detail and the map, web and picture
 * screens it opens, then through a room list built from a hand-made hotel Bean. The tall
 * w400dp-h2000dp configuration lets more of each list be laid out as child views, which the checks
 * index directly. Each step builds the next activity from the intent the previous one started and
 * waits with Harness.idleUntil for replies and images. Expected dates come from the XTravel date
 * helpers, so those checks hold on any day.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrotro.xtravel.ui.HotelInfoActivity;
import com.zenrotro.xtravel.ui.HotelListActivity;
import com.zenrotro.xtravel.ui.HotelPicActivity;
import com.zenrotro.xtravel.ui.MapActivity;
import com.zenrotro.xtravel.ui.RoomInfoActivity;
import com.zenrotro.xtravel.ui.RoomListActivity;
import com.zenrotro.xtravel.ui.WebActivity;
import com.zenrotro.xtravel.util.Bean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The hotel detail, its map, web and picture screens; rooms for chosen dates, a room, calling the hotel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class HotelTest extends AppTest {

    @Before
    public void setUp() {
        // A fresh server before each test.
        Harness.server();
    }

    @Test
    public void hotelDetailFromTheHotelList() {
        HotelListActivity list = Robolectric.buildActivity(HotelListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.ac_hotel_list_lv);
        // More than one laid-out child means the hotel rows have arrived.
        Harness.idleUntil("the hotels", () -> rows.getChildCount() > 1);
        // Clicking position 0 starts the detail with the first hotel's id, "1".
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(HotelInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra(HotelInfoActivity.EXTRA_ID));

        HotelInfoActivity hotel = Robolectric.buildActivity(HotelInfoActivity.class, opened).setup().get();
        // The detail's list view can be found only once the detail reply has been shown, so the
        // wait polls for a non-null view.
        Harness.idleUntil("the hotel detail", () -> hotel.findViewById(android.R.id.list) != null);
        ListView page = (ListView) hotel.findViewById(android.R.id.list);
        List<String> texts = Harness.texts(hotel.getWindow().getDecorView());
        // title, province, tagline, address; the first three special facilities, then the entry to all of them
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("西安曲江隐庐酒店", "陕西省", "大唐芙蓉园畔的一方静庐",
                "陕西省西安市雁塔区芙蓉西路99号", "水疗spa", "游泳池", "饕餮美食", "查看更多")));
        // Only three special facilities show on the page; the rest are reached through the entry
        // to all of them.
        assertFalse(texts.contains("无线网络"));
        // The picture button shows the number of pictures, three, matching the picture list later.
        assertEquals("3", ((TextView) hotel.findViewById(R.id.activity_hotel_info_pic_btn)).getText().toString());
        // the experiences
        assertEquals(2, page.getAdapter().getCount() - page.getHeaderViewsCount() - page.getFooterViewsCount());
        assertTrue(texts.containsAll(Arrays.asList("夜游大唐不夜城", "院落茶席", "在中庭品一盏陕南绿茶。")));
        ImageView map = (ImageView) hotel.findViewById(R.id.activity_hotel_info_static_map);
        Harness.idleUntil("the static map", () -> map.getDrawable() != null);

        // all facilities, by group
        hotel.findViewById(R.id.activity_hotel_info_facility_layout).performClick();
        // The facility list is an AlertDialog; Robolectric's shadow returns the latest one
        // created.
        AlertDialog facilities = ShadowAlertDialog.getLatestAlertDialog();
        Harness.idleUntil("the facility groups", () -> facilities.isShowing());
        List<String> groups = Harness.texts(facilities.getWindow().getDecorView());
        assertTrue(groups.toString(), groups.containsAll(Arrays.asList("特色设施", "酒店服务", "房间设施",
                "无线网络", "管家服务", "浴缸")));
        // The dismiss view inside the dialog closes it.
        facilities.getWindow().findViewById(R.id.window_layout_hotel_info_facility_dismiss).performClick();
        assertFalse(facilities.isShowing());

        // the map screen at the hotel's point
        hotel.findViewById(R.id.activity_hotel_info_static_map_layout).performClick();
        Intent mapIntent = shadowOf(hotel).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());
        // The 1e-9 tolerance means the hotel's coordinates must reach the map intent unchanged.
        assertEquals(34.2196, mapIntent.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(108.9621, mapIntent.getDoubleExtra("lng", 0), 1e-9);
        MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
        // The map screen's content view holds a single ImageView as its first child.
        ImageView bigMap = (ImageView) ((ViewGroup) mapScreen.findViewById(android.R.id.content)).getChildAt(0);
        Harness.idleUntil("the map picture", () -> bigMap.getDrawable() != null);

        // the web page of the hotel
        hotel.findViewById(R.id.activity_hotel_info_jump_layout).performClick();
        Intent web = shadowOf(hotel).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity webScreen = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The web screen's content is a single WebView; Robolectric's shadow records the URL it
        // was asked to load.
        WebView webView = (WebView) ((ViewGroup) webScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.travel.example/hotel/XA0001", shadowOf(webView).getLastLoadedUrl());

        // the pictures, from the header
        page.performItemClick(page.getChildAt(0), 0, 0);
        Intent pics = shadowOf(hotel).getNextStartedActivity();
        assertEquals(HotelPicActivity.class.getName(), pics.getComponent().getClassName());
        HotelPicActivity picScreen = Robolectric.buildActivity(HotelPicActivity.class, pics).setup().get();
        ListView picList = (ListView) picScreen.findViewById(R.id.activity_hotel_pic_list);
        // Three picture rows, the same count the picture button shows.
        Harness.idleUntil("the picture list", () -> picList.getChildCount() == 3);
        ImageView last = (ImageView) picList.getChildAt(2).findViewById(R.id.activity_hotel_pic_item_pic);
        // The last row's image loads asynchronously, so it is awaited.
        Harness.idleUntil("the last picture", () -> last.getDrawable() != null);
    }

    @Test
    public void roomsForChosenDatesARoomAndACall() {
        // The room list takes the hotel as a Bean extra; only name, code and phone are filled, and
        // the phone is what the call dials at the end.
        Bean hotel = new Bean();
        hotel.name = "西安曲江隐庐酒店";
        hotel.code = "XA0001";
        hotel.phone = "029-85550001";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomListActivity.class)
                .putExtra(RoomListActivity.EXTRA_BEAN, hotel);
        RoomListActivity rooms = Robolectric.buildActivity(RoomListActivity.class, intent).setup().get();
        // The room list view is null-checked before the cast because it is polled before the reply
        // has been shown.
        Harness.idleUntil("the rooms", () -> rooms.findViewById(R.id.activity_room_list) != null
                && ((ListView) rooms.findViewById(R.id.activity_room_list)).getChildCount() == 3);
        ListView list = (ListView) rooms.findViewById(R.id.activity_room_list);
        // The default stay is day offsets 1 and 2 from XTravel.getDateFormat, shown as month-day
        // labels by dayLabel.
        assertEquals(dayLabel(XTravel.getDateFormat(1)), text(rooms, R.id.activity_room_list_start_date));
        assertEquals(XTravel.getWeek(XTravel.getDateFormat(1)), text(rooms, R.id.activity_room_list_start_week));
        assertEquals(dayLabel(XTravel.getDateFormat(2)), text(rooms, R.id.activity_room_list_end_date));
        List<String> first = Harness.texts(list.getChildAt(0));
        assertTrue(first.toString(), first.containsAll(Arrays.asList("庭院大床房", "双早", "免费WiFi", "大床1.8米",
                "38平米", "1-2层", "预付", "有房")));
        // The third room is shown as full.
        assertTrue(Harness.texts(list.getChildAt(2)).toString(), Harness.texts(list.getChildAt(2)).contains("满房"));

        // other dates: the third day from tomorrow on, for two nights
        rooms.findViewById(R.id.activity_room_list_date_layout).performClick();
        // The date picker is a PopupWindow; the application shadow gives the latest one shown.
        PopupWindow dates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dates.isShowing());
        View window = dates.getContentView();
        // Start button 3 shows the month string for day offset 3.
        assertEquals(XTravel.getMonthStr(XTravel.getDateFormat(3)), text(window, R.id.window_layout_date_start_3));
        window.findViewById(R.id.window_layout_date_start_3).performClick();
        // End button 2 means two nights, so the end becomes offset 3 + 2 = 5.
        window.findViewById(R.id.window_layout_date_end_2).performClick();
        window.findViewById(R.id.window_layout_date_commit_btn).performClick();
        assertFalse(dates.isShowing());
        assertEquals(dayLabel(XTravel.getDateFormat(3)), text(rooms, R.id.activity_room_list_start_date));
        assertEquals(dayLabel(XTravel.getDateFormat(5)), text(rooms, R.id.activity_room_list_end_date));
        assertEquals(XTravel.getWeek(XTravel.getDateFormat(5)), text(rooms, R.id.activity_room_list_end_week));
        View loading = rooms.findViewById(R.id.activity_room_list_load_view);
        // New dates reload the rooms; the wait needs the loading view gone and three rows again.
        Harness.idleUntil("the rooms of the new dates", () -> loading.getVisibility() == View.GONE
                && list.getChildCount() == 3);
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.activity_room_list_date_layout).getVisibility());

        // a room's detail
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent roomIntent = shadowOf(rooms).getNextStartedActivity();
        assertEquals(RoomInfoActivity.class.getName(), roomIntent.getComponent().getClassName());
        // The room screen is built from the started intent, so the room's fields come through the
        // extras.
        RoomInfoActivity room = Robolectric.buildActivity(RoomInfoActivity.class, roomIntent).setup().get();
        assertEquals("庭院大床房", text(room, R.id.activity_room_info_title));
        assertEquals("38平米", text(room, R.id.activity_room_info_area));
        assertEquals("入住前一天18点前可免费取消", text(room, R.id.activity_room_info_cancel));
        assertEquals(View.VISIBLE, room.findViewById(R.id.activity_room_info_tip_youfang).getVisibility());

        // call the hotel
        shadowOf(rooms).clickMenuItem(R.id.activity_room_list_phone);
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(call.isShowing());
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(rooms).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The call goes to a tel: URI made from the Bean's phone.
        assertEquals("tel:029-85550001", dial.getDataString());
    }

    /** "3-5" for 5 March, as the date bar shows it. */
    private static String dayLabel(String date) {
        // Expects three dash-separated parts with month second and day third; parseInt drops
        // leading zeros, so parts "03" and "05" give "3-5".
        String[] parts = date.split("-");
        return Integer.parseInt(parts[1]) + "-" + Integer.parseInt(parts[2]);
    }

    /**
     * Reads the text of a TextView in an activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The View overload reads from the popup's content view, which no activity lookup reaches.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
