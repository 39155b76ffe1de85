/*
 * Only forwards the context and rows to SearchAdapter, so every display and selection rule is
 * inherited from it unchanged.
 */
package com.pelbevio.setting;

import android.content.Context;

import com.pelbevio.house.SearchAdapter;

import java.util.List;
import java.util.Map;

/**
 * 单选列表：与 SearchAdapter 相同（"Name"，"flag" 为 "1" 的行打勾）
 */
public class SelTableAdapter extends SearchAdapter {

	public SelTableAdapter(Context context, List<Map<String, String>> data) {
		super(context, data);
	}
}
