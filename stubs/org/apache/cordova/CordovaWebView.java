// Stand-in for Apache Cordova 2.x's CordovaWebView: the web view that DroidGap shows.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
    public CordovaWebView(Context context) {
        // This only makes a plain web view; Cordova's constructor also sets up its settings and
        // plugins.
        super(context);
    }
}
