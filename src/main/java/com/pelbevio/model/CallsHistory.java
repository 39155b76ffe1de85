/*
 * Holds one call record with id, icon, title, type and the time in callDt, all as strings. Nothing
 * here parses callDt or callType, so ordering by time or checking the type depends on the format
 * the caller stores.
 */
package com.pelbevio.model;

public class CallsHistory {
	private String callId;
	private String callIcon;
	private String callTitle;
	private String callType;
	private String callDt;

	public CallsHistory() {
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getCallIcon() {
		return callIcon;
	}

	public void setCallIcon(String callIcon) {
		this.callIcon = callIcon;
	}

	public String getCallTitle() {
		return callTitle;
	}

	public void setCallTitle(String callTitle) {
		this.callTitle = callTitle;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public String getCallDt() {
		return callDt;
	}

	public void setCallDt(String callDt) {
		this.callDt = callDt;
	}
}
