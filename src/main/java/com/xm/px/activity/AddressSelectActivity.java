/*
 * Two-level area picker: the left list shows the areas passed to showActivity, and tapping one
 * shows its "list" of sub-areas on the right and highlights it. Tapping a sub-area returns its
 * name with the current cityName and szcode as RESULT_OK and closes. Changing city goes through
 * CitySelectActivity; a successful 3006 result stores the new city and code and calls initData,
 * which clears both lists and reloads areas for that szcode from the server. The area list, city
 * name and code are static, so they persist across instances.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.FormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressSelectActivity extends BaseActivity {
    AddressSelectActivity me = this;
    /**
     * Holds the very list the caller passed, so the clear in initData also empties the caller's
     * list.
     */
    private static ArrayList<HashMap<String,Object>> addList = new ArrayList<HashMap<String, Object>>();
    /**
     * Static so that showActivity can set them before creation and so the city chosen later is
     * still used the next time the screen opens.
     */
    private static String cityName = "",szcode="";
    addAdapter addAdapt = null;
    addsAdapter addsAdapt = null;
    ArrayList<HashMap<String,Object>> addsList = new ArrayList<HashMap<String, Object>>();
    ListView listView1;
    ListView listView2;
    /**
     * Index of the highlighted area; addAdapter.getView compares each row against it, so it must
     * change before the left list is redrawn.
     */
    int select =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.address_select);
        init();
    }

    public static void showActivity(Activity context,String cityNames,String szcodes ,  ArrayList<HashMap<String,Object>> addLists) {
        addList = addLists;
        cityName = cityNames;
        szcode=szcodes;
        Intent intent = new Intent();
        intent.setClass(context, AddressSelectActivity.class);
        context.startActivityForResult(intent, SearchActivity.ADDRESS);
    }

    public void init() {
        listView1 = (ListView) findViewById(R.id.listView);
        listView2 = (ListView) findViewById(R.id.listView1);
        TextView city = (TextView) findViewById(R.id.city);
        city.setText(cityName);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.finish();
            }
        });

        findViewById(R.id.btn_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CitySelectActivity.showActivity(me, cityName,szcode);
            }
        });

        // The right list starts on the first area's sub-areas; with no areas at all it gets an
        // empty list rather than reading index 0.
        addsList = addList.isEmpty() ? new ArrayList<HashMap<String, Object>>() : (ArrayList<HashMap<String, Object>>) addList.get(0).get("list");
        addAdapt = new addAdapter( addList);
        listView1.setAdapter(addAdapt);

        addsAdapt = new addsAdapter( addsList);
        listView2.setAdapter(addsAdapt);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // select is set before notifyDataSetChanged so the redraw moves the highlight to
                // the tapped row.
                select = arg2;
                addsList = (ArrayList<HashMap<String, Object>>) addList.get(arg2).get("list");
                addAdapt.notifyDataSetChanged();
                // addsList now points at a different list object, so a new adapter is set instead
                // of notifying the old one.
                addsAdapt = new addsAdapter(  addsList);
                listView2.setAdapter(addsAdapt);
            }
        });
    }

    /**
     * Clears and redraws both lists first so the old city's areas vanish while the request runs;
     * handle then replaces both lists and adapters and resets the highlight to the first row.
     */
    public void initData() {
        addList.clear();
        addsList.clear();
        addAdapt.notifyDataSetChanged();
        addsAdapt.notifyDataSetChanged();
        new FormAction(me){
            @Override
            public void send(Handler handler) {
                setUrl("http://203.0.113.10:8080/pxs/search/course/findschoolarea.htm");
                addParam("szcode",szcode);
                super.send(handler);
            }

            @Override
            public void handle(String result) {
                // A blank response leaves both lists empty as cleared above.
                if(StringUtils.isNotBlank(result)){
                    addList = (ArrayList<HashMap<String, Object>>) JsonHelper.getObject(result, HashMap.class).get("data");

                    addsList = addList.isEmpty() ? new ArrayList<HashMap<String, Object>>() : (ArrayList<HashMap<String, Object>>) addList.get(0).get("list");
                    select = 0;

                    addAdapt = new  addAdapter(addList);
                    listView1.setAdapter(addAdapt);

                    addsAdapt = new addsAdapter( addsList);
                    listView2.setAdapter(addsAdapt);
                }
            }

        }.submit();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3006 && resultCode == RESULT_OK) {
            String name = data.getStringExtra("name");
            // Drops the final character of the returned name, e.g. a four-character name keeps its
            // first three; an empty name would make substring throw.
            cityName=name.substring(0,name.length()-1);
            szcode = data.getStringExtra("szcode");
            TextView city = (TextView) findViewById(R.id.city);
            city.setText(cityName);
            initData();
        }
    }

    /**
     * Right-hand sub-area list; picking a row ends the activity with its result.
     */
    private class addsAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> mData;
        private LayoutInflater mInflater;

        public addsAdapter(ArrayList<HashMap<String, Object>> data) {
            mData = data;
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String name = StringUtils.chagneToString(mData.get(position).get("name"));

            // A new row is inflated for every position and convertView is ignored, so the click
            // listener below is always bound to this position's name.
            convertView = mInflater.inflate(R.layout.address_selects_item, parent, false);

            TextView city = (TextView) convertView.findViewById(R.id.city);
            city.setText(name);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("name", name);
                    intent.putExtra("cityName", cityName);
                    intent.putExtra("szcode", szcode);
                    me.setResult(RESULT_OK, intent);
                    me.finish();
                }
            });

            return convertView;
        }
    }

    /**
     * Left-hand area list; it only draws rows and their highlight, while the tap handling lives in
     * init.
     */
    private class addAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> mData;
        private LayoutInflater mInflater;

        public addAdapter(List<HashMap<String, Object>> data) {
            mData = data;
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> data = mData.get(position);
            convertView = mInflater.inflate(R.layout.address_select_item, parent, false);

            // Exactly one row, the one at select, gets the highlight colour; every other row is
            // reset to the normal colour because rows are rebuilt on each draw.
            if (select == position) {
                convertView.setBackgroundResource(R.color.search_city_select);
            }
            else
            {
                convertView.setBackgroundResource(R.color.search_city);
            }

            TextView city = (TextView) convertView.findViewById(R.id.city);
            city.setText(StringUtils.chagneToString(data.get("name")));

            return convertView;
        }
    }
}
