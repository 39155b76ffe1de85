/*
 * Process-wide static context and screen size; the sizes stay 0 until something assigns them.
 */
package com.pelbevio.chat;

import android.content.Context;

public class GlobalData {
	public static Context sContext;
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
}
