/*
 * Performs a password login or a warrant-code login against the server, stores the returned
 * account data on success and then routes the user to the right screen. send blocks on the
 * request: the bind flag chooses login or bindLogin, and both build a RequestModel and pass it to
 * handleResult, which reduces every outcome to a string "code". On code 1, loginSuccess writes
 * user, ad, version, notification, token and playerId data to local storage. handle later reads
 * the same resultData, so send must run first.
 */
package com.xm.px.webservice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.MainActivity;
import com.xm.px.activity.PerfectUserActivity;
import com.xm.px.activity.RegiestActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.http.FormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.Request;
import com.xm.px.http.RequestModel;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;
import com.xm.px.util.SysNotifyDao;
import com.xm.px.util.UserDao;

import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;

public class LoginAction extends FormAction{
    /**
     * Inputs for the two kinds of login: name and psw feed login, while code and bindType feed
     * bindLogin; none of them is set by this class's constructors.
     */
    protected String name;
    protected String psw;
    protected String code;
    protected String bindType;
    /**
     * Map returned by handleResult; it holds the string "code" that both send and handle switch
     * on, plus server fields such as userId, data, token and playerId.
     */
    private HashMap<String, Object> resultData;
    /**
     * Fixed at construction; true routes send to bindLogin instead of login.
     */
    protected boolean bind = false; 
    protected int index = 0;
    
    public LoginAction(Activity context) {
        super(context, 0, new RequestModel());
    }
    
    public LoginAction(Context context,int baiType) {
        super(context, baiType, new RequestModel());
    }
    
    public LoginAction(Context context,int baiType,RequestModel model) {
        super(context, baiType, model);
    }
    
    public LoginAction(Context context,boolean isBind) {
        super(context, 0, new RequestModel());
        bind = isBind;
    }

    @Override
    public void send(Handler handler) {
        String loaction = PhoneDAO.getParamValue(mContext , "lon_loc");
    	if(bind){
    		resultData = bindLogin(mContext,code,bindType,loaction);
    	}else{
    		resultData = login(mContext, name, psw,loaction);
    	}
    	int flag = 0;
    	if(resultData!=null){
	    	flag = Integer.valueOf((String)resultData.get("code"));
    	}
        switch (flag) {
            case 1:
                loginSuccess();
                break;
        }
        // An empty Message goes to the handler on every outcome, success or not.
        Message msg = new Message();
        handler.sendMessage(msg);
    }
    
    private void  loginSuccess(){
    	String isBindCreate = "0";
    	String oldPsw = null;
    	HashMap<String, String> user = PXUtils.getUserInfo(mContext);
        if(user!=null){
        	String id = user.get("user_id");
            // The stored user's bind type, bind-create flag and saved password are carried over
            // only when it is the account that just logged in; for a different stored user,
            // isBindCreate stays "0".
            if(id.equals(resultData.get("userId"))){
            	bindType = user.get("first_bind_type");
            	isBindCreate = user.get("isBind_create");
            	oldPsw = user.get("user_psd");
            }
        }else{
            isBindCreate = "1";
        }
        // When psw is blank, as on a bind login, the saved password is written instead, or an
        // empty string when there is none.
        if(StringUtils.isBlank(psw))
            resultData.put("psw", oldPsw==null ? "" :oldPsw);
        else
            resultData.put("psw", psw);
        
        if(StringUtils.isBlank(bindType))
            bindType = "-1";
            
        // Updates the existing local user row, or inserts one when there is no current user, then
        // reloads the cached user from storage.
        if(UserDao.getCurrentUser(mContext)!=null)
            UserDao.updateUser(mContext , resultData,bindType,isBindCreate);
        else
            UserDao.insertUser(mContext , resultData,bindType,isBindCreate);
        PXUtils.reloadUser(mContext);
        /**
         * 广告
         */
        Object map = resultData.get("data");
        // The ad list in "data" is stored as JSON under "advList", deleted first so only one value
        // remains; the same map then feeds version saving and the notify store with type "2".
        Object advList = ((HashMap) map).get("advList");
        String json = JsonHelper.createJson(advList);
        PhoneDAO.delParam(mContext, "advList");
        PhoneDAO.insertParam(mContext, "advList", json);
        BaipeiContext.saveVersion(mContext, (HashMap<String, Object>) map);
        @SuppressWarnings("unchecked")
		HashMap<String,Long> dataMap = (HashMap<String,Long>) map;
        SysNotifyDao.insertNotify(mContext, dataMap, "2");
        
        // Token and playerId are replaced only when the server returns them; when one is missing,
        // the previously stored value stays.
        String token = (String) resultData.get("token");
        if(token!=null){
        	PhoneDAO.delParam(mContext, "token");
        	PhoneDAO.insertParam(mContext, "token", token);
        }
        
        String playerId = (String) resultData.get("playerId");
        if(playerId!=null){
        	PhoneDAO.delParam(mContext, "playerId");
        	PhoneDAO.insertParam(mContext, "playerId", playerId);
        }
    }

