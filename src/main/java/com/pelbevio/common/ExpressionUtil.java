/*
 * Builds two flat arrays at class load by joining the five per-page code and path arrays of
 * ExpressionRes in page order, so index i pairs across both arrays as long as each page's two
 * arrays have equal length.
 */
package com.pelbevio.common;

import com.pelbevio.chat.Expression.ExpressionRes;

/**
 * 表情编码与assets图片路径，5页合为一个数组
 */
public class ExpressionUtil {

	public static final String[] EXP_CODE_ARRAY = join(ExpressionRes.EXP_CODE_ARRAY1, ExpressionRes.EXP_CODE_ARRAY2,
			ExpressionRes.EXP_CODE_ARRAY3, ExpressionRes.EXP_CODE_ARRAY4, ExpressionRes.EXP_CODE_ARRAY5);
	public static final String[] EXP_PATH_ARRAY = join(ExpressionRes.EXP_PATH_ARRAY1, ExpressionRes.EXP_PATH_ARRAY2,
			ExpressionRes.EXP_PATH_ARRAY3, ExpressionRes.EXP_PATH_ARRAY4, ExpressionRes.EXP_PATH_ARRAY5);

	/**
	 * Two passes: sum the lengths, then copy each array at the running offset; pages of 3 and 2
	 * land at offsets 0 and 3 of a 5-slot array.
	 */
	private static String[] join(String[]... arrays) {
		int n = 0;
		for (String[] a : arrays) {
			n += a.length;
		}
		String[] all = new String[n];
		n = 0;
		for (String[] a : arrays) {
			System.arraycopy(a, 0, all, n, a.length);
			n += a.length;
		}
		return all;
	}
}
