package com.fl.image.browse.provider;

/** One chat album photo: value is a local file path or an image URL. */
public class KeyValueModel {
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
