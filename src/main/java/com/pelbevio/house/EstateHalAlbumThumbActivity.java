/*
 * Shows EsatateHalAlbumThumbFragment as the whole content of a title-less activity.
 */
package com.pelbevio.house;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

public class EstateHalAlbumThumbActivity extends FragmentActivity {
	private static final String TAG = "ImageGridActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the activity is recreated, the fragment manager restores the tagged fragment, so
		// this check stops a second copy from being stacked on top.
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, new EsatateHalAlbumThumbFragment(), TAG);
			ft.commit();
		}
	}

}
