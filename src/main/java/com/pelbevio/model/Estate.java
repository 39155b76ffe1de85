/*
 * Carries one estate: id and name, status, price and type text, an address with latitude and
 * longitude as doubles, description strings, a favourite flag, and nested lists of User and Album
 * entries. Each field is set independently. Price, area and money figures are strings, so any
 * arithmetic or comparison needs parsing by the caller first. Both lists are stored and returned
 * by reference, so changes made through getUsers or getAlbums alter this estate.
 */
package com.pelbevio.model;

import java.util.List;

public class Estate {
	private int estateID;
	private String estateName;
	private String status;
	private String currentPrice;
	private String type;
	private String address;
	/**
	 * Latitude and longitude default to 0.0 when never set, so an unset location reads as 0,0 and
	 * cannot be told apart from a real 0,0 by value alone.
	 */
	private double latitude;
	private double longitude;
	private String thumbUrl;
	private String estatephone;
	private String saleNews;
	private String introduction;
	private String nearTraffic;
	/**
	 * Primitive, so it is false when unset. Its accessors keep the Is prefix, as getIsFav and
	 * setIsFav.
	 */
	private boolean isFav;
	private String h_discount_text;
	private String h_area;
	private String h_has_yong;
	private String h_has_hui;
	private String mh_money;
	/**
	 * Null until setUsers is called, unlike User.messageInfos, which starts as an empty list.
	 */
	private List<User> users;
	/**
	 * Null until setAlbums is called. Each Album here supplies the hp_key that thumbnail addresses
	 * are built from.
	 */
	private List<Album> albums;

	public Estate() {
	}

	public int getEstateID() {
		return estateID;
	}

	public void setEstateID(int estateID) {
		this.estateID = estateID;
	}

	public String getEstateName() {
		return estateName;
	}

	public void setEstateName(String estateName) {
		this.estateName = estateName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(String currentPrice) {
		this.currentPrice = currentPrice;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getEstatephone() {
		return estatephone;
	}

	public void setEstatephone(String estatephone) {
		this.estatephone = estatephone;
	}

	public String getSaleNews() {
		return saleNews;
	}

	public void setSaleNews(String saleNews) {
		this.saleNews = saleNews;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getNearTraffic() {
		return nearTraffic;
	}

	public void setNearTraffic(String nearTraffic) {
		this.nearTraffic = nearTraffic;
	}

	public boolean getIsFav() {
		return isFav;
	}

	public void setIsFav(boolean isFav) {
		this.isFav = isFav;
	}

	public String getH_discount_text() {
		return h_discount_text;
	}

	public void setH_discount_text(String h_discount_text) {
		this.h_discount_text = h_discount_text;
	}

	public String getH_area() {
		return h_area;
	}

	public void setH_area(String h_area) {
		this.h_area = h_area;
	}

	public String getH_has_yong() {
		return h_has_yong;
	}

	public void setH_has_yong(String h_has_yong) {
		this.h_has_yong = h_has_yong;
	}

	public String getH_has_hui() {
		return h_has_hui;
	}

	public void setH_has_hui(String h_has_hui) {
		this.h_has_hui = h_has_hui;
	}

	public String getMh_money() {
		return mh_money;
	}

	public void setMh_money(String mh_money) {
		this.mh_money = mh_money;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public List<Album> getAlbums() {
		return albums;
	}

	public void setAlbums(List<Album> albums) {
		this.albums = albums;
	}
}
