// Stand-in for the Sina Weibo SDK's share factory: hands out a handle that registers without a Weibo app.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

    /**
     * appKey is ignored here.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
        };
    }
}
