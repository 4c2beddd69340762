/*
 * Resolves Android string resources by name for the JavaScript side. execute accepts only the
 * getStringResources action. It reads a list of names and an optional package from the first
 * argument, looks up each name through getStringResource, and sends back one JSON object that maps
 * the names to their text. isSynch returns true for that same action only.
 */
package com.selvolio.mobile.cau.plugin.resources;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets string file resources
 * from the strings.xml file define in 
 * the res/values/ folder.
 * 
 */
public class ResourcesPlugin extends CordovaPlugin {
	public boolean isSynch(String action){
        return action.equals("getStringResources");
    }
	
    
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Stays false, with no callback sent, when the first argument has no resources list or the
		// list is empty.
		boolean rez = false;

		if (action.equals("getStringResources"))
		{

			JSONArray resourcesList = null;
			String packageName = null;

			try {
				JSONObject obj = args.getJSONObject(0);

				if (obj != null)
				{
					if (obj.has("resources"))
					{
						resourcesList = obj.getJSONArray("resources");
					}
					if (obj.has("package"))
					{
						packageName = obj.getString("package");
					} else {
						// Without a package key, the lookup uses the calling app's own package.
						// For example, {"resources":["app_name"]} is resolved in this app.
						packageName = cordova.getActivity().getPackageName();
					}
				}

				if (resourcesList != null && resourcesList.length() > 0 && packageName != null)
				{
					JSONObject JSONresult = new JSONObject();

					JSONObject resources = new JSONObject();
					for (int nbElem = 0; nbElem < resourcesList.length(); nbElem++)
					{
						// A name that getStringResource cannot find yields null, and
						// JSONObject.put with a null value removes the key, so unknown names are
						// absent from the result. A duplicate name just rewrites the same key.
						resources.put(resourcesList.getString(nbElem), getStringResource(resourcesList.getString(nbElem), packageName));
					}
					JSONresult.put("resources", resources);

					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, JSONresult));

					rez = true;
				}

			} catch (JSONException e) {
				// Reached when the first argument is missing, or when resources or package has the
				// wrong JSON type.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				rez = false;
			}
		}
		else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            rez = false;
		}

		return rez;
	}

	private String getStringResource(String name, String packageName) {
		String stringResource = null;

		// getIdentifier returns 0 when no string resource with that name exists in packageName.
		// That is why getString is called only for a non-zero id.
		int resourceIdentifier = cordova.getActivity().getResources().getIdentifier(name, "string", packageName);
		if (resourceIdentifier != 0) {
			stringResource = cordova.getActivity().getApplicationContext().getString(resourceIdentifier);
		}

		return stringResource;
	}
}
