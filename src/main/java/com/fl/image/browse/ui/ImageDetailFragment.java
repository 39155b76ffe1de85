package com.fl.image.browse.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fl.image.browse.util.ImageWorker;
import com.pelbevio.R;
import com.pelbevio.chat.ChatAlbumBrowseActivity;

/** One page of the full-size image pagers: loads its URL or path with the activity's ImageWorker. */
public class ImageDetailFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "resId";
	private String mImageUrl;
	private ImageView mImageView;

	public static ImageDetailFragment newInstance(String imageUrl) {
		return withUrl(new ImageDetailFragment(), imageUrl);
	}

	protected static <F extends ImageDetailFragment> F withUrl(F f, String imageUrl) {
		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imageUrl);
		f.setArguments(args);
		return f;
	}

	public ImageDetailFragment() {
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
		worker().loadImage(mImageUrl, mImageView);
	}

	/** The image loader of the activity that shows the pager. */
	protected ImageWorker worker() {
		return getActivity() instanceof ChatAlbumBrowseActivity
				? ((ChatAlbumBrowseActivity) getActivity()).getImageWorker()
				: ((ImageDetailActivity) getActivity()).getImageWorker();
	}

	/** Stops the page's pending load and drops its image (the pager calls this on destroyItem). */
	public void cancelWork() {
		if (mImageView != null) {
			ImageWorker.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
			mImageView = null;
		}
	}
}
