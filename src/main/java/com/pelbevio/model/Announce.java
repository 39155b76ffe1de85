/*
 * Mutable holder for one announcement. It has an int id and strings for title, content, houseID,
 * imageKey, vipUId, displayAtTop and status, all filled through setters after the no-argument
 * constructor. Fields stay null, or 0 for id, until set, and no value is checked or parsed here.
 */
package com.pelbevio.model;

public class Announce {
	private int id;
	private String title;
	private String content;
	private String houseID;
	private String imageKey;
	private String vipUId;
	private String displayAtTop;
	private String status;

	public Announce() {
	}

	/**
	 * The accessors are spelled getID and setID, in capitals, over the lowercase field id.
	 */
	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHouseID() {
		return houseID;
	}

	public void setHouseID(String houseID) {
		this.houseID = houseID;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}

	public String getVipUId() {
		return vipUId;
	}

	public void setVipUId(String vipUId) {
		this.vipUId = vipUId;
	}

	public void setDisplayAtTop(String displayAtTop) {
		this.displayAtTop = displayAtTop;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
