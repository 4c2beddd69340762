package com.selvolio.mobile.cau.plugin.toast;

import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ToastPlugin extends CordovaPlugin {
	final String LOG_TAG = "ToastLog";

	/**
	 * Executes the request.
	 *
	 * @param action The action to execute.
	 * @param args JSONArry of arguments for the plugin.
	 * @param callbackContext The callback context used when calling back into JavaScript.
	 * @return Always true.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(LOG_TAG, "Start Toast");

		// A missing text or duration throws JSONException before anything is shown.
		final String toastText = args.getString(0);
		// Passed straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or LENGTH_LONG.
		final int toastDuration = args.getInt(1);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Toast t = Toast.makeText(cordova.getActivity().getApplicationContext(), toastText, toastDuration);
				t.show();
				callbackContext.success();
			}
		};
		// Toasts must be shown on the UI thread; success is sent from there after show, while
		// execute already returned true.
		this.cordova.getActivity().runOnUiThread(runnable);

		return true;
	}
}
