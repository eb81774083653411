/*
 * Shows one point, passed in through the static mapPoint string, on a Baidu map with a labelled
 * marker and the device-location overlay. showActivity stores the point before starting the
 * activity, so it is in place when onCreate runs; both the marker overlay's constructor and the
 * location listener parse it as "latitude,longitude,label". onCreate looks up the views, then
 * initMap sets up the BMapManager held by PXApplication, the search object, both overlays and the
 * listener, then initLocation sets panel visibility. onResume and onPause start and stop location
 * updates and the compass as a pair, and each fix recenters the map on mapPoint and asks for an
 * address.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.xm.px.R;
import com.xm.px.ui.MySearchListener;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ShowMapActivity extends MapActivity {

	/**
	 * Lets the anonymous listeners reach the activity, as the cancel handler does with
	 * me.finish().
	 */
	ShowMapActivity me = this;
	MapView mMapView =  null ; 
	MKSearch mSearch =  null ;
	
    /**
     * _locationPostion is written by the reverse-geocode callback in initMap; initLocation copies
     * both underscored fields into the plain ones below.
     */
    private String _locationPostion =  null ;
    private String _locationCity =  null ;
	
    MyLocationOverlay mLocationOverlay =  null ;
    LocationListener mLocationListener =  null ;
    private String locationPostion = null; // 当前位置经纬度，逗号隔开，例如：39.994569,116.381509
    private String locationCity = null; // 当前位置城市
    ViewGroup editFrame, editPanel, mapPanel;
	/**
	 * When this is already 4, initLocation returns before it looks up localNum.
	 */
	private int mFlag = 0;
	private TextView localNum;
	/**
	 * Static so showActivity can hand the point to the new instance without an intent extra; the
	 * latest call sets it for every instance.
	 */
	private static String mapPoint ="";
	
    @Override    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_map);
		// Order matters: init finds the panels that initLocation shows or hides, and initMap
		// creates mLocationOverlay and mLocationListener, which onResume then uses.
		init();
        initMap();
        initLocation();
    }
	/**
	 * The value needs at least three comma-separated parts, e.g. "39.994569,116.381509,Name",
	 * because the overlay constructor reads split(",")[2].
	 */
	public static void showActivity(Activity context, String mapPoint) {
		ShowMapActivity.mapPoint = mapPoint;
		Intent intent = new Intent();
		intent.setClass(context, ShowMapActivity.class);
		context.startActivity(intent);
	}
	public void init() {
		editFrame = (ViewGroup) findViewById(R.id.edit_frame);
		editPanel = (ViewGroup) findViewById(R.id.edit_panel);
		mapPanel = (ViewGroup) findViewById(R.id.map_panel);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				me.finish();
			}
		});
	}
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this; no route is drawn on this screen, so it returns false.
        return false;
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	PhoneUtils.onStop(this);
    }
    @Override
    protected void onPause() {
        // onResume asks for them again
        ((PXApplication) getApplication()).mBMapMan.getLocationManager().removeUpdates(mLocationListener);
        // Paired with enableCompass in onResume, so the compass runs only while the screen is in
        // the foreground.
        mLocationOverlay.disableCompass();
        super.onPause();
        PXUtils.onPause(this);
    }
    
    @Override
    protected void onResume() {
        PXApplication app = (PXApplication)this.getApplication();
        // Registers the listener built in initMap, which onCreate has already run, so
        // mLocationListener is set by now.
        app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
        mLocationOverlay.enableCompass();
        app.mBMapMan.start();
        super.onResume();
        PXUtils.onResume(this);
    }
    
	/**
	 * 功能：初始化地图相关信息
	 */
    void initMap(){
    	
        PXApplication app = (PXApplication)this.getApplication();
        
		// The manager is kept on the application object; it is created and started with the app
		// key only when none exists yet.
		if (app.mBMapMan == null) {
		    app.mBMapMan = new BMapManager(this.getApplication());
		    app.mBMapMan.init(app.mStrKey, new PXApplication.MyGeneralListener());
		}
        app.mBMapMan.start();
        
        // Binds this MapActivity to the shared manager before the MapView is looked up.
        super.initMapActivity(app.mBMapMan);
		mSearch = new MKSearch();
	    mSearch.init(app.mBMapMan, new MySearchListener(){
            public void onGetAddrResult(double x, double y, String city, String destrict, String street) {
            	// Ignores the returned coordinates and address parts and records the raw mapPoint
            	// string instead.
            	_locationPostion = mapPoint; 
            }
	    });
        mMapView = (MapView)findViewById(R.id.bmapView);
        mMapView.setBuiltInZoomControls(true); //设置启用内置的缩放控件 
        mMapView.setDrawOverlayWhenZooming(true);  //缩放时绘制覆盖物
        
        // 当前位置; 图标
        mLocationOverlay = new MyLocationOverlay(this, mMapView);
        mMapView.getOverlays().add(mLocationOverlay);
		
		// 标记点（结合文本标注）
		Drawable marker = getResources().getDrawable(R.drawable.red_dot);
		// The overlay parses mapPoint in its constructor, so the marker shows the point that
		// showActivity set.
		mMapView.getOverlays().add(new MyItemizedOverlay(marker, this));
        mLocationListener = new LocationListener(){
            public void onLocationChanged(Location location) {
            	// 设置地图中心点，并坐标解析
            	if(location != null){
	        	    // The device fix only triggers recentering; the point always comes from
	        	    // mapPoint. Latitude and longitude become microdegrees, e.g. 39.994569 * 1E6 =
	        	    // 39994569.
	        	    GeoPoint pt = new GeoPoint((int)(Double.parseDouble(mapPoint.split(",")[0])*1E6), (int)(Double.parseDouble(mapPoint.split(",")[1])*1E6));
        	    	mMapView.getController().animateTo(pt);
        	    	
                    // The address arrives later in onGetAddrResult, which is defined in the search
                    // listener above.
                    mSearch.reverseGeocode(pt);
            	}
            }
        };
	}
	
	// 定义ItemizedOverlay的子类
	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem>   
{   
    //用来存放标注项   
    private List<OverlayItem> geoList = new ArrayList<OverlayItem>();   
    /**
     * Kept so boundCenterBottom can be applied to it again after each draw.
     */
    private Drawable marker;   
    private Context mContext;   
    public MyItemizedOverlay(Drawable marker, Context context) {   
	    super(boundCenterBottom(marker));   
	    this.marker = marker;   
	    mContext = context;   
	    
	    // Builds the single marker from mapPoint. Part 0 is latitude and part 1 is longitude, both
	    // in microdegrees. Part 2 is the label drawn by draw().
	    GeoPoint p1 = new GeoPoint((int) (Double.parseDouble(mapPoint.split(",")[0])*1E6),   
    			(int) (Double.parseDouble(mapPoint.split(",")[1]) * 1E6));   

        // Part 2 of mapPoint becomes the item title that draw() paints; the snippet text is fixed.
        geoList.add(new OverlayItem(p1, StringUtils.chagneToString(mapPoint.split(",")[2]), "这是我的当前位置"));

	    // Runs after geoList is filled, so the base class sees one item through size() and
	    // createItem().
	    populate();   
    }   
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {   
	    int count = size();   
	    Projection projection = mapView.getProjection();   
	        
	    // Walks the items from last to first; with the single item here it paints just that one
	    // title.
	    for (int index = count - 1; index >= 0; index--) {   
		    OverlayItem overlayItem = getItem(index);   
		    String title =overlayItem.getTitle();  
		    // Converts the geo point to screen pixels for the current zoom and pan.
		    Point point = projection.toPixels(overlayItem.getPoint(), null);   
		    Paint painttext = new Paint();   
	        painttext.setColor(Color.BLACK);                //设置字体颜色
	        painttext.setTextSize(15);                        //设置字体大小
		    
		    // The text starts 30 px left of and 25 px above the anchor; a point at (200,300) draws
		    // its label at (170,275).
		    canvas.drawText(title, point.x - 30, point.y - 25, painttext);    
	    }   
	            
	    // The base draw paints the marker images after the labels have been drawn.
	    super.draw(canvas, mapView, shadow);   
	    //调整一个drawable边界，使得（0，0）是这个drawable底部最后一行中心的一个像素   
	    boundCenterBottom(marker);   
    }   
	    /**
	     * The base class calls this for each index below size() during populate().
	     */
	    protected OverlayItem createItem(int i) {   
	    return geoList.get(i);   
    }   
    public int size() {   
	    return geoList.size();   
    }   
}  
	
	/**
	 * Called once from onCreate. On the first pass locationCity is null, so it copies the
	 * underscored fields, hides the edit panel, shows the map panel and edit frame, and looks up
	 * localNum unless mFlag is already 4. A non-null locationCity instead clears the count text
	 * and both fields.
	 */
	private void initLocation() {
    	
        if (locationCity != null) {
        	localNum.setText("");
            locationCity = null;
            locationPostion = null;
        } else {
        	locationCity = this._locationCity;
        	locationPostion = this._locationPostion;
            editPanel.setVisibility(View.GONE);
            mapPanel.setVisibility(View.VISIBLE);
            editFrame.setVisibility(View.VISIBLE);
            if (locationCity != null) {
                setNum(localNum, 1);
            }
        	if (mFlag == 4)
				return;
        	mFlag = 4;
        }
    	localNum = (TextView)findViewById(R.id.btn_location_num);
    }
	/**
	 * For a positive num it shows the text built by PXUtils.setCountText; zero or a negative num
	 * clears the view.
	 */
	public void setNum(TextView tv, int num) {
        if (num > 0) {
            tv.setText(PXUtils.setCountText(me, "", num));
        } else {
            tv.setText(null);
        }
    }
}
