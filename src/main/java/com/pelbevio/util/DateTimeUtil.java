/*
 * Formats a date as a compact fourteen-digit timestamp, fixed to Locale.US so the output does not
 * depend on the device locale.
 */
package com.pelbevio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

	/** yyyyMMddHHmmss, usable in file names */
	public static String getShortFormat(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
	}
}
