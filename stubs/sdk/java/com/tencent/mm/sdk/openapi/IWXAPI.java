// Stand-in for the WeChat SDK's API handle (made by WXAPIFactory); no WeChat app is reached.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    void unregisterApp();

    boolean sendReq(BaseReq req);
}
