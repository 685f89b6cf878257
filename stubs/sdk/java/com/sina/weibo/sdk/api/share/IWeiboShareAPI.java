// Stand-in for the Sina Weibo SDK's share API handle (posting goes through StatusesAPI).
package com.sina.weibo.sdk.api.share;

/**
 * Has no methods, unlike the SDK's interface.
 */
public interface IWeiboShareAPI {
}
