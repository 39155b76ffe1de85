// Stand-in for the Umeng social SDK (not available here): an image to share, by URL (the share sheet sends text only).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public UMImage(Context context, String url) {
	}
}
