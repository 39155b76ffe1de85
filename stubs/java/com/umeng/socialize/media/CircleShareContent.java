// Stand-in for the Umeng social SDK (not available here): share content for one WeChat target.
package com.umeng.socialize.media;

public class CircleShareContent extends BaseShareContent {
	public CircleShareContent(UMImage image) {
		super(image);
	}
}
