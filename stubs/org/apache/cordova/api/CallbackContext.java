// Stand-in for Apache Cordova 2.x's CallbackContext: where a plugin sends its results back to the
// page's callback. Here each result is logged; whoever calls the plugin may take them instead.
package org.apache.cordova.api;

import android.util.Log;

public class CallbackContext {

    private final String callbackId;

    public CallbackContext(String callbackId) {
        this.callbackId = callbackId;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        // This only logs, unlike Cordova's, which sends the result to the page.
        Log.i("CallbackContext", callbackId + ": " + pluginResult.getStatus() + " " + pluginResult.getMessage());
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }
}
