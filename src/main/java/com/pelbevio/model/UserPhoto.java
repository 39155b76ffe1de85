/*
 * Describes one user photo by an int id, a key string and a path string. None of these is checked
 * here, and the id reads 0 until set.
 */
package com.pelbevio.model;

public class UserPhoto {
	private int upID;
	private String upKey;
	private String upPath;

	public UserPhoto() {
	}

	public int getUpID() {
		return upID;
	}

	public void setUpID(int upID) {
		this.upID = upID;
	}

	public String getUpKey() {
		return upKey;
	}

	public void setUpKey(String upKey) {
		this.upKey = upKey;
	}

	public String getUpPath() {
		return upPath;
	}

	public void setUpPath(String upPath) {
		this.upPath = upPath;
	}
}
