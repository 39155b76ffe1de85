/*
 * Pairs a user id with a VIP flag, both strings. The accessors are spelled getuId and getisVip.
 */
package com.pelbevio.model;

public class UserVip {
	private String uId;
	private String isVip;

	public UserVip() {
	}

	public String getuId() {
		return uId;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	public String getisVip() {
		return isVip;
	}

	public void setisVip(String isVip) {
		this.isVip = isVip;
	}
}
