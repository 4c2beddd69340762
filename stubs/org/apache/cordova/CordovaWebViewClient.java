// Stand-in for Apache Cordova 2.x's CordovaWebViewClient: the page callbacks of DroidGap's web view.
package org.apache.cordova;

import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebViewClient extends WebViewClient {
    /**
     * This ignores cordova and overrides nothing, unlike Cordova's, which handles page loads.
     */
    public CordovaWebViewClient(CordovaInterface cordova) {
    }
}
