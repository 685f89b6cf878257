/*
 * Turns each push broadcast into a stored, unread message. The payload bytes are decoded as UTF-8
 * and parsed as JSON, and four fields are copied into ContentValues and inserted through the
 * content resolver at SMSProvider.SMS_URI. Only after the insert does it notify the static
 * listener on XTravel and the open MessageActivity, so both see a store that already holds the new
 * row. A missing payload or unparsable JSON ends the call with nothing stored and nobody notified.
 */
package com.zenrotro.xtravel.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.provider.SMSProvider;
import com.zenrotro.xtravel.ui.MessageActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the Getui push messages (action com.igexin.sdk.action.MESSAGE, registered in the
 * manifest). The extra "payload" is UTF-8 JSON {msg_id, title, message, time}: msg_id is the order
 * the message is about (MessageActivity opens OrderInfoActivity with it), time is in unix seconds
 * and is stored as the text MessageActivity shows. The message is stored unread, then the drawer's
 * unread dot and an open message screen are updated.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] payload = intent.getByteArrayExtra("payload");
        if (payload == null) {
            return;
        }
        JSONObject object;
        try {
            object = new JSONObject(new String(payload, Charset.forName("UTF-8")));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        ContentValues values = new ContentValues();
        // optString and optLong do not throw on a missing key, so a payload that lacks fields is
        // still stored, with default values.
        values.put("msg_id", object.optString("msg_id"));
        values.put("title", object.optString("title"));
        values.put("message", object.optString("message"));
        // Seconds are turned into milliseconds for Date: 1500000000 becomes 1500000000000 ms. The
        // format sets no time zone, so the device's default zone applies. A missing time reads as
        // 0, which is the epoch.
        values.put("time", timeFormat.format(new Date(object.optLong("time") * 1000)));
        values.put("is_read", "false");
        context.getContentResolver().insert(SMSProvider.SMS_URI, values);

        // The listener is a static field and stays null until something registers one. onReceive
        // carries no data, so the listener has to read the store itself.
        if (XTravel.receiveMsgListener != null) {
            XTravel.receiveMsgListener.onReceive();
        }
        // The screen marks everything read when it reloads, as when it opens.
        if (MessageActivity.instance != null) {
            MessageActivity.instance.updateMsg();
        }
    }
}
