/*
 * Shows the personal settings screen: the user's icon, rows for linked QQ or Sina accounts only
 * when the stored user has them, and a version badge when a stored known version is newer than the
 * installed one. One click listener sends each menu row to its screen or action. The update row
 * fetches the newest version info, stores its fields in the local param store, and compares the
 * stored max_version with the installed version. The logout row clears stored login state.
 * onActivityResult reloads the icon and passes the result on for the version download.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.QQLoginHelper;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;

import java.util.HashMap;

/**
 *	个人设置页面
 */
public class SetUpActivity extends BaseActivity
{
	SetUpActivity me = this;
	
	private ImageView icon;
	View mainView = null;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mainView = getLayoutInflater().inflate(R.layout.setup, null);
		setContentView(mainView);
		
		init();
		final TextView view = (TextView)findViewById(R.id.type);
		view.setVisibility(View.GONE);
		// Versions are compared as floats, e.g. a stored "1.3" against an installed "1.2" shows a
		// badge reading "V1.3". If the installed name does not parse, cv stays 0, so any positive
		// stored version shows the badge.
		final String knowVersion = PhoneDAO.getParamValue(me,"know_version");
		float kv = 0f,cv = 0f;
		if(StringUtils.isNotBlank(knowVersion))
		{
			kv = Float.valueOf(knowVersion);
		}
		try
		{	
			cv = Float.valueOf(BaipeiContext.getVersionName(this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// kv > 0 keeps the badge hidden when no known version is stored.
		if(kv > 0f && kv > cv){
			view.setVisibility(View.VISIBLE);
			view.setText("V"+knowVersion);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SysUpdateACtivity.start(me,knowVersion);
				}
			});
		}
    }
	
	public static void showActivity(Activity context){
        Intent intent = new Intent();
        intent.setClass(context, SetUpActivity.class);
        context.startActivity(intent);
	}
	
	public void init(){		
		icon = (ImageView)findViewById(R.id.icon);
		BaipeiContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(PXUtils.getUid(me))), icon, 0);
		HashMap<String,String> user = PXUtils.getUserInfo(me);
		// Login rows for accounts the user has not linked are hidden.
		if(StringUtils.isEmpty(user.get("user_qq")))
		{
			findViewById(R.id.qq_login).setVisibility(View.GONE);
		}
		if(StringUtils.isEmpty(user.get("user_sina")))
		{
			findViewById(R.id.sina_login).setVisibility(View.GONE);
		}

		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.menu_1).setOnClickListener(clickListener);
		findViewById(R.id.menu_2).setOnClickListener(clickListener);
		findViewById(R.id.menu_3).setOnClickListener(clickListener);
		findViewById(R.id.menu_4).setOnClickListener(clickListener);
		findViewById(R.id.menu_5).setOnClickListener(clickListener);
		findViewById(R.id.menu_6).setOnClickListener(clickListener);
		findViewById(R.id.menu_7).setOnClickListener(clickListener);
		findViewById(R.id.menu_8).setOnClickListener(clickListener);
		findViewById(R.id.menu_9).setOnClickListener(clickListener);
		findViewById(R.id.menu_10).setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.menu_1://个人信息
				UserInformationActivity.showActivity(me, PXUtils.getUid(me), R.id.menu_1);
				break;
			case R.id.menu_2://授权
				AuthorizeActivity.showActivity(me);
				break;
			case R.id.menu_3://用户设置
				UserSetUpActivity.showActivity(me);
				break;
			case R.id.menu_4://消息提醒
				MessageRemidActivity.showActivity(me);
				break;
			case R.id.menu_5://意见反馈
				// Menu 5 and menu 6 pass the same id string and differ only by the view id passed
				// with it.
				TopicActivity.showActivity(me, v.getId(), "18578736504608864");
				break;
			case R.id.menu_6://关于我们
				TopicActivity.showActivity(me, v.getId(), "18578736504608864");
				break;
			case R.id.menu_7://软件更新
				// handle writes the fetched version fields to the param store; doUI reads
				// max_version back from that store to decide.
				new NoLoginFormAction(me, v.getId()) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/sys/version/newestVersion.htm?type=0");		
						return super.start();
					}

					@Override
					public void handle(String result) {
						HashMap<String, Object> vsersionData = (HashMap<String, Object>) JsonHelper.getObject(result, HashMap.class).get("data");
						if(vsersionData!=null){
							SQLiteDatabase sdb = PhoneDAO.getWriteDB(me);
							// Each key is deleted before insert so the new value replaces the old
							// one.
							PhoneDAO.delParam(sdb,"max_version_info");
							PhoneDAO.insertParam(sdb,"max_version_info",(String)vsersionData.get("describe"));
							PhoneDAO.delParam(sdb,"max_version");
							PhoneDAO.insertParam(sdb,"max_version",(String)vsersionData.get("versionNum"));
							PhoneDAO.delParam(sdb,"min_version");
							PhoneDAO.insertParam(sdb,"min_version",(String)vsersionData.get("minNum"));
							PhoneDAO.delParam(sdb,"version_url");
							PhoneDAO.insertParam(sdb,"version_url",(String)vsersionData.get("filePath"));
							sdb.close();
						}
					}
					
					@Override
					public void doUI(String result) {
						String maxVersion = PhoneDAO.getParamValue(me,"max_version");
						// knowVersion is read from the same max_version key, not from
						// know_version.
						String knowVersion = PhoneDAO.getParamValue(me,"max_version");
						float mv = 0f,cv = 0f;
						if(StringUtils.isNotBlank(maxVersion))
						{
							mv = Float.valueOf(maxVersion);
						}
						try
						{	
							cv = Float.valueOf(BaipeiContext.getVersionName(me));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// An update opens only when the stored max version is nonzero and above
						// the installed one, e.g. 2.1 against 2.0; a missing or equal version
						// shows the up-to-date toast.
						if(!(mv <= cv) && mv != 0f){
							if(StringUtils.isNotEmpty(knowVersion)){
								SysUpdateACtivity.start(me,knowVersion);
							}
						}else{
							MessageBox.toast(me,"当前已经是最新版本");
						}
					}
				}.start();
				break;
			case R.id.menu_8://使用帮助
				WebViewActivity.show(me, "file:///android_asset/text.txt");
				break;
			case R.id.menu_9://清除缓存
				// The progress dialog is shown around clearCache and dismissed right after the
				// success toast.
				final Dialog dialog = PXUtils.onCreateDialog(me);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				PXUtils.clearCache(me);
				MessageBox.toast(me, "清除缓存成功。");
				dialog.dismiss();
				break;
			case R.id.menu_10://退出登录
				// QQ logout runs only when a QQ auth object exists; the stored user is then
				// removed before returning to login.
				if (null != QQLoginHelper.mQQAuth)
				{
					QQLoginHelper.mQQAuth.logout(me);
				}
				UserDao.deleteUser(me);
				PXUtils.clear();
				MainActivity.startLoginOut(me);
				me.finish();
				break;			
			case R.id.cancel:
				me.finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK results are handled, and the request code is passed on to downVersion.
		if(resultCode == RESULT_OK){
			BaipeiContext.loadSDCardIcon(me, icon, PXUtils.getHeaderUrl(Long.valueOf(PXUtils.getUid(me))));
			BaipeiContext.downVersion(me, mainView, requestCode, resultCode);
		}
	}
}
