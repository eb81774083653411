/*
 * Password-recovery screen with two buttons: one hands the message text from the string resources
 * to PhoneUtils.sms, and the other closes the screen.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.util.PhoneUtils;

/**
 * 通过手机找回密码
 * 
 */
public class PhoneFindPassActivity extends BaseActivity {

    PhoneFindPassActivity me = this;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_find_pass);
        init();
    }

    /**
     * 简单的显示页面
     *
     * @param context 上下文
     */
    public static void showActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, PhoneFindPassActivity.class);
        context.startActivity(intent);
    }
    public void init() {
        findViewById(R.id.btn_send_message).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The message body comes from R.string.message_phone, and the third argument is
                // passed as an empty string.
                PhoneUtils.sms(me, me.getString(R.string.message_phone), "");
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                me.finish();
            }
        });
    }
}
