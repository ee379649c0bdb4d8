package ai.dorrivo.justworkemail.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import ai.dorrivo.justworkemail.MainActivity;
import ai.dorrivo.justworkemail.stubs.AndroidKeyStoreProvider;
import ai.dorrivo.justworkemail.stubs.MediaStoreProvider;

import androidx.startup.InitializationProvider;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web page against the real app under Robolectric: boots MainActivity as
 * Android would, posts calls to Capacitor's JavaScript interface as native-bridge.js does, and
 * collects what the bridge sends back (replies and events). It also plays the browser for
 * sign-in: it follows the authorize URL at the sign-in stand-in and hands the redirect back.
 * Used by the example and the tests; run inside a test with {@code @Config(shadows =
 * RecordingWebView.class)}.
 */
public final class WebPage {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Everything seen, one JSON object each, in order: reply, event, activity, notification. */
    public final List<JSONObject> log = new ArrayList<>();
    private Consumer<JSONObject> printer = line -> {};
    private final Object bridgeHandler;
    private final List<String> scripts;
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    private int scriptsSeen;
    private final Set<Notification> noticesSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private int nextId;

    private WebPage(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        this.bridgeHandler = shadow.getJavascriptInterface("androidBridge");
        this.scripts = ((RecordingWebView) shadow).scripts;
    }

    /** Installs the device stand-ins, starts WorkManager as Android does, and opens the app. */
    public static WebPage open() {
        AndroidKeyStoreProvider.install();
        MediaStoreProvider.register();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A working connection, as Android reports it: WorkManager's network constraint needs it validated.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        Robolectric.setupContentProvider(InitializationProvider.class, "ai.dorrivo.justworkemail.androidx-startup");
        return new WebPage(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public WebPage printTo(Consumer<JSONObject> printer) {
        this.printer = printer;
        return this;
    }

    /** Posts one plugin call and returns its callback id. */
    public String post(String method, JSONObject options) throws Exception {
        String id = String.valueOf(++nextId);
        JSONObject message = new JSONObject()
            .put("callbackId", id)
            .put("pluginId", "Jwe")
            .put("methodName", method)
            .put("options", options == null ? new JSONObject() : options);
        Method post = bridgeHandler.getClass().getMethod("postMessage", String.class);
        post.invoke(bridgeHandler, message.toString());
        return id;
    }

    /** Calls a plugin method and waits for its reply: {success, data} or {success:false, error}. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        return await(post(method, options), 90_000);
    }

    public JSONObject call(String method, String optionsJson) throws Exception {
        return call(method, new JSONObject(optionsJson));
    }

    /** Listens for a plugin event, as the page's addListener does. */
    public void listen(String event) throws Exception {
        String id = post("addListener", new JSONObject().put("eventName", event));
        listeners.put(id, event);
        pump();
    }

    public JSONObject await(String callbackId, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            JSONObject reply = replies.remove(callbackId);
            if (reply != null) return reply;
            Thread.sleep(10);
        }
        throw new AssertionError("No reply for call " + callbackId);
    }

    /** Lets the app run for a while, collecting what it sends. */
    public void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            pump();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Events of one name seen so far, oldest first. */
    public List<JSONObject> events(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject line : log) {
            if (name.equals(line.optString("event"))) out.add(line.optJSONObject("data"));
        }
        return out;
    }

    /** Runs the main thread's queue and reads new replies, started activities and notices. */
    public void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts;
        synchronized (this.scripts) {
            scripts = new ArrayList<>(this.scripts.subList(scriptsSeen, this.scripts.size()));
            scriptsSeen = this.scripts.size();
        }
        for (String script : scripts) {
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) continue;
            JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            String id = result.optString("callbackId");
            String event = listeners.get(id);
            if (event != null) {
                record(new JSONObject().put("event", event).put("data", result.optJSONObject("data")));
            } else {
                boolean success = result.optBoolean("success");
                record(new JSONObject().put("reply", result.optString("methodName")).put("success", success)
                    .put(success ? "data" : "error", result.opt(success ? "data" : "error")));
                replies.put(id, result);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            record(new JSONObject().put("activity", describe(started)));
            if (started.getData() != null && started.getDataString().contains("/authorize?")) {
                // The browser for Microsoft sign-in: the redirect comes back as a new intent.
                Uri redirect = Uri.parse(signIn(started.getDataString()));
                controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
            }
        }
        ShadowActivity shadowActivity = shadowOf(activity);
        for (ShadowActivity.IntentForResult tab; (tab = shadowActivity.getNextStartedActivityForResult()) != null; ) {
            // Robolectric lists every start in both lists, so each was recorded above.
            if (tab.requestCode < 0) continue; // a plain startActivity
            // The Auth Tab for Google sign-in: its result carries the redirect.
            Intent result = new Intent().setData(Uri.parse(signIn(tab.intent.getDataString())));
            shadowActivity.receiveResult(tab.intent, Activity.RESULT_OK, result);
        }
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notices).getAllNotifications();
        // A notice posted again under the same id replaces the old one, so new ones are told by identity.
        for (Notification notice : posted) {
            if (!noticesSeen.add(notice)) continue;
            record(new JSONObject().put("notification", new JSONObject()
                .put("title", String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .put("opens", notice.contentIntent == null ? "" : shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName())));
        }
    }

    /** The browser's part: asks the sign-in stand-in for the authorize URL, returns its redirect. */
    static String signIn(String authorizeUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() / 100 != 3) throw new AssertionError("Sign-in page answered " + connection.getResponseCode());
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject describe(Intent intent) throws Exception {
        return new JSONObject()
            .put("action", intent.getAction())
            .put("data", intent.getDataString())
            .put("type", intent.getType())
            .put("flags", intent.getFlags());
    }

    private void record(JSONObject line) {
        log.add(line);
        printer.accept(line);
    }
}
