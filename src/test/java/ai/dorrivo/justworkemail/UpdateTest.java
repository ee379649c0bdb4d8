/*
 * Robolectric tests of the update and link paths through the bridge. Services.serve publishes
 * bytes at a path so that checkUpdate reads the feed and applyUpdate downloads the APK; started
 * activities are read back from the page log. The first test walks one flow in order: a newer
 * version is found, the install permission is missing, then granted and the installer opened, then
 * a 404 download, then a feed equal to the installed version. The finally block unpublishes both
 * paths so later tests find no feed.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ai.dorrivo.justworkemail.example.RecordingWebView;
import ai.dorrivo.justworkemail.example.Services;
import ai.dorrivo.justworkemail.example.WebPage;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Updates and links through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdateTest {
    static final String FEED = "mailmaker.example/justworkemail/latest.json", APK = "mailmaker.example/justworkemail/jwe-0.5.15.apk";

    @Test
    public void checksDownloadsAndOpensTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebPage page = WebPage.open();
        page.listen("updateProgress");
        byte[] apk = "PK stand-in apk".getBytes(StandardCharsets.UTF_8);
        try {
            Services.serve(FEED, feed(32, "0.5.15"));
            Services.serve(APK, apk);
            assertEquals("available 0.5.14 0.5.15 true", check(page));
            // Without install permission, applyUpdate fails with kind permission and opens the
            // unknown-sources settings screen for this package, with no read grant.
            assertEquals("permission", update(page).getJSONObject("error").getString("kind"));
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:ai.dorrivo.justworkemail 0", last(activities(page)));

            File dir = new File(app.getCacheDir(), "updates");
            // A leftover APK in the updates directory must be gone after a successful update,
            // leaving only the new file.
            Files.write(new File(dir, "old.apk").toPath(), apk);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            assertEquals("installing", update(page).getString("action"));
            assertArrayEquals(new String[]{"justworkemail-0.5.15.apk"}, dir.list());
            // index and total both equal the 15-byte body, so a single done event covers the whole
            // download.
            assertEquals("{\"phase\":\"done\",\"index\":15,\"total\":15}", last(page.events("updateProgress")).toString());
            String uri = "content://ai.dorrivo.justworkemail.fileprovider/updates/justworkemail-0.5.15.apk";
            // The installer gets a FileProvider content URI, the package-archive MIME type and the
            // read-grant flag.
            assertEquals("android.intent.action.VIEW " + uri + " application/vnd.android.package-archive 1", last(activities(page)));

            Services.serve(APK, null);
            // The error is returned as a JSON string of message and kind, and is also written to
            // the error log with a prefix.
            assertEquals("{\"message\":\"The update server answered 404.\",\"kind\":\"server\"}", update(page).getString("error"));
            assertEquals("Update install the update: The update server answered 404.",
                    page.call("listErrorLog", "{}").getJSONObject("data").getJSONArray("entries").getJSONObject(0).getString("message"));

            Services.serve(FEED, feed(31, "0.5.14"));
            // With the feed's code no newer than the installed one, status is current and nothing
            // can be installed.
            assertEquals("current 0.5.14 0.5.14 false", check(page));
        } finally {
            Services.serve(FEED, null);
            Services.serve(APK, null);
        }
    }

    @Test
    public void opensOnlyWebAndMailLinks() throws Exception {
        WebPage page = WebPage.open();
        // http and https in any case, and mailto, open a VIEW intent without a read grant.
        for (String url : new String[]{"https://mailmaker.example/Help?q=1", "HTTP://example.org/", "mailto:ann@example.org"}) {
            assertTrue(page.call("openLink", new JSONObject().put("url", url)).getBoolean("success"));
            assertEquals("android.intent.action.VIEW " + url + " 0", last(activities(page)));
        }
        int started = activities(page).size();
        // javascript: and intent: links are refused, as is a 4 100-character https URL; none of
        // them starts an activity.
        for (String url : new String[]{"javascript:alert(1)", "intent://x#Intent;end", "https://example.org/" + "a".repeat(4080)}) {
            assertEquals("That link cannot be opened", page.call("openLink", new JSONObject().put("url", url)).getJSONObject("error").getString("message"));
        }
        assertEquals(started, activities(page).size());
    }

    static byte[] feed(int code, String version) {
        // Builds a feed with the given code and version whose android.url points at APK over
        // https.
        return String.format("{\"version\":\"%s\",\"code\":%d,\"android\":{\"url\":\"https://%s\"}}", version, code, APK).getBytes(StandardCharsets.UTF_8);
    }

    static JSONObject update(WebPage page) throws Exception {
        return page.call("applyUpdate", "{}").getJSONObject("data");
    }

    static String check(WebPage page) throws Exception {
        // Flattens the check reply into "status current latest canInstall" for one-line
        // assertions.
        JSONObject check = page.call("checkUpdate", "{}").getJSONObject("data");
        return check.getString("status") + " " + check.getString("current") + " " + check.getString("latest") + " " + check.getBoolean("canInstall");
    }

    /** Started activities as "action data [type] read-grant". */
    static List<String> activities(WebPage page) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject line : page.log) {
            JSONObject a = line.optJSONObject("activity");
            // Masking the flags with FLAG_GRANT_READ_URI_PERMISSION gives 1 or 0. trim drops the
            // trailing space when the intent has no type.
            if (a != null) out.add((a.getString("action") + " " + a.getString("data") + " " + a.optString("type")).trim()
                    + " " + (a.getInt("flags") & Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        return out;
    }

    static <T> T last(List<T> list) {
        // Throws on an empty list, which fails the calling test.
        return list.get(list.size() - 1);
    }
}
