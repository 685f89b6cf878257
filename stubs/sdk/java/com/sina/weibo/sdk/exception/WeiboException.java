// Stand-in for the Sina Weibo SDK's error type: a plain RuntimeException.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
