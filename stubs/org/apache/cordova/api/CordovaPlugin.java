// Stand-in for Apache Cordova 2.x's CordovaPlugin: the base of a plugin that Cordova creates from
// res/xml/config.xml and calls with an action, its JSON arguments and a callback context.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CordovaPlugin {

    /** The activity running the plugin, handed in by Cordova before execute is called. */
    public CordovaInterface cordova;

    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException;
}
