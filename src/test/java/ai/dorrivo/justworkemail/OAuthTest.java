/*
 * Unit tests for the OAuth helpers, each calling static methods directly with no page or activity.
 * They cover PKCE generation, authorize URL building, client-ID checks, provider lookup, refresh
 * timing, the token POST against a loopback HTTP server, and the redirect hand-off between a
 * delivering thread and a waiting one. The redirect test relies on OAuthRedirect holding one
 * static pending state, which begin sets and end clears. Other test classes reuse the static
 * expect helper to assert an exception type and a message fragment.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
    /**
     * A Google client ID in the accepted shape. Its part before the domain suffix, reversed,
     * becomes the redirect scheme checked further down.
     */
    private static final String GOOGLE_ID = "123-abc9.apps.googleusercontent.com";
    /**
     * A well-formed GUID, used as the Microsoft application ID.
     */
    private static final String GUID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    /**
     * The Microsoft redirect URI that OAuthRedirect.handles must accept; query strings are
     * appended to it.
     */
    private static final String MS = "msauth.ai.dorrivo.justworkemail://auth";

    @Test
    public void authorizeUrlsAndPkce() throws Exception {
        OAuthClient.Pkce pkce = OAuthClient.createPkce();
        // The verifier must be at least 43 characters, all from the base64url alphabet.
        assertTrue(pkce.verifier.matches("[A-Za-z0-9_-]{43,}"));
        // The challenge must be the unpadded base64url SHA-256 of the ASCII verifier, as the S256
        // method requires.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(pkce.verifier.getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), pkce.challenge);
        // Two calls give different states, so state is fresh on each call and can tell one sign-in
        // from the next.
        assertNotEquals(pkce.state, OAuthClient.createPkce().state);
        // The expected string fixes the parameter order and percent-encoding exactly. Reordering
        // the query breaks this assertion even if the URL still works.
        String google = OAuthClient.authorizeUrl("google", GOOGLE_ID, "me@gmail.com", pkce);
        assertEquals("https://accounts.google.com/o/oauth2/v2/auth?client_id=" + GOOGLE_ID
                + "&redirect_uri=com.googleusercontent.apps.123-abc9%3A%2Foauth2redirect&response_type=code"
                + "&scope=https%3A%2F%2Fmail.google.com%2F&code_challenge=" + pkce.challenge
                + "&code_challenge_method=S256&state=" + pkce.state
                + "&login_hint=me%40gmail.com&access_type=offline&prompt=consent", google);
        assertEquals("com.googleusercontent.apps.123-abc9", OAuthClient.googleScheme(GOOGLE_ID));
        // Only the prefix up to "offline_access+" is fixed, so the remaining scopes are free. An
        // empty hint must add no login_hint, and Microsoft gets no access_type.
        String microsoft = OAuthClient.authorizeUrl("microsoft", GUID, "", pkce);
        assertTrue(microsoft, microsoft.startsWith("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id="
                + GUID + "&redirect_uri=msauth.ai.dorrivo.justworkemail%3A%2F%2Fauth&response_type=code&scope=offline_access+"));
        assertFalse(microsoft, microsoft.contains("login_hint") || microsoft.contains("access_type"));
    }

    @Test
    public void clientIdsProvidersAndExpiry() {
        // Surrounding spaces are tolerated, and a value shaped like a client secret is refused.
        assertTrue(OAuthClient.validGoogleClientId(" " + GOOGLE_ID + " "));
        assertFalse(OAuthClient.validGoogleClientId("GOCSPX-abcdefghijklmnop"));
        // GUID matching ignores case. Dropping one character, or using a display name, fails.
        assertTrue(OAuthClient.validGuid(GUID.toUpperCase()) && OAuthClient.validClientId(GUID));
        assertFalse(OAuthClient.validGuid(GUID.substring(1)) || OAuthClient.validClientId("My App"));
        String other = "11111111-2222-3333-4444-555555555555";
        // A trimmed typed ID wins, and a blank one falls back to the second argument. A non-GUID
        // throws IllegalArgumentException, and two empty values throw IllegalStateException.
        assertEquals(other, OAuthClient.resolveMicrosoftClientId(" " + other, GUID));
        assertEquals(GUID, OAuthClient.resolveMicrosoftClientId(" ", GUID));
        expect(IllegalArgumentException.class, "A name cannot be used", () -> OAuthClient.resolveMicrosoftClientId("My App", GUID));
        expect(IllegalStateException.class, "Entra application ID", () -> OAuthClient.resolveMicrosoftClientId("", ""));
        // "gmail" maps to google and "dorrivo" to microsoft, while "tpg" and an added-account ID
        // give empty strings; the concatenation therefore ends in one space.
        assertEquals("google microsoft ", OAuthClient.providerFor("gmail") + " " + OAuthClient.providerFor("dorrivo")
                + " " + OAuthClient.providerFor("tpg") + OAuthClient.providerFor("a0123456789ab"));
        // With now at 0, an empty token is always due. An expiry of 60 000 ms counts as due but 61
        // 000 ms does not, so the refresh margin lies between them.
        assertTrue(OAuthClient.needsRefresh("", 3_600_000, 0) && OAuthClient.needsRefresh("t", 60_000, 0));
        assertFalse(OAuthClient.needsRefresh("t", 61_000, 0));
    }

    @Test
    public void tokenAnswers() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request body containing "=bad" gets a 400 with an OAuth error body. Any other body
            // gets a new access token valid for 120 seconds.
            boolean refused = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("=bad");
            byte[] body = (refused ? "{\"error\":\"invalid_grant\",\"error_description\":\"Token revoked\"}"
                    : "{\"access_token\":\"new\",\"expires_in\":120}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(refused ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
            long before = System.currentTimeMillis();
            // The answer carries no refresh_token, so the third argument "old" is kept as the
            // refresh token.
            OAuthClient.Tokens tokens = OAuthClient.postToken(url, "refresh_token=old", "old");
            assertEquals("new old", tokens.accessToken + " " + tokens.refreshToken);
            // expiresAt must equal the clock at answer time plus 120 000 ms, bracketed by readings
            // taken before and after the call.
            assertTrue(tokens.expiresAt >= before + 120_000 && tokens.expiresAt <= System.currentTimeMillis() + 120_000);
            // The server's error_description must reach the exception message.
            expect(IllegalStateException.class, "Token revoked", () -> OAuthClient.postToken(url, "refresh_token=bad", "bad"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void redirects() throws Exception {
        // Clears any static state left by an earlier test in the same JVM.
        OAuthRedirect.end();
        // Only the Microsoft URI and a Google-style scheme with path /oauth2redirect are handled;
        // other paths and plain https are not.
        assertTrue(OAuthRedirect.handles(MS + "?code=1") && OAuthRedirect.handles("com.googleusercontent.apps.1-a:/oauth2redirect?code=1"));
        assertFalse(OAuthRedirect.handles("com.googleusercontent.apps.1-a:/x") || OAuthRedirect.handles("https://e.com/oauth2redirect"));
        // With no sign-in waiting, deliver refuses the redirect.
        assertFalse(OAuthRedirect.deliver(MS + "?code=1&state=s"));
        OAuthRedirect.begin("s1");
        // Delivers from another thread while this one blocks in awaitCode; the code arrives
        // percent-decoded, so c%2F1 becomes c/1.
        new Thread(() -> OAuthRedirect.deliver(MS + "?code=c%2F1&state=s1")).start();
        assertEquals("c/1", OAuthRedirect.awaitCode(5_000));
        OAuthRedirect.end();
        // After end, a late redirect carrying the old state is refused.
        assertFalse(OAuthRedirect.deliver(MS + "?code=2&state=s1"));
        OAuthRedirect.begin("s2");
        // A 50 ms wait with nothing delivered throws the timeout message.
        expect(IllegalStateException.class, "Sign-in timed out. Try again.", () -> OAuthRedirect.awaitCode(50));
        OAuthRedirect.end();
        // Parameters are also read from a fragment, in any order.
        assertEquals("x", OAuthRedirect.codeFromUri("com.googleusercontent.apps.1-a:/oauth2redirect#state=s&code=x", "s"));
        expect(IllegalStateException.class, "The sign-in answer did not match. Try again.",
                () -> OAuthRedirect.codeFromUri(MS + "?code=1&state=other", "s"));
        expect(IllegalStateException.class, "User cancelled",
                () -> OAuthRedirect.codeFromUri(MS + "?error=access_denied&error_description=User+cancelled&state=s", "s"));
        expect(IllegalStateException.class, "no code", () -> OAuthRedirect.codeFromUri(MS + "?state=s", "s"));
    }

    /**
     * Runs the action and passes only if it throws an exception of the given type whose message
     * contains the fragment. A wrong exception fails with its toString, and no exception at all
     * fails with the expected type and text.
     */
    static void expect(Class<? extends Exception> type, String message, Callable<?> action) {
        try {
            action.call();
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e) && e.getMessage().contains(message));
            return;
        }
        fail("expected " + type.getSimpleName() + ": " + message);
    }
}
