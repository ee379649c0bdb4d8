/*
 * Unit tests for UpdateClient, which reads a JSON release feed and downloads the APK through a
 * pluggable Http function. The answer helper builds an Http that returns a fixed status, declared
 * length and body. This lets feed parsing, version comparison, progress reports and failure
 * cleanup run with no network.
 */
package ai.dorrivo.justworkemail;

import static ai.dorrivo.justworkemail.OAuthTest.expect;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateClientTest {
    /**
     * The URL is ignored; every request gets the same response.
     */
    private static UpdateClient.Http answer(int status, long length, byte[] body) {
        return url -> new UpdateClient.Response(status, length, new ByteArrayInputStream(body));
    }

    private static UpdateClient.Release latest(String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return UpdateClient.fetchLatest(answer(200, body.length, body));
    }

    @Test
    public void feed() throws Exception {
        UpdateClient.Release latest = latest("{\"version\":\"0.5.15\",\"code\":32,\"android\":{\"url\":\"https://h.example/a.apk\"}}");
        assertEquals("0.5.15 https://h.example/a.apk", latest.version + " " + latest.android.url);
        // isNewer compares the feed's code with the installed code: 32 is newer than 31 but not
        // than 32.
        assertTrue(UpdateClient.isNewer(latest, 31) && !UpdateClient.isNewer(latest, 32));
        // A feed without an android block yields an empty URL, not a null one.
        assertEquals("", latest("{\"version\":\"1\",\"code\":40}").android.url);
        // Unparseable JSON and an IOException both become a Failure carrying a user-facing
        // message.
        expect(UpdateClient.Failure.class, "The update feed could not be read.", () -> latest("<html>"));
        expect(UpdateClient.Failure.class, "Could not reach the update server.",
                () -> UpdateClient.fetchLatest(url -> { throw new java.io.IOException("down"); }));
    }

    @Test
    public void download() throws Exception {
        File dir = new File(Files.createTempDirectory("jwe").toFile(), "updates");
        UpdateClient.Release latest = new UpdateClient.Release("0.5.15", 32, new UpdateClient.Release.Android("https://h.example/a.apk"));
        // 200 KiB is 204 800 bytes; the last byte is non-zero so a truncated file would not
        // compare equal.
        byte[] apk = new byte[200 * 1024];
        apk[apk.length - 1] = 7;
        List<String> seen = new ArrayList<>();
        File file = UpdateClient.download(answer(200, apk.length, apk), latest, dir, (phase, done, total) -> seen.add(phase + done + "/" + total));
        assertEquals("justworkemail-0.5.15.apk", file.getName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Progress comes at each 65 536-byte boundary (three times), then once as done at the full
        // 204 800.
        assertEquals("[download65536/204800, download131072/204800, download196608/204800, done204800/204800]", seen.toString());
        assertTrue(file.delete());
        UpdateClient.Progress none = (phase, done, total) -> { };
        String[][] cases = {{"404", "The update server answered 404.", "server"},
                {"200", "The download did not finish. Try again.", "download"}};
        for (String[] c : cases) {
            try {
                // The body declares 100 bytes but holds 50 and throws after the first read. So 404
                // fails before reading with kind server, and 200 fails mid-download with kind
                // download.
                UpdateClient.download(url -> new UpdateClient.Response(Integer.parseInt(c[0]), 100, new ByteArrayInputStream(new byte[50]) {
                    @Override public synchronized int read(byte[] b, int off, int len) {
                        if (pos > 0) throw new IllegalStateException("connection reset");
                        return super.read(b, off, len);
                    }
                }), latest, dir, none);
                fail(c[2]);
            } catch (UpdateClient.Failure failure) {
                assertEquals(c[1] + " " + c[2], failure.getMessage() + " " + failure.kind);
            }
            // After either failure the updates directory must be empty, with no partial file left.
            assertEquals(0, dir.list().length);
        }
    }
}
