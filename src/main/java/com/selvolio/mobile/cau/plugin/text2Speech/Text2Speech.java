/*
 * Drives Android's TextToSpeech engine from JavaScript through two actions. init recreates the
 * engine and, in its asynchronous init callback, selects Chinese. If the language data is missing
 * or unsupported, it opens the system installer and reports an error; otherwise it speaks a fixed
 * phrase and reports success. speak works only after a successful init has set speakSupport, and
 * it queues the text word by word.
 */
package com.selvolio.mobile.cau.plugin.text2Speech;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class implements text to speech plugin.
 *
 */
public class Text2Speech extends CordovaPlugin {

	/**
	 * Shared by execute and the init listener. It stays false until onInit succeeds with a usable
	 * language, so speak requests made before then are refused.
	 */
	private boolean speakSupport = false;	
	public static final String ACTION_INIT = "init";

	public static final String ACTION_SPEAK = "speak";

	private TextToSpeech mSpeech;

    @Override
    public boolean execute(String action, JSONArray args,final CallbackContext callbackContext)
            throws JSONException {
    	Log.i("speakSupport1",String.valueOf(speakSupport));
        boolean result = true;
        try {
        	if (ACTION_INIT.equals(action)) {
        		// Shutting down the previous engine before replacing it means repeated init calls
        		// keep only one engine live.
        		if (this.mSpeech != null) {
        			this.mSpeech.shutdown();
        		}
        		this.mSpeech = new TextToSpeech(cordova.getActivity()
						.getApplicationContext(),
						new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if (status == TextToSpeech.SUCCESS) {
									int langAvailable = mSpeech
											.setLanguage(Locale.CHINESE);
	
									// Only these two codes mark the language as unusable. Any
									// other return, such as LANG_AVAILABLE or
									// LANG_COUNTRY_AVAILABLE, takes the success branch.
									if (langAvailable == TextToSpeech.LANG_MISSING_DATA
											|| langAvailable == TextToSpeech.LANG_NOT_SUPPORTED) {
										Log.e("lanageTag", "not use");
										Intent installIntent = new Intent();
										installIntent
												.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
										cordova.getActivity()
												.startActivity(installIntent);
										speakSupport = false;
										Log.i("speakSupport2",String.valueOf(speakSupport));
										callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, true));
									} else {
										mSpeech.speak("可以进行语音朗读!",
												TextToSpeech.QUEUE_FLUSH, null);
										speakSupport =true;
										Log.i("speakSupport3",String.valueOf(speakSupport));
										callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
									}
								} else {
									// The engine failed to start: speaking is refused and init reports the failure.
									speakSupport = false;
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, false));
								}
							}
						});
        		Log.i("speakSupport4",String.valueOf(speakSupport));
        	}else if (ACTION_SPEAK.equals(action)) {
        		if(speakSupport){
    			String speakContent = args.getString(0);
    			Log.i("listen", speakContent);
				// Splits only on spaces and queues each token with QUEUE_ADD. For example, "hello
				// world" becomes two utterances, spoken after anything already queued. Empty text
				// queues nothing but still reports OK.
				StringTokenizer st = new StringTokenizer(speakContent, " ");
				System.out.println(st.countTokens());
				while (st.hasMoreTokens()) {
					mSpeech.speak(st.nextToken(), TextToSpeech.QUEUE_ADD, null);
				}
				result = true;
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        		}
        		else{
        			// Sent whenever init has not succeeded; the error carries a fixed message
        			// string.
        			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"不支持当前模式朗读"));
        			result = false;
        		}
        	} else {
                Log.d("text2speak init", "Unknown action.");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Unknown action"));
                result = false;
            }
        }catch (Exception e) {
        	// Catches any failure, for example speak called without args[0], and returns it as
        	// ERROR with the exception's message.
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            result= false;
        }
        return result;
    }
}
