package com.tencent.mm.sdk.openapi;

// Stand-in for the WeChat SDK's WXWebpageObject: a link to share.
public class WXWebpageObject {
    public String webpageUrl;
}
