/*
 * Sends one already-built RFC 822 message through the Gmail API. send base64url-encodes the bytes
 * into the API's "raw" JSON field, POSTs it with the bearer token and returns on success. On any
 * other status it throws, using the "message" field from Google's error JSON when present, or a
 * status fallback.
 */
package ai.dorrivo.justworkemail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Gmail send via the Gmail API (gmail.googleapis.com) with an OAuth bearer token.
 * No jakarta.mail, no Microsoft; base64url + HTTP only.
 */
public final class GmailApi {

    static final String SEND_URL = "https://gmail.googleapis.com/gmail/v1/users/me/messages/send";

    private GmailApi() { }

    /**
     * Callers must supply the complete encoded message bytes; recipients are taken from the
     * message headers, since only the raw field is sent.
     */
    public static void send(String accessToken, byte[] rfc822) throws Exception {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IllegalStateException("Sign in to Gmail again to send.");
        }
        // Base64url without padding or line breaks; that alphabet has no quote or backslash, so
        // concatenating it into JSON below needs no escaping.
        String raw = android.util.Base64.encodeToString(rfc822,
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);

        HttpURLConnection conn = (HttpURLConnection) new URL(SEND_URL).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] body = ("{\"raw\":\"" + raw + "\"}").getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the body with a Content-Length instead of buffering or
        // chunking it.
        conn.setFixedLengthStreamingMode(body.length);
        conn.getOutputStream().write(body);

        int status = conn.getResponseCode();
        if (status == 200 || status == 202) return;
        // Failure responses arrive on the error stream; a null stream reads as "", which selects
        // the status fallback text.
        String err = jsonMessage(read(conn.getErrorStream()));
        throw new IllegalStateException(err.isEmpty() ? "Gmail send failed (" + status + ")" : err);
    }

    /** Pull "message":"..." out of a Google JSON error without a JSON library. */
    private static String jsonMessage(String json) {
        if (json == null) return "";
        int k = json.indexOf("\"message\"");
        if (k < 0) return "";
        int colon = json.indexOf(':', k + 9);
        if (colon < 0) return "";
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return "";
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return "";
        return json.substring(q1 + 1, q2);
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }
}
