/*
 * Offers three ways to add someone, selected by an integer type carried in the intent: picking
 * from the friend list, picking from the phone book, or scanning a QR code. The type arrives as a
 * string extra and is parsed in init; type 1 hides the friend-list entry. A scan returns to
 * onActivityResult, where the code's JSON must give a nickname and userId. The user then confirms
 * in a dialog, and the request is posted to the endpoint and under the parameter name that the
 * type selects (1 friend, 2 family, 3 group member with groupId).
 */
package com.xm.px.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

public class AddMemberActivity extends BaseActivity {
    AddMemberActivity me = this;

    /**
     * Only 1, 2 and 3 have cases below; any other value leaves the scan confirmation with an empty
     * message and URL.
     */
    private int type = 0;
    private String groupId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_member);
        init();
    }

    /**
     * The type travels as a string and is parsed back in init; the caller receives the result
     * under request code 123.
     */
    public static void showActivity(Activity context, int type,String groupId ) {
        Intent intent = new Intent();
        intent.putExtra("type",""+type);
        intent.putExtra("groupId",groupId);
        intent.setClass(context, AddMemberActivity.class);
        context.startActivityForResult(intent,123);
    }

    public void init() {
        // Integer.parseInt throws NumberFormatException if the "type" extra is missing, so this
        // activity must be started through showActivity.
        type = Integer.parseInt(getIntent().getStringExtra("type"));
        groupId = getIntent().getStringExtra("groupId");

        if(type == 1){
            findViewById(R.id.menu_1).setVisibility(View.GONE);
        }

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.finish();
            }
        });

        findViewById(R.id.menu_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is handed on unchanged; AddByFriendActivity then submits to the group
                // endpoint only for 3 and to the family endpoint otherwise.
                AddByFriendActivity.showActivity(me,type,groupId);
            }
        });

        findViewById(R.id.menu_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddByBookActivity.showActivity(me);
            }
        });

        findViewById(R.id.menu_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3013 is the request code that onActivityResult matches to handle the scan.
                Scan2DCodeActivity.startForResult(me, 3013, Scan2DCodeActivity.SCAN_TREE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null intent are checked; resultCode is ignored.
        if(requestCode == 3013){
            if(data != null){
                // The empty map is what remains if parsing throws, so the lookups below yield null
                // and the blank check rejects the code.
                HashMap<String, Object> map = new HashMap<String, Object>();
                try {
                    map = JsonHelper.getObject(data.getStringExtra("resultValue"), HashMap.class);
                } catch (IllegalArgumentException e) {
                    // not a code of this app: shown as invalid below
                }

                // Both values are cast to String, so a non-string JSON value here throws
                // ClassCastException.
                final String name = (String) map.get("nickname");
                final String id = (String) map.get("userId");

                if(StringUtils.isBlank(name) || StringUtils.isBlank(id)){
                    MessageBox.alert(me, "无效的二维码");
                    return;
                }

                String tsContent = "";
                String url = "";

                switch(type){
                    case 1:
                        tsContent = "您是否要邀请["+ name +"]成为您的好友";
                        url = "http://203.0.113.10:8080/pxs/base/base/addFriend.htm";
                        break;
                    case 2:
                        tsContent = "您是否要邀请["+ name +"]成为您的家人";
                        url = "http://203.0.113.10:8080/pxs/base/base/addFamily.htm";
                        break;
                    case 3:
                        tsContent = "您是否要邀请["+ name +"]成为您的群成员";
                        url = "http://203.0.113.10:8080/pxs/chat/member/addChatMember.htm";
                        break;
                }

                // url is reassigned in the switch, so it is copied into a final local that the
                // anonymous request class below can capture.
                final String urls = url;

                Dialog alertDialog = new AlertDialog.Builder(me).
                        setTitle("提示").
                        setMessage(tsContent).
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AsyncFormAction(me){
                                    @Override
                                    public boolean start() {
                                        setUrl(urls);
                                        // Each type sends the scanned id under its own parameter
                                        // name; only type 3 also sends the groupId that came in
                                        // with the intent.
                                        switch(type){
                                            case 1:
                                                addParam("friendId", id);
                                                break;
                                            case 2:
                                                addParam("familyId", id);
                                                break;
                                            case 3:
                                                addParam("userId", id);
                                                addParam("groupId",groupId);
                                                break;
                                        }
                                        return super.start();
                                    }

                                    public void handle(String result) {}
                                }.start();
                            }
                        }).
                        setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).
                        create();

                alertDialog.show();
            }
        }

    }
}
