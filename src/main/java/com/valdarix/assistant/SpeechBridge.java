/*
 * Bridges the web page's speech recognition and speech synthesis calls to Android's
 * SpeechRecognizer and TextToSpeech. Each JavaScript-facing method posts its work to the main
 * looper, so session and engine state is only touched on that thread. Results return to the page
 * as JavaScript calls on window.__ollieSpeech, built as strings and run through
 * evaluateJavascript. A recognition session is tracked by recId and recEnded. Synthesis and voice
 * requests made before the engine finishes initialising wait in ttsQueue until init completes.
 */
package com.valdarix.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS bridge that backs the web app's speech recognition and speech synthesis
 * with Android's SpeechRecognizer and TextToSpeech, reporting events through
 * the window.__ollieSpeech callbacks.
 *
 * Lifecycle contract: once startListening(id) has been called, the session
 * reports exactly one 'end', whether it finishes through an error, silence,
 * a natural end or an explicit abort.
 */
final class SpeechBridge {

    private static final String TAG = "ollie-speech";

    private final MainActivity act;
    private final WebView web;
    /**
     * JavascriptInterface methods are invoked off the UI thread, so every method hands its work to
     * this handler instead of touching fields directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    SpeechBridge(MainActivity act, WebView web) {
        this.act = act;
        this.web = web;
        // The init callback is posted to main so ttsReady, ttsInitDone and ttsQueue are only
        // changed on the main thread.
        tts = new TextToSpeech(act.getApplicationContext(), status -> main.post(() -> {
            // Only SUCCESS marks the engine usable, but init is still flagged done on failure, so
            // queued speak tasks run and report 'synthesis-unavailable' rather than waiting
            // forever.
            ttsReady = (status == TextToSpeech.SUCCESS);
            ttsInitDone = true;
            if (!ttsReady) {
                Log.w(TAG, "TextToSpeech init failed: " + status);
            }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id)                        { utt(id, "start", null); }
                @Override public void onDone(String id)                         { utt(id, "end",   null); }
                @Override public void onError(String id)                        { utt(id, "error", "synthesis-failed"); }
                // A stopped or interrupted utterance is reported as 'end', the same as a finished
                // one, so the page closes it either way.
                @Override public void onStop(String id, boolean interrupted)    { utt(id, "end",   null); }
            });
            // Queued tasks run in the order they were added, then the queue is emptied; later
            // calls see ttsInitDone and run at once.
            for (Runnable task : ttsQueue) task.run();
            ttsQueue.clear();
        }));
    }

    /** Releases the recognizer and the speech engine. */
    void destroy() {
        if (recognizer != null) recognizer.destroy();
        if (tts != null) tts.shutdown();
    }


    // --- STT -----------------------------------------------------------------

