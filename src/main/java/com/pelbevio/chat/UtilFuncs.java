/*
 * Two static helpers: compression downsamples an image file and overwrites it with a JPEG, and
 * convertToHtml swaps bracketed expression codes for img tags using the ExpressionRes tables.
 */
package com.pelbevio.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilFuncs {
	private static final int MAX_SIDE = 1024;
	/**
	 * Matches a bracketed run with no bracket inside it, so in "[[a]" only "[a]" matches.
	 */
	private static final Pattern EXP_CODE = Pattern.compile("\\[[^\\[\\]]+\\]");

	/**
	 * 压缩图片：长边缩到 1024 以内（再按 scale 缩小），以 JPEG 写回原文件并返回图片
	 */
	public static Bitmap compression(File file, int scale) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// The first pass reads only the dimensions and allocates no pixels.
		BitmapFactory.decodeFile(file.getPath(), opt);
		int sample = 1;
		// Doubles the sample until the long side fits: for 4000x3000, 4000/2 is 2000 and 4000/4 is
		// 1000, so sample is 4.
		while (Math.max(opt.outWidth, opt.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opt.inJustDecodeBounds = false;
		// A scale below 1 is treated as 1; sample 4 with scale 2 asks the decoder for 8.
		opt.inSampleSize = sample * Math.max(scale, 1);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opt);
		if (bitmap == null) {
			return null;
		}
		FileOutputStream out = null;
		try {
			// The original file is overwritten; if writing fails the decoded bitmap is still
			// returned.
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			CLog.e(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					CLog.e(e);
				}
			}
		}
		return bitmap;
	}

	/** 把 "[微笑]" 这样的表情文字换成 assets 里表情图片的 img 标签 */
	public static String convertToHtml(String text) {
		Expression.ExpressionRes res = Expression.ExpressionRes.getInstance();
		res.initExpressionRes();
		Matcher m = EXP_CODE.matcher(text);
		StringBuffer buf = new StringBuffer();
		// Codes that ExpressionRes does not know are kept as they are.
		while (m.find()) {
			String code = m.group();
			String img = res.containsExpCode(code) ? "<img src=\"" + res.getExpressionImg(code) + "\"/>" : code;
			// quoteReplacement keeps $ and \ in the inserted text literal.
			m.appendReplacement(buf, Matcher.quoteReplacement(img));
		}
		m.appendTail(buf);
		return buf.toString();
	}
}
