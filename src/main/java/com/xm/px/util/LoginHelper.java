/*
 * Sends the two login requests and turns their JSON replies into a map. login and bindLogin each
 * build a RequestModel with credentials, device id, phone type, app version and an optional
 * "longitude,latitude" position. They hand it to handleResult, which POSTs it through a Request
 * made with timeout value 8000 and parses the reply. A successful reply sets the shared
 * BaipeiContext.loginState to LOGIN_IN. Both public methods are synchronized on the class, so only
 * one login attempt runs at a time.
 */
package com.xm.px.util;

import android.content.Context;

import com.xm.px.http.JsonHelper;
import com.xm.px.http.Request;
import com.xm.px.http.RequestModel;

import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;

public class LoginHelper {

    /**
     * Returns the parsed reply map, or a map holding only code "100" when the reply cannot be
     * parsed.
     */
    public static synchronized HashMap<String, Object> login(Context context, String accountId,
            String gesturePwd, String position) {
        Request request = Request.getTimeOutInstence(8000);
        RequestModel m = new RequestModel();
        m.setUri(NetUrl.LOGIN);
        m.addParam("loginName", accountId);
        m.addParam("password", gesturePwd);
        m.addParam("phoneCode", BaipeiContext.initMobileId(context));
        m.addParam("phoneType", "0");
        // A failure reading the version name is only printed, and the request is then sent without
        // versionCode.
        try {
            m.addParam("versionCode", BaipeiContext.getVersionName(context));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The position must be "longitude,latitude", and a non-blank value must contain a comma
        // because maps[1] is read unchecked. For example, "118.1,24.5" sends longitude 118.1 and
        // latitude 24.5, while a blank value sends 0 for both.
        if (StringUtils.isNotBlank(position)) {
            String[] maps = position.split(",");
            m.addParam("longitude", maps[0]);
            m.addParam("latitude", maps[1]);
        } else {
            m.addParam("longitude", "0");
            m.addParam("latitude", "0");
        }
        return handleResult(request, m);
    }
    
    /**
     * Same request shape as login, but it sends warrCode and type instead of loginName and
     * password, and targets WARR_LOGING_URL.
     */
    public static synchronized HashMap<String, Object> bindLogin(Context context, String warrCode,
            String type, String position) {
        Request request = Request.getTimeOutInstence(8000);
        RequestModel m = new RequestModel();
        m.setUri(NetUrl.WARR_LOGING_URL);
        m.addParam("warrCode", warrCode);
        m.addParam("type", type);
        m.addParam("phoneCode", BaipeiContext.initMobileId(context));
        m.addParam("phoneType", "0");
        try {
            m.addParam("versionCode", BaipeiContext.getVersionName(context));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (StringUtils.isNotBlank(position)) {
            String[] maps = position.split(",");
            m.addParam("longitude", maps[0]);
            m.addParam("latitude", maps[1]);
        } else {
            m.addParam("longitude", "0");
            m.addParam("latitude", "0");
        }
        return handleResult(request, m);
    }

    private static HashMap<String, Object> handleResult(Request request, RequestModel m) {
        HttpPost post = new HttpPost(m.getUri());
        String result = request.send(post, m);
        HashMap<String, Object> resultMap = null;
        try {
            // Any exception while parsing yields a fresh map with code "100" and skips the success
            // check and the login state update.
            resultMap = JsonHelper.getObject(result, HashMap.class);
        } catch (Exception e) {
            resultMap = new HashMap<String, Object>();
            resultMap.put("code", "100");
            return resultMap;
        }
        // Only a Boolean true counts as success; a missing key or the string "true" leaves the
        // login state untouched.
        boolean success = Boolean.TRUE.equals(resultMap.get("success"));
        if (success) {
            BaipeiContext.loginState = BaipeiContext.LOGIN_IN;
        }else {
            // Rewrites whatever code the server sent as a String, so a numeric code becomes its
            // text form and a missing code becomes "null".
            resultMap.put("code", resultMap.get("code") + "");
        }
        return resultMap;
    }
}
