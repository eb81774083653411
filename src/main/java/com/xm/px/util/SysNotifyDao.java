/*
 * Stores four message timestamps per type in PhoneDAO's "notify" table, one row per type.
 * insertNotify replaces that type's row, and getNotify reads it back as a map keyed by the same
 * names.
 */
package com.xm.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息时间：类型 "1" 为已看过的时间，"2" 为最新的时间
 */
public class SysNotifyDao {

    /**
     * The order must match the column order in getNotify's SELECT, since values are read by index.
     */
    private static final String[] KEYS = {"chatTime", "sysMsgTime", "replyTime", "hTime"};

    /** @return 没有记录时返回 null；缺少的时间为 0 */
    public static HashMap<String, Long> getNotify(Context context, String type) {
        Cursor c = PhoneDAO.getDB(context).rawQuery("SELECT chatTime, sysMsgTime, replyTime, hTime FROM notify WHERE type = ?",
                new String[]{type});
        HashMap<String, Long> data = null;
        if (c.moveToFirst()) {
            data = new HashMap<String, Long>();
            for (int i = 0; i < KEYS.length; i++) {
                // A NULL column reads as 0 through getLong.
                data.put(KEYS[i], c.getLong(i));
            }
        }
        c.close();
        return data;
    }

    /** 只取四个时间；map 可能是登录返回的整个 data，值也可能是别的数字类型 */
    public static void insertNotify(Context context, HashMap<String, Long> data, String type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        for (String key : KEYS) {
            // The raw Map view lets values that are not Long be read without a cast error; e.g. an
            // Integer 5 is stored as 5, and anything that is not a Number as 0.
            Object v = ((Map<?, ?>) data).get(key);
            values.put(key, v instanceof Number ? ((Number) v).longValue() : 0L);
        }
        SQLiteDatabase db = PhoneDAO.getDB(context);
        // Deleting before inserting keeps exactly one row per type.
        db.delete("notify", "type = ?", new String[]{type});
        db.insert("notify", null, values);
    }
}
