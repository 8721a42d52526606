/*
 * Drives SpeechBridge along the page's own path. Each test builds MainActivity, takes the bridge
 * registered on its WebView, calls bridge methods and fakes engine events through Robolectric
 * shadows. It then reads back the JavaScript the bridge evaluated on the page. page() is the
 * shared reader: it runs the main looper one task at a time and collects each newly evaluated
 * script, so assertions see the exact order of the rec, utt and voices callbacks.
 * recordServiceCalls swaps the recognizer's service for a proxy so that stop and cancel calls can
 * be observed.
 */
package com.valdarix.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.IRecognitionService;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the bridge, called as the page calls it on the app that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class SpeechBridgeTest {

    private Activity act;
    private WebView web;
    private SpeechBridge bridge;

    @Before
    public void start() {
        // setup() runs onCreate, which registers a new bridge on a new WebView, so each test
        // starts with no session open.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) shadowOf(act).getContentView();
        bridge = (SpeechBridge) shadowOf(web).getJavascriptInterface("SpeechBridge");
    }

    @Test
    public void listenReportsTheRecognizersEventsAndResultsThenOneEnd() {
        allowListening(act);
        // Id 7 comes back as the first argument of every callback, and true asks for partial
        // results, as the intent extras below confirm.
        bridge.startListening(7, "de-DE", true);
        assertEquals(List.of("rec(7,\"start\",null,null)"), page());
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        // Only one hypothesis is requested per result.
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        recognizer().triggerOnReadyForSpeech(new Bundle());
        // Called on the captured listener directly so that the speechstart mapping is covered too.
        listener().onBeginningOfSpeech();
        recognizer().triggerOnEndOfSpeech();
        // The empty partial result yields no callback, so "say" is the only interim result. The
        // final result carries "final" with its quotes escaped as \" in the script, and end
        // follows as a separate callback.
        recognizer().triggerOnPartialResults(results(""));
        recognizer().triggerOnPartialResults(results("say"));
        recognizer().triggerOnResults(results("say \"hi\""));
        assertEquals(List.of(
                "rec(7,\"audiostart\",null,null)",
                "rec(7,\"speechstart\",null,null)",
                "rec(7,\"speechend\",null,null)",
                "rec(7,\"result\",\"say\",null)",
                "rec(7,\"result\",\"say \\\"hi\\\"\",\"final\")",
                "rec(7,\"end\",null,null)"), page());
    }

    @Test
    public void listeningIsRefusedWithoutARecognizerOrTheMicrophone() {
        // No recognizer service is registered yet, so the refusal is service-not-allowed, and each
        // refusal is still followed by end so the page can close its session.
        bridge.startListening(1, "en-US", false);
        assertEquals(List.of(
                "rec(1,\"error\",\"service-not-allowed\",\"no speech recognizer on this phone\")",
                "rec(1,\"end\",null,null)"), page());

        // With a recognizer but no microphone grant, the refusal is not-allowed, and a request for
        // RECORD_AUDIO is recorded on the activity.
        addRecognizer(act);
        bridge.startListening(2, "en-US", false);
        assertEquals(List.of(
                "rec(2,\"error\",\"not-allowed\",\"microphone permission not granted\")",
                "rec(2,\"end\",null,null)"), page());
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recognizerErrorsReachThePageAsWebSpeechNamesBeforeOneEnd() {
        allowListening(act);
        // Codes and names are paired by index, so ERROR_NO_MATCH must reach the page as no-speech,
        // and the message carries the raw Android code.
        int[] codes = {
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_AUDIO,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY};
        String[] kinds = {"network", "no-speech", "not-allowed", "audio-capture", "aborted"};
        for (int i = 0; i < codes.length; i++) {
            // Each session gets its own id, and its start callback is drained first. The error
            // then fires, and a late result must produce nothing because that session has already
            // ended.
            bridge.startListening(i, "en-US", false);
            page();
            recognizer().triggerOnError(codes[i]);
            recognizer().triggerOnResults(results("late"));
            assertEquals(List.of(
                    "rec(" + i + ",\"error\",\"" + kinds[i] + "\",\"android code " + codes[i] + "\")",
                    "rec(" + i + ",\"end\",null,null)"), page());
        }
    }

    @Test
    public void stopListeningStopsTheRecognizerAndItsResultEndsTheSession() {
        allowListening(act);
        bridge.startListening(3, "en-US", false);
        page();
        // The proxy is installed after start, so only later service calls are recorded.
        List<String> calls = recordServiceCalls();
        // Stopping with id 2 while session 3 is open is ignored: no service call and no callback.
        bridge.stopListening(2);
        page();
        assertEquals(List.of(), calls);

        bridge.stopListening(3);
        // Stopping the open session sends stopListening to the service but emits nothing itself.
        // The session ends only when the recognizer delivers its result.
        assertEquals(List.of(), page());
        assertEquals(List.of("stopListening"), calls);
        recognizer().triggerOnResults(results("done"));
        assertEquals(List.of("rec(3,\"result\",\"done\",\"final\")", "rec(3,\"end\",null,null)"), page());
    }

    @Test
    public void abortCancelsTheSessionAndANewStartEndsTheOpenOneFirst() {
        allowListening(act);
        bridge.startListening(4, "en-US", false);
        page();
        List<String> calls = recordServiceCalls();
        // Abort sends cancel and reports aborted and then end at once, without waiting for the
        // recognizer.
        bridge.abortListening(4);
        assertEquals(List.of("rec(4,\"error\",\"aborted\",null)", "rec(4,\"end\",null,null)"), page());
        assertEquals(List.of("cancel"), calls);
        // A recognizer error arriving after the abort is dropped.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(List.of(), page());

        bridge.startListening(5, "en-US", false);
        page();
        calls = recordServiceCalls();
        // Starting 6 while 5 is open cancels 5 and closes it with end only, with no error, before
        // 6 starts.
        bridge.startListening(6, "en-US", false);
        assertEquals(List.of("rec(5,\"end\",null,null)", "rec(6,\"start\",null,null)"), page());
        assertEquals(List.of("cancel"), calls);
    }

    @Test
    public void speakWaitsForTheEngineThenSpeaksWithTheVoiceLanguageAndSettings() {
        // The voice is German while the language argument is fr-FR, so a named voice takes
        // precedence and no language is set.
        Voice anna = new Voice("anna", Locale.GERMANY, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, Set.of());
        ShadowTextToSpeech.addVoice(anna);
        // Speaking before the engine reports init holds the request: nothing is spoken and no
        // callback is sent.
        bridge.speak(1, "Hallo", "fr-FR", "anna", 1.5f, 0.5f, 1.5f);
        assertEquals(List.of(), page());
        assertNull(engine().getLastSpokenText());

        // Init success speaks the held utterance, and the shadowed engine reports start and end at
        // once.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("utt(1,\"start\",null)", "utt(1,\"end\",null)"), page());
        assertEquals("Hallo", engine().getLastSpokenText());
        assertEquals(anna, engine().getCurrentVoice());
        assertNull(engine().getCurrentLanguage());
        // Rate and pitch are read from the engine's field by reflection, where the factors 1.5 and
        // 0.5 appear as 150 and 50.
        Bundle settings = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, settings.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, settings.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // Volume 1.5 arrives as 1, and below, -0.2 arrives as 0.
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        // An empty voice name falls back to the language, so fr-FR becomes Locale.FRANCE.
        bridge.speak(2, "Bonjour", "fr-FR", "", 1f, 1f, -0.2f);
        page();
        assertEquals(Locale.FRANCE, engine().getCurrentLanguage());
        assertEquals(0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
    }

    @Test
    public void speakWaitingForAnEngineThatFailsToStartIsUnavailable() {
        bridge.speak(8, "Hello", "en-US", null, 1f, 1f, 1f);
        page();
        // After a failed init, the held utterance gets synthesis-unavailable. Later speak calls
        // fail at once, requestVoices yields an empty list, and nothing is ever spoken.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(List.of("utt(8,\"error\",\"synthesis-unavailable\")"), page());
        bridge.speak(9, "Hello", "en-US", null, 1f, 1f, 1f);
        bridge.requestVoices();
        assertEquals(List.of("utt(9,\"error\",\"synthesis-unavailable\")", "voices([])"), page());
        assertNull(engine().getLastSpokenText());
    }

    @Test
    public void stopSpeakingStopsTheEngine() {
        // Init first, so that speak goes straight to the engine.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.speak(1, "Hello", "en-US", null, 1f, 1f, 1f);
        page();
        bridge.stopSpeaking();
        page();
        assertTrue(engine().isStopped());
    }

    @Test
    public void requestVoicesListsTheInstalledVoices() {
        // The network voice is listed with local false, and the voice flagged as not installed is
        // left out of the list.
        ShadowTextToSpeech.addVoice(new Voice("cloud", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_HIGH, true, Set.of()));
        ShadowTextToSpeech.addVoice(new Voice("later", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false,
                Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.requestVoices();
        assertEquals(List.of("voices([{\"name\":\"cloud\",\"lang\":\"en-US\",\"local\":false,\"default\":false}])"), page());
    }

    /** Makes a speech recognizer available and grants the microphone, as a phone that can listen. */
    static void allowListening(Activity act) {
        addRecognizer(act);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static void addRecognizer(Activity act) {
        // A service with the RecognitionService intent filter is what makes recognition count as
        // available on the shadowed package manager.
        ComponentName service = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
        try {
            shadowOf(act.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(act.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        } catch (Exception e) {
            // Any exception from the shadowed package manager fails the test.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper task by task and returns the page callbacks evaluated, in order. */
    private List<String> page() {
        List<String> calls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Starting from the script already evaluated keeps callbacks from before this call from
        // being counted again.
        String last = shadowOf(web).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            // The shadow keeps only the last evaluated script, so it is read after every single
            // task.
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Every script is a new string, so a repeated script still counts.
            if (js != last) calls.add(js.replace("window.__ollieSpeech&&__ollieSpeech.", ""));
            last = js;
        }
        return calls;
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The listener the bridge set on the recognizer; the shadow has no trigger for speech begin. */
    private static RecognitionListener listener() {
        // Reflection reaches the shadow's internal state, which holds the listener the bridge
        // registered.
        Object state = ReflectionHelpers.callInstanceMethod(recognizer(), "getState");
        return ReflectionHelpers.getField(state, "recognitionListener");
    }

    /** Records the calls the recognizer makes on its recognition service from now on. */
    private static List<String> recordServiceCalls() {
        List<String> calls = new ArrayList<>();
        // The recognizer calls the binder interface stored in its delegate's mService. Replacing
        // it with a proxy records each call and then forwards it to the real service.
        Object impl = ReflectionHelpers.getField(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate");
        Object service = ReflectionHelpers.getField(impl, "mService");
        ReflectionHelpers.setField(impl, "mService", Proxy.newProxyInstance(IRecognitionService.class.getClassLoader(),
                new Class<?>[] {IRecognitionService.class}, (proxy, method, args) -> {
                    // asBinder is not a recognizer command, so the list holds only calls such as
                    // stopListening and cancel.
                    if (!method.getName().equals("asBinder")) calls.add(method.getName());
                    return method.invoke(service, args);
                }));
        return calls;
    }

    private static ShadowTextToSpeech engine() {
        // Returns the engine created most recently.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        // putStringArrayList requires an ArrayList, so the singleton list is copied into one.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return bundle;
    }
}