    @Override
    public void handle(String result) {
        // Reads the resultData set by send rather than the result argument; a flag of 0 takes the
        // same path as a successful login.
        int flag = 0;
        if(resultData!=null)
        	flag = Integer.valueOf((String) resultData.get("code"));
        switch (flag) {
            case 0:
            case 1:
                // An empty nickname leads to PerfectUserActivity first; otherwise only the login,
                // welcome and register screens go on to MainActivity.
                if (StringUtils.isEmpty(PXUtils.getNickName(mContext))) {
                    PerfectUserActivity.showActivity(mContext);
                    if (mContext instanceof Activity)
                        ((Activity) mContext).finish();
                } else {
                    if (mContext instanceof LoginActivity
                            || mContext instanceof WelcomeActivity || mContext instanceof RegiestActivity) {
                        MainActivity.show(mContext , index);
                        ((Activity) mContext).finish();
                    }
                }
                afterLogin();
                break;
            // Codes 100 and 300 are set by handleResult for an unparsable reply and for no reply;
            // other values come from the server's code field, and codes not listed here show
            // nothing.
            case 100:
            case 1000:
            case 4000:
                gotoLogin();
                MessageBox.alert(mContext , "网络连接异常,请检查是否连接了正确的Wifi");
                break;
            case 300:
                gotoLogin();
                MessageBox.alert(mContext , "服务器未返回结果");
                break;
            case 2000: 
            	gotoLogin();
            	MessageBox.alert(mContext , "用户名密码错误");
            	break;
        }
    }
    
    protected void afterLogin(){
    	
    }
    
    private void gotoLogin(){
        if(mContext instanceof MainActivity){
        	LoginActivity.showActivity(mContext);
        	((MainActivity) mContext).finish();
        }
    }
    
    /**
     * Synchronized on the class, so this method and bindLogin never send at the same time; each
     * first marks the global state as logging in, which loginOut depends on.
     */
    public synchronized static HashMap<String, Object> login(Context context,String name,String psw,String loaction){
    	BaipeiContext.loginState = BaipeiContext.LOGIN_ING;
    	Request request = Request.getTimeOutInstence(8000);
        RequestModel model = new RequestModel();
        model.setUri("http://203.0.113.10:8080/pxs/base/login/login.htm");
        model.addParam("loginName",name);
        model.addParam("password",psw);
        model.addParam("phoneCode" , BaipeiContext.initMobileId(context));
        model.addParam("phoneType" , "0");
        try {
			model.addParam("versionCode",BaipeiContext.getVersionName(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The stored location has the form "longitude,latitude": for example, "118.1,24.5" gives
        // longitude 118.1 and latitude 24.5, and with nothing stored both are sent as "0".
        if(StringUtils.isNotBlank(loaction)){
            String[] maps = loaction.split(",");
            model.addParam("longitude",maps[0]);
            model.addParam("latitude",maps[1]);
        }else{
            model.addParam("longitude", "0");
            model.addParam("latitude", "0");
        }
        return handleResult(request, model);
    }
    
    public synchronized static HashMap<String, Object> bindLogin(Context context,String code,String type,String loaction){
    	BaipeiContext.loginState = BaipeiContext.LOGIN_ING;
    	Request request = Request.getTimeOutInstence(8000);
        RequestModel model = new RequestModel();
        model.setUri("http://203.0.113.10:8080/pxs/base/login/loginByWarrant.htm");
        model.addParam("warrCode",code);
        model.addParam("type",type);
		model.addParam("phoneCode" , BaipeiContext.initMobileId(context));
		model.addParam("phoneType" , "0");
		try {
			model.addParam("versionCode",BaipeiContext.getVersionName(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
        if(StringUtils.isNotBlank(loaction)){
            String[] maps = loaction.split(",");
            model.addParam("longitude",maps[0]);
            model.addParam("latitude",maps[1]);
        }else{
            model.addParam("longitude", "0");
            model.addParam("latitude", "0");
        }
        return handleResult(request, model);
    }
    
    /**
     * Every outcome becomes a string "code": a parse failure gives "100", a null reply "300" and
     * success true "1"; otherwise the server's own code is joined with an empty string so the
     * later String casts hold.
     */
    private static HashMap<String, Object> handleResult(Request request,RequestModel model){
    	HttpPost post = new HttpPost(model.getUri());
    	HashMap<String, Object> resultMap;
    	String json = request.send(post , model);
        if(json!=null){
        	try{
        		resultMap = JsonHelper.getObject(json, HashMap.class);
        	}catch(Exception e){      
        		loginOut();
        		resultMap = new HashMap<String, Object>();
        		resultMap.put("code", "100");
                return resultMap;
        	}
            Object success = resultMap.get("success");
            if(Boolean.TRUE.equals(success)){//登陆成功
                // Only a successful reply moves the state to logged in, and the server's code is
                // replaced by "1".
                BaipeiContext.loginState = BaipeiContext.LOGIN_IN;
                resultMap.put("code", "1");
            }else{
                loginOut();
                resultMap.put("code", resultMap.get("code")+"");
            }
        }else{ // 返回值异常
            loginOut();
            resultMap= new HashMap<String, Object>();
        	resultMap.put("code", "300");
        }
        return resultMap;
    }
    
    private static void loginOut(){
        // Acts only while a login is in progress, so a failed login resets the state to logged out
        // and clears cached data; a state already changed elsewhere is left alone.
        if(BaipeiContext.loginState==BaipeiContext.LOGIN_ING){
            BaipeiContext.loginState = BaipeiContext.LOGIN_OUT;
            PXUtils.clear();
        }
    }
}
