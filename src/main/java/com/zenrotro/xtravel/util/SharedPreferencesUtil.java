/*
 * Writes an object with Java serialization into a private preferences file, one Base64 line per
 * key, and reads it back the same way. Both sides log and swallow failures, so a failed write
 * leaves the earlier value in place and a failed read gives null.
 */
package com.zenrotro.xtravel.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores a Serializable object in a SharedPreferences file as Base64 text.
 */
public class SharedPreferencesUtil {

    public static void putPreferences(Context context, String prefName, String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // For an object that cannot be serialized, writeObject throws
            // NotSerializableException, which is an IOException, so nothing is stored.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // apply updates the in-memory preferences at once and writes the file in the
            // background.
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
                    .putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            LogUtils.LOGE(SharedPreferencesUtil.class, "cannot store " + key, e);
        }
    }

    /** The stored object, or null when nothing (readable) is stored under the key. */
    public static Object getPreferences(Context context, String prefName, String key) {
        String stored = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            LogUtils.LOGE(SharedPreferencesUtil.class, "cannot read " + key, e);
            return null;
        }
    }
}
