/*
 * Host session part: Robolectric's ShadowWebView keeps only the last script; this shadow records
 * every evaluateJavascript, which is how the bridge answers the page (replies and events).
 */
package com.garvora.chat.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final ConcurrentLinkedQueue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
