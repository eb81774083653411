package com.xm.px.util;

import android.content.Context;

/** Keeps the QQ account's nickname, avatar url and openid (PhoneDAO params qq_nickname, qq_figureurl, qq_openid). */
public class AccessQQBaseKeeper {

    public static void keepAccessBase(Context context, String nickname, String figureUrl, String openId) {
        keep(context, "qq_nickname", nickname);
        keep(context, "qq_figureurl", figureUrl);
        keep(context, "qq_openid", openId);
    }

    private static void keep(Context context, String key, String value) {
        PhoneDAO.delParam(context, key);
        PhoneDAO.insertParam(context, key, value);
    }
}
