/*
 * Shows the items being paid for and lets the user pay for them by one of two server-checked
 * routes. The caller passes parallel string arrays as intent extras. onCreate calls init, which
 * runs initData first to turn those arrays into one row map per item and bind them to the list
 * through PaymentAdapter, and then wires the buttons. onClick either closes the screen, asks the
 * server whether the order in the "bcinId" extra is already paid before opening AlipayActivity, or
 * asks whether the wallet is enabled and routes to WalletPaymentActivity or OpenWalletActivity.
 * The arrays kept by initData are read again by the wallet handler, so initData must run before
 * any click.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 支付订单页面
 */
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Alias for the activity, used inside the anonymous request classes and the adapter, where
     * this would mean the inner object.
     */
    PaymentActivity me = this;

    private ListView listView;
    private PaymentActivity.PaymentAdapter payAdapter;

    private Intent intent;
    
    /**
     * Kept as fields after initData so that the wallet handler can read the first item's id and
     * price when the response arrives.
     */
    private String bideIds[];
    private String prices[];

    /**
     * Rows built by initData, one HashMap per item keyed "bideId", "name" and "price"; the adapter
     * holds this same list object.
     */
    private ArrayList<HashMap<String , Object>> list = new ArrayList<HashMap<String, Object>>();

    /**
     * Running total of every parsed price; it starts at 0, so an empty price array leaves it at 0.
     */
    private Float allPrice = 0.0f;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects window
        // features requested after the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment);
        init();
    }

    public static void showActivity(Activity context, Intent intent) {
        // Only the target class is set, so any extras the caller already put on the intent reach
        // initData unchanged.
        intent.setClass(context, PaymentActivity.class);
        context.startActivity(intent);
    }

    public static void showForResultActivity(Activity context, Intent intent) {
        intent.setClass(context, PaymentActivity.class);
        // Launched with request code 100, so the caller receives the outcome in its own
        // onActivityResult under that code.
        context.startActivityForResult(intent, 100);
    }

    public void init() {
        initData();

        this.findViewById(R.id.cancel).setOnClickListener(this);
        this.findViewById(R.id.submit).setOnClickListener(this);
        this.findViewById(R.id.wallet).setOnClickListener(this);

        RelativeLayout relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);

        // With more than three rows the list container gets a fixed height of 280 pixels and the
        // list scrolls inside it; for example, 5 items give height 280, while 3 items keep the
        // layout's own height.
        if(list.size()  > 3){
            relativeLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , 280));
        }
    }

    public void initData() {
        intent = getIntent();

        //参数   按照顺序  bideId   name  price
        String names[];
        bideIds = intent.getStringArrayExtra("bideId");
        names = intent.getStringArrayExtra("name");
        prices = intent.getStringArrayExtra("price");

        // The loop is driven by the length of the price array, so the "bideId" and "name" arrays
        // must be at least as long, and the "price" extra must be present.
        for (int i = 0; i < prices.length; i++) {
            HashMap<String , Object> map = new HashMap<String, Object>();

            map.put("bideId", bideIds[i]);
            map.put("name", names[i]);
            map.put("price", prices[i]);

            // Float.valueOf throws NumberFormatException on non-numeric text; for prices "12.5"
            // and "7.5" the total becomes 20.0.
            allPrice += Float.valueOf(prices[i]);

            list.add(map);
        }

        listView = (ListView) this.findViewById(R.id.listView);
        // The list is fully built before the adapter is created, so the first layout shows every
        // row without a notifyDataSetChanged call.
        payAdapter = new PaymentAdapter(list);
        listView.setAdapter(payAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                me.finish();
                break;
            case R.id.submit://支付宝支付
                // The order id is read from the launching intent at click time and made final so
                // the anonymous request class can capture it.
                final String bcinId = intent.getStringExtra("bcinId");//订单id

                // In the shown overrides, start sets the URL and parameters before delegating to
                // super.start, and handle receives the parsed response as a map.
                new AsyncFormAction(me, R.id.listview) {
                    @Override
                    public boolean start() {
                        //支付接口
                        setUrl("http://203.0.113.10:8080/pxs/eback/PayController/isPay.htm");
                        addParam("bcinId", bcinId);
                        return super.start();
                    }

                    @Override
                    public void handle(HashMap<String, Object> result) {
                        //先判断这个订单是否已经支付了  提示  Message  已经支付
                        boolean isPay = StringUtils.chagneToString(result.get("isPay")).equals("true");
                        if(isPay){
                            MessageBox.toast(me, "该订单已经付款");
                        }else{//没有付款就执行下一步
                            HashMap<String , Object> data = (HashMap<String, Object>) result.get("data");
                            // Only courseName goes through Uri.encode, so names with spaces or
                            // non-ASCII characters survive as one query value; biinId and price
                            // are appended as returned.
                            AlipayActivity.show(me , "http://203.0.113.10:8080/pxs/eback/PayController/phonePay.htm" + "?biinId=" + data.get("biinId") + "&price=" + data.get("price")
                                    + "&courseName=" + Uri.encode(String.valueOf(data.get("courseName"))));
                            // Finishing here means that leaving the payment screen does not return
                            // to this already-submitted list.
                            me.finish();
                        }
                    }
                }.start();
                break;
            case R.id.wallet://微豆支付
                new AsyncFormAction(me) {
                    @Override
                    public boolean start() {
                        setUrl("http://203.0.113.10:8080/pxs/microlecture/user/isWeidou.htm");
                        addParam("payPwd",  ""); 		   			//支付密码
                        return super.start();
                    }

                    @Override
                    public void handle(HashMap<String, Object> result) {
                        // A response counts as successful only when "success" is the text "true";
                        // otherwise the server's "info" text is shown in an alert.
                        boolean success = StringUtils.chagneToString(result.get("success")).equals("true");
                        //返回0表示没有开通  返回1表示开通
                        if(success){
                            // A type of "1" opens wallet payment with the first item's id and
                            // price, "0" prompts the user to open a wallet, and any other type
                            // does nothing.
                            if(StringUtils.chagneToString(result.get("type")).equals("1")){//微豆支付页面
                                Intent intent = new Intent();
                                intent.putExtra("id"  , bideIds[0]);
                                intent.putExtra("price" , prices[0]);

                                WalletPaymentActivity.showActivity(me, intent);
                            }else if(StringUtils.chagneToString(result.get("type")).equals("0")){
                                MessageBox.toast(me, "你还没有开通微豆");
                                OpenWalletActivity.showActivity(me);
                            }
                        }else{
                            MessageBox.alert(me , StringUtils.chagneToString(result.get("info")));
                        }
                    }
                }.start();
                break;

            default:
                break;
        }
    }


    /**
     * Declared as an inner class so it can use the activity to get the inflater. getItem and
     * getItemId return fixed values because getView reads rows from mData by position.
     */
    public class PaymentAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> mData;
        private LayoutInflater mInflater;

        /**
         * Only the reference is replaced; the list does not redraw until notifyDataSetChanged is
         * called.
         */
        public void setData(List<HashMap<String, Object>> mData) {
            this.mData = mData;
        }

        public PaymentAdapter(List<HashMap<String, Object>> mData) {
            this.mData = mData;
            mInflater = (LayoutInflater) me
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list is shown as zero rows instead of throwing.
            return (mData == null) ? 0 : mData.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewCache viewCache;
            // A new row is inflated only when there is no recycled view; its TextViews are cached
            // in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                viewCache = new ViewCache();

                convertView = mInflater.inflate(R.layout.payment_item, null);

                viewCache.name = (TextView)convertView.findViewById(R.id.name);
                viewCache.money = (TextView)convertView.findViewById(R.id.money);

                convertView.setTag(viewCache);
            } else {
                viewCache = (ViewCache) convertView.getTag();
            }

            HashMap<String, Object> map = mData.get(position);
            viewCache.name.setText((String) map.get("name"));
            // The price text is parsed as a double and shown with two decimals after the currency
            // sign, so "12.5" displays as "￥12.50".
            viewCache.money.setText("￥" + String.format("%.2f" , (Double.parseDouble(StringUtils.chagneToString(map.get("price"))))));
            return convertView;
        }

    }

    /**
     * Static view holder stored in each row's tag by getView.
     */
    static class ViewCache {
        private TextView name;  //课程名
        private TextView money; //价格
    }
}
