// Stand-in for the Umeng social SDK (not available here): the share platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN_CIRCLE, SINA, WEIXIN, TENCENT
}
