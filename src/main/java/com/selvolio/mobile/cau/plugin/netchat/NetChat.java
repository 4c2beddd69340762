/*
 * Handles every action the same way: it requires the first argument to be a JSON object, then
 * posts a task to the activity's UI thread that builds a ScrollView and a vertical, opaque-cyan
 * LinearLayout, and returns true.
 */
package com.selvolio.mobile.cau.plugin.netchat;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NetChat extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
	
		 // The value is discarded; the call only makes execute throw JSONException, before the UI
		 // task is posted, when the first argument is missing or not an object.
		 args.getJSONObject(0);
		 this.cordova.getActivity().runOnUiThread(new Runnable() {
			 public void run() {
				 ScrollView sv = new ScrollView(cordova.getActivity());
				 // The height of 15 is in raw pixels, because LayoutParams takes pixel values.
				 sv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 15));
				  
				 LinearLayout l = new LinearLayout(cordova.getActivity());
				 l.setOrientation(LinearLayout.VERTICAL);
				 l.setBackgroundColor(0xff00ffff);

				} 

		    });
		return true;
	}

}
