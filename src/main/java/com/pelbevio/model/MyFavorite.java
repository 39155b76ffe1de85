/*
 * Holds one favourite estate entry: an int h_ID plus strings for name, type, address, price,
 * status, icon path, h_has_hui and h_has_yong. ViewHistory extends this class without adding
 * anything, so any field added or renamed here also changes browse history entries. Every string
 * reads null until set.
 */
package com.pelbevio.model;

public class MyFavorite {
	/**
	 * Primitive int, so an entry never given an id reads 0.
	 */
	private int h_ID;
	private String h_NAME;
	private String h_TYPE;
	private String h_ADDRESS;
	private String h_PRICE;
	private String h_STATUS;
	private String h_ICON_PATH;
	private String h_has_hui;
	private String h_has_yong;

	public MyFavorite() {
	}

	public int getH_ID() {
		return h_ID;
	}

	public void setH_ID(int h_ID) {
		this.h_ID = h_ID;
	}

	public String getH_NAME() {
		return h_NAME;
	}

	public void setH_NAME(String h_NAME) {
		this.h_NAME = h_NAME;
	}

	public String getH_TYPE() {
		return h_TYPE;
	}

	public void setH_TYPE(String h_TYPE) {
		this.h_TYPE = h_TYPE;
	}

	public String getH_ADDRESS() {
		return h_ADDRESS;
	}

	public void setH_ADDRESS(String h_ADDRESS) {
		this.h_ADDRESS = h_ADDRESS;
	}

	public String getH_PRICE() {
		return h_PRICE;
	}

	public void setH_PRICE(String h_PRICE) {
		this.h_PRICE = h_PRICE;
	}

	public String getH_STATUS() {
		return h_STATUS;
	}

	public void setH_STATUS(String h_STATUS) {
		this.h_STATUS = h_STATUS;
	}

	public String getH_ICON_PATH() {
		return h_ICON_PATH;
	}

	public void setH_ICON_PATH(String h_ICON_PATH) {
		this.h_ICON_PATH = h_ICON_PATH;
	}

	public String getH_has_hui() {
		return h_has_hui;
	}

	public void setH_has_hui(String h_has_hui) {
		this.h_has_hui = h_has_hui;
	}

	public String getH_has_yong() {
		return h_has_yong;
	}

	public void setH_has_yong(String h_has_yong) {
		this.h_has_yong = h_has_yong;
	}
}
