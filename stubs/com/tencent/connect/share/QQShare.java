package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Stand-in for the Tencent Open SDK's QQShare: keeps each shared Bundle in SHARED (tests read it)
// and reports onComplete on the main thread.
public class QQShare {
    public static final List<Bundle> SHARED = Collections.synchronizedList(new ArrayList<Bundle>());

    public QQShare(Context context, QQToken token) {
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        SHARED.add(new Bundle(params));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(new JSONObject());
            }
        });
    }
}
