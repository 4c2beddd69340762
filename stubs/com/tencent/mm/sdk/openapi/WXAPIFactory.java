// Stand-in for the WeChat SDK's WXAPIFactory: its API only logs the app ids registered with it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        // The context and appId are ignored here; the SDK's API keeps them.
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.i("WXAPI", "registerApp " + id);
                return true;
            }
        };
    }
}
