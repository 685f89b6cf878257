/*
 * Checks three helpers that the account and message screens call. JSONUtils must return the
 * caller's default for any input it cannot read as the requested type. RegularExpressionUtil
 * decides which phone numbers and passwords are accepted. SMSProvider stores, filters, updates and
 * deletes messages through the application's ContentResolver.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zenrotro.xtravel.provider.SMSProvider;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.RegularExpressionUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the account and message screens rest on: JSONUtils, RegularExpressionUtil, SMSProvider. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void jsonUtilsGiveTheDefaultOnBadInput() {
        // Null, empty, non-JSON, a JSON array, an object without the key, and a null value all
        // fall back to the default for both getters.
        for (String bad : new String[]{null, "", "<html>502 Bad Gateway</html>", "[200]", "{}", "{\"status\":null}"}) {
            assertEquals(bad, -1, JSONUtils.getInt(bad, "status", -1));
            assertEquals(bad, "none", JSONUtils.getString(bad, "status", "none"));
        }
        // A non-numeric string and a nested object give the default. A number, or a numeric string
        // with a leading space, gives 200.
        assertEquals(-1, JSONUtils.getInt("{\"status\":\"ok\"}", "status", -1));
        assertEquals(-1, JSONUtils.getInt("{\"status\":{\"code\":200}}", "status", -1));
        assertEquals(200, JSONUtils.getInt("{\"status\":200}", "status", -1));
        assertEquals(200, JSONUtils.getInt("{\"status\":\" 200\"}", "status", -1));
        // getString returns a numeric value as its text.
        assertEquals("10001", JSONUtils.getString("{\"uid\":10001}", "uid", ""));

        // A nested object comes back from getString as JSON text, which can be passed to the
        // getters again; this is how the captcha inside data is read.
        String data = JSONUtils.getString("{\"status\":200,\"data\":{\"phone\":\"13730000001\",\"captcha\":\"123456\"}}", "data", "");
        assertEquals("123456", JSONUtils.getString(data, "captcha", ""));

        JSONArray fallback = new JSONArray();
        assertEquals(2, JSONUtils.getJSONArray("{\"data\":[1,2]}", "data", fallback).length());
        // A string that only looks like an array is not parsed. A value of the wrong kind, or
        // input that is not JSON, returns the very fallback object passed in.
        assertEquals(fallback, JSONUtils.getJSONArray("{\"data\":\"[1,2]\"}", "data", fallback));
        assertEquals(fallback, JSONUtils.getJSONArray("not json", "data", fallback));
        // An array where an object is asked for, and truncated JSON, both give the null default.
        assertNull(JSONUtils.getJSONObject("{\"data\":[1,2]}", "data", null));
        assertNull(JSONUtils.getJSONObject("{\"data\":", "data", null));
    }

    @Test
    public void phoneAndPasswordRules() {
        // Accepted numbers have eleven digits and start with 1. The rejected ones show that a
        // second digit of 2, a length of 10 or 12, a letter, a leading space or a country prefix
        // all fail.
        for (String phone : new String[]{"13800138000", "15912345678", "19912345678"}) {
            assertTrue(phone, RegularExpressionUtil.isCellphone(phone));
        }
        for (String phone : new String[]{null, "", "1373000", "12800138000", "23800138000", "1380013800",
                "138001380001", "1380013800a", " 13800138000", "+8613800138000"}) {
            assertFalse(phone, RegularExpressionUtil.isCellphone(phone));
        }
        // Passwords pass with 6 to 20 letters or digits only. Five and 21 characters fail, and so
        // do a space, an underscore, non-Latin letters and a trailing newline.
        for (String password : new String[]{"abc123", "123456", "ABCdef", "a1234567890123456789"}) {
            assertTrue(password, RegularExpressionUtil.isPassword(password));
        }
        for (String password : new String[]{null, "", "abc12", "a12345678901234567890", "abc 123", "abc_123",
                "密码abc123", "abc123\n"}) {
            assertFalse(password, RegularExpressionUtil.isPassword(password));
        }
    }

    @Test
    public void smsProviderStoresMessages() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each insert returns a row uri with a larger id than the one before. An unfiltered query
        // lists rows in insertion order.
        Uri first = resolver.insert(SMSProvider.SMS_URI, message("1000001", "订单待支付"));
        Uri second = resolver.insert(SMSProvider.SMS_URI, message("1000002", "支付成功"));
        assertTrue(ContentUris.parseId(first) < ContentUris.parseId(second));
        assertEquals(List.of("订单待支付", "支付成功"), titles(resolver.query(SMSProvider.SMS_URI, null, null, null, null)));
        assertEquals(List.of("支付成功"),
                titles(resolver.query(SMSProvider.SMS_URI, null, "msg_id=?", new String[]{"1000002"}, null)));

        ContentValues read = new ContentValues();
        read.put("is_read", "true");
        // Marking the first message read updates exactly one row, so only the second remains under
        // the unread filter.
        assertEquals(1, resolver.update(SMSProvider.SMS_URI, read, "msg_id=?", new String[]{"1000001"}));
        assertEquals(List.of("支付成功"),
                titles(resolver.query(SMSProvider.SMS_URI, null, "is_read=?", new String[]{"false"}, null)));

        // The selection argument is bound as a value, so a quoted string containing OR matches no
        // msg_id and deletes nothing.
        assertEquals(0, resolver.delete(SMSProvider.SMS_URI, "msg_id=?", new String[]{"1' OR '1'='1"}));
        // Deleting by _id with the id parsed from the first uri removes just that row.
        assertEquals(1, resolver.delete(SMSProvider.SMS_URI, "_id=?",
                new String[]{String.valueOf(ContentUris.parseId(first))}));
        assertEquals(List.of("支付成功"), titles(resolver.query(SMSProvider.SMS_URI, null, null, null, null)));
    }

    /**
     * Builds one unread message row whose title and message are the same text, with a fixed time.
     */
    private static ContentValues message(String orderId, String title) {
        ContentValues values = new ContentValues();
        values.put("msg_id", orderId);
        values.put("title", title);
        values.put("message", title);
        values.put("time", "2024-05-01 10:00");
        values.put("is_read", "false");
        return values;
    }

    /**
     * Collects the title column in cursor order. The cursor is always closed, even when
     * getColumnIndexOrThrow throws because the column is missing.
     */
    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            }
        } finally {
            cursor.close();
        }
        return titles;
    }
}