    private SpeechRecognizer recognizer;
    /**
     * Id of the current or most recent recognition session; listener callbacks carry no id of
     * their own and tag their events with this value.
     */
    private int recId;
    /**
     * Starts true so that no session is open and endRec does nothing until startListening opens
     * one.
     */
    private boolean recEnded = true;

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params)  { rec(recId, "audiostart",  null, null); }
        @Override public void onBeginningOfSpeech()            { rec(recId, "speechstart", null, null); }
        @Override public void onEndOfSpeech()                  { rec(recId, "speechend",   null, null); }
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEvent(int eventType, Bundle params) {}

        @Override
        public void onResults(Bundle results) {
            String text = first(results);
            // A result arriving after the session was already closed, for example by an abort, is
            // dropped, but endRec still runs and returns early.
            if (text != null && !recEnded) rec(recId, "result", text, "final");
            endRec();
        }

        @Override
        public void onPartialResults(Bundle partial) {
            String text = first(partial);
            // Empty partial transcripts are skipped; final results are not checked for emptiness.
            if (text != null && !text.isEmpty() && !recEnded) rec(recId, "result", text, null);
        }

        @Override
        public void onError(int error) {
            String kind;
            // Android error codes are mapped to the page's error names; for example
            // ERROR_SPEECH_TIMEOUT becomes "no-speech", and any unlisted code becomes "aborted".
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_SERVER:          kind = "network";         break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:  kind = "no-speech";       break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:                  kind = "not-allowed"; break;
                case SpeechRecognizer.ERROR_AUDIO:                                     kind = "audio-capture"; break;
                default:                                                                kind = "aborted";       break;
            }
            Log.i(TAG, "recognizer error " + error + " -> " + kind);
            // The 'error' event is sent before endRec, so the page sees the error and then the
            // single 'end'.
            if (!recEnded) rec(recId, "error", kind, "android code " + error);
            endRec();
        }
    };

    @JavascriptInterface
    public void startListening(final int id, final String lang, final boolean interim) {
        main.post(() -> {
            // A new start cancels and closes any open session first, and that must happen before
            // recId is overwritten so the old 'end' carries the old id.
            if (!recEnded) {
                if (recognizer != null) recognizer.cancel();
                endRec();
            }
            recId = id;
            recEnded = false;
            // Each early failure still sends its error and an 'end', which keeps the
            // one-'end'-per-session rule for sessions that never reach the recognizer.
            if (!SpeechRecognizer.isRecognitionAvailable(act)) {
                rec(id, "error", "service-not-allowed", "no speech recognizer on this phone");
                endRec();
                return;
            }
            if (!act.hasMicPermission()) {
                // The permission prompt is shown, but this session fails at once; the page must
                // call startListening again after the user grants access.
                act.askMicPermission();
                rec(id, "error", "not-allowed", "microphone permission not granted");
                endRec();
                return;
            }
            // The recognizer is created once and reused by every later session; destroy releases
            // it.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(act);
                recognizer.setRecognitionListener(listener);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, interim);
            // Only one alternative is requested, matching first(), which reads index 0.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            if (lang != null && !lang.isEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            // Ask the recognizer to wait for 2.5 s of silence before ending
            // the utterance; not every engine honours these extras.
            intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500);
            intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2500);
            recognizer.startListening(intent);
            rec(id, "start", null, null);
        });
    }

    @JavascriptInterface
    public void stopListening(final int id) {
        main.post(() -> {
            // Calls for a stale id are ignored: after start(4), stop(3) does nothing. No event is
            // sent here, because the recognizer's own callbacks finish the session.
            if (id != recId || recognizer == null || recEnded) return;
            recognizer.stopListening();
            // let onResults/onError deliver the terminal callback
        });
    }

    @JavascriptInterface
    public void abortListening(final int id) {
        main.post(() -> {
            // Unlike stop, abort closes the session itself with an 'aborted' error and 'end', so
            // callbacks that arrive later find recEnded set and send nothing more.
            if (id != recId || recEnded) return;
            if (recognizer != null) recognizer.cancel();
            rec(id, "error", "aborted", null);
            endRec();
        });
    }

    /** Fires the one terminal 'end' for the current session, guarding every
     *  path that can end a session so only one ever does. */
    private void endRec() {
        if (recEnded) return;
        recEnded = true;
        rec(recId, "end", null, null);
    }

    /**
     * Returns null when the bundle has no recognition list or it is empty; callers treat null as
     * no transcript.
     */
    private static String first(Bundle results) {
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }


    // --- TTS -----------------------------------------------------------------

    private TextToSpeech tts;
    private boolean ttsReady;
    private boolean ttsInitDone;
    /**
     * Holds speak and voice-list tasks posted before init finishes; it is read and written only on
     * the main thread.
     */
    private final ArrayList<Runnable> ttsQueue = new ArrayList<>();

    @JavascriptInterface
    public void speak(
            final int id, final String text, final String lang, final String voiceName,
            final float rate, final float pitch, final float volume
    ) {
        Runnable task = () -> {
            if (!ttsReady) {
                // The numeric id is turned into a string because TextToSpeech utterance ids are
                // strings; the progress listener gets it back the same way.
                utt(String.valueOf(id), "error", "synthesis-unavailable");
                return;
            }
            // A named voice takes precedence over the language tag; if no installed voice has that
            // name, the engine keeps whatever voice it already had.
            if (voiceName != null && !voiceName.isEmpty()) {
                for (Voice v : tts.getVoices()) {
                    if (v.getName().equals(voiceName)) { tts.setVoice(v); break; }
                }
            } else if (lang != null && !lang.isEmpty()) {
                tts.setLanguage(Locale.forLanguageTag(lang));
            }
            // Rate and pitch are set on the shared engine, so they stay in effect for later
            // utterances until they are set again.
            tts.setSpeechRate(rate);
            tts.setPitch(pitch);
            Bundle params = new Bundle();
            // Volume is clamped to the engine's 0–1 range: 1.5 becomes 1 and -0.2 becomes 0.
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(1f, volume)));
            // QUEUE_ADD appends to the queue, so successive speak calls play one after another
            // rather than cutting each other off.
            tts.speak(text, TextToSpeech.QUEUE_ADD, params, String.valueOf(id));
        };
        main.post(() -> {
            if (tts == null) return;
            // Before init completes, the task is queued so it runs with the correct ttsReady
            // value.
            if (ttsInitDone) task.run(); else ttsQueue.add(task);
        });
    }

    @JavascriptInterface
    public void stopSpeaking() {
        // stop() flushes the engine's queue; the progress listener reports each stopped utterance
        // through onStop as 'end'.
        main.post(() -> { if (ttsReady) tts.stop(); });
    }

    @JavascriptInterface
    public void requestVoices() {
        Runnable task = () -> {
            try {
                JSONArray out = new JSONArray();
                Voice defaultVoice = tts.getDefaultVoice();
                for (Voice v : tts.getVoices()) {
                    // Voices flagged "notInstalled" are left out of the list.
                    if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
                    out.put(new JSONObject()
                            .put("name", v.getName())
                            .put("lang", v.getLocale().toLanguageTag())
                            .put("local", !v.isNetworkConnectionRequired())
                            .put("default", defaultVoice != null && defaultVoice.getName().equals(v.getName())));
                }
                // A JSONArray's string form is a valid JavaScript array literal, so it can be
                // placed directly into the call.
                js("window.__ollieSpeech&&__ollieSpeech.voices(" + out + ")");
            } catch (Exception e) {
                Log.w(TAG, "voices: " + e);
            }
        };
        main.post(() -> {
            if (ttsInitDone) task.run(); else ttsQueue.add(task);
        });
    }

    private void utt(String id, String kind, String error) {
        // The id is placed in the call unquoted, as a number, while kind and error go through
        // JSONObject.quote so they become valid string literals.
        js("window.__ollieSpeech&&__ollieSpeech.utt(" + id
                + "," + JSONObject.quote(kind)
                + "," + (error == null ? "null" : JSONObject.quote(error)) + ")");
    }


    // --- delivery ------------------------------------------------------------

    private void rec(int id, String kind, String text, String detail) {
        // Arguments are id, event kind, text or error name, and detail; absent values are written
        // as JavaScript null.
        js("window.__ollieSpeech&&__ollieSpeech.rec("
                + id + "," + JSONObject.quote(kind)
                + "," + (text == null ? "null" : JSONObject.quote(text))
                + "," + (detail == null ? "null" : JSONObject.quote(detail)) + ")");
    }

    private void js(String expr) {
        // evaluateJavascript must run on the UI thread; posting also places each call behind work
        // already queued, so events reach the page in the order they were sent.
        main.post(() -> web.evaluateJavascript(expr, null));
    }
}
