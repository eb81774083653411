package com.xm.px.ui;

import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/** 列表行取值的小工具 */
class Rows {

	static String text(HashMap<String, Object> row, String key) {
		return StringUtils.chagneToString(row.get(key));
	}

	/** 时间显示成“3分钟前”这样的形式；接口的时间是毫秒数或 "yyyy-MM-dd HH:mm:ss" */
	static String time(HashMap<String, Object> row, String key) {
		Object v = row.get(key);
		if (v instanceof Long) {
			return PXUtils.parseTime((Long) v);
		}
		return v == null ? "" : PXUtils.parseTime(v.toString());
	}

	/** 头像：行里有 icon 就用它，否则按用户 id 拼 */
	static String icon(HashMap<String, Object> row, String uidKey) {
		String icon = text(row, "icon");
		if (icon.length() == 0 && text(row, uidKey).matches("\\d+")) {
			icon = PXUtils.getHeaderUrl(Long.parseLong(text(row, uidKey)));
		}
		return icon;
	}
}
