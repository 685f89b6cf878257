/*
 * Checks how XTravel's three request helpers pass replies on, using one address that answers 200
 * and one that answers 403. A listener on the shared request queue counts finished requests, and
 * awaitFinished waits on that count, so each assertion runs only after a helper's callback has had
 * its chance to fire. Replies collect in one list, which is cleared between helpers.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rule the screens rest on: which replies each of XTravel's request helpers hands on. */
@RunWith(RobolectricTestRunner.class)
public class RequestHelpersTest extends AppTest {

    /** Answers 200. */
    private static final String OK = "https://api.v3.travel.example/" + XTravel.PUBLIC_VERSION_URL;
    /** Answers 403: the order list without a valid token. */
    private static final String REFUSED = "https://api.v3.travel.example//product/orderList";

    private final List<String> replies = new ArrayList<>();
    /**
     * Counts requests that the queue has completed, whatever their status.
     */
    private int finished;

    @Before
    public void setUp() {
        Harness.server();
        // Every request counts, whichever helper sent it.
        XTravel.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                finished++;
            }
        });
    }

    private static Map<String, String> noToken() {
        Map<String, String> params = new HashMap<>();
        // An invalid token makes the order list answer 403.
        params.put("access_token", "none");
        return params;
    }

    /** Runs the main looper until n more requests have finished, their callbacks delivered. */
    private void awaitFinished(int n) {
        // The target is fixed before waiting, so requests that finished earlier do not count
        // toward n.
        final int target = finished + n;
        Harness.idleUntil(n + " replies", () -> finished >= target);
    }

    @Test
    public void statusHandling() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // requestNet: only a 200 reaches the callback; another status is toasted. The loading
        // dialog shows meanwhile and goes away either way.
        XTravel.requestNet(OK, new HashMap<String, String>(), "加载中", activity, r -> replies.add("net:" + r));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        awaitFinished(1);
        assertFalse(loading.isShowing());
        XTravel.requestNet(REFUSED, noToken(), "加载中", activity, r -> replies.add("net:" + r));
        awaitFinished(1);
        assertEquals("未知的错误", ShadowToast.getTextOfLatestToast());
        assertEquals(1, replies.size());
        // The one reply kept must be the first call's 200.
        assertTrue(replies.get(0), replies.get(0).startsWith("net:") && replies.get(0).contains("\"status\":200"));

        // requestNetNoStatus: every reply reaches the callback, which reads the status itself.
        replies.clear();
        XTravel.requestNetNoStatus(REFUSED, noToken(), "加载中", activity, r -> replies.add(r));
        awaitFinished(1);
        assertEquals(1, replies.size());
        assertTrue(replies.get(0), replies.get(0).contains("\"status\":403"));

        // requestNetNoLoading: only a 200 reaches the callback; no parameters are needed.
        replies.clear();
        XTravel.requestNetNoLoading(REFUSED, noToken(), r -> replies.add("refused"));
        // The params map may be null for this helper.
        XTravel.requestNetNoLoading(OK, null, r -> replies.add("ok"));
        awaitFinished(2);
        // Both requests are awaited together, and only the OK one adds a reply, so their order of
        // completion does not matter.
        assertEquals("[ok]", replies.toString());
    }
}
