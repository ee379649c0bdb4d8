package ai.dorrivo.justworkemail;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Hands a sign-in redirect from the activity to the worker that waits for it. One sign-in waits
 * at a time; a redirect that arrives with none waiting is left to the caller.
 */
public final class OAuthRedirect {
    private OAuthRedirect() {}

    private static final Object LOCK = new Object();
    private static boolean waiting;
    private static String expectedState = "";
    private static String delivered;

    /** The Microsoft redirect, or Google's reversed-client-id scheme with path /oauth2redirect. */
    static boolean handles(String url) {
        if (url == null) return false;
        if (url.startsWith(OAuthClient.MICROSOFT_REDIRECT)) return true;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            return scheme.startsWith("com.googleusercontent.apps.") && "/oauth2redirect".equals(uri.getPath());
        } catch (Exception notUri) {
            return false;
        }
    }

    /** A sign-in starts waiting for the redirect that carries this state. */
    static void begin(String state) {
        synchronized (LOCK) {
            waiting = true;
            expectedState = state == null ? "" : state;
            delivered = null;
        }
    }

    /** True when a sign-in is waiting and took the url. */
    static boolean deliver(String url) {
        synchronized (LOCK) {
            if (!waiting || url == null) return false;
            delivered = url;
            LOCK.notifyAll();
            return true;
        }
    }

    /** Waits up to ms for the redirect and returns its code. */
    static String awaitCode(long ms) {
        String url, state;
        synchronized (LOCK) {
            long deadline = System.currentTimeMillis() + ms;
            while (delivered == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new IllegalStateException("Sign-in timed out. Try again.");
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Sign-in timed out. Try again.");
                }
            }
            url = delivered;
            state = expectedState;
        }
        return codeFromUri(url, state);
    }

    /** Nothing waits any more; a later redirect is not taken. */
    static void end() {
        synchronized (LOCK) {
            waiting = false;
            expectedState = "";
            delivered = null;
            LOCK.notifyAll();
        }
    }

    /**
     * The code from a redirect's query or fragment. An error answer, a state other than the one
     * sent, or a missing code throws.
     */
    static String codeFromUri(String url, String expectedState) {
        Map<String, String> params = new HashMap<>();
        try {
            URI uri = new URI(url);
            addParams(params, uri.getRawFragment());
            addParams(params, uri.getRawQuery());
        } catch (Exception unreadable) {
            throw new IllegalStateException("The sign-in answer could not be read. Try again.");
        }
        String error = params.containsKey("error_description") ? params.get("error_description") : params.get("error");
        if (error != null && !error.isEmpty()) throw new IllegalStateException("Sign-in was refused: " + error);
        if (!(expectedState == null ? "" : expectedState).equals(params.get("state"))) {
            throw new IllegalStateException("The sign-in answer did not match. Try again.");
        }
        String code = params.get("code");
        if (code == null || code.isEmpty()) throw new IllegalStateException("The sign-in answer had no code. Try again.");
        return code;
    }

    /** Query values overwrite fragment values of the same name. */
    private static void addParams(Map<String, String> params, String raw) throws Exception {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }
}
