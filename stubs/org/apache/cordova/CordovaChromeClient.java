// Stand-in for Apache Cordova 2.x's CordovaChromeClient: the browser callbacks of DroidGap's web view.
package org.apache.cordova;

import android.webkit.WebChromeClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaChromeClient extends WebChromeClient {
    /**
     * This ignores cordova and overrides nothing, unlike Cordova's, which handles the page's
     * JavaScript dialogs.
     */
    public CordovaChromeClient(CordovaInterface cordova) {
    }
}
