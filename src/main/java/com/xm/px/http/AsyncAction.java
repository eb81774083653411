/*
 * Logged-in request that splits its work between two threads. start posts the form on a worker
 * thread, parses the reply there and calls handle with it. It then moves to the UI thread for
 * exactly one of doUI, failure or error.
 */
package com.xm.px.http;

import android.app.Activity;

import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * Like AsyncFormAction, but handle(envelope) runs on the worker thread and only doUI(envelope)
 * on the UI thread; failure and error run on the UI thread. Private members have unusual names
 * so they hide nothing in anonymous subclasses.
 */
public class AsyncAction {
    protected Activity activity;
    /**
     * Filled by setUrl and addParam before start; the worker thread reads it when it runs.
     */
    private final RequestModel actionModel = new RequestModel();

    public AsyncAction(Activity activity) {
        this.activity = activity;
    }

    /** Returns false, sending nothing and calling back nothing, while no user is logged in. */
    public boolean start() {
        // No uid means no user is logged in; the caller gets false and no callback ever runs.
        if (PXUtils.getUid(activity) == null) {
            return false;
        }
        Request.onWorker(new Runnable() {
            @Override
            public void run() {
                String body = Request.getTimeOutInstence(Request.TIMEOUT).send(actionModel.getUri(), actionModel);
                // Parsing happens on the worker thread, so handle can do slow work off the UI
                // thread.
                final HashMap<String, Object> envelope = body == null ? null : Request.parseEnvelope(body);
                if (envelope != null) {
                    handle(envelope);
                }
                // Kept as a final so the UI runnable can tell a missing body from an unparseable
                // one. A null body calls error, bad JSON calls failure with BAD_DATA, and a JSON
                // object calls doUI even when success is false.
                final boolean noBody = body == null;
                Request.onUi(new Runnable() {
                    @Override
                    public void run() {
                        if (noBody) {
                            error(Request.failEnvelope(Request.NET_ERROR));
                        } else if (envelope == null) {
                            failure(Request.failEnvelope(Request.BAD_DATA));
                        } else {
                            doUI(envelope);
                        }
                    }
                });
            }
        });
        return true;
    }

    /** Worker thread. */
    public void handle(HashMap<String, Object> result) {
    }

    /** UI thread, after handle. */
    public void doUI(HashMap<String, Object> result) {
    }

    /** Shows the envelope's info, if any. */
    protected void failure(HashMap<String, Object> result) {
        String info = StringUtils.chagneToString(result.get("info"));
        if (info.length() > 0) {
            MessageBox.toast(activity, info);
        }
    }

    /**
     * Ignores the envelope and always toasts the network message.
     */
    protected void error(HashMap<String, Object> result) {
        MessageBox.toast(activity, Request.NET_ERROR);
    }

    public void setUrl(String url) {
        actionModel.setUri(url);
    }

    public void addParam(String key, String value) {
        actionModel.addParam(key, value);
    }
}
