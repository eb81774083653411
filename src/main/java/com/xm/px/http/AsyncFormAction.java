/*
 * Base class for the app's logged-in form requests. Subclasses set the url and params, often in an
 * override of start that then calls super.start. super.start posts the form on a worker thread and
 * hands the raw reply to the UI thread. There, handle(String) parses it and calls handle(map) and
 * then doUI(map); failure and error show the envelope's info or the network message.
 */
package com.xm.px.http;

import android.app.Activity;

import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;

import java.io.File;
import java.util.HashMap;

/**
 * start() sends the form on a worker thread; the callbacks run on the UI thread:
 * - a body that parses to a JSON object: handle(envelope), then doUI(envelope), also when the
 *   envelope says success=false (callers check "success" themselves);
 * - a body that doesn't parse: failure(envelope with success=false and info);
 * - no body (network error or non-200 reply): error(envelope with success=false and info).
 * handle(String) receives the raw body and does the parsing; overriding it takes over the reply.
 *
 * Private members have unusual names: subclasses are mostly anonymous classes whose bodies use
 * outer names that an inherited member would hide.
 */
public class AsyncFormAction {
    protected Activity activity;
    // The caller's int (an R.id, 0 or a request code).
    private final int asyncBaiType;
    /**
     * Can be swapped through setModel; setUrl and addParam write into whichever model is current
     * when they are called.
     */
    private RequestModel asyncModel;

    public AsyncFormAction(Activity activity) {
        this(activity, 0);
    }

    public AsyncFormAction(Activity activity, int baiType) {
        this(activity, baiType, new RequestModel());
    }

    public AsyncFormAction(Activity activity, int baiType, RequestModel model) {
        this.activity = activity;
        asyncBaiType = baiType;
        asyncModel = model;
    }

    /** Returns false, sending nothing and calling back nothing, while no user is logged in. */
    public boolean start() {
        // Checked before anything is sent, so an overriding start that has already added params
        // still gets false back when no user is logged in.
        if (PXUtils.getUid(activity) == null) {
            return false;
        }
        // Read once here, so a setModel after start does not change the request already under way.
        final RequestModel model = asyncModel;
        Request.onWorker(new Runnable() {
            @Override
            public void run() {
                final String body = Request.getTimeOutInstence(Request.TIMEOUT).send(model.getUri(), model);
                Request.onUi(new Runnable() {
                    @Override
                    public void run() {
                        if (body == null) {
                            error(Request.failEnvelope(Request.NET_ERROR));
                        } else {
                            // Dispatched through the String overload, so a subclass that overrides
                            // it sees the raw body before any parsing.
                            handle(body);
                        }
                    }
                });
            }
        });
        return true;
    }

    /** UI thread: parses the raw body and dispatches it. */
    public void handle(String result) {
        HashMap<String, Object> envelope = Request.parseEnvelope(result);
        if (envelope == null) {
            failure(Request.failEnvelope(Request.BAD_DATA));
            return;
        }
        // Both hooks run on the UI thread with handle first, so a subclass may use either one or
        // both.
        handle(envelope);
        doUI(envelope);
    }

    public void handle(HashMap<String, Object> result) {
    }

    public void doUI(HashMap<String, Object> result) {
    }

    /** Shows the envelope's info, if any. */
    protected void failure(HashMap<String, Object> result) {
        String info = StringUtils.chagneToString(result.get("info"));
        if (info.length() > 0) {
            MessageBox.toast(activity, info);
        }
    }

    protected void error(HashMap<String, Object> result) {
        MessageBox.toast(activity, Request.NET_ERROR);
    }

    public void setModel(RequestModel model) {
        asyncModel = model;
    }

    public void setUrl(String url) {
        asyncModel.setUri(url);
    }

    public void addParam(String key, String value) {
        asyncModel.addParam(key, value);
    }

    public void addParam(String key, File file) {
        asyncModel.addParam(key, file);
    }

    /** For text fields (Editable), sent as their text. */
    public void addParam(String key, CharSequence value) {
        // A null value stays null, and Request skips null params when it writes the body.
        asyncModel.addParam(key, value == null ? null : value.toString());
    }
}
