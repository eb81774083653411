/*
 * Shows one school's profile. showActivity first requests the school info and only starts the
 * activity with the raw JSON once the answer arrives. init parses its "data" object into the
 * static map, which fills the views and is read later by the click listener and jump. The buttons
 * open the school's home page or micro courses (only when logged in and the school is signed),
 * dial a number picked from the phone text, show the location on a map, or list courses.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.FormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.ui.PopupWinDialog;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgencyActivity extends BaseActivity {
    AgencyActivity me = this;
    /**
     * Overwritten by each init; clicks and jump always read the school that was opened last.
     */
    private static HashMap<String, Object> map = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.agency);
        init();
    }

    /**
     * The activity is not started until the request answers, so a failed request means the screen
     * never opens.
     */
    public static void showActivity(Activity context, String schoolId, int resId) {
        new FormAction(context, resId) {
            @Override
            public void send(Handler handler) {
                setUrl("http://203.0.113.10:8080/pxs/search/course/lookschoolinfo.htm");
                addParam("schoolId", schoolId);
                super.send(handler);
            }

            @Override
            public void handle(String result) {
                Intent intent = new Intent();
                intent.putExtra("result", result);
                intent.setClass(context, AgencyActivity.class);
                context.startActivity(intent);
            }
        }.submit();
    }

    public void init() {
        // init requires a "result" extra whose JSON holds a "data" object; starting the activity
        // any other way fails here.
        map = (HashMap<String, Object>) JsonHelper.getObject(getIntent().getStringExtra("result"), HashMap.class).get("data");

        findViewById(R.id.cancel).setOnClickListener(clickListener);
        findViewById(R.id.menu_1).setOnClickListener(clickListener);
        findViewById(R.id.menu_2).setOnClickListener(clickListener);
        findViewById(R.id.menu_3).setOnClickListener(clickListener);
        findViewById(R.id.menu_4).setOnClickListener(clickListener);
        findViewById(R.id.btn_course).setOnClickListener(clickListener);

        ImageView log = (ImageView) findViewById(R.id.imageView);
        // schoolId must be a numeric string; Long.valueOf throws NumberFormatException otherwise.
        BaipeiContext.loadUserIcon(me, PXUtils.getHeaderUrl
                (Long.valueOf(StringUtils.chagneToString(map.get("schoolId")))), log, 1);
        TextView title = (TextView) findViewById(R.id.title);
        if (map.get("schoolName") != null) {
            title.setText(StringUtils.chagneToString(map.get("schoolName")));
        }

        TextView typeName = (TextView) findViewById(R.id.typeName);
        if (map.get("typeName") != null) {
            typeName.setText(StringUtils.chagneToString(map.get("typeName")));
        }

        // isSigned must be present, since equals is called on it; "0" hides the layout and any
        // other value shows it.
        if (map.get("isSigned").equals("0")) {
            findViewById(R.id.layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout).setVisibility(View.VISIBLE);
        }

        TextView phone = (TextView) findViewById(R.id.phone);
        if (map.get("phone") != null) {
            phone.setText(StringUtils.chagneToString(map.get("phone")));
        }

        TextView address = (TextView) findViewById(R.id.address);
        if (map.get("address") != null) {
            address.setText(StringUtils.chagneToString(map.get("address")));
        }

        TextView content = (TextView) findViewById(R.id.content);
        // The literal text "null" is skipped as well as a missing value, so the description field
        // stays as laid out.
        if (map.get("describe") != null && !StringUtils.chagneToString(map.get("describe")).equals("null")) {
            content.setText(StringUtils.chagneToString(map.get("describe")));
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    me.finish();
                    break;
                case R.id.menu_1:
                    jump(1);
                    break;
                case R.id.menu_2:
                    jump(2);
                    break;
                case R.id.menu_3:
                    // Matches 11-digit numbers, 400/800 numbers followed by 7 to 10 digits or
                    // dashes, and landlines with an optional area code and extension. E.g.
                    // "0592-1234567,13800000000" matches twice and gives phones {"0592-1234567",
                    // "13800000000"}; a space after a landline can be taken as the start of an
                    // extension.
                    String match = "(([0-9]{11})|((400|800)([0-9\\-]{7,10})|((\\(?0)([0-9]{3}|[0-9]{2})(-| |\\))?)?([0-9]{7,8})((-| |转)*([0-9]{1,4}))?))";
                    Pattern pattern = Pattern.compile(match);
                    Matcher matcher = pattern.matcher(StringUtils.chagneToString(map.get("phone")));
                    String phone = "";
                    while (matcher.find()) {
                        phone += matcher.group(0) + ",";
                    }
                    // With no match nothing is shown.
                    if (phone.length() == 0) {
                        break;
                    }
                    // drop the trailing separator
                    final String[] phones = phone.substring(0, phone.length() - 1).split(",");

                    final PopupWinDialog pop = new PopupWinDialog(me, "请选择 要拨打的号码");
                    pop.addItems(phones);
                    pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
                        @Override
                        public void onClick(int i, View v) {
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still places the call.
                            startActivity(new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + phones[i])));
                            pop.dismiss();
                        }
                    });
                    pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));
                    break;
                case R.id.menu_4:
                    // Latitude, longitude and address are joined into one comma-separated string.
                    ShowMapActivity.showActivity(me, StringUtils.chagneToString(map.get("latitude")) + "," +
                            StringUtils.chagneToString(map.get("longitude")) + "," +
                            StringUtils.chagneToString(map.get("address")));
                    break;
                case R.id.btn_course:
                    SubCourseActivity.showActivity(me, StringUtils.chagneToString(map.get("schoolId")),
                            StringUtils.chagneToString(map.get("schoolName")), R.id.btn_course);
                    break;
            }
        }
    };

    public void jump(int type) {
        // Both targets need a logged-in user and isSigned equal to "1"; each missing condition has
        // its own message.
        if (PXUtils.getUid(me) != null) {
            if (map.get("isSigned").equals("1")) {
                if (type == 1) {
                    HomeOtherActivity.show(me, StringUtils.chagneToString(map.get("schoolId")), R.id.menu_1);
                } else {
                    MicroCourseListActivity.showBySchool(me, StringUtils.chagneToString(map.get("schoolId")), StringUtils.chagneToString(map.get("typeName")));
                }
            } else {
                MessageBox.alert(me, "该机构还没有认证");
            }
        } else {
            MessageBox.alert(me, "请先登录");
        }
    }
}
