/*
 * Forwards signing to XTravel.sign, so code outside XTravel can sign content with a private key.
 */
package com.zenrotro.xtravel.util;

import com.zenrotro.xtravel.XTravel;

public class SignUtils {

    /** Same signature as {@link XTravel#sign(String, String)}, which holds the implementation. */
    public static String sign(String content, String privateKey) {
        return XTravel.sign(content, privateKey);
    }
}
