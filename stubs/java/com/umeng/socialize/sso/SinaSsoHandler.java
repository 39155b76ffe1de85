// Stand-in for the Umeng social SDK (not available here): SSO handler type, no sign-in.
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
}
