/*
 * Pairs an int value with the text shown for it in a selection. An unset value reads 0 and unset
 * text reads null.
 */
package com.pelbevio.model;

public class SelectModel {
	private int selVal;
	private String selText;

	public SelectModel() {
	}

	public int getSelVal() {
		return selVal;
	}

	public void setSelVal(int selVal) {
		this.selVal = selVal;
	}

	public String getSelText() {
		return selText;
	}

	public void setSelText(String selText) {
		this.selText = selText;
	}
}
