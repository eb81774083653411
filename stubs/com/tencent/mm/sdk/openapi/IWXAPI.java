package com.tencent.mm.sdk.openapi;

// Stand-in for the WeChat SDK's IWXAPI (old com.tencent.mm.sdk.openapi package).
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
