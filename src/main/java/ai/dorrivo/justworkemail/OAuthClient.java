package ai.dorrivo.justworkemail;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Browser sign-in for Google and Microsoft mailboxes: OAuth 2.0 with PKCE (S256) against the
 * providers' public endpoints, no client secret.
 *
 * The app has no built-in Microsoft client id: the user's Entra application ID is supplied or
 * stored. Redirects use app schemes, never a loopback address.
 */
public final class OAuthClient {
    private OAuthClient() {}

    static final String GOOGLE_AUTHORIZE = "https://accounts.google.com/o/oauth2/v2/auth";
    static final String GOOGLE_TOKEN = "https://oauth2.googleapis.com/token";
    static final String GOOGLE_SCOPE = "https://mail.google.com/";
    static final String MICROSOFT_AUTHORIZE = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    static final String MICROSOFT_TOKEN = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    static final String MICROSOFT_SCOPE =
            "offline_access https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send";
    /** The manifest routes this scheme and host back to MainActivity. */
    static final String MICROSOFT_REDIRECT = "msauth.ai.dorrivo.justworkemail://auth";

    static final class Pkce {
        final String verifier, challenge, state;

        Pkce(String verifier, String challenge, String state) {
            this.verifier = verifier;
            this.challenge = challenge;
            this.state = state;
        }
    }

