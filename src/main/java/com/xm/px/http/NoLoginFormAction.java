/*
 * Sends a form without checking for a logged-in user. start posts the form on a worker thread and
 * passes the raw body to handle on that thread, then to doUI on the UI thread.
 */
package com.xm.px.http;

import android.app.Activity;

/**
 * A form that needs no login: start() always sends. handle(raw body) runs on the worker thread,
 * then doUI(raw body) on the UI thread; the body is null on a network error. Private members
 * have unusual names so they hide nothing in anonymous subclasses.
 */
public class NoLoginFormAction {
    // The caller's int (an R.id or 0).
    private final int noLoginBaiType;
    private final RequestModel noLoginModel = new RequestModel();

    public NoLoginFormAction(Activity activity) {
        this(activity, 0);
    }

    public NoLoginFormAction(Activity activity, int baiType) {
        noLoginBaiType = baiType;
    }

    public boolean start() {
        Request.onWorker(new Runnable() {
            @Override
            public void run() {
                final String body = Request.getTimeOutInstence(Request.TIMEOUT).send(noLoginModel.getUri(), noLoginModel);
                // Nothing is parsed and there is no error path: a null body reaches both handle
                // and doUI, so each override must check for null.
                handle(body);
                Request.onUi(new Runnable() {
                    @Override
                    public void run() {
                        doUI(body);
                    }
                });
            }
        });
        // Always true, because no login check applies.
        return true;
    }

    /** Worker thread. */
    public void handle(String result) {
    }

    /** UI thread, after handle. */
    public void doUI(String result) {
    }

    public void setUrl(String url) {
        noLoginModel.setUri(url);
    }

    public void addParam(String key, String value) {
        noLoginModel.addParam(key, value);
    }
}
