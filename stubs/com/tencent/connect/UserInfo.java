package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

// Stand-in for the Tencent Open SDK's UserInfo: answers the test account's nickname and
// figureurl_qq_2 when the token's openid is that account's; otherwise onError ("未登录QQ").
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQAuth auth, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final String openId = token.getOpenId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (QQAuth.testOpenId == null || !QQAuth.testOpenId.equals(openId)) {
                    listener.onError(new UiError("未登录QQ"));
                    return;
                }
                try {
                    // The SDK's answer also holds ret, msg, gender and other picture sizes; this
                    // one has only nickname and figureurl_qq_2.
                    listener.onComplete(new JSONObject().put("nickname", QQAuth.testNickname)
                            .put("figureurl_qq_2", QQAuth.testFigureUrl));
                } catch (JSONException e) {
                    listener.onError(new UiError(e.getMessage()));
                }
            }
        });
    }
}
