package ai.dorrivo.justworkemail.example;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the bridge runs in this web view (ShadowWebView keeps only the last); one
 * list per web view, so a page never reads an earlier test's replies.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
