// Stand-in for the WeChat SDK's factory. Its IWXAPI sends nothing to WeChat: it records the last
// SendMessageToWX.Req sent, which a test reads with getLastRequest().
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    private static volatile SendMessageToWX.Req lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public void unregisterApp() {
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof SendMessageToWX.Req) {
                    lastRequest = (SendMessageToWX.Req) req;
                }
                return true;
            }
        };
    }

    /** Test hook: the last share request sent, or null. */
    public static SendMessageToWX.Req getLastRequest() {
        return lastRequest;
    }
}
