/*
 * Holds one message with sender, recipient, type, content, timestamp and source, all as strings.
 * User keeps a list of these. No field is parsed here, so ordering by datetime and the meaning of
 * type depend on what the caller stores.
 */
package com.pelbevio.model;

public class MessageInfo {
	private String from;
	private String to;
	private String type;
	private String content;
	private String datetime;
	private String source;

	public MessageInfo() {
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
