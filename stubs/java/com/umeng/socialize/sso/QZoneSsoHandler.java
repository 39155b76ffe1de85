// Stand-in for the Umeng social SDK (not available here): SSO handler type, no sign-in.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.controller.UMSsoHandler;

public class QZoneSsoHandler extends UMSsoHandler {
	public QZoneSsoHandler(Activity activity) {
	}
}
