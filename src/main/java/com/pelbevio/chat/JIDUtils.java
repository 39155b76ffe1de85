/*
 * String helpers for account ids of the form uid@DOMAIN/resource.
 */
package com.pelbevio.chat;

/**
 * JID：uid@DOMAIN/resource
 */
public class JIDUtils {
	public static final String DOMAIN = "im.example";

	/** jid、账号或 uid 的 uid 部分 */
	public static String getUid(String jid) {
		String account = getAccountName(jid);
		int at = account.indexOf('@');
		return at < 0 ? account : account.substring(0, at);
	}

	/** 去掉 resource 的账号 */
	public static String getAccountName(String jid) {
		if (jid == null) {
			return "";
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	public static String formatAccount(String uid) {
		return uid + "@" + DOMAIN;
	}
}
