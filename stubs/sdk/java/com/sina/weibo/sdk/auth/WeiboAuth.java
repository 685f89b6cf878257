// Stand-in for the Sina Weibo SDK's WeiboAuth: holds the app's sign-in settings; no Weibo service is reached.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    /**
     * Keeps none of its arguments.
     */
    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
