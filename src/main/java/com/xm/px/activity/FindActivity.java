/*
 * Shows a grid of category cells, a city label and login, register and search buttons, and opens
 * other screens from them. onCreate builds the grid from the category list cached in PhoneDAO and
 * then requests the home data. A successful reply rebuilds the grid and re-caches advList and
 * sortList for the next launch. getMaxTypeCount measures how many two-cell rows fit below the
 * fixed panels, which sets how many categories initTypes places around three fixed entries.
 * Search, city and every grid cell first require a login state or stored user info.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.FormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;
import com.xm.px.widget.AdvPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 发现Activity
 *
 */
public class FindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Default city code and name, saved by init when no city is stored yet; both are replaced by
     * the saved city or by one returned to onActivityResult, and are passed together to the search
     * and city screens.
     */
    private String szcode = "500000";
    private String cityName = "重庆市";

    /**
     * URL and "key,value" parameter strings of the latest category search, cleared before each
     * search and sent to SearchResultActivity with the reply.
     */
    private final ArrayList<String> findList = new ArrayList<String>();

    FindActivity me = this;
    private AdvPanel advPanel;

    SharedPreferences sharedPrefs;
    @Override
    protected void onStart() {
        // The ad panel starts and stops with the activity; advPanel is assigned in init, which
        // onCreate runs before onStart.
        advPanel.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        advPanel.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        // initData runs on every resume as well, so returning to the screen rebuilds the grid:
        // from the kept home data once a reply has set it, otherwise with a new request.
        initData();
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.find);

        // init must run before initData, because it sets count, which initTypes uses when the home
        // reply rebuilds the grid.
        init();
        initData();
        // 每天清除一次缓存
        clearCache();
    }

    /**
     * Starts this screen with a plain explicit intent carrying no extras.
     */
    public static void showActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, FindActivity.class);
        context.startActivity(intent);
    }

    /**
     * 控件初始化
     */
    public void init() {
        advPanel = (AdvPanel) findViewById(R.id.adv_panel);
        ArrayList<HashMap<String, String>> types;
        // The grid is built at once from the category list saved by the last successful home
        // reply, or with no categories on first run, so the screen is filled before the network
        // reply arrives.
        String str = PhoneDAO.getParamValue(me, "sortList");
        if (StringUtils.isNotBlank(str)) {
            types = JsonHelper.getObject(str, ArrayList.class);
        } else {
            types = new ArrayList<HashMap<String, String>>();
        }
        //计算可以容纳的菜单个数
        count = getMaxTypeCount() * 2 - 3;
        // count was just set to rows that fit times two cells, less the three fixed entries; 6
        // rows give 12 − 3 = 9 category slots, and fewer than two rows give zero or less, so no
        // categories are shown.
        initTypes(types);
        findViewById(R.id.menu).setOnClickListener(clickListener);
        findViewById(R.id.search).setOnClickListener(clickListener);
        findViewById(R.id.search).setOnClickListener(clickListener);
        findViewById(R.id.login).setOnClickListener(clickListener);
        findViewById(R.id.regiest).setOnClickListener(clickListener);
        findViewById(R.id.city).setOnClickListener(clickListener);

        // Uses the saved city if one exists; on first run the default is stored so later launches
        // find it.
        HashMap<String,String> hashMap = UserDao.findCity(me);
        if(hashMap == null){
            UserDao.insertCity(me, cityName, szcode);
            ((TextView)findViewById(R.id.city)).setText(cityName);
        }else{
            cityName = hashMap.get("city_name");
            szcode = hashMap.get("city_code");
            ((TextView)findViewById(R.id.city)).setText(cityName);
        }
    }

    private int count;

    /**
     * Register and login open directly. Search and city open only when loginState is LOGIN_IN or
     * stored user info exists; otherwise a toast asks the user to log in.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.regiest:
                    RegiestActivity.showActivity(me);
                    break;
                case R.id.login:
                    LoginActivity.showActivity(me);
                    break;
                case R.id.search:
                    if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN && PXUtils.getUserInfo(me) == null) {
                        MessageBox.toast(me, "您还未登录，请先登录后再访问。");
                        return;
                    }
                    SearchActivity.showActivity(me, cityName,szcode+"");
                    break;
                case R.id.city:
                    if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN && PXUtils.getUserInfo(me) == null) {
                        MessageBox.toast(me, "您还未登录，请先登录后再访问。");
                        return;
                    }
                    CitySelectActivity.showActivity(me, cityName,szcode);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rebuilds all rows: two fixed entries, up to count categories, then a trailing fixed entry,
     * two per row. It runs from init with cached data and again with each home reply, clearing old
     * rows first so they don't stack.
     */
    private void initTypes(ArrayList<HashMap<String, String>> types) {
        if (BaipeiContext.loginState == BaipeiContext.LOGIN_IN) {
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            findViewById(R.id.footer_back).setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp;
            View view = findViewById(R.id.search);
            lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (BaipeiContext.loginState == BaipeiContext.LOGIN_IN) {
                lp.bottomMargin = PhoneUtils.DpToPix(me, 5);
            }
        } else {
            // Logged out: the menu is hidden and the footer shown.
            findViewById(R.id.menu).setVisibility(View.GONE);
            findViewById(R.id.footer_back).setVisibility(View.VISIBLE);
            //当未登录时，菜单个数的计算会有差异，需要重新计算
            count = getMaxTypeCount() * 2 - 3;
        }
        //重新组合数据
        ArrayList<HashMap<String, String>> _types = new ArrayList<HashMap<String, String>>();
        //增加最新分享与热门微课程
        HashMap<String, String> newShareItem = new HashMap<String, String>();
        // The fixed entries carry negative type codes that onClick maps to their own screens; both
        // are inserted at index 0, so hot micro courses ends up first and latest shares second.
        newShareItem.put("icon", "1");
        newShareItem.put("name", "最新分享");
        newShareItem.put("type", "-100");
        _types.add(0, newShareItem);
        HashMap<String, String> hotMicroItem = new HashMap<String, String>();
        hotMicroItem.put("icon", "2");
        hotMicroItem.put("name", "热门微课程");
        hotMicroItem.put("type", "-200");
        _types.add(0, hotMicroItem);
        if (count > 0) {
            int i = 0;
            int len = types.size();
            int max = count;
            // If the list is even and shorter than count, taking all of it gives an odd total (len
            // + 3) and a half-empty last row, so one is dropped. Example: len 4, count 9 gives
            // max 3, so 6 entries fill 3 rows.
            if (max > len && len % 2 == 0) {
                max = len - 1;
            }
            // Each category kept is retyped to "1", overwriting the server's type in the passed
            // maps, so onClick sends it to the course search branch and createItemView hides its
            // icon.
            for (HashMap<String, String> type : types) {
                if (i++ < max) {
                    type.put("type", "1");
                    _types.add(type);
                } else {
                    break;
                }
            }
        }
        //增加发现更多
        HashMap<String, String> item = new HashMap<String, String>();
        // onClick treats the trailing -300 entry as a no-op.
        item.put("icon", "");
        item.put("name", "发现更多");
        item.put("type", "-300");
        _types.add(item);
        //显示
        ViewGroup vg = (ViewGroup) findViewById(R.id.client);
        // Entries are paired into rows; with an odd total the last row gets a null item2 and its
        // second cell is hidden. Example: 3 fixed entries and 3 categories give 6 entries in 3
        // full rows.
        vg.removeAllViews();
        int size = _types.size();
        for (int i = 0; i < size; i += 2) {
            HashMap<String, String> item1 = _types.get(i);
            HashMap<String, String> item2 = null;
            if (i + 1 < size) {
                item2 = _types.get(i + 1);
            }
            vg.addView(createItemView(item1, item2));
        }
    }

    /**
     * Screen height less the status bar (top of the visible window frame), title, ad panel, search
     * bar plus 5dp and footer, divided by one inflated row's height plus 5dp, rounded down.
     * Example: 1280 − 50 − 100 − 300 − (90 + 10) − 130 = 600 px; with 150 px rows and 10 px gaps,
     * 600 / 160 = 3 rows.
     */
    private int getMaxTypeCount() {
        View view = me.getWindow().getDecorView();
        view.buildDrawingCache();
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        Display display = me.getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int restHeight = height - statusBarHeight;
        view = findViewById(R.id.title_panel);
        BaipeiContext.measureView(view);
        int titleHeight = view.getMeasuredHeight();
        restHeight -= titleHeight;
        view = findViewById(R.id.adv_panel);
        BaipeiContext.measureView(view);
        int advHeight = view.getMeasuredHeight();
        restHeight -= advHeight;
        view = findViewById(R.id.search);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The logged-in margin is applied before measuring so the search bar's height matches the
        // layout initTypes sets up.
        if (BaipeiContext.loginState == BaipeiContext.LOGIN_IN) {
            lp.bottomMargin = PhoneUtils.DpToPix(me, 5);
        }
        view.setLayoutParams(lp);
        BaipeiContext.measureView(view);
        int searchHeight = view.getMeasuredHeight() + PhoneUtils.DpToPix(me, 5);
        restHeight -= searchHeight;
        view = findViewById(R.id.footer_back);
        BaipeiContext.measureView(view);
        int footerHeight = view.getMeasuredHeight();
        restHeight -= footerHeight;
        view = getLayoutInflater().inflate(R.layout.find_type_item, null);
        BaipeiContext.measureView(view);
        int itemHeight = view.getMeasuredHeight();
        return restHeight / (itemHeight + PhoneUtils.DpToPix(me, 5));
    }

    /**
     * Each cell's tag is a four-string array of type, name, id and lable (empty when absent), read
     * back by onClick; the fixed entries have no id. Category and -300 cells hide their icon, the
     * other fixed entries keep it. Cell clicks go to the activity's onClick, not clickListener.
     */
    private View createItemView(HashMap<String, String> item1,
                                HashMap<String, String> item2) {
        View view = getLayoutInflater().inflate(R.layout.find_type_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if ("1".equals(item1.get("type")) || "-300".equals(item1.get("type"))) {
            icon.setVisibility(View.INVISIBLE);
        }
        TextView tv = (TextView) view.findViewById(R.id.caption);
        tv.setText(item1.get("name"));
        View menu = view.findViewById(R.id.menu_1);
        if (item1.get("lable") != null) {
            menu.setTag(new String[] { item1.get("type"), item1.get("name"),
                    item1.get("id"), item1.get("lable") });
        } else {
            menu.setTag(new String[] { item1.get("type"), item1.get("name"),
                    item1.get("id"), "" });
        }
        menu.setOnClickListener(this);
        menu = view.findViewById(R.id.menu_2);
        if (item2 != null) {
            tv = (TextView) view.findViewById(R.id.caption1);
            tv.setText(item2.get("name"));
            if (item2.get("lable") != null) {
                menu.setTag(new String[] { item2.get("type"), item2.get("name"),
                        item2.get("id"), item2.get("lable") });
            } else {
                menu.setTag(new String[] { item2.get("type"), item2.get("name"),
                        item2.get("id"), "" });
            }
            menu.setOnClickListener(this);
            icon = (ImageView) view.findViewById(R.id.icon1);
            if ("1".equals(item2.get("type")) || "-300".equals(item2.get("type"))) {
                icon.setVisibility(View.INVISIBLE);
            }
        } else {
            menu.setVisibility(View.GONE);
        }
        return view;
    }


    /**
     * 清除缓存数据
     */
    private void clearCache() {
        // Clears the cache at most once per shortDf date string: the stored value defaults to "0",
        // so the first run always clears, then today's string is saved so later launches on the
        // same day skip it.
        sharedPrefs = getSharedPreferences("chache_cleartime", Activity.MODE_PRIVATE);
        String time = sharedPrefs.getString("cleartime", "0");
        String now = PXUtils.shortDf.format(new Date());
        if (!now.equals(time)) {
            PXUtils.clearCache(me);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("cleartime", now);
            editor.commit();
        }
    }

    /**
     * After the same login check as clickListener, the tag's first entry picks the action: -100
     * opens latest shares, -200 the hot course list, -300 does nothing, and any other value, in
     * practice the "1" given to categories, starts a course search by the cell's lable.
     */
    @Override
    public void onClick(View v) {
        if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN && PXUtils.getUserInfo(me) == null) {
            MessageBox.toast(me, "您还未登录，请先登录后再访问。");
            return;
        }
        final String[] data = (String[]) v.getTag();
        switch (Integer.valueOf(data[0])) {
            case -100:
                NewShareActivity.showActivity(me);
                break;
            case -200:
                MicroCourseListActivity.showHot(me, "推荐微课");
                break;
            case -300:
                break;
            default: {
                // findList is emptied here and refilled inside send, so it holds only this
                // search's URL and its lable and isJxsp parameters; the paging parameters are left
                // out of it.
                findList.clear();
                new FormAction(me, R.id.find) {
                    @Override
                    public void send(Handler handler) {
                        setUrl("http://"
                                + "203.0.113.10:8080"
                                + "/pxs/search/course/searchcourse.htm");
                        findList.add("http://" + "203.0.113.10:8080"
                                + "/pxs/search/course/searchcourse.htm");
                        addParam("lable",data[3]);
                        findList.add("lable,"+data[3]);
                        addParam("isJxsp", "1");
                        findList.add("isJxsp,1");
                        addParam("currentPage", "1");
                        addParam("pageResults", "50");
                        super.send(handler);
                    }

                    @Override
                    public void handle(String result) {
                        // The reply is passed on unparsed, with type "4" and findList, for
                        // SearchResultActivity to show.
                        Intent intent = new Intent();
                        intent.putExtra("data",result);
                        intent.putExtra("type","4");
                        intent.putStringArrayListExtra("findList",findList);
                        SearchResultActivity.showActivity(me, intent);
                    }
                }.submit();
                break;
            }
        }
    }

    public void footerButton(int btn) {
    }

    /**
     * The "data" map of the last successful home reply; while null, initData sends a request, and
     * once set, later calls rebuild from it without one.
     */
    private HashMap<String, Object> data = null;

    public void initData() {
        if (data != null) {
            ArrayList<HashMap<String, String>> advs = (ArrayList<HashMap<String, String>>) data
                    .get("advList");
            ArrayList<HashMap<String, String>> sortList = (ArrayList<HashMap<String, String>>) data
                    .get("sortList");
            initView(advs, sortList);
        } else {
            new FormAction(me) {

                @Override
                public void send(Handler handler) {
                    setUrl("http://" + "203.0.113.10:8080"
                            + "/pxs/base/home/index.htm");
                    super.send(handler);
                }

                @Override
                public void handle(String result) {
                    HashMap<String, Object> resultData = null;
                    // A reply that doesn't parse, or whose success field isn't Boolean true, is
                    // dropped, leaving the grid and cache as they were.
                    try {
                        resultData = (HashMap<String, Object>) JsonHelper
                                .getObject(result, HashMap.class);
                    } catch (Exception e) {
                        return;
                    }
                    if (Boolean.TRUE.equals(resultData.get("success"))) {
                        data = (HashMap<String, Object>) resultData.get("data");
                        ArrayList<HashMap<String, String>> advs = (ArrayList<HashMap<String, String>>) data
                                .get("advList");
                        ArrayList<HashMap<String, String>> sortList = (ArrayList<HashMap<String, String>>) data
                                .get("sortList");
                        initView(advs, sortList);
                        // Each key is deleted before insert so one value is kept per key; init
                        // reads sortList back on the next launch.
                        PhoneDAO.delParam(me, "advList");
                        PhoneDAO.insertParam(me, "advList", JsonHelper
                                .createJson(advs));
                        PhoneDAO.delParam(me, "sortList");
                        PhoneDAO.insertParam(me, "sortList", JsonHelper
                                .createJson(sortList));
                    }
                }
            }.submit();
        }
    }

    private void initView(ArrayList<HashMap<String, String>> advs,
                          ArrayList<HashMap<String, String>> sortList) {
        initTypes(sortList);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On an OK result for request code 3006, the city is taken from the name and szcode
        // extras, saved through UserDao and shown.
        if(resultCode == Activity.RESULT_OK && requestCode == 3006){
            cityName = data.getStringExtra("name");
            szcode = data.getStringExtra("szcode");
            UserDao.insertCity(me, cityName, szcode);
            ((TextView)findViewById(R.id.city)).setText(cityName);
        }

    }

}
