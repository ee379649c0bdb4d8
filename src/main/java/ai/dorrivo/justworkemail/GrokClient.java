package ai.dorrivo.justworkemail;

import com.sun.mail.util.BASE64EncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grok as the JW Email help companion — grok-3 via the xAI API.
 *
 * Two ways to sign in: the user's own API key, or "Sign in with Grok" over
 * OAuth with PKCE. The OAuth path stays unavailable while OAUTH_CLIENT_ID is
 * empty.
 *
 * The network goes through Http, so the rules here can be exercised against
 * stubbed responses; HTTP is the HttpURLConnection-backed transport.
 */
public final class GrokClient {
    private GrokClient() {}

    public static final String MODEL   = "grok-3";
    public static final String XAI_API = "https://api.x.ai/v1";

    /** Client id for Grok sign-in. Empty, so oauthAvailable() is false. */
    static final String OAUTH_CLIENT_ID = "";
    static final int    OAUTH_PORT      = 43822;
    static final String OAUTH_AUTHORIZE = "https://auth.x.ai/oauth2/auth";
    static final String OAUTH_TOKEN     = "https://auth.x.ai/oauth2/token";
    static final String OAUTH_SCOPE     = "openid profile email offline_access";

    public static final class Credentials {
        public final String method;        // "", "apiKey", or "oauth"
        public final String apiKey;
        public final String accessToken;
        public final String refreshToken;
        public final long   expiresAt;     // epoch millis; 0 when unknown

        public Credentials(String method, String apiKey, String accessToken, String refreshToken, long expiresAt) {
            // Nulls become "" so signedIn, refresh and the token code can call isEmpty without
            // null checks.
            this.method = method == null ? "" : method;
            this.apiKey = apiKey == null ? "" : apiKey;
            this.accessToken = accessToken == null ? "" : accessToken;
            this.refreshToken = refreshToken == null ? "" : refreshToken;
            this.expiresAt = expiresAt;
        }

        static Credentials none() { return new Credentials("", "", "", "", 0); }
        static Credentials apiKey(String key) { return new Credentials("apiKey", key, "", "", 0); }

        boolean signedIn() {
            // A method with no matching secret counts as signed out. So does an "apiKey" method
            // with only an access token.
            return ("apiKey".equals(method) && !apiKey.isEmpty())
                    || ("oauth".equals(method) && !accessToken.isEmpty());
        }
    }

    /** OAuth sign-in is offered only once a client id is set. */
    static boolean oauthAvailable() { return !OAUTH_CLIENT_ID.isEmpty(); }

    /** The pane's identity. Keep it short: it is sent with every prompt. */
    static String systemPrompt(String version, String platform) {
        return "You are Grok, answering a user inside Just Work Email " + version + " on " + platform + ". "
                + "Just Work Email (JW Email) is a local email client from mailmaker.example for Windows and Android. "
                + "It adds a mailbox from the email address alone, finds the mail service, and signs in with "
                + "Google, Microsoft, or the mailbox password. Mail is cached on the device. It has Inbox, "
                + "Sent, and Outbox, compose, reply, forward, archive, delete, auto sync, and a Settings "
                + "error log. The user may send feedback, report a problem, or ask how to do something. "
                + "You cannot see their mailbox, accounts, or settings. If you need details, ask them to "
                + "paste only what is needed and to leave out passwords. Keep answers short and practical.";
    }

    /** Limits on the history sent with each prompt. */
    static final int MAX_HISTORY     = 20;
    static final int MAX_MESSAGE_CHARS = 8000;

    static JSONObject chatBody(JSONArray history, String version, String platform) throws Exception {
        List<JSONObject> turns = new ArrayList<>();
        if (history != null) {
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                String role = item.optString("role");
                if (!"user".equals(role) && !"assistant".equals(role)) continue;
                // Content is trimmed before the length cut, so whitespace-only turns are dropped
                // rather than sent.
                String content = item.optString("content", "").trim();
                if (content.isEmpty()) continue;
                // Each turn is cut on its own before the history limit is applied. A
                // 9000-character turn keeps its first 8000.
                if (content.length() > MAX_MESSAGE_CHARS) content = content.substring(0, MAX_MESSAGE_CHARS);
                turns.add(new JSONObject().put("role", role).put("content", content));
            }
        }
        // The cap counts only turns that survived filtering. With 25 usable turns, the last 20
        // (turns 6 to 25) are sent.
        if (turns.size() > MAX_HISTORY) turns = turns.subList(turns.size() - MAX_HISTORY, turns.size());
        // After filtering and capping, the last turn must come from the user, because the server
        // answers the final message.
        if (turns.isEmpty() || !"user".equals(turns.get(turns.size() - 1).optString("role"))) {
            // Nothing to answer. Caught here rather than spending a round trip
            // on the server finding out.
            throw new Failure("Type a message first.", "request", 0);
        }

