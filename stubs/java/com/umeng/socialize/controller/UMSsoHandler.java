// Stand-in for the Umeng social SDK (not available here): SSO sign-in handler; no SSO runs here, so a result has nothing to finish.
package com.umeng.socialize.controller;

import android.content.Intent;

public abstract class UMSsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
