// Stand-in for the Sina Weibo SDK's single sign-on. Instead of asking the Weibo app, authorize() answers
// "cancelled" unless a test has set a grant with setGrant(Bundle); then it completes with that grant.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

    private static volatile Bundle grant;

    public SsoHandler(Activity activity, WeiboAuth auth) {
    }

    /** Test hook: the values the next sign-ins complete with; null (the default) means the user cancels. */
    public static void setGrant(Bundle values) {
        grant = values;
    }

    /**
     * Calls the listener before returning; with the SDK the answer comes only after the Weibo app
     * hands back.
     */
    public void authorize(WeiboAuthListener listener) {
        Bundle values = grant;
        if (values == null) {
            listener.onCancel();
        } else {
            listener.onComplete(new Bundle(values));
        }
    }

    /** authorize() has already answered; nothing comes back through the activity result. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
