/*
 * Lets the user enter an email address and asks the server to send a verification mail to it. When
 * the server does not report failure, the locally stored user record is rewritten with the new
 * address and the other fields unchanged. The activity then finishes with result code 123.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;

import java.util.HashMap;

public class AgainBindMailActivity extends BaseActivity {
    AgainBindMailActivity me = this;

    EditText mail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.again_bind_mail);
        init();
        mail = (EditText) findViewById(R.id.mail);
    }

    public static void showActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, AgainBindMailActivity.class);
        // The caller gets the outcome under request code 123; a successful bind also sets result
        // code 123.
        context.startActivityForResult(intent, 123);
    }

    public void init() {
        mail = (EditText) findViewById(R.id.mail);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.finish();
            }
        });

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the server's "info" text is shown if it rejects
                // the address.
                if (StringUtils.isEmpty(StringUtils.chagneToString(mail.getText()))) {
                    MessageBox.alert(me, me.getString(R.string.bind_mail_null));
                } else {
                    new AsyncFormAction(me) {
                        @Override
                        public boolean start() {
                            setUrl("http://203.0.113.10:8080/pxs/base/regiest/sendVerMail.htm");
                            addParam("mail", mail.getText());
                            return super.start();
                        }

                        @Override
                        public void handle(HashMap<String, Object> result) {
                            // Only the exact string "false" counts as failure; any other value of
                            // "success" goes on to update the stored user.
                            if (StringUtils.chagneToString(result.get("success")).equals("false")) {
                                MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
                                return;
                            }
                            HashMap<String, String> user = UserDao.getCurrentUser(me);

                            // The current stored values are passed back with only the mail
                            // replaced, in the order phone, mail, qq, sina, id.
                            String[] params = {user.get("user_phone"), StringUtils.chagneToString(mail.getText()), user.get("user_qq"), user.get("user_sina"), user.get("user_id")};
                            UserDao.updateUsers(me, params);

                            MessageBox.alert(me, "操作成功");
                            // Result code 123 instead of RESULT_OK, so the caller has to compare
                            // against 123.
                            setResult(123);
                            me.finish();
                        }
                    }.start();
                }
            }
        });

    }

}
