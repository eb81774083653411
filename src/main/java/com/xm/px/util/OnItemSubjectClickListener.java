/*
 * Click callback carrying the view, group and item ids, and extra arguments.
 */
package com.xm.px.util;

import android.view.View;

public interface OnItemSubjectClickListener {
	
	void onClick(View v, int groupId, int itemId, Object...args);
}
