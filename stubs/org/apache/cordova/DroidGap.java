// Stand-in for Apache Cordova 2.x's DroidGap, which no registry serves: an activity that holds
// the app's web view. Only the members this app calls.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.apache.cordova.api.CordovaInterface;

public class DroidGap extends Activity implements CordovaInterface {

    public CordovaWebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the activity's own setup; Cordova's also reads its configuration and sets window
        // features.
        super.onCreate(savedInstanceState);
    }

    /** Creates the web view with Cordova's clients; subclasses may override it with their own. */
    public void init() {
        init(new CordovaWebView(this), new CordovaWebViewClient(this), new CordovaChromeClient(this));
    }

    public void init(CordovaWebView webView, CordovaWebViewClient webViewClient,
            CordovaChromeClient webChromeClient) {
        appView = webView;
        appView.setWebViewClient(webViewClient);
        appView.setWebChromeClient(webChromeClient);
        appView.getSettings().setJavaScriptEnabled(true);
        setContentView(appView);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
