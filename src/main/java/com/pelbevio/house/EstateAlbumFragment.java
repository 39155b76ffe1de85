/*
 * One full-size page of the estate album, loaded through the ImageFetcher owned by its host
 * activity.
 */
package com.pelbevio.house;

import com.fl.image.browse.ui.ImageDetailFragment;
import com.fl.image.browse.util.ImageWorker;

/**
 * 楼盘相册的一页大图，由 EstateAlbumActivity 的 ImageFetcher 加载
 */
public class EstateAlbumFragment extends ImageDetailFragment {

	public static EstateAlbumFragment newInstance(String imageUrl) {
		return withUrl(new EstateAlbumFragment(), imageUrl);
	}

	@Override
	protected ImageWorker worker() {
		// This cast means the fragment must be attached to an EstateAlbumActivity.
		return ((EstateAlbumActivity) getActivity()).getImageFetcher();
	}
}
