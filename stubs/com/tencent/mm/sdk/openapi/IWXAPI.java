// Stand-in for the WeChat SDK's IWXAPI, a sign-in and share service that can't be had here.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);
}
