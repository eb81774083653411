/*
 * Form request without a login check. submit builds a Handler bound to the main looper and runs
 * send on a worker thread. send posts the form and delivers the body through that Handler to
 * handle(String).
 */
package com.xm.px.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * submit() runs send(handler) on a worker thread; the default send posts the form and hands the
 * raw body (null on a network error) to handle(String) on the UI thread. An override of send
 * may post an empty Message instead, which calls handle(null).
 *
 * Private members have unusual names: subclasses are mostly anonymous classes whose bodies use
 * outer names that an inherited member would hide.
 */
public class FormAction {
    protected Context mContext;
    // The caller's int (an R.id, 0 or a request code).
    private final int formBaiType;
    private final RequestModel formModel;

    public FormAction(Context context) {
        this(context, 0);
    }

    public FormAction(Context context, int baiType) {
        this(context, baiType, new RequestModel());
    }

    public FormAction(Context context, int baiType, RequestModel model) {
        mContext = context;
        formBaiType = baiType;
        formModel = model;
    }

    public void submit() {
        // Bound to the main looper rather than the calling thread's looper, so handle runs on the
        // UI thread whichever thread called submit.
        final Handler ui = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message.obj carries the body, so a Message with no obj gives handle(null), the
                // same as a network error.
                handle((String) msg.obj);
                return true;
            }
        });
        Request.onWorker(new Runnable() {
            @Override
            public void run() {
                send(ui);
            }
        });
    }

    /** Worker thread. */
    public void send(Handler handler) {
        String body = Request.getTimeOutInstence(Request.TIMEOUT).send(formModel.getUri(), formModel);
        // A null body still sends a message, so handle runs once for every send.
        handler.sendMessage(handler.obtainMessage(0, body));
    }

    /** UI thread; result is the raw response body, or null. */
    public void handle(String result) {
    }

    public void setUrl(String url) {
        formModel.setUri(url);
    }

    public void addParam(String key, String value) {
        formModel.addParam(key, value);
    }
}
