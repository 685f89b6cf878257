/*
 * Signs a user in, opens the nearby screen and feeds it location fixes through
 * LocationManagerProxy.deliver. It then checks that only hotels of the fix's city are listed, that
 * tapping a row opens the hotel detail with its id, and that tapping the row's heart records a
 * wish on the server. Rows are found by their visible texts with row(), so only rows currently
 * shown can be reached.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.zenrotro.xtravel.server.BackendServer;
import com.zenrotro.xtravel.ui.HotelInfoActivity;
import com.zenrotro.xtravel.ui.SurroundActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** Nearby hotels of the located city; a row opens its detail; the heart wishes it. */
@RunWith(RobolectricTestRunner.class)
public class SurroundTest extends AppTest {

    private static final String PHONE = "13720000002";

    @Test
    public void nearbyHotelsOfTheLocatedCity() throws Exception {
        BackendServer server = Harness.server();
        Harness.newUser(PHONE, "abc123");
        Harness.signIn(PHONE);
        // a finger on the screen: no list row is selected (a selected row would select its heart too)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<SurroundActivity> controller = Robolectric.buildActivity(SurroundActivity.class).setup();
        SurroundActivity surround = controller.get();
        // left before the first fix and back: locating starts again; a failed fix (no city) is passed over
        controller.pause().stop().restart().resume();
        LocationManagerProxy.deliver(new AMapLocation("lbs"));
        ListView list = (ListView) surround.findViewById(R.id.fragment_surround_lv);

        // A fix with coordinates and a city name. The city selects the hotels, so a hotel of
        // another city must not be listed.
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(34.2196);
        fix.setLongitude(108.9621);
        fix.setCity("西安市");
        LocationManagerProxy.deliver(fix);
        Harness.idleUntil("the hotels of 西安", () -> row(list, "西安曲江隐庐酒店") != null);
        assertNull(row(list, "丽江古城花间堂"));
        assertEquals(View.GONE, surround.findViewById(R.id.activity_surround_ly_no_data).getVisibility());

        View xian = row(list, "西安曲江隐庐酒店");
        // The click position is the row's adapter position: its index among shown children plus
        // the first visible position.
        list.performItemClick(xian, list.indexOfChild(xian) + list.getFirstVisiblePosition(), 0);
        Intent opened = shadowOf(surround).getNextStartedActivity();
        assertEquals(HotelInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra(HotelInfoActivity.EXTRA_ID));

        // The heart comes from the row view found before the click. The wait looks the row up
        // again, because the list may rebind its views after the server answers.
        View heart = xian.findViewById(R.id.list_hotel_item_wish);
        assertFalse(heart.isSelected());
        heart.performClick();
        Harness.idleUntil("the wished heart",
                () -> row(list, "西安曲江隐庐酒店").findViewById(R.id.list_hotel_item_wish).isSelected());
        // The server now holds exactly hotel 1 as this user's wish.
        assertEquals(Collections.singletonList("1"), server.wishes(PHONE));
    }

    /** The shown row whose texts include the name, or null. */
    private static View row(ListView list, String name) {
        // Only children on screen are searched, so a row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
