/*
 * Opens the page and checks that the bridge answers with the version and, on a fresh start, with
 * no accounts and no config error.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.dorrivo.justworkemail.example.RecordingWebView;
import ai.dorrivo.justworkemail.example.WebPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    @Test
    public void startsAndAnswersThroughTheBridge() throws Exception {
        WebPage page = WebPage.open();
        JSONObject version = page.call("getAppVersion", "{}");
        assertTrue(version.getBoolean("success"));
        // This version string is also the installed one that UpdateTest compares against.
        assertEquals("0.5.14", version.getJSONObject("data").getString("version"));
        JSONObject accounts = page.call("getAccounts", "{}").getJSONObject("data");
        // isNull holds for both a JSON null and a missing key.
        assertTrue(accounts.isNull("configError"));
        assertEquals(0, accounts.getJSONArray("accounts").length());
    }
}
