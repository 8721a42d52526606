/*
 * Boots MainActivity through Robolectric's full lifecycle and inspects the WebView it shows: the
 * configured address was loaded, JavaScript is on, and the object registered as "SpeechBridge" is
 * a SpeechBridge. One listening session is started so that both speech engines exist. The activity
 * is then destroyed, and the test checks that the text-to-speech engine was shut down and that the
 * recognizer and the WebView were destroyed.
 */
package com.valdarix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and checks what it hands the web app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheWebAppWithTheSpeechBridgeAndReleasesItOnDestroy() {
        // setup() runs create, start and resume, so onCreate has built the WebView and the bridge
        // before the content view is read.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) shadowOf(app.get()).getContentView();
        ShadowWebView page = shadowOf(web);
        assertEquals("http://localhost:8080/", app.get().getString(R.string.web_app_url));
        assertEquals(app.get().getString(R.string.web_app_url), page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        SpeechBridge bridge = (SpeechBridge) page.getJavascriptInterface("SpeechBridge");

        // Without a recognizer service and the microphone grant, startListening only reports an
        // error, and no recognizer would exist to check after destroy.
        SpeechBridgeTest.allowListening(app.get());
        bridge.startListening(1, "en-US", false);
        shadowOf(app.get().getMainLooper()).idle();
        app.destroy();

        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertTrue(page.wasDestroyCalled());
    }
}
