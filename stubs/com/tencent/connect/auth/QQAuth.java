package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

// Stand-in for the Tencent Open SDK's QQAuth. There is no QQ app here: login refuses ("未登录QQ")
// unless a test has set an account with setTestAccount; then it signs in as that account.
public class QQAuth {
    /** The account a test set (null: nobody is signed in to QQ). */
    public static String testOpenId, testNickname, testFigureUrl;

    private final QQToken token = new QQToken();

    /** Test hook: the QQ account on the "phone"; a null openId removes it. */
    public static void setTestAccount(String openId, String nickname, String figureUrl) {
        testOpenId = openId;
        testNickname = nickname;
        testFigureUrl = figureUrl;
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setOpenId(Context context, String openId) {
        token.setOpenId(openId);
    }

    public void logout(Context context) {
        token.setOpenId(null);
    }

    /** Answers {"openid": ...} through onComplete, or onError when no account is set. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final String openId = testOpenId;
        if (openId != null) {
            token.setOpenId(openId);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (openId == null) {
                    listener.onError(new UiError("未登录QQ"));
                    return;
                }
                try {
                    listener.onComplete(new JSONObject().put("openid", openId));
                } catch (JSONException e) {
                    listener.onError(new UiError(e.getMessage()));
                }
            }
        });
        return 0;
    }
}
