/*
 * Checks an email address against a simple local@domain pattern whose domain needs at least one
 * dot; null is rejected.
 */
package com.pelbevio.common;

import java.util.regex.Pattern;

public class Validate {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}
}
