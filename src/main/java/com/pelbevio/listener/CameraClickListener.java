package com.pelbevio.listener;

import java.io.File;
import java.util.Date;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.pelbevio.chat.ChatActivity;
import com.pelbevio.common.FLFile;
import com.pelbevio.common.LHTConstant;
import com.pelbevio.util.DateTimeUtil;

/** Opens the camera; the result comes back to the activity as REQUEST_CODE_CAMERA. */
public class CameraClickListener implements View.OnClickListener {
	private Activity activity;
	/** true: the camera writes the full photo to a file whose path ChatActivity gets */
	private boolean toFile;

	public CameraClickListener(Activity activity, boolean toFile) {
		this.activity = activity;
		this.toFile = toFile;
	}

	@Override
	public void onClick(View v) {
		jumpToTakePicture(activity);
	}

	public void jumpToTakePicture(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (toFile) {
			FLFile.isFolderExists(FLFile.file_path_image);
			File file = new File(FLFile.file_path_image, "pelbevio_"
					+ DateTimeUtil.getShortFormat(new Date()) + ".jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			if (activity instanceof ChatActivity) {
				((ChatActivity) activity).setImagePath(file.getAbsolutePath());
			}
		}
		activity.startActivityForResult(intent, LHTConstant.REQUEST_CODE_CAMERA);
	}
}
