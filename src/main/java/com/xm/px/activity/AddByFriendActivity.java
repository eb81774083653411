/*
 * Fetches a list of friends when the screen opens, lets the user tick entries in it, and on submit
 * posts the ticked ids to the server before closing. The static type set by showActivity steers
 * both requests: 0 fetches the family-filtered friend list and any other value the full list,
 * while 3 submits the ids as chat group members together with the groupId extra and any other
 * value submits them as family members. The adapter that holds the ticks exists only after the
 * list request answers.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.ui.AddByFriendAdapter;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AddByFriendActivity extends BaseActivity {
    AddByFriendActivity me = this;
    AddByFriendAdapter chatAdapt = null;
    ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String, Object>>();

    /**
     * Static so that showActivity can set it before the activity is created; every instance shares
     * it, and it keeps the last value passed in.
     */
    private static int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.begin_group_chat);
        init();
    }

    public static void showActivity(Activity context, int types, String groupId) {
        type = types;
        Intent intent = new Intent();
        intent.putExtra("groupId",groupId);
        intent.setClass(context,AddByFriendActivity.class);
        context.startActivity(intent);
    }

    public void init() {
        final ListView listView = (ListView) findViewById(R.id.listView);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("好友列表");

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.finish();
            }
        });

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chatAdapt stays null until the list request at the bottom of init answers, so a
                // submit before then is treated as an empty selection and rejected.
                final String idList = chatAdapt == null ? "" : StringUtils.chagneToString(chatAdapt.getList());
                if (idList.length() == 0) {
                    MessageBox.toast(me, "请选择好友");
                    return;
                }

                new AsyncFormAction(me){
                    @Override
                    public boolean start() {
                        if(type == 3) {
                            setUrl("http://203.0.113.10:8080/pxs/chat/member/addChatMemberList.htm");
                            // The length check above guarantees at least one character, so
                            // dropping the final character of the joined string never goes below
                            // index 0.
                            addParam("userIdList",idList.substring(0,idList.length()-1));
                            addParam("groupId",me.getIntent().getStringExtra("groupId"));
                        }else{
                            setUrl("http://203.0.113.10:8080/pxs/base/base/addFamilyList.htm");
                            addParam("familyIdList",idList.substring(0,idList.length()-1));
                        }
                        return super.start();
                    }

                    @Override
                    public void handle(HashMap<String, Object> result) {
                        me.finish();
                    }
                }.start();
            }
        });

        new AsyncFormAction(me){
            @Override
            public boolean start() {
                // Only type 0 (the family case from AddMemberActivity) uses the family-filtered
                // list; types 1, 2 and 3 all fetch the full friend list.
                if(type == 0) {
                    setUrl("http://203.0.113.10:8080/pxs/base/base/findFriendListByFamily.htm");
                }else{
                    setUrl("http://203.0.113.10:8080/pxs/base/base/findFriendList.htm");
                }
                return super.start();
            }

            @Override
            public void handle(HashMap<String, Object> result) {
                // The list is replaced by the server's "data" array and a fresh adapter is built
                // on it, so ticks are only ever read from this adapter.
                list = (ArrayList) result.get("data");

                chatAdapt = new AddByFriendAdapter(me, list);
                listView.setAdapter(chatAdapt);
            }
        }.start();
    }
}
