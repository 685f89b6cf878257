/*
 * Base class for screen tests. After each test it clears the app's shared Volley queue by
 * reflection on a private static field of XTravel.
 */
package com.zenrotro.xtravel;

import com.android.volley.RequestQueue;

import org.junit.After;

import java.lang.reflect.Field;

/** A test of the app's screens against the backend stand-in. */
public abstract class AppTest {

    /** The replies still due to the test's screens are cancelled and its queue is dropped, so none reaches the next test's application. */
    @After
    public void dropRequests() throws ReflectiveOperationException {
        Field field = XTravel.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(null);
        if (queue != null) {
            // The filter accepts every request. Stopping the queue ends its dispatch threads, and
            // the null field leaves no old queue behind.
            queue.cancelAll(request -> true);
            queue.stop();
            field.set(null, null);
        }
    }
}
