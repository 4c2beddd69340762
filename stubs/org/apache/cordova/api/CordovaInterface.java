// Stand-in for Apache Cordova 2.x's CordovaInterface: what a plugin asks of the activity that runs it.
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
