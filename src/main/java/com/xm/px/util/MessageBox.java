/*
 * Shows short Toast messages, but skips them when the given context is an Activity that is already
 * finishing. alert forwards to toast after turning the message into a String.
 */
package com.xm.px.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class MessageBox {
	
	public static void alert(Context context, CharSequence msg) {
		if (context instanceof Activity) {
			Activity act = (Activity) context;
			if (!act.isFinishing()) {
				toast(context, String.valueOf(msg));
			}
		} else {
			toast(context, String.valueOf(msg));
		}
	}

	public static void alert(Activity context, int msg) {
		// getText may return styled text, and alert's String.valueOf flattens it to plain
		// characters.
		alert(context, context.getText(msg));
	}
	
	/**
	 * 直接弹出Toast类型提示.
	 */
	public static void toast(Context context, CharSequence text) {
		if (context instanceof Activity) {
			Activity act = (Activity) context;
			if (!act.isFinishing()) {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 弹出Toast类型提示.
	 */
	public static void toast(Context context, int resId) {
		toast(context, context.getString(resId));
	}
}
