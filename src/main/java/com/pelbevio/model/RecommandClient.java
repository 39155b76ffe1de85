/*
 * Holds one recommended client: name, phone number, a status and a progress status, all strings
 * set one by one. Neither status is parsed or limited here, so the allowed values come from
 * whoever fills the object.
 */
package com.pelbevio.model;

public class RecommandClient {
	private String rc_Name;
	private String rc_Phone;
	private String rc_Status;
	private String rc_Progress_Status;

	public RecommandClient() {
	}

	public String getRc_Name() {
		return rc_Name;
	}

	public void setRc_Name(String rc_Name) {
		this.rc_Name = rc_Name;
	}

	public String getRc_Phone() {
		return rc_Phone;
	}

	public void setRc_Phone(String rc_Phone) {
		this.rc_Phone = rc_Phone;
	}

	public String getRc_Status() {
		return rc_Status;
	}

	public void setRc_Status(String rc_Status) {
		this.rc_Status = rc_Status;
	}

	public String getRc_Progress_Status() {
		return rc_Progress_Status;
	}

	public void setRc_Progress_Status(String rc_Progress_Status) {
		this.rc_Progress_Status = rc_Progress_Status;
	}
}
