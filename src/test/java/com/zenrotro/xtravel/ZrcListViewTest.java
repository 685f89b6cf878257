/*
 * Drives ZrcListView directly inside a bare activity with three text rows. Simulated drags test
 * the pull-to-refresh header's states and how often the refresh listener fires. The load-more test
 * counts listener calls, the footer's bottom padding and footer draws. Steps that depend on time
 * advance the main looper's clock with idleFor, so states after a delay are checked without real
 * waiting.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.zenrotro.xtravel.ui.view.zrc.widget.Footable;
import com.zenrotro.xtravel.ui.view.zrc.widget.Headable;
import com.zenrotro.xtravel.ui.view.zrc.widget.SimpleHeader;
import com.zenrotro.xtravel.ui.view.zrc.widget.ZrcListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The list's refresh and load-more states, which every paged screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class ZrcListViewTest {

    private Activity host;
    private ZrcListView list;

    @Before
    public void setUp() {
        // Builds the list from activity_comment_list and idles the looper, so the rows are laid
        // out before any test touches them.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(R.layout.activity_comment_list);
        list = host.findViewById(R.id.activity_comment_list);
        list.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshStartsOnceUntilItsResultHasShown() {
        SimpleHeader header = new SimpleHeader(host);
        list.setHeadable(header);
        int[] refreshes = {0};
        list.setOnRefreshStartListener(() -> refreshes[0]++);

        // Ending a refresh that never started leaves the header at rest.
        list.setRefreshSuccess();
        assertEquals("no refresh to end", Headable.STATE_REST, header.getState());
        pull();
        assertEquals(1, refreshes[0]);
        assertEquals(Headable.STATE_LOADING, header.getState());
        // A pull while loading starts nothing.
        pull();
        assertEquals("a second pull while loading", 1, refreshes[0]);
        list.setRefreshSuccess();
        assertEquals(Headable.STATE_SUCCESS, header.getState());
        // A pull while the success result is shown also starts nothing.
        pull();
        assertEquals("a pull while the result shows", 1, refreshes[0]);
        // After one second of looper time the header is back at rest, and only then does a pull
        // count again.
        idleFor(1000);
        assertEquals(Headable.STATE_REST, header.getState());
        pull();
        assertEquals(2, refreshes[0]);
        // A failing end puts the header in the fail state.
        list.setRefreshFail();
        assertEquals(Headable.STATE_FAIL, header.getState());
    }

    @Test
    public void loadMoreFiresOnceUntilSuccessAndStopHidesTheFooter() {
        // The padding before any footer. Starting load-more adds the footer's 40 px to it, and
        // stopping removes them again.
        int base = list.getPaddingBottom();
        int[] draws = {0};
        // A footer that only counts its draws and reports a height of 40 px.
        list.setFootable(new Footable() {
            @Override
            public boolean draw(Canvas canvas, int x, int y, int height, int offset) {
                draws[0]++;
                return false;
            }

            @Override
            public int getHeight() {
                return 40;
            }
        });
        int[] loads = {0};
        list.setOnLoadMoreStartListener(() -> loads[0]++);

        // the three rows end on screen: load-more fires once, and not again while it runs
        list.startLoadMore();
        // With all three rows on screen, starting load-more fires the listener within 100 ms of
        // looper time.
        idleFor(100);
        assertEquals(1, loads[0]);
        assertEquals(base + 40, list.getPaddingBottom());
        // A relayout and a scroll to the last row while the load runs must not fire it again.
        list.requestLayout();
        list.setSelection(2);
        idleFor(100);
        assertEquals(1, loads[0]);
        draw();
        assertEquals(1, draws[0]);

        // A success ends the load. Since the last row is still shown, the listener fires a second
        // time.
        list.setLoadMoreSuccess();
        idleFor(100);
        assertEquals(2, loads[0]);

        // After a stop, a later success and relayout fire nothing, the padding is back to its base
        // and the footer is no longer drawn.
        list.stopLoadMore();
        list.setLoadMoreSuccess();
        list.requestLayout();
        idleFor(100);
        assertEquals(2, loads[0]);
        assertEquals(base, list.getPaddingBottom());
        draw();
        assertEquals("the footer is hidden", 1, draws[0]);
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void draw() {
        // Draws the list into a bitmap of its own size, which calls the footer's draw only while
        // the footer is shown.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger pulling the list down by 390 px. */
    private void pull() {
        // Down at y 10, moves to 150 and then 400, up at 400: a 390 px drag over 150 ms, all timed
        // from one uptime reading.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
    }
}
