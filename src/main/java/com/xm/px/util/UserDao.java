/*
 * Keeps the logged-in user and the chosen city in single-row SQLite tables reached through
 * PhoneDAO.getDB. insertUser and insertCity clear their table before inserting, so each table
 * holds at most one row. The LIMIT 1 reads in getCurrentUser and findCity, and the WHERE-less
 * update in the first updateUser, all rely on that. toValues turns the login result map into
 * columns and is shared by the insert and the full update. The two array-based updates change only
 * a subset of columns for a given user_id.
 */
package com.xm.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * 当前登录用户（只存一行）和所选城市
 */
public class UserDao {

    /** @return 没有用户时返回 null */
    public static HashMap<String, String> getCurrentUser(Context context) {
        // Every column of the first row is copied as a string keyed by its column name, so callers
        // read values such as "user_id" straight from the map.
        Cursor c = PhoneDAO.getDB(context).rawQuery("SELECT * FROM user LIMIT 1", null);
        HashMap<String, String> user = null;
        if (c.moveToFirst()) {
            user = new HashMap<String, String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                user.put(c.getColumnName(i), c.getString(i));
            }
        }
        // The cursor is closed on both paths, before the map or null is returned.
        c.close();
        return user;
    }

    public static String getuid(Context context) {
        HashMap<String, String> user = getCurrentUser(context);
        // Returns null when the user table is empty.
        return user == null ? null : user.get("user_id");
    }

    /** 登录返回的结果（加上 "psw"）转成用户表的列 */
    private static ContentValues toValues(HashMap<String, Object> result, String bindType, String isBindCreate) {
        ContentValues values = new ContentValues();
        // Each value goes through StringUtils.chagneToString, so the column gets a string whatever
        // type the result holds. The caller must put the key "psw" into result before this call.
        values.put("user_id", StringUtils.chagneToString(result.get("userId")));
        values.put("user_nickname", StringUtils.chagneToString(result.get("nickname")));
        values.put("user_psd", StringUtils.chagneToString(result.get("psw")));
        values.put("user_icon", StringUtils.chagneToString(result.get("icon")));
        values.put("user_phone", StringUtils.chagneToString(result.get("phone")));
        values.put("user_mail", StringUtils.chagneToString(result.get("mail")));
        values.put("user_qq", StringUtils.chagneToString(result.get("qq")));
        values.put("user_sina", StringUtils.chagneToString(result.get("sina")));
        values.put("first_bind_type", bindType);
        values.put("isBind_create", isBindCreate);
        return values;
    }

    public static void insertUser(Context context, HashMap<String, Object> result, String bindType, String isBindCreate) {
        SQLiteDatabase db = PhoneDAO.getDB(context);
        // Deleting first keeps the table at one row, so a second login replaces the previous user
        // instead of adding another.
        db.delete("user", null, null);
        db.insert("user", null, toValues(result, bindType, isBindCreate));
    }

    /** 退出登录：下次启动进入登录页 */
    public static void deleteUser(Context context) {
        PhoneDAO.getDB(context).delete("user", null, null);
    }

    public static void updateUser(Context context, HashMap<String, Object> result, String bindType, String isBindCreate) {
        // There is no WHERE clause, so every row is updated; that is the one current user because
        // insertUser keeps a single row.
        PhoneDAO.getDB(context).update("user", toValues(result, bindType, isBindCreate), null, null);
    }

    /** @param params {昵称, 密码, 头像, 用户id} */
    public static void updateUser(Context context, String[] params) {
        // Array entries bind to the placeholders in order, so the user id must be the last
        // element. If it matches no row, nothing changes.
        PhoneDAO.getDB(context).execSQL("UPDATE user SET user_nickname = ?, user_psd = ?, user_icon = ? WHERE user_id = ?",
                params);
    }

    /** @param params {手机, 邮箱, QQ, 新浪, 用户id} */
    public static void updateUsers(Context context, String[] params) {
        PhoneDAO.getDB(context).execSQL("UPDATE user SET user_phone = ?, user_mail = ?, user_qq = ?, user_sina = ?"
                + " WHERE user_id = ?", params);
    }

    public static void insertCity(Context context, String name, String code) {
        SQLiteDatabase db = PhoneDAO.getDB(context);
        // Same one-row rule as insertUser: the new city replaces the old one.
        db.delete("city", null, null);
        ContentValues values = new ContentValues();
        values.put("city_name", name);
        values.put("city_code", code);
        db.insert("city", null, values);
    }

    /** @return {city_name, city_code}，没有时返回 null */
    public static HashMap<String, String> findCity(Context context) {
        Cursor c = PhoneDAO.getDB(context).rawQuery("SELECT city_name, city_code FROM city LIMIT 1", null);
        HashMap<String, String> city = null;
        if (c.moveToFirst()) {
            city = new HashMap<String, String>();
            city.put("city_name", c.getString(0));
            city.put("city_code", c.getString(1));
        }
        c.close();
        return city;
    }
}
