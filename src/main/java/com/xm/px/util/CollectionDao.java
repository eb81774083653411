package com.xm.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地收藏：搜索结果里的微课（microId 等）和话题（topicId、topicContent、nickname），记在收藏的用户名下
 */
public class CollectionDao {

    private static final String[] KEYS = {"microId", "courseId", "microCover", "microType", "microTitle",
            "microPrice", "coursePrice", "microLable", "microLecture", "topicId", "topicContent", "nickname", "userId"};

    public static void addCollection(Context context, HashMap<String, Object> data) {
        ContentValues values = new ContentValues();
        for (String key : KEYS) {
            values.put(key, StringUtils.chagneToString(data.get(key)));
        }
        values.put("userId", PXUtils.getUid(context)); // 话题的 userId 是作者
        PhoneDAO.getDB(context).insert("collection", null, values);
    }

    /** @return true 表示该用户还没有收藏这个微课 */
    public static boolean findCollectionByMicroId(Context context, String microId, String uid) {
        return PhoneDAO.queryString(PhoneDAO.getDB(context), "SELECT microId FROM collection WHERE microId = ? AND userId = ?",
                microId, StringUtils.chagneToString(uid)) == null;
    }

    /** 该用户收藏的微课和话题，新收藏的在前 */
    public static ArrayList<HashMap<String, Object>> getCollections(Context context, String uid) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Cursor c = PhoneDAO.getDB(context).rawQuery("SELECT * FROM collection WHERE userId = ? ORDER BY rowid DESC",
                new String[]{StringUtils.chagneToString(uid)});
        while (c.moveToNext()) {
            HashMap<String, Object> row = new HashMap<String, Object>();
            for (String key : KEYS) {
                row.put(key, c.getString(c.getColumnIndex(key)));
            }
            list.add(row);
        }
        c.close();
        return list;
    }
}
