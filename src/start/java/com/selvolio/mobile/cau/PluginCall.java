package com.selvolio.mobile.cau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/**
 * Calls one of the app's Cordova plugins as Cordova 2.x does, on the running app:
 * mvn test -Dtest=PluginCall -Dservice=Toast -Daction=show -Dargs='["hello", 0]'
 * Robolectric stands in for the device: where the speech engine would answer init, this answers
 * through the listener that the speech shadow recorded, with Chinese made available.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginCall {

    @Test
    public void call() throws Exception {
        Activity activity = Robolectric.buildActivity(Urp4mobileActivity.class).setup().get();
        // Chinese has to be available before init. Without it init reports ERROR, as PluginsTest
        // shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        CordovaPlugin plugin = create(activity, System.getProperty("service"));
        // -Dservice is required, because create calls service.equals. -Dargs defaults to an empty
        // array.
        boolean returned = plugin.execute(System.getProperty("action"),
                new JSONArray(System.getProperty("args", "[]")), new CallbackContext("1") {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        System.out.println("PluginResult: " + result.getStatus() + " " + result.getMessage());
                    }
                });
        System.out.println("execute returned " + returned);
        // This is null unless something created a speech engine. Answering SUCCESS takes the place
        // of the engine finishing init.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (speech != null) {
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        // Runs work the plugin posted to the main looper, such as showing a toast, before it is
        // read.
        ShadowLooper.idleMainLooper();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Creates the plugin that res/xml/config.xml registers under the service name, for the activity. */
    static CordovaPlugin create(Activity activity, String service) throws Exception {
        XmlResourceParser xml = activity.getResources().getXml(R.xml.config);
        // Walks config.xml in document order, and the first plugin with a matching name wins.
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())
                    && service.equals(xml.getAttributeValue(null, "name"))) {
                // The value attribute must name a CordovaPlugin class with a no-argument
                // constructor.
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(xml.getAttributeValue(null, "value"))
                        .getDeclaredConstructor().newInstance();
                // Only the cordova field is set, and the cast requires the activity to implement
                // CordovaInterface.
                plugin.cordova = (CordovaInterface) activity;
                return plugin;
            }
        }
        // Reached when no plugin element carries this name.
        throw new IllegalArgumentException("no plugin " + service + " in config.xml");
    }
}
