/*
 * Drives account management through the web page bridge. The page calls are discoverAccount,
 * addAccount, saveCredentials, savePassword, signOut, removeAccount, getAccounts and the error log
 * calls. Each check reads the reply the bridge returns. Each test makes its own domain from
 * System.nanoTime() and serves the autoconfig and DNS answers for it. Because of that, vault and
 * mailbox state left by another test does not collide with its checks.
 */
package ai.dorrivo.justworkemail;

import static ai.dorrivo.justworkemail.BackgroundTest.sync;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import ai.dorrivo.justworkemail.example.RecordingWebView;
import ai.dorrivo.justworkemail.example.Services;
import ai.dorrivo.justworkemail.example.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account list, adding a mailbox, built-in settings, sign-out and removal, and the error log, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AccountsTest {
    @Test
    public void discoversAndAddsMailboxes() throws Exception {
        WebPage page = WebPage.open();
        // nanoTime gives each run its own MX domain, so discovery cannot reuse an earlier answer
        // for it.
        String auto = domain(), mx = "mx" + System.nanoTime() + ".example";
        // The only MX record points at Google, which is why sue is then found as Gmail with oauth.
        Services.serve("dns.google/resolve/" + mx, "{\"Answer\":[{\"data\":\"5 aspmx.l.google.com.\"}]}".getBytes(UTF_8));
        assertEquals("sue@" + mx + " oauth Gmail", found(page, "sue@" + mx));
        // The address is trimmed and lower-cased, and the label is the domain itself.
        assertEquals("ann@" + auto + " password " + auto, found(page, " Ann@" + auto.toUpperCase() + " "));
        // Discovery is reused for its own address only.
        Services.serve("autoconfig.thunderbird.net/v1.1/" + auto, null);
        // Autoconfig for the domain is now gone and bob was never discovered, so adding bob fails
        // with the MISS message.
        assertEquals(Discover.MISS, error(page.call("addAccount", "{address:'bob@" + auto + "',password:'pw'}")));
        String ann = Providers.addedId("ann@" + auto);
        // ann was discovered above, so adding ANN works even though autoconfig is gone. The id
        // comes from the lower-case address.
        JSONObject added = page.call("addAccount", "{address:'ANN@" + auto + "',password:'pw'}");
        assertEquals(ann + " imap.example.org:993 password", added.getJSONObject("data").getString("accountId") + " " + account(added, ann));
        assertEquals("Enter an email address.", error(page.call("addAccount", "{address:' '}")));
        // A tpg.com.au address with no password is refused, because that mailbox needs a password.
        assertEquals("Enter the mailbox password once.", error(page.call("addAccount", "{address:'tom@tpg.com.au'}")));
        assertEquals("imap.themessagingco.com.au:993 password", account(page.call("addAccount", "{address:'tom@tpg.com.au',password:'pw'}"), Providers.addedId("tom@tpg.com.au")));
        // ann, tom and n2 to n11 make 12 added mailboxes. Gmail addresses need no password.
        for (int i = 2; i < 12; i++) assertTrue(page.call("addAccount", "{address:'n" + i + "@gmail.com'}").getBoolean("success"));
        // The thirteenth added mailbox is refused.
        assertEquals("JW Email already has 12 added mailboxes.", error(page.call("addAccount", "{address:'n12@gmail.com'}")));
    }

    @Test
    public void builtInSettingsPasswordsAndTheErrorLog() throws Exception {
        WebPage page = WebPage.open();
        page.listen("syncStatus");
        String lee = "lee@" + domain(), id = Providers.addedId(lee);
        Services.mailbox(lee, "lee-pass");
        // A wrong password that the refusal then contains.
        page.call("addAccount", "{address:'" + lee + "',password:'password'}");
        // The mailbox serves "lee-pass", so the sync below fails and records a refusal that
        // contains the word "password".
        JSONObject saved = page.call("saveCredentials", "{accounts:[{id:'gmail',host:'imap.example.org'},"
            + "{id:'tpg',password:'tp',host:'mail.example.org',port:'995'}]}");
        // Saving a host alone for gmail leaves it out of the reply, so account returns null and
        // the string reads "null". tpg is listed with its saved host, port 995 and the password
        // method.
        assertEquals("null mail.example.org:995 password", account(saved, "gmail") + " " + account(saved, "tpg"));
        // clear keeps tpg's host and port but leaves it with no auth method.
        assertEquals("mail.example.org:995 ", account(page.call("saveCredentials", "{accounts:[{id:'tpg',clear:true}]}"), "tpg"));
        sync(page);
        String logged = page.call("listErrorLog", "{}").getJSONObject("data").getString("entries");
        // The JSON text escapes "/" as "\/", so the test unescapes it before it searches. The word
        // "password" in the refusal is expected to be redacted.
        assertTrue(logged, logged.replace("\\/", "/").contains("Invalid login/[redacted] for user id " + lee));
        assertEquals("imap.example.org:993 password failed", account(page.call("getAccounts", "{}"), id));
        // gmail signs in with oauth, so a password for it is refused.
        assertEquals("This mailbox uses Sign in, not a password.", error(page.call("savePassword", "{id:'gmail',password:'x'}")));
        page.call("savePassword", "{id:'" + id + "',password:'lee-pass'}");
        sync(page);
        assertEquals("imap.example.org:993 password synced", account(page.call("getAccounts", "{}"), id));
        // A new password keeps a STARTTLS mailbox on STARTTLS.
        String starttls = "st" + System.nanoTime() + ".example", pat = Providers.addedId("pat@" + starttls);
        Services.serve("autoconfig.thunderbird.net/v1.1/" + starttls, MailTest.AUTOCONFIG.replace("465", "587").getBytes(UTF_8));
        page.call("addAccount", "{address:'pat@" + starttls + "',password:'pw'}");
        page.call("savePassword", "{id:'" + pat + "',password:'pat-pass'}");
        assertFalse(new CredentialVault(RuntimeEnvironment.getApplication()).find(pat).smtpSecure);
        page.call("clearErrorLog", "{}");
        assertEquals("[]", page.call("listErrorLog", "{}").getJSONObject("data").getString("entries"));
    }

    @Test
    public void signOutKeepsTheMailboxAndRemoveDropsIt() throws Exception {
        WebPage page = WebPage.open();
        page.listen("syncStatus");
        String domain = domain(), ann = Providers.addedId("ann@" + domain), bob = Providers.addedId("bob@" + domain);
        for (String address : new String[]{"ann@" + domain, "bob@" + domain}) {
            Services.mailbox(address, "pw");
            // Each mailbox gets one message, so the counts below show which mailboxes still own
            // messages.
            BackgroundTest.deliver(address, "x@example.org", "Hi");
            page.call("addAccount", "{address:'" + address + "',password:'pw'}");
        }
        sync(page);
        // After sign-out, ann has no auth method but still shows its last sync.
        assertEquals("imap.example.org:993  synced", account(page.call("signOut", "{id:'" + ann + "'}"), ann));
        // Signing out keeps ann's cached messages.
        assertEquals(1, page.call("listMessages", "{filter:'" + ann + "'}").getJSONObject("data").getJSONArray("messages").length());
        assertNull(account(page.call("removeAccount", "{id:'" + bob + "'}"), bob));
        // Only ann's message is left once bob is removed.
        assertEquals(1, page.call("listMessages", "{}").getJSONObject("data").getJSONArray("messages").length());
        page.call("saveCredentials", "{accounts:[{id:'tpg',password:'tp',host:'mail.example.org'}]}");
        // Removing the built-in tpg leaves it listed with its host and no auth method. Built-in
        // entries stay in the list.
        assertEquals("mail.example.org:993 ", account(page.call("removeAccount", "{id:'tpg'}"), "tpg"));
    }

    /** A new domain whose autoconfig names the stand-in's hosts. */
    static String domain() throws Exception {
        String domain = "auto" + System.nanoTime() + ".example";
        // %1$s reuses the first argument, so the host becomes imap.example.org or
        // smtp.example.org. The last %s takes the second argument, the port.
        String server = "Server type=\"%s\"><hostname>%1$s.example.org</hostname><port>%s</port></";
        Services.serve("autoconfig.thunderbird.net/v1.1/" + domain, ("<clientConfig><incoming" + String.format(server, "imap", 993)
            + "incomingServer><outgoing" + String.format(server, "smtp", 465) + "outgoingServer></clientConfig>").getBytes(UTF_8));
        return domain;
    }

    static String found(WebPage page, String address) throws Exception {
        // The address goes through a JSONObject so the padding and upper case in it reach the
        // bridge as they are.
        JSONObject found = page.call("discoverAccount", new JSONObject().put("address", address)).getJSONObject("data");
        return found.getString("address") + " " + found.getString("mode") + " " + found.getString("label");
    }

    /** A listed account as "host:port authMethod" and its last sync, or null. */
    static String account(JSONObject reply, String id) throws Exception {
        JSONArray accounts = reply.getJSONObject("data").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            // lastError that is not null adds " failed", and the presence of lastSyncAt adds "
            // synced". One account can show both.
            if (a.getString("id").equals(id)) return a.getString("host") + ":" + a.getInt("port") + " " + a.getString("authMethod")
                + (a.isNull("lastError") ? "" : " failed") + (a.has("lastSyncAt") ? " synced" : "");
        }
        return null;
    }

    static String error(JSONObject reply) throws Exception {
        // Use this only on a failed reply, because getJSONObject throws when the reply has no
        // "error" object.
        return reply.getJSONObject("error").getString("message");
    }
}
