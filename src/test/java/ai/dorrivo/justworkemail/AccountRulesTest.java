/*
 * Runs the account rules directly, without the bridge, under Robolectric. It covers three areas.
 * The first is how the credential vault reads keys left by older builds and folds them into its
 * current form. The second is how discovery picks mail servers from autoconfig XML, DNS MX answers
 * or a built-in preset. The third is how the error log hides secrets, pulls out an HTTP status and
 * keeps only the newest 400 entries.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;

import ai.dorrivo.justworkemail.stubs.AndroidKeyStoreProvider;

import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @Test
    public void vaultReadsStoredFormsAndMigratesLegacyKeys() throws Exception {
        // The vault needs a key store, so the test installs the provider before it builds any
        // vault.
        AndroidKeyStoreProvider.install();
        // Keys an older build left, read at the next start.
        Field store = CredentialVault.class.getDeclaredField("p");
        // The preferences field is private, so reflection opens it to let the test write raw keys.
        store.setAccessible(true);
        // A first vault is built only to reach its preferences store. Migration happens when the
        // second vault is built after the keys are written.
        SharedPreferences raw = (SharedPreferences) store.get(new CredentialVault(RuntimeEnvironment.getApplication()));
        String added = Providers.addedId("me@y.org");
        raw.edit().putString("password.tpg", " tp ").putString("gmail", "{\"host\":\"x\"}")
            .putString("passwords", "{\"gmail\":{\"refreshToken\":\"r1\",\"authMethod\":\"xoauth2\"},\"dorrivo\":\"other\"}")
            .putString("dorrivo", "{\"pass\":\"keep\",\"port\":995}").putString("stale", "x")
            .putString(added, "{\"address\":\"Me@Y.org\",\"host\":\"imaps://Mail.Y.org/\",\"port\":995,\"smtpHost\":\"s.y.org\",\"appPassword\":\"ap\"}")
            .commit();
        CredentialVault vault = new CredentialVault(RuntimeEnvironment.getApplication());
        assertEquals(4, raw.getAll().size());   // legacy keys and "stale" are gone
        CredentialVault.Saved tpg = vault.find("tpg"), dorrivo = vault.find("dorrivo"), mine = vault.find(added);
        // The stored tpg password keeps its spaces, which shows that passwords are not trimmed.
        assertEquals(" tp |password", tpg.password + "|" + tpg.authMethod);
        assertTrue(vault.find("gmail").oauth());
        // The dorrivo key holds its own blob ("keep"), and that blob wins over the "other" entry
        // in the shared passwords blob.
        assertEquals("keep|password|995", dorrivo.password + "|" + dorrivo.authMethod + "|" + dorrivo.port);
        assertEquals("mail.y.org:995 s.y.org:465 true ap", mine.imapHost() + ":" + mine.imapPort() + " "
            + mine.smtpServer() + ":" + mine.smtpServerPort() + " " + mine.smtpSecure + " " + mine.password);
        // A blob that is not JSON leaves the other legacy keys' copies in place.
        raw.edit().clear().putString("pass.tpg", "tp2").putString("passwords", "{broken").commit();
        // The passwords blob cannot be parsed, yet the single "pass.tpg" key is still read.
        assertEquals("tp2", new CredentialVault(RuntimeEnvironment.getApplication()).find("tpg").password);
        // Brace-leading text that is not JSON is a password; an access token alone configures nothing.
        CredentialVault.applySecret(tpg, "{not json");
        assertEquals("{not json", tpg.password);
        CredentialVault.applySecret(tpg, "{\"accessToken\":\"t\",\"authMethod\":\"oauth\"}");
        assertFalse(tpg.configured());
    }

    @Test
    public void discoverReadsAutoconfigAndMxAndFallsBack() throws Exception {
        String xml = "<incomingServer type=\"imap\"><hostname>IMAPS://Imap.X.org/</hostname><port>993</port></incomingServer><outgoingServer"
            + " type=\"smtp\"><hostname>s.x.org</hostname><port>465</port><socketType>STARTTLS</socketType></outgoingServer>";
        Discover.Found found = Discover.fromAutoconfig(xml, "me@x.org");
        // The port is 465 and the socketType says STARTTLS, but the expected smtpSecure is still
        // true.
        assertEquals("imap.x.org:993 s.x.org:465 true", found.host + ":" + found.port + " " + found.smtpHost + ":" + found.smtpPort + " " + found.smtpSecure);
        assertFalse(Discover.fromAutoconfig(xml.replace("465", "587"), "me@x.org").smtpSecure);
        // Port 70000 is out of range, so no result is expected. A pop3 incoming server in the next
        // line gives no result either.
        assertNull(Discover.fromAutoconfig(xml.replace("993", "70000"), "me@x.org"));
        assertNull(Discover.fromAutoconfig(xml.replace("\"imap\"", "\"pop3\""), "me@x.org"));
        // The three MX records have priorities 10, 20 and 30.
        String dns = "{\"Answer\":[{\"data\":\"10 mx.x.org.\"},{\"data\":\"20 x.mail.protection.outlook.com.\"},{\"data\":\"30 aspmx.l.google.com.\"}]}";
        List<String> mx = Discover.mxHosts(dns);   // Google first, then Outlook by substring
        // With all three records the provider is google. With only the first two it is microsoft.
        assertEquals("google microsoft", Discover.fromMx(mx, "a@x.org").provider + " " + Discover.fromMx(mx.subList(0, 2), "a@x.org").provider);
        // The fetcher throws if it is ever called, so a hotmail address must be answered with no
        // network at all.
        assertEquals("microsoft", Discover.discover("Me@Hotmail.com", url -> { throw new AssertionError(url); }).provider);
        // The last autoconfig URL still comes before MX; a body over 64 KiB counts as none.
        assertEquals("imap.x.org", Discover.discover("me@x.org", url -> url.contains("/.well-known/") ? xml : url.contains("dns.google") ? dns : null).host);
        assertEquals("google", Discover.discover("me@y.org", url -> url.contains("dns.google") ? dns : xml + "x".repeat(65536)).provider);
        // Every fetch fails, yet the tpg.com.au address still gets its preset host.
        assertEquals("imap.themessagingco.com.au", Discover.discover("me@tpg.com.au", url -> { throw new java.io.IOException(); }).host);
        // If every source answers with empty text, the test expects IllegalArgumentException
        // carrying the MISS message.
        OAuthTest.expect(IllegalArgumentException.class, Discover.MISS, () -> Discover.discover("me@y.org", url -> ""));
    }

    @Test
    public void errorLogScrubsAndKeepsTheNewest() throws Exception {
        // Each listed secret and the token-shaped values are replaced. The null entry in the list
        // is skipped.
        assertEquals("pw [redacted] Bearer [redacted] [redacted] refresh_token=[redacted]&password=[redacted] x", ErrorLog.scrub(
            "pw hunter2 Bearer abc.def GOCSPX-a_b-1 refresh_token=r1&password=p2 x", Arrays.asList("pw", null, "hunter2")));
        // A 500-character message is cut to 400. statusOf takes the first three-digit status, 503,
        // and finds none in "port 4500".
        assertEquals("400 503|", ErrorLog.scrub("y".repeat(500), null).length() + " " + ErrorLog.statusOf("HTTP 503, then 404") + "|"
            + ErrorLog.statusOf("port 4500"));
        File file = File.createTempFile("errors", ".json");
        JSONArray old = new JSONArray();
        for (int i = 0; i < 450; i++) old.put(new JSONObject().put("message", "old " + i));
        Files.write(file.toPath(), old.toString().getBytes());
        ErrorLog log = new ErrorLog(file);
        // A status hidden in a redacted secret does not count.
        log.append("fatal", " code 404 for pass404 ", "HTTP 502", "", "", Arrays.asList("pass404", "404"));
        // A message that is only blank is not stored, so the warn entry never shows up.
        log.append("warn", " ", "", "", "", null);
        JSONArray all = log.list();
        JSONObject top = all.getJSONObject(0);
        // 450 old entries plus one new one are cut to 400, with the new entry first. The last slot
        // is expected to hold "old 398".
        assertEquals("400 error code [redacted] for [redacted] 502 old 398", all.length() + " " + top.getString("severity") + " "
            + top.getString("message") + " " + top.getString("status") + " " + all.getJSONObject(399).getString("message"));
    }
}
