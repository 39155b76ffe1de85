/*
 * Smack PacketExtension for building an arbitrary XML element tree: one element name, an optional
 * namespace, at most one attribute, optional text and nested children. toXML serializes the tree
 * recursively.
 */
package com.pelbevio.chat;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用的 XML 元素：可带一个属性、文本和子元素；空字符串表示没有
 */
public class CommonPacketExtension implements PacketExtension {
	private final String mElement;
	private final String mNamespace;
	private final String mAttrName;
	private final String mAttrValue;
	private String mText = "";
	private final List<CommonPacketExtension> mChildren = new ArrayList<CommonPacketExtension>();

	public CommonPacketExtension(String element, String namespace, String attrName, String attrValue) {
		mElement = element;
		mNamespace = namespace;
		mAttrName = attrName;
		mAttrValue = attrValue;
	}

	public void setText(String text) {
		mText = text;
	}

	public void appendChild(CommonPacketExtension child) {
		mChildren.add(child);
	}

	@Override
	public String getElementName() {
		return mElement;
	}

	@Override
	public String getNamespace() {
		return mNamespace;
	}

	@Override
	public String toXML() {
		// Example: element "x" with no namespace, attribute type="a" and text "hi" yields <x
		// type="a">hi</x>. The namespace, attribute value and text are XML-escaped, while element
		// and attribute names are written as given.
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(mElement);
		if (!TextUtils.isEmpty(mNamespace)) {
			buf.append(" xmlns=\"").append(StringUtils.escapeForXML(mNamespace)).append('"');
		}
		if (!TextUtils.isEmpty(mAttrName)) {
			buf.append(' ').append(mAttrName).append("=\"").append(StringUtils.escapeForXML(mAttrValue)).append('"');
		}
		buf.append('>');
		if (!TextUtils.isEmpty(mText)) {
			buf.append(StringUtils.escapeForXML(mText));
		}
		// Children follow the text, in the order they were appended.
		for (CommonPacketExtension child : mChildren) {
			buf.append(child.toXML());
		}
		// The element is always closed with an end tag and never self-closed, even when it has no
		// content.
		buf.append("</").append(mElement).append('>');
		return buf.toString();
	}
}
