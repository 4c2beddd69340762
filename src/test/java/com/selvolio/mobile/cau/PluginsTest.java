/*
 * Tests the Toast, Text2Speech, Resources and NetChat plugins by creating each one from config.xml
 * as PluginCall does and calling execute with JSON arguments. Every result a plugin sends is
 * appended to one list, and tests read the latest status or the first message from it. JUnit
 * builds a new instance for each test, so the activity and the list start fresh each time.
 */
package com.selvolio.mobile.cau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private final Activity activity = Robolectric.buildActivity(Urp4mobileActivity.class).setup().get();
    private final List<PluginResult> results = new ArrayList<>();
    private final CallbackContext callback = new CallbackContext("1") {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };

    /**
     * Creates a new plugin for each call, so no state carries between calls; the test that needs
     * an initialised speech plugin keeps one instance instead.
     */
    private boolean execute(String service, String action, String args) throws Exception {
        return PluginCall.create(activity, service).execute(action, new JSONArray(args), callback);
    }

    /**
     * Throws IndexOutOfBoundsException if no result has been sent yet.
     */
    private Status lastStatus() {
        return results.get(results.size() - 1).getStatus();
    }

    @Test
    public void toastShowsTextThenSendsOk() throws Exception {
        assertTrue(execute("Toast", "show", "['你好', 0]"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(Status.OK, lastStatus());
    }

    @Test
    public void text2SpeechInitInChineseThenSpeaksEachWord() throws Exception {
        // Chinese must be available for init to succeed; the refusals test leaves it out.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        CordovaPlugin speech = PluginCall.create(activity, "Text2Speech");
        assertTrue(speech.execute("init", new JSONArray(), callback));
        // The shadow does not call onInit itself, so the test answers in place of the engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Status.OK, lastStatus());

        assertTrue(speech.execute("speak", new JSONArray("['one two three']"), callback));
        assertEquals(Status.OK, lastStatus());
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // 'one two three' is spoken as one utterance per word, and only the last three entries are
        // compared.
        assertEquals(Arrays.asList("one", "two", "three"), spoken.subList(spoken.size() - 3, spoken.size()));

        assertTrue(speech.execute("init", new JSONArray(), callback));
        // A failed re-init sends ERROR and leaves the plugin refusing to speak.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(Status.ERROR, lastStatus());
        assertFalse(speech.execute("speak", new JSONArray("['again']"), callback));
    }

    @Test
    public void text2SpeechRefusals() throws Exception {
        assertTrue(execute("Text2Speech", "init", "[]"));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Without Chinese available, a successful engine init still ends in ERROR and starts the
        // activity that installs speech data.
        assertEquals(Status.ERROR, lastStatus());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());

        // Speaking without a usable init returns false with an ERROR result.
        assertFalse(execute("Text2Speech", "speak", "['hello']"));
        assertEquals(Status.ERROR, lastStatus());
        // An unknown action returns false with INVALID_ACTION.
        assertFalse(execute("Text2Speech", "sing", "[]"));
        assertEquals(Status.INVALID_ACTION, lastStatus());
    }

    @Test
    public void resourcesGivesStringValuesAndNullForMissingOnes() throws Exception {
        assertTrue(execute("Resources", "getStringResources", "[{'resources': ['periodSeconds', 'no_such_string']}]"));
        assertEquals(Status.OK, lastStatus());
        JSONObject resources = new JSONObject(results.get(0).getMessage()).getJSONObject("resources");
        assertEquals(activity.getString(R.string.periodSeconds), resources.getString("periodSeconds"));
        // A name with no string resource maps to JSON null rather than failing the call.
        assertTrue(resources.isNull("no_such_string"));
    }

    @Test
    public void resourcesRefusals() throws Exception {
        // An empty list is refused, and no result is sent at all.
        assertFalse(execute("Resources", "getStringResources", "[{'resources': []}]"));
        assertTrue(results.isEmpty());
        // A non-object argument is caught and reported as JSON_EXCEPTION.
        assertFalse(execute("Resources", "getStringResources", "['not an object']"));
        assertEquals(Status.JSON_EXCEPTION, lastStatus());
        assertFalse(execute("Resources", "getStrings", "[]"));
        assertEquals(Status.INVALID_ACTION, lastStatus());
    }

    @Test
    public void netChatTakesAnObjectOnly() throws Exception {
        assertTrue(execute("NetChat", "open", "[{'room': 'a'}]"));
        // Unlike Resources, NetChat lets the JSONException escape from execute.
        assertThrows(JSONException.class, () -> execute("NetChat", "open", "['room a']"));
    }
}
