// Stand-in for Umeng feedback (not available here): no feedback server, nothing to sync (the app's feedback goes through its chat).
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}
}
