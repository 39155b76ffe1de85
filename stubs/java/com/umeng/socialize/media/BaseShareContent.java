// Stand-in for the Umeng social SDK (not available here): a WeChat share's text and title (the share sheet sends the service's text).
package com.umeng.socialize.media;

public abstract class BaseShareContent {
	protected BaseShareContent(UMImage image) {
	}

	public void setShareContent(String shareContent) {
	}

	public void setTitle(String title) {
	}
}
