// Stand-in for the Sina Weibo SDK (not available here): an authorization page error (never raised here).
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
}
