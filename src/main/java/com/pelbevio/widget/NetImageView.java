/*
 * A composite view that shows a remote image in an inner ImageView, with a bottom mark and a
 * top-right badge from the image_right_bottom layout. loadImage first asks NetImageViewCache for
 * the URL. On a hit, it shows the cached bitmap at once. On a miss, it shows a default resource
 * and starts NetImageDownLoad. The inner ImageView's tag holds the URL most recently requested,
 * and the download applies and caches its bitmap only if that tag still matches. scaleType picks
 * the sizing rule, and isChacheTofile is passed to the cache on put.
 */
package com.pelbevio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelbevio.R;
import com.pelbevio.chat.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

public class NetImageView  extends LinearLayout {
	public ImageView img;
	public RelativeLayout bgLayout;
	private ImageView mark;
	public BadgeView mark_top_right;
	/**
	 * Passed as the third argument to NetImageViewCache.put for each download applied after it is
	 * set.
	 */
	private Boolean isChacheTofile = true;
	private Boolean mMarkVisiblity;
	public Integer scaleType = 0;//0代表拉伸 1代表等比例缩放
	public NetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.image_right_bottom, this,true);
		img = (ImageView)view.findViewById(R.id.image_1);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		mark = (ImageView) view.findViewById(R.id.img_mark);
		mark_top_right = (BadgeView) view.findViewById(R.id.img_mark_top_right);
		// Reads the first attribute of the img_mark styleable, defaulting to false.
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.img_mark);
		mMarkVisiblity = a.getBoolean(0, false);
		// The badge starts hidden in this constructor. The single-argument constructor neither
		// hides it nor reads attributes.
		mark_top_right.setVisibility(View.GONE);
	}
	public void setMarkVisiblity(Boolean markVisiblity){		
		if (markVisiblity) {
			mark.setVisibility(View.VISIBLE);
		}else {
			mark.setVisibility(View.GONE);
		}
	}
	public void setMarkTopRightVisiblity(Boolean markVisiblity){
		if (markVisiblity) {
			mark_top_right.setVisibility(View.VISIBLE);
		}else {
			mark_top_right.setVisibility(View.GONE);
		}
	}
	/**
	 * Returns its own argument and reads no field of the view.
	 */
	public Boolean getMarkVisiblity(Boolean markVisiblity){
		return markVisiblity;
	}
	public NetImageView(Context paramContext) {
		super(paramContext);
		View view = LayoutInflater.from(paramContext).inflate(R.layout.image_right_bottom, this,true);
		img = (ImageView)view.findViewById(R.id.image_1);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		mark = (ImageView) view.findViewById(R.id.img_mark);
		mark_top_right = (BadgeView) view.findViewById(R.id.img_mark_top_right);
	}

	public void setImageUrl(String url,int defaultResouseID) {
		loadImage(url,defaultResouseID);
	}

	public void setImageBitmap(Bitmap bm) {
		img.setImageBitmap(bm);
	}

	public void setScaleType(ImageView.ScaleType type) {
		img.setScaleType(type);
	}

	/**
	 * Builds a file URI from the local path, so no cache or download is involved.
	 */
	public void setImageBitmap(String path) {
		img.setImageURI(Uri.fromFile(new File(path)));
	}

	private void loadImage(String url,int defaultResouseID) {
		// A null or empty URL shows only the default resource and leaves the tag as it was.
		if (("").equals(url)||url==null) {
			img.setImageResource(defaultResouseID);
		}else {
			// Marks the URL as the latest request, so a slower download for an earlier URL is
			// dropped in onPostExecute.
			img.setTag(url);
			// On a cache miss, the placeholder is shown stretched while the download runs.
			if (!NetImageViewCache.getInstance().isBitmapExit(url)) {
				img.setBackgroundResource(0);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				img.setImageResource(defaultResouseID);
			}
			if (NetImageViewCache.getInstance().isBitmapExit(url)) {
				if(url.equals(img.getTag())){
					Bitmap value =NetImageViewCache.getInstance().get(url);
					img.setBackgroundResource(0);
					ViewGroup.LayoutParams para = img.getLayoutParams();
					para.width = LayoutParams.MATCH_PARENT;
					if (scaleType == 1) {
						// Keeps the aspect ratio at full screen width using integer math. Example:
						// a 400x300 bitmap with SCREEN_WIDTH 1080 gives 300*1080/400 = 810.
						para.height = value.getHeight()*GlobalData.SCREEN_WIDTH/value.getWidth();
						img.setLayoutParams(new RelativeLayout.LayoutParams(GlobalData.SCREEN_WIDTH, para.height));
					}else {
						para.height = LayoutParams.MATCH_PARENT;
						img.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					img.setLayoutParams(para);
					img.setImageBitmap(value);
				}
			}else {
				// If the executor rejects the task, the exception is swallowed and the placeholder
				// stays.
				try {
					new NetImageDownLoad().execute(url);
				} catch (RejectedExecutionException e) {
				}catch (Exception e) {
					
				}
			}
		}
	}

	/**
	 * Fetches and decodes the image off the UI thread, then applies and caches it on the UI
	 * thread.
	 */
	private class NetImageDownLoad extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Kept so that onPostExecute can compare the downloaded URL with the view's current tag.
		 */
		private String strUrl = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			URL url = null;
			InputStream stream = null;
			try {
				strUrl = params[0];
				url = new URL(params[0]);
				stream = (InputStream) url.getContent();
				// A stream that cannot be decoded gives a null drawable, and so a null bitmap. URL
				// and IO failures also end in null.
				Drawable drawable = Drawable.createFromStream(stream, "src");
				BitmapDrawable bmpD = (BitmapDrawable) drawable;
				if (bmpD != null) {
					bmp = bmpD.getBitmap();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result keeps the placeholder and caches nothing, so the next loadImage for
			// this URL tries again.
			if (result != null) {
				// A different tag means the view now wants another URL, so this bitmap is neither
				// shown nor cached.
				if(strUrl.equals(img.getTag())){
					img.setImageBitmap(result);
					
					ViewGroup.LayoutParams para = img.getLayoutParams();
					para.width = LayoutParams.MATCH_PARENT;
					if (scaleType == 1) {
						para.height = result.getHeight()*GlobalData.SCREEN_WIDTH/result.getWidth();
					}else {
						para.height = LayoutParams.MATCH_PARENT;
						img.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					img.setLayoutParams(para);
					// Caching happens only after display, so only bitmaps that reached the screen
					// enter the cache.
					NetImageViewCache.getInstance().put(strUrl, result,isChacheTofile);
				}
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	@SuppressWarnings("unused")
	private byte[] getBytesFromStream(InputStream inputStream) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] returnData = null;
		byte[] b = new byte[1024];
		int len = 0;
		while (len != -1) {
			try {
				len = inputStream.read(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (len != -1) {
				baos.write(b, 0, len);
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		returnData = baos.toByteArray();
		return returnData;

	}
	/**
	 * Affects only the cache calls made by downloads that finish after this call.
	 */
	public void setisChacheTofile(Boolean isChacheTofile){
		this.isChacheTofile = isChacheTofile;
	}
}
