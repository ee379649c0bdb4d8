/*
 * Tests GrokClient through an Http lambda that asserts on each request and returns a canned
 * Response, so no request leaves the test. The first test has chatBody build a request from the
 * history and checks that chat returns the answer text. The second test maps status codes, error
 * bodies and malformed keys to GrokClient.Failure kinds and messages, which refusal collects as
 * strings.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Grok help client through its Http transport. */
public class GrokClientTest {
    /**
     * A well-formed key. verifyKey accepts it, and a 402 error message containing it must come
     * back with [redacted] in its place.
     */
    static final String KEY = "xai-0123456789abcdefghij";

    @Test
    public void chatSendsTheHistoryAndReadsTheAnswer() throws Exception {
        // The history holds a "tool" entry and padded user text. The echoed answer shows the
        // request drops the tool message and trims the content.
        JSONArray history = new JSONArray("[{role:'user',content:'Hi'},{role:'assistant',content:'Hello.'},{role:'tool',content:'dropped'},"
                + "{role:'user',content:' How do I add a mailbox? '}]");
        GrokClient.Http http = (method, url, headers, body) -> {
            assertEquals("POST https://api.x.ai/v1/chat/completions", method + " " + url);
            // The map's toString shows the headers in this order: Authorization, Accept,
            // Content-Type.
            assertEquals("{Authorization=Bearer " + KEY + ", Accept=application/json, Content-Type=application/json}", headers.toString());
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            assertEquals("grok-3 false", request.getString("model") + " " + request.getBoolean("stream"));
            JSONArray messages = request.getJSONArray("messages");
            // The first message is a system prompt naming the version and platform given to
            // chatBody. Removing it leaves only the forwarded history in the echo.
            assertTrue(messages.getJSONObject(0).getString("content").contains("Just Work Email 0.5.14 on Android"));
            messages.remove(0);
            // The answer is padded with spaces, and chat returns it trimmed.
            return new GrokClient.Response(200, "{choices:[{message:{content:" + JSONObject.quote(" You said " + messages + " ") + "}}]}");
        };
        assertEquals("You said [{\"role\":\"user\",\"content\":\"Hi\"},{\"role\":\"assistant\",\"content\":\"Hello.\"},"
                + "{\"role\":\"user\",\"content\":\"How do I add a mailbox?\"}]",
                GrokClient.chat(http, KEY, "apiKey", GrokClient.chatBody(history, "0.5.14", "Android")));
    }

    @Test
    public void refusalsAreExplained() throws Exception {
        JSONObject request = GrokClient.chatBody(new JSONArray("[{role:'user',content:'Hi'}]"), "1", "Android");
        // Each case lists, in order, a status, a response body, the auth kind, the expected
        // Failure kind and a fragment of the message. 401 is worded by auth kind, and a 200
        // response with an HTML body counts as a server failure.
        String[][] cases = {{"401", "", "apiKey", "auth", "saved API key"}, {"401", "", "oauth", "auth", "sign-in has expired"},
            {"402", "{\"error\":{\"message\":\"No credits for " + KEY + "\"}}", "", "entitlement", "API key. (No credits for [redacted])"},
            {"404", "{\"code\":\"no_model\"}", "", "entitlement", "not available to this xAI account. (no_model)"},
            {"429", "", "", "rate", "limiting"}, {"503", "", "", "server", "having trouble"}, {"200", "<html>", "", "server", "could not read"}, {"0", "", "", "offline", "reach xAI"}};
        for (String[] c : cases) {
            GrokClient.Http http = (method, url, headers, body) -> {
                // Status "0" stands for no connection: the transport throws UnknownHostException,
                // which chat reports as "offline".
                if (c[0].equals("0")) throw new java.net.UnknownHostException("api.x.ai");
                return new GrokClient.Response(Integer.parseInt(c[0]), c[1]);
            };
            String refused = refusal(() -> GrokClient.chat(http, KEY, c[2], request));
            assertTrue(refused, refused.startsWith(c[3] + " ") && refused.contains(c[4]));
        }

        // The pasted key is trimmed before it is sent, so the surrounding spaces still give a 200
        // and no Failure.
        GrokClient.verifyKey((m, u, h, b) -> new GrokClient.Response(h.get("Authorization").equals("Bearer " + KEY) ? 200 : 401, ""), " " + KEY + " ");
        // A key that is too short, contains a space, or is null is refused with kind "request"
        // before any call. The Http here throws if it is reached.
        for (String bad : new String[]{"xai-short", "xai-0123456789 abcdefghij", null}) {
            String refused = refusal(() -> GrokClient.verifyKey((m, u, h, b) -> { throw new AssertionError("sent " + bad); }, bad));
            assertTrue(refused, refused.startsWith("request Paste the whole API key"));
        }
    }

    interface Call { void run() throws Exception; }

    /**
     * Returns "kind message" for a GrokClient.Failure, or "no refusal" when the call completes.
     * Any other exception propagates.
     */
    static String refusal(Call call) throws Exception {
        try {
            call.run();
        } catch (GrokClient.Failure failure) {
            return failure.kind + " " + failure.getMessage();
        }
        return "no refusal";
    }
}
