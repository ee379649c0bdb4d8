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
    private static UpdateClient.Http answer(int status, long length, byte[] body) {
        return url -> new UpdateClient.Response(status, length, new ByteArrayInputStream(body));
    }

    private static UpdateClient.Email latest(String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return UpdateClient.fetchLatest(answer(200, body.length, body));
    }

    @Test
    public void feed() throws Exception {
        UpdateClient.Email latest = latest("{\"version\":\"0.5.15\",\"code\":32,\"android\":{\"url\":\"https://h.example/a.apk\"}}");
        assertEquals("0.5.15 https://h.example/a.apk", latest.version + " " + latest.android.url);
        assertTrue(UpdateClient.isNewer(latest, 31) && !UpdateClient.isNewer(latest, 32));
        assertEquals("", latest("{\"version\":\"1\",\"code\":40}").android.url);
        for (String bad : new String[]{"<html>", "{\"version\":\"1\"}", "{\"code\":40}"}) {
            expect(UpdateClient.Failure.class, "The update feed could not be read.", () -> latest(bad));
        }
        expect(UpdateClient.Failure.class, "Could not reach the update server.",
                () -> UpdateClient.fetchLatest(url -> { throw new java.io.IOException("down"); }));
    }

    @Test
    public void download() throws Exception {
        File dir = new File(Files.createTempDirectory("jwe").toFile(), "updates");
        UpdateClient.Email latest = new UpdateClient.Email("0.5.15/x", 32, new UpdateClient.Email.Android("https://h.example/a.apk"));
        byte[] apk = new byte[200 * 1024];
        apk[apk.length - 1] = 7;
        List<String> seen = new ArrayList<>();
        File file = UpdateClient.download(answer(200, apk.length, apk), latest, dir, (phase, done, total) -> seen.add(phase + done + "/" + total));
        assertEquals("justworkemail-0.5.15_x.apk", file.getName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("[download65536/204800, download131072/204800, download196608/204800, done204800/204800]", seen.toString());
        assertTrue(file.delete());
        UpdateClient.Progress none = (phase, done, total) -> { };
        String[][] cases = {{"404", "The update file is missing.", "missing"}, {"503", "The update server answered 503.", "server"},
                {"200", "The download did not finish. Try again.", "download"}};
        for (String[] c : cases) {
            try {
                UpdateClient.download(answer(Integer.parseInt(c[0]), 100, new byte[50]), latest, dir, none);
                fail(c[2]);
            } catch (UpdateClient.Failure failure) {
                assertEquals(c[1] + " " + c[2], failure.getMessage() + " " + failure.kind);
            }
            assertEquals(0, dir.list().length);
        }
        expect(UpdateClient.Failure.class, "did not finish", () -> UpdateClient.download(answer(200, -1, new byte[0]), latest, dir, none));
        UpdateClient.Email plain = new UpdateClient.Email("1", 40, new UpdateClient.Email.Android("http://h.example/a.apk"));
        expect(UpdateClient.Failure.class, "HTTPS", () -> UpdateClient.download(answer(200, 1, new byte[1]), plain, dir, none));
    }
}
