/*
 * Reads only resultStatus out of the raw payment answer, by a plain substring search in valueOf.
 */
package com.zenrotro.xtravel.alipay;

/**
 * The answer of a payment: resultStatus={9000};memo={...};result={...}. "9000" means paid, "8000"
 * awaiting confirmation, anything else failed.
 */
public class Result {

    public String resultStatus;

    public Result(String rawResult) {
        // A null answer, or one without the key, leaves resultStatus null.
        resultStatus = valueOf(rawResult, "resultStatus");
    }

    /** The text between "key={" and the next "}", or null when the key is absent. */
    private static String valueOf(String raw, String key) {
        if (raw == null) {
            return null;
        }
        String prefix = key + "={";
        int start = raw.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        // A value with no closing brace runs to the end of the string.
        int end = raw.indexOf('}', start);
        return end < 0 ? raw.substring(start) : raw.substring(start, end);
    }
}
