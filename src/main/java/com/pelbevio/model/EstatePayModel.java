/*
 * Holds one estate listing row with every value, ids, price and money included, as a string,
 * filled by setters after the no-argument constructor. Accessor names do not always match the
 * field case. mh_Money is reached through getMH_Money and setMH_Money, and hm_Id through setHM_Id,
 * so any code matching names to fields must use these exact spellings. Because numbers stay
 * strings, an empty or non-numeric value passes through unchanged until a caller parses it.
 */
package com.pelbevio.model;

public class EstatePayModel {
	private String h_Id;
	private String h_Name;
	private String h_Type;
	private String hm_Id;
	private String mh_Money;
	private String h_Address;
	private String h_Price;
	private String h_Icon_Path;
	private String h_has_hui;
	private String h_has_yong;
	private String h_area;

	public EstatePayModel() {
	}

	public String getH_Id() {
		return h_Id;
	}

	public void setH_Id(String h_Id) {
		this.h_Id = h_Id;
	}

	public String getH_Name() {
		return h_Name;
	}

	public void setH_Name(String h_Name) {
		this.h_Name = h_Name;
	}

	public String getH_Type() {
		return h_Type;
	}

	public void setH_Type(String h_Type) {
		this.h_Type = h_Type;
	}

	public void setHM_Id(String hm_Id) {
		this.hm_Id = hm_Id;
	}

	public String getMH_Money() {
		return mh_Money;
	}

	public void setMH_Money(String mh_Money) {
		this.mh_Money = mh_Money;
	}

	public String getH_Address() {
		return h_Address;
	}

	public void setH_Address(String h_Address) {
		this.h_Address = h_Address;
	}

	public void setH_Price(String h_Price) {
		this.h_Price = h_Price;
	}

	public String getH_Icon_Path() {
		return h_Icon_Path;
	}

	public void setH_Icon_Path(String h_Icon_Path) {
		this.h_Icon_Path = h_Icon_Path;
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

	public String getH_area() {
		return h_area;
	}

	public void setH_area(String h_area) {
		this.h_area = h_area;
	}
}