    /** A 43-character verifier from 32 random bytes, its SHA-256 challenge, and a random state. */
    static Pkce createPkce() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String verifier = base64url(bytes);
        byte[] state = new byte[16];
        random.nextBytes(state);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return new Pkce(verifier, base64url(digest), base64url(state));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    static final class Tokens {
        final String accessToken, refreshToken;
        final long expiresAt;     // epoch millis

        Tokens(String accessToken, String refreshToken, long expiresAt) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    /** Google's redirect scheme: the client id reversed, as Google registers it for Android. */
    static String googleScheme(String clientId) {
        String id = clientId == null ? "" : clientId.trim();
        String suffix = ".apps.googleusercontent.com";
        if (id.endsWith(suffix)) id = id.substring(0, id.length() - suffix.length());
        return "com.googleusercontent.apps." + id;
    }

    static String redirectUri(String provider, String clientId) {
        return "google".equals(provider) ? googleScheme(clientId) + ":/oauth2redirect" : MICROSOFT_REDIRECT;
    }

    static String authorizeUrl(String provider, String clientId, String loginHint, Pkce pkce) {
        boolean google = google(provider);
        StringBuilder url = new StringBuilder(google ? GOOGLE_AUTHORIZE : MICROSOFT_AUTHORIZE)
                .append("?client_id=").append(enc(clientId == null ? "" : clientId.trim()))
                .append("&redirect_uri=").append(enc(redirectUri(provider, clientId)))
                .append("&response_type=code")
                .append("&scope=").append(enc(google ? GOOGLE_SCOPE : MICROSOFT_SCOPE))
                .append("&code_challenge=").append(enc(pkce.challenge))
                .append("&code_challenge_method=S256")
                .append("&state=").append(enc(pkce.state));
        if (loginHint != null && !loginHint.trim().isEmpty()) url.append("&login_hint=").append(enc(loginHint.trim()));
        // Google hands out a refresh token only for offline access, and again only with consent.
        if (google) url.append("&access_type=offline&prompt=consent");
        return url.toString();
    }

    /** The authorization code for tokens, proved with the PKCE verifier. */
    static Tokens exchange(String provider, String clientId, String code, String verifier) throws Exception {
        String form = "grant_type=authorization_code"
                + "&code=" + enc(code)
                + "&redirect_uri=" + enc(redirectUri(provider, clientId))
                + "&code_verifier=" + enc(verifier)
                + "&client_id=" + enc(clientId == null ? "" : clientId.trim());
        return postToken(tokenUrl(provider), form, "");
    }

    /** Microsoft's v2 endpoint wants the scope on a refresh too; Google keeps the granted one. */
    static Tokens refresh(String provider, String clientId, String refreshToken) throws Exception {
        return refreshWithScope(provider, clientId, refreshToken, google(provider) ? "" : MICROSOFT_SCOPE);
    }

    /** A refresh for the given scope; an answer without a refresh token keeps the old one. */
    static Tokens refreshWithScope(String provider, String clientId, String refreshToken, String scope) throws Exception {
        String form = "grant_type=refresh_token"
                + "&refresh_token=" + enc(refreshToken)
                + "&client_id=" + enc(clientId == null ? "" : clientId.trim());
        if (scope != null && !scope.isEmpty()) form += "&scope=" + enc(scope);
        return postToken(tokenUrl(provider), form, refreshToken);
    }

    /**
     * POSTs a form to a token endpoint. A refusal throws with the service's error_description or
     * error, never the body, so no token can reach a message.
     */
    static Tokens postToken(String endpoint, String form, String keepRefresh) throws Exception {
        byte[] body = form.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        int status;
        String text;
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            status = conn.getResponseCode();
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                text = read(in);
            }
        } finally {
            conn.disconnect();
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception notJson) {
            throw new IllegalStateException("The sign-in service answered " + status + ".");
        }
        String error = json.optString("error_description", "");
        if (error.isEmpty()) error = json.optString("error", "");
        if (!error.isEmpty()) throw new IllegalStateException("Sign-in was refused: " + error);
        String access = json.optString("access_token", "");
        if (status < 200 || status >= 300 || access.isEmpty()) {
            throw new IllegalStateException("The sign-in service answered " + status + " without an access token.");
        }
        String refresh = json.optString("refresh_token", "");
        long lifetime = json.optLong("expires_in", 3600);
        return new Tokens(access, refresh.isEmpty() ? (keepRefresh == null ? "" : keepRefresh) : refresh,
                System.currentTimeMillis() + lifetime * 1000L);
    }

    /** True when there is no access token or it expires within a minute. */
    static boolean needsRefresh(String accessToken, long expiresAt, long now) {
        return accessToken == null || accessToken.isEmpty() || expiresAt - now <= 60_000L;
    }

    /** "google" or "microsoft" for a built-in preset signed in through the browser, else "". */
    static String providerFor(String accountId) {
        AccountPreset preset = AccountPreset.byId(accountId);
        if (preset == null) return "";
        return "google".equals(preset.provider) || "microsoft".equals(preset.provider) ? preset.provider : "";
    }

    /** A Google OAuth client id; a GOCSPX- client secret does not pass. */
    static boolean validGoogleClientId(String value) {
        return value != null && value.trim().matches("[0-9]+-[a-z0-9]+\\.apps\\.googleusercontent\\.com");
    }

    /** An Entra application ID: a GUID, 8-4-4-4-12 hex digits. */
    static boolean validGuid(String value) {
        return value != null && value.trim().matches(
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    static boolean validClientId(String value) {
        return validGoogleClientId(value) || validGuid(value);
    }

    /** A supplied id must be a GUID and wins; else the stored one; there is no built-in one. */
    static String resolveMicrosoftClientId(String supplied, String stored) {
        if (supplied != null && !supplied.trim().isEmpty()) {
            if (!validGuid(supplied)) {
                throw new IllegalArgumentException("Microsoft sign-in uses the Entra application ID. A name cannot be used.");
            }
            return supplied.trim();
        }
        if (validGuid(stored)) return stored.trim();
        throw new IllegalStateException(
                "Paste the Microsoft Entra application ID (client ID) to sign in with Microsoft.");
    }

    private static boolean google(String provider) {
        if ("google".equals(provider)) return true;
        if ("microsoft".equals(provider)) return false;
        throw new IllegalArgumentException("That mailbox does not use browser sign-in.");
    }

    private static String tokenUrl(String provider) {
        return google(provider) ? GOOGLE_TOKEN : MICROSOFT_TOKEN;
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return buf.toString("UTF-8");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
