/*
 * Reacts to a broadcast by asking PhoneUtils whether the device is connected, and only then starts
 * the push ServiceManager with the app icon set for its notifications. onReceive drives
 * initNotification. notifyMessages separately builds and posts a local notification that opens
 * WelcomeActivity.
 */
package com.xm.px.webservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xm.px.R;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.util.PhoneUtils;

import org.androidpn.px.client.ServiceManager;

public class InternetReceiver extends BroadcastReceiver{

	/**
	 * Created on the first connected broadcast and reused for later broadcasts delivered to this
	 * same receiver instance.
	 */
	ServiceManager serviceManager = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean success = PhoneUtils.isConnectInternet(context);
		if(success){
			initNotification(context);
		}
	}
	
	private void initNotification(Context context){
        if(serviceManager==null)
		   serviceManager = new ServiceManager(context);
		// The icon is set and startService is called on every connected broadcast, even when the
		// manager already existed.
		serviceManager.setNotificationIcon(R.drawable.appicon);
		serviceManager.startService();
    }
	
	private void notifyMessages(Context context){
        // 获取系统通知服务  
        String ns = Context.NOTIFICATION_SERVICE;  
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);  
  
        int icon = R.drawable.appicon;  
        CharSequence tickerText = "成长树有新的信息";  
        long when = System.currentTimeMillis();  
        Notification notification = new Notification(icon, tickerText, when);  
        // Of this first Notification, only the defaults bits reach the builder below; its flags
        // field is not passed on, and auto-cancel is set again through setAutoCancel.
        notification.defaults |= Notification.DEFAULT_SOUND;  
        notification.defaults |= Notification.DEFAULT_LIGHTS;  
        // 个性化这一个通知  
        // 标记和这个通知相关的行为标志   
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;  
        notification.flags |= Notification.FLAG_AUTO_CANCEL;  
        CharSequence contentTitle = "晨光成长树提示";  
        CharSequence contentText = "成长树有新信息,点击查看";  
        Intent notificationIntent = new Intent(context, WelcomeActivity.class);  
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,  notificationIntent, 0);  
  
        notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText)
                .setWhen(when).setDefaults(notification.defaults).setAutoCancel(true)
                .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();  
        // 用指定id创建Notification  
        mNotificationManager.notify(0, notification);  
	}
}
