// Stand-in for the Sina Weibo SDK (not available here): an authorization failure (never raised here).
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
