/*
 * Checks phone numbers and passwords against fixed patterns. matches() requires the whole string
 * to fit, and null always fails.
 */
package com.zenrotro.xtravel.util;

import java.util.regex.Pattern;

public class RegularExpressionUtil {

    /** Mainland mobile numbers: 11 digits starting 13 to 19. */
    private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /** 6 to 20 letters or digits. */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,20}$");

    public static boolean isCellphone(String phone) {
        return phone != null && CELLPHONE.matcher(phone).matches();
    }

    public static boolean isPassword(String password) {
        // Any other character, such as a space or a symbol, fails: "abc12!" is rejected and
        // "abc123" is accepted.
        return password != null && PASSWORD.matcher(password).matches();
    }
}
