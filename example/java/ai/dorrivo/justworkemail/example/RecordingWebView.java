package ai.dorrivo.justworkemail.example;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the bridge runs in the web view (ShadowWebView keeps only the last). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
