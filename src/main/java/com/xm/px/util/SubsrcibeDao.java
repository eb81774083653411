/*
 * Records a subscription (type id and time) in PhoneDAO's shared "subscribe" table.
 */
package com.xm.px.util;

import android.content.ContentValues;
import android.content.Context;

/**
 * 本地记下的订阅（类型 id 和订阅时间）
 */
public class SubsrcibeDao {

    public static void addSubsrcibe(Context context, String typeId, String time) {
        ContentValues values = new ContentValues();
        values.put("typeId", typeId);
        values.put("time", time);
        // Each call inserts a new row; earlier rows for the same typeId are kept.
        PhoneDAO.getDB(context).insert("subscribe", null, values);
    }
}