        JSONArray messages = new JSONArray();
        // The system prompt always goes first and is never counted against MAX_HISTORY.
        messages.put(new JSONObject().put("role", "system").put("content", systemPrompt(version, platform)));
        for (JSONObject turn : turns) messages.put(turn);

        return new JSONObject()
                .put("model", MODEL)
                .put("stream", false)
                .put("messages", messages);
    }

    // --- answers ------------------------------------------------------------

    /** Why the pane says what it says. kind tells the app how to recover. */
    public static final class Failure extends Exception {
        public final String kind;     // auth, entitlement, rate, server,
                                      // offline, request
        public final int    status;
        Failure(String message, String kind, int status) {
            super(message); this.kind = kind; this.status = status;
        }
    }

    /** One HTTP answer. The transport returns this; it never throws on a bad
     *  status, because a body saying why is worth more than the status line. */
    public static final class Response {
        final int status;
        final String text;
        public Response(int status, String text) { this.status = status; this.text = text == null ? "" : text; }
    }

    /** The transport: method, url, headers and an optional body in, one Response out. */
    public interface Http {
        Response send(String method, String url, Map<String, String> headers, byte[] body) throws Exception;
    }

    static final Http HTTP = (method, url, headers, body) -> {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(90000);
        for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
        if (body != null) {
            conn.setDoOutput(true);
            // Fixed-length mode sends the exact byte count up front, so the body must be the
            // complete payload when it is written.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(body); }
        }
        int status = conn.getResponseCode();
        String text;
        // A status of 400 or above is read from the error stream, which can be null; then the text
        // is "". A refusal still becomes a Response, not an exception.
        try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            if (in == null) { text = ""; }
            else {
                // Stop reading once two megabytes have been collected.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read, total = 0;
                // The cap is tested before each read, so the buffer can end up as much as one
                // 8192-byte chunk past 2,097,152 bytes (1 << 21). Anything left after that is
                // never read.
                while ((read = in.read(chunk)) != -1 && total < 1 << 21) { buf.write(chunk, 0, read); total += read; }
                text = buf.toString("UTF-8");
            }
        }
        conn.disconnect();
        return new Response(status, text);
    };

    /** Prefer the message a service sends back over a status line on its own —
     *  an invalid api key and an exhausted balance otherwise look identical. */
    static String shortDetail(String body, String secret) {
        String message = "";
        try {
            JSONObject json = new JSONObject(body);
            Object error = json.opt("error");
            if (error instanceof JSONObject) message = ((JSONObject) error).optString("message");
            else if (error != null) message = String.valueOf(error);
            // An "error" that is a plain string is used as is. Otherwise a top-level "message" or
            // "code" is tried.
            if (message.isEmpty()) message = json.optString("message", json.optString("code", ""));
        } catch (Exception ignored) { /* not JSON — use whatever there is below */ }
        // The caller's own secret is masked before whitespace is collapsed, so it is matched
        // exactly as the service echoed it.
        if (secret != null && !secret.isEmpty()) message = message.replace(secret, "[redacted]");
        // Anything shaped like an xAI key is kept out of the pane.
        message = message.replaceAll("xai-[A-Za-z0-9_-]{8,}", "[redacted]");
        message = message.replaceAll("\\s+", " ").trim();
        // A longer message is cut to 197 characters plus "...", exactly 200 in all.
        return message.length() > 200 ? message.substring(0, 197) + "..." : message;
    }

    /**
     * Every refusal status, named in words the user can act on.
     * 401 means the key or sign-in was refused; 402, 403 and 404 mean the
     * account cannot use grok-3; 429 is rate limiting; 5xx is trouble at xAI.
     */
    static Failure explainStatus(int status, String body, String method, String secret) {
        // The detail is only appended for 402, 403, 404 and the fallback case. 401, 429 and 5xx
        // use fixed wording.
        String detail = shortDetail(body, secret);
        String also = detail.isEmpty() ? "" : " (" + detail + ")";
        if (status == 401) {
            String message = "oauth".equals(method)
                    ? "Your xAI sign-in has expired. Sign in again."
                    : "xAI did not accept the saved API key. Sign in again with a current key from console.x.ai.";
            return new Failure(message, "auth", status);
        }
        if (status == 402 || status == 403) {
            String message = "Your xAI account cannot use grok-3 right now."
                    + " Check the plan or credits at console.x.ai, or sign in with a different API key." + also;
            return new Failure(message, "entitlement", status);
        }
        if (status == 404) return new Failure("grok-3 is not available to this xAI account." + also, "entitlement", status);
        if (status == 429) return new Failure("xAI is limiting requests right now. Wait a moment and try again.", "rate", status);
        if (status >= 500) return new Failure("xAI is having trouble right now. Try again shortly.", "server", status);
        // 3xx and any 4xx not named above end up here as "request".
        return new Failure("xAI returned an error (" + status + ")." + also, "request", status);
    }

    /** The answer text out of a /chat/completions body, or the line that explains why not. */
    static String replyFrom(String body) throws Failure {
        String reply;
        try {
            // A missing field, an empty choices array or a non-JSON body all end in the same
            // "server" failure with status 0.
            reply = new JSONObject(body).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content", "").trim();
        } catch (Exception ignored) {
            throw new Failure("xAI sent a reply JW Email could not read. Try again.", "server", 0);
        }
        if (reply.isEmpty()) throw new Failure("Grok sent an empty reply. Try again.", "server", 0);
        return reply;
    }

    /** Shape checks only — a key is never guessed at, only refused early.
     *  Length must be 20 to 300 characters with no whitespace inside. */
    static boolean validKeyShape(String key) {
        String k = key == null ? "" : key.trim();
        // The trimmed key is 20 to 300 characters with no whitespace anywhere inside. Surrounding
        // spaces from a paste are tolerated.
        return k.length() >= 20 && k.length() <= 300 && !k.matches(".*\\s.*");
    }

    // --- transport ----------------------------------------------------------

    static Response call(Http http, String method, String url, String bearer, byte[] body, String contentType) throws Failure {
        Map<String, String> headers = new LinkedHashMap<>();
        // A null bearer sends no Authorization header. The token endpoint is called this way.
        if (bearer != null) headers.put("Authorization", "Bearer " + bearer);
        headers.put("Accept", "application/json");
        if (body != null) headers.put("Content-Type", contentType);
        try {
            return http.send(method, url, headers, body);
        } catch (Exception e) {
            // Only a transport exception becomes "offline". HTTP error statuses come back as a
            // Response and are explained by the caller.
            throw new Failure("Could not reach xAI. Check the connection and try again.", "offline", 0);
        }
    }

    /**
     * Is this key accepted? Checked with GET /models.
     *
     * An entitlement refusal passes here; only a rejected key or another
     * error is thrown.
     */
    static void verifyKey(Http http, String apiKey) throws Failure {
        if (!validKeyShape(apiKey)) {
            throw new Failure("Paste the whole API key from console.x.ai. It usually starts with xai-.", "request", 0);
        }
        // The same trimmed key must be saved and used later, since validKeyShape also judges the
        // trimmed form.
        Response reply = call(http, "GET", XAI_API + "/models", apiKey.trim(), null, null);
        if (reply.status >= 200 && reply.status < 300) return;
        // The key is passed as the secret, so it cannot appear in a detail shown to the user.
        Failure refused = explainStatus(reply.status, reply.text, "apiKey", apiKey);
        if ("auth".equals(refused.kind)) {
            // This replaces the generic 401 text, because a key that was just pasted has not
            // expired.
            throw new Failure("xAI did not accept that API key. Check it at console.x.ai and paste it again.", "auth", reply.status);
        }
        if ("entitlement".equals(refused.kind)) return;   // key is good, account just cannot answer yet
        throw refused;
    }

    /** One question, one answer: no streaming and no retry. */
    static String chat(Http http, String credential, String method, JSONObject request) throws Failure {
        Response reply = call(http, "POST", XAI_API + "/chat/completions", credential,
                request.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        // The credential is also the redaction secret, so an API key or access token echoed in the
        // error body is masked.
        if (reply.status < 200 || reply.status >= 300) throw explainStatus(reply.status, reply.text, method, credential);
        return replyFrom(reply.text);
    }

    // --- OAuth (Grok subscription sign-in) ----------------------------------

    /** Loopback address the sign-in returns to. */
    static String redirectUri() { return "http://127.0.0.1:" + OAUTH_PORT + "/callback"; }

    static final class Pkce {
        final String verifier, challenge, state;
        Pkce() throws Exception {
            SecureRandom random = new SecureRandom();
            // 32 random bytes encode to 43 characters once padding is stripped, which is the
            // shortest verifier PKCE allows. The SHA-256 challenge is also 43 characters, and the
            // 16-byte state is 22.
            verifier = base64url(bytes(random, 32));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            challenge = base64url(digest);
            state = base64url(bytes(random, 16));
        }
        private static byte[] bytes(SecureRandom random, int size) { byte[] b = new byte[size]; random.nextBytes(b); return b; }
    }

    static String authorizeUrl(Pkce pkce) throws Exception {
        return OAUTH_AUTHORIZE
                + "?client_id=" + enc(OAUTH_CLIENT_ID)
                + "&redirect_uri=" + enc(redirectUri())
                + "&response_type=code"
                + "&scope=" + enc(OAUTH_SCOPE)
                + "&code_challenge=" + enc(pkce.challenge)
                + "&code_challenge_method=S256"
                + "&state=" + enc(pkce.state);
    }

    /** Code for tokens, with the PKCE verifier instead of a client secret. */
    static Credentials exchange(Http http, String code, Pkce pkce) throws Failure {
        String body;
        try {
            body = "client_id=" + enc(OAUTH_CLIENT_ID)
                    + "&grant_type=authorization_code"
                    + "&code=" + enc(code)
                    + "&redirect_uri=" + enc(redirectUri())
                    + "&code_verifier=" + enc(pkce.verifier);
        } catch (Exception e) { throw new Failure("xAI sign-in failed. Try again.", "auth", 0); }
        // The redirect_uri here comes from the same redirectUri() used in authorizeUrl, so the two
        // always match.
        return tokens(http, body, "");
    }

    static Credentials refresh(Http http, Credentials credentials) throws Failure {
        // Status 401 makes a refresh that cannot happen look like any other expired sign-in, so
        // the caller recovers the same way.
        if (credentials.refreshToken.isEmpty() || !oauthAvailable()) {
            throw new Failure("Your xAI sign-in has expired. Sign in again.", "auth", 401);
        }
        String body;
        try {
            body = "client_id=" + enc(OAUTH_CLIENT_ID)
                    + "&grant_type=refresh_token"
                    + "&refresh_token=" + enc(credentials.refreshToken);
        } catch (Exception e) { throw new Failure("Your xAI sign-in has expired. Sign in again.", "auth", 401); }
        return tokens(http, body, credentials.refreshToken);
    }

    private static Credentials tokens(Http http, String form, String fallbackRefresh) throws Failure {
        Response reply = call(http, "POST", OAUTH_TOKEN, null,
                form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
        try {
            JSONObject json = new JSONObject(reply.text);
            String access = json.optString("access_token", "");
            if (reply.status < 200 || reply.status >= 300 || access.isEmpty()) {
                throw new Failure("Your xAI sign-in has expired. Sign in again.", "auth", reply.status);
            }
            // With no expires_in the token is taken to last one hour. For example, expires_in 7200
            // gives now plus 7,200,000 ms.
            long lifetime = json.optLong("expires_in", 3600);
            return new Credentials("oauth", "", access,
                    json.optString("refresh_token", fallbackRefresh),
                    System.currentTimeMillis() + lifetime * 1000L);
        } catch (Failure f) {
            // This catch must stay ahead of the general one, because Failure extends Exception. It
            // passes the refusal's own message and status through unchanged.
            throw f;
        } catch (Exception e) {
            // This is reached when the body is not JSON, such as an HTML error page. The status is
            // kept so the caller can still see it.
            throw new Failure("xAI sign-in failed. Try again.", "auth", reply.status);
        }
    }

    private static String enc(String s) throws Exception { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }

    private static String base64url(byte[] data) {
        // This makes the URL-safe, unpadded form: '+' becomes '-', '/' becomes '_', and trailing
        // '=' is dropped.
        return new String(BASE64EncoderStream.encode(data), StandardCharsets.US_ASCII)
                .replace('+', '-').replace('/', '_').replaceAll("=+$", "");
    }
}
