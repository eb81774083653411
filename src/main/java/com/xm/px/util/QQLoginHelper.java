/*
 * Signs in to QQ through one shared QQAuth made lazily from the application context and forwards
 * the result to the caller's listener. mQQAuth is also reused by QQWBPush for sharing.
 */
package com.xm.px.util;

import android.app.Activity;

import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** QQ sign-in shared by the screens. */
public class QQLoginHelper {
    /** Placeholder app id. */
    public static String mAppid = "100000000";
    public static QQAuth mQQAuth;
    /** The signed-in QQAuth; null until RegQQ succeeds. */
    public static QQAuth mTencent;

    /** Signs in to QQ, then calls back listener (onComplete gets {"openid": ...}). */
    public static void RegQQ(Activity context, final IUiListener listener) {
        if (mQQAuth == null) {
            // Made once and reused, so later calls skip re-creating the instance.
            mQQAuth = QQAuth.createInstance(mAppid, context.getApplicationContext());
        }
        mQQAuth.login(context, "all", new IUiListener() {
            public void onComplete(Object response) {
                // Only a completed sign-in publishes the instance here; errors and cancel leave
                // mTencent as it was.
                mTencent = mQQAuth;
                listener.onComplete(response);
            }

            public void onError(UiError error) {
                listener.onError(error);
            }

            public void onCancel() {
                listener.onCancel();
            }
        });
    }
}
