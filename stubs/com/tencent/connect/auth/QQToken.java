package com.tencent.connect.auth;

// Stand-in for the Tencent Open SDK's QQToken: the signed-in user's openid.
public class QQToken {
    private String openId;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
