/*
 * Sends mail through Microsoft Graph's sendMail endpoint and helps explain failures when tenant
 * SMTP authentication is off. Every send overload funnels into the seven-argument one, which
 * builds a JSON message with payload, POSTs it with the bearer token and throws on any status but
 * 200 or 202. payload relies on recipientArray and quote to produce valid JSON by hand.
 * smtpAuthDisabled classifies an SMTP error text, and explain only produces a message when it
 * matches.
 */
package ai.dorrivo.justworkemail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Microsoft Graph send for mailboxes where authenticated SMTP is disabled (Microsoft 365).
 * Uses POST https://graph.microsoft.com/v1.0/me/sendMail with the OAuth bearer token. Needs
 * Mail.Send; if Graph refuses, an exception is thrown rather than pretending mail was delivered.
 */
public final class GraphMail {

    static final String SEND_URL = "https://graph.microsoft.com/v1.0/me/sendMail";

    private GraphMail() { }

    /** True when an SMTP send failed because SMTPClientAuthentication is off. */
    public static boolean smtpAuthDisabled(String smtpMessage) {
        String m = (smtpMessage == null) ? "" : smtpMessage.toLowerCase(Locale.US);
        return m.contains("smtpclientauthentication is disabled")
                || m.contains("5.7.139")
                || (m.contains("535") && m.contains("smtp"));
    }

    /** User-facing note when SMTP auth is off and we could not deliver over Graph either. */
    public static String explain(String accountLabel, Throwable graphError, Throwable smtpError) {
        String smtp = (smtpError == null || smtpError.getMessage() == null) ? "" : smtpError.getMessage();
        if (!smtpAuthDisabled(smtp)) return "";
        // A blank or null label falls back to a fixed example address in the text.
        String who = (accountLabel == null || accountLabel.isEmpty()) ? "someone@company.example" : accountLabel;
        String graph = (graphError != null)
                ? "Microsoft Graph send is not ready for this sign-in."
                : "JW Email could not use Microsoft Graph send.";
        return who + " could not send. Authenticated SMTP is turned off for this Microsoft tenant. "
                + graph
                + " Sign in with Microsoft again so JW Email can ask for Mail.Send."
                + " An admin can also turn Authenticated SMTP on, or grant Mail.Send on the Entra app.";
    }

    /** Send over Graph. Throws IllegalStateException if Graph refuses (permission/licence). */
    public static void send(String accessToken, String toCsv, String subject, String body) throws Exception {
        send(accessToken, toCsv, subject, body, null);
    }

    /** Send over Graph with optional file attachments (MailService.OutAttachment). An empty list sends a plain note. */
    public static void send(String accessToken, String toCsv, String subject, String body,
                            java.util.List<MailService.OutAttachment> attachments) throws Exception {
        send(accessToken, toCsv, null, null, subject, body, attachments);
    }

    /** Send over Graph with To/Cc/Bcc. */
    public static void send(String accessToken, String toCsv, String ccCsv, String bccCsv,
                            String subject, String body,
                            java.util.List<MailService.OutAttachment> attachments) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SEND_URL).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] request = payload(toCsv, ccCsv, bccCsv, subject, body, attachments).getBytes(StandardCharsets.UTF_8);
        conn.setFixedLengthStreamingMode(request.length);
        conn.getOutputStream().write(request);

        int status = conn.getResponseCode();
        // Graph's sendMail normally answers 202 Accepted with no body; 200 is also treated as
        // success.
        if (status == 202 || status == 200) return;
        // Graph error JSON also carries a "message" field, used as the exception text when found.
        String err = jsonMessage(read(conn.getErrorStream()));
        throw new IllegalStateException(err.isEmpty() ? "Graph send failed (" + status + ")" : err);
    }

    /** Graph sendMail JSON. An empty/null attachment list yields no attachments field. */
    static String payload(String toCsv, String subject, String body) {
        return payload(toCsv, null, null, subject, body, null);
    }

    static String payload(String toCsv, String subject, String body,
                          java.util.List<MailService.OutAttachment> attachments) {
        return payload(toCsv, null, null, subject, body, attachments);
    }

    /**
     * Builds {"message":{subject, text body, toRecipients[, ccRecipients][, bccRecipients][,
     * attachments]},"saveToSentItems":true} by hand, escaping every string through quote.
     */
    static String payload(String toCsv, String ccCsv, String bccCsv, String subject, String body,
                          java.util.List<MailService.OutAttachment> attachments) {
        StringBuilder sb = new StringBuilder("{\"message\":{\"subject\":")
                .append(quote(subject))
                .append(",\"body\":{\"contentType\":\"Text\",\"content\":").append(quote(body))
                .append("},\"toRecipients\":").append(recipientArray(toCsv));
        // Cc and Bcc keys are written only for non-blank input, but To is always present, even as
        // [] when no part contains '@'.
        if (ccCsv != null && !ccCsv.trim().isEmpty())
            sb.append(",\"ccRecipients\":").append(recipientArray(ccCsv));
        if (bccCsv != null && !bccCsv.trim().isEmpty())
            sb.append(",\"bccRecipients\":").append(recipientArray(bccCsv));
        if (attachments != null && !attachments.isEmpty()) {
            sb.append(",\"attachments\":[");
            for (int i = 0; i < attachments.size(); i++) {
                MailService.OutAttachment a = attachments.get(i);
                if (i > 0) sb.append(',');
                sb.append("{\"@odata.type\":\"#microsoft.graph.fileAttachment\",\"name\":")
                        .append(quote(a.filename));
                sb.append(",\"contentType\":").append(quote(a.mimeType));
                // contentBytes is standard base64 (not url-safe).
                sb.append(",\"contentBytes\":").append(quote(
                        android.util.Base64.encodeToString(a.content, android.util.Base64.NO_WRAP)));
                sb.append('}');
            }
            sb.append(']');
        }
        // Closes the message object and asks Graph to keep a copy in Sent Items.
        sb.append("},\"saveToSentItems\":true}");
        return sb.toString();
    }

    static String recipientArray(String csv) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (String part : (csv == null ? "" : csv).split("[,;]")) {
            String a = part.trim();
            if (!a.contains("@")) continue;
            if (!first) sb.append(',');
            sb.append("{\"emailAddress\":{\"address\":").append(quote(a)).append("}}");
            first = false;
        }
        return sb.append(']').toString();
    }

    /**
     * Escapes backslash, quote, CR, LF and other control characters; characters from 0x20 up pass
     * through raw and are UTF-8 encoded later. Null becomes "".
     */
    private static String quote(String s) {
        if (s == null) s = "";
        StringBuilder q = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"') q.append('\\').append(c);
            else if (c == '\n') q.append("\\n");
            else if (c == '\r') q.append("\\r");
            else if (c < 0x20) q.append(String.format(Locale.US, "\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }

    /**
     * Same extraction as the Gmail sender's: the text between the first pair of quotes after the
     * first "message" key's colon.
     */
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

    /**
     * Reads the whole stream with no size cap; a null stream, as when no error body was sent,
     * gives "".
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }
}
