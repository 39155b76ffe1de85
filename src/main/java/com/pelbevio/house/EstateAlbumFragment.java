package com.pelbevio.house;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fl.image.browse.util.ImageWorker;
import com.pelbevio.R;

/**
 * 楼盘相册的一页大图，由 EstateAlbumActivity 的 ImageFetcher 加载
 */
public class EstateAlbumFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "resId";
	private String mImageUrl;
	private ImageView mImageView;

	public static EstateAlbumFragment newInstance(String imageUrl) {
		final EstateAlbumFragment f = new EstateAlbumFragment();
		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imageUrl);
		f.setArguments(args);
		return f;
	}

	public EstateAlbumFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.imageView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((EstateAlbumActivity) getActivity()).getImageFetcher().loadImage(mImageUrl, mImageView);
	}

	public void cancelWork() {
		if (mImageView != null) {
			ImageWorker.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
			mImageView = null;
		}
	}
}
