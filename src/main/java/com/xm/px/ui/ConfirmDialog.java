/*
 * Wraps an AlertDialog titled "提示" that shows the stored message with OK and Cancel buttons. Each
 * showConfirm call builds and shows a new dialog.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.xm.px.R;

/**
 * 确认对话框：点“确定”回调 OnOkClickListener，点“取消”关闭
 */
public class ConfirmDialog {

	public interface OnOkClickListener {
		void onClick(DialogInterface dialog, int which);
	}

	private Activity activity;
	private String message;
	private OnOkClickListener onOkClickListener;

	public ConfirmDialog(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	public void setOnOkClickListener(OnOkClickListener listener) {
		this.onOkClickListener = listener;
	}

	public void showConfirm() {
		// The listener is looked up at click time, so setting it after showConfirm still works.
		// Cancel has no listener and only closes the dialog.
		new AlertDialog.Builder(activity).setTitle("提示").setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onOkClickListener != null) {
							onOkClickListener.onClick(dialog, which);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
