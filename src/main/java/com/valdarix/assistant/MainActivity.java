package com.valdarix.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The app's start: shows the web app in a WebView and hands it the SpeechBridge under the name
 * "SpeechBridge".
 */
public final class MainActivity extends Activity {

    private static final int MIC_REQUEST = 1;

    private WebView web;
    private SpeechBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new SpeechBridge(this, web);
        web.addJavascriptInterface(bridge, "SpeechBridge");
        setContentView(web);
        web.loadUrl(getString(R.string.web_app_url));
    }

    boolean hasMicPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** The page calls startListening again after a grant, so the result is not handled here. */
    void askMicPermission() {
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
    }

    @Override
    protected void onDestroy() {
        bridge.destroy();
        web.destroy();
        super.onDestroy();
    }
}
