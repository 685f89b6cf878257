// Stand-in for the Sina Weibo SDK's status posting. Instead of posting to Weibo it records the last
// status and picture, which a test reads with getLastStatus() and getLastPic().
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class StatusesAPI {

    private static volatile String lastStatus;
    private static volatile Bitmap lastPic;

    /**
     * The token is neither kept nor checked.
     */
    public StatusesAPI(Oauth2AccessToken token) {
    }

    public void upload(String status, Bitmap pic) {
        lastStatus = status;
        lastPic = pic;
    }

    /** Test hook: the text of the last post. */
    public static String getLastStatus() {
        return lastStatus;
    }

    /** Test hook: the picture of the last post. */
    public static Bitmap getLastPic() {
        return lastPic;
    }
}
