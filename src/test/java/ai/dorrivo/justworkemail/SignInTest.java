/*
 * Robolectric tests that drive the app through its JavaScript bridge via WebPage, with
 * RecordingWebView recording started activities and events. They cover Google and Microsoft
 * browser sign-in, refreshing an expired token before IMAP sync, and sending through each
 * provider's API with SMTP tried after it. They also cover finishing a sign-in from the pending
 * state CredentialVault keeps when a redirect arrives with no caller waiting. Addresses embed
 * System.nanoTime so accounts from other tests in the shared Services mailboxes don't collide.
 * Static helpers add accounts, unwrap bridge replies and poll until a synced row or a
 * messagesChanged event appears.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;

import ai.dorrivo.justworkemail.example.RecordingWebView;
import ai.dorrivo.justworkemail.example.Services;
import ai.dorrivo.justworkemail.example.WebPage;

import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Browser sign-in and the signed-in paths of sync, open and send, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SignInTest {
    /**
     * A Google client ID in the shape the sign-in check accepts.
     */
    static final String GOOGLE_ID = "123456789012-abcdefg.apps.googleusercontent.com";
    /**
     * A well-formed GUID accepted as the Entra application ID.
     */
    static final String ENTRA_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    public void googleSignInSyncsWithARefreshedTokenOpensAndSendsThroughGmailApi() throws Exception {
        WebPage page = WebPage.open();
        String address = "google" + System.nanoTime() + "@gmail.com", id = add(page, address);
        // The built-in tpg account is refused before any client ID is looked at.
        assertEquals("That mailbox does not use browser sign-in.", error(page.call("signIn", "{accountId:'tpg'}")));
        // A value shaped like a client secret is refused with a hint.
        assertTrue(error(page.call("signIn", "{accountId:'" + id + "',clientId:'GOCSPX-abc123'}"))
                .contains("Do not paste a client secret"));
        // With a valid ID the reply lists the accounts, and afterwards the vault holds no pending
        // sign-in.
        JSONObject signedIn = page.call("signIn", "{accountId:'" + id + "',clientId:'" + GOOGLE_ID + "'}");
        assertEquals("oauth", account(signedIn, id).getString("authMethod"));
        CredentialVault vault = new CredentialVault(RuntimeEnvironment.getApplication());
        assertNull(vault.pendingOAuth());

        // An expired access token is refreshed before IMAP, saved, and the refresh token kept.
        CredentialVault.Saved saved = vault.find(id);
        // An expiry of 1 ms past the epoch makes the token due, so the next sync must refresh it
        // first.
        vault.saveOAuth(id, saved.accessToken, saved.refreshToken, 1L);
        byte[] mail = "From: a@example.org\r\nSubject: Hello\r\n\r\nOver XOAUTH2.\r\n".getBytes(StandardCharsets.UTF_8);
        // The message is delivered to the account's mailbox before syncing, so the wait below has
        // something to find.
        Services.deliver(Services.message(mail, address));
        page.call("syncNow", "{}");
        JSONObject row = waitForRow(page, id);
        CredentialVault.Saved refreshed = vault.find(id);
        // The refresh yields a new access token, keeps the old refresh token and sets an expiry
        // more than ten minutes ahead.
        assertNotEquals(saved.accessToken, refreshed.accessToken);
        assertEquals(saved.refreshToken, refreshed.refreshToken);
        assertTrue(refreshed.expiresAt > System.currentTimeMillis() + 600_000);
        JSONObject opened = page.call("getMessage", "{id:'" + row.getString("id") + "'}").getJSONObject("data");
        assertEquals("Over XOAUTH2.", opened.getString("body").trim());
        // Opening marks the message \Seen; the doubled backslash comes from JSON escaping inside a
        // Java string.
        assertEquals("[\"\\\\Seen\"]", opened.getJSONArray("flags").toString());

        String to = "friend" + System.nanoTime() + "@example.org";
        // The recipient mailbox is created with a password so the sent message can be read back.
        Services.mailbox(to, "pw");
        assertTrue(page.call("sendMail", "{accountId:'" + id + "',to:'" + to + "',subject:'Via Gmail API',text:'Hi'}")
                .getBoolean("success"));
        List<MimeMessage> got = Services.read(to, "pw", "INBOX");
        // The From header must be the signed-in account's address.
        assertEquals(address + " Via Gmail API", got.get(0).getFrom()[0] + " " + got.get(0).getSubject());
    }

    @Test
    public void microsoftSignInSendsThroughGraphThenSmtp() throws Exception {
        WebPage page = WebPage.open();
        String address = "ms" + System.nanoTime() + "@outlook.com", id = add(page, address);
        // Without a typed ID, and with no fallback, sign-in stops with this message.
        assertEquals("Paste the Microsoft Entra application ID (client ID) to sign in with Microsoft.",
                error(page.call("signIn", "{accountId:'" + id + "'}")));
        JSONObject signedIn = page.call("signIn", "{accountId:'" + id + "',clientId:'" + ENTRA_ID + "'}");
        assertEquals("oauth", account(signedIn, id).getString("authMethod"));
        // The page log shows that the sign-in opened Microsoft's login host.
        assertTrue(page.log.toString().contains("login.microsoftonline.com"));

        // The stand-in's Graph takes only a token asked for with Mail.Send, and SMTP has no port 587.
        String to = "colleague" + System.nanoTime() + "@example.org";
        Services.mailbox(to, "pw");
        assertTrue(page.call("sendMail", "{accountId:'" + id + "',to:'" + to + "',subject:'Via Graph',text:'Hi'}")
                .getBoolean("success"));
        List<MimeMessage> got = Services.read(to, "pw", "INBOX");
        assertEquals(address + " Via Graph", got.get(0).getFrom()[0] + " " + got.get(0).getSubject());

        // A revoked grant: Graph gets no token, SMTP is tried and its error kept on the Outbox row.
        CredentialVault vault = new CredentialVault(RuntimeEnvironment.getApplication());
        CredentialVault.Saved saved = vault.find(id);
        // Only the refresh token is replaced; the access token and expiry are kept as saved.
        vault.saveOAuth(id, saved.accessToken, "revoked", saved.expiresAt);
        String message = error(page.call("sendMail", "{accountId:'" + id + "',to:'" + to + "',subject:'Refused',text:'Hi'}"));
        // The message names the SMTP host and port, showing SMTP was tried after Graph failed.
        assertTrue(message, message.contains("smtp.office365.com, 587"));
        JSONArray outbox = page.call("listMessages", "{folder:'Outbox'}").getJSONObject("data").getJSONArray("messages");
        // The failed message stays in Outbox carrying the same error text.
        assertEquals(message, outbox.getJSONObject(0).getString("sendError"));
        // The recipient still has only the first message.
        assertEquals(1, Services.read(to, "pw", "INBOX").size());
    }

    @Test
    public void aRedirectWithNoSignInWaitingFinishesFromThePendingState() throws Exception {
        WebPage page = WebPage.open();
        // Records messagesChanged events so waitForChange can stop once the account is named.
        page.listen("messagesChanged");
        CredentialVault vault = new CredentialVault(RuntimeEnvironment.getApplication());
        String google = "restart" + System.nanoTime() + "@gmail.com", googleId = add(page, google);
        OAuthClient.Pkce pkce = OAuthClient.createPkce();
        // A pending state is saved first, so the redirect is finished from the vault rather than
        // by a waiting caller.
        vault.savePendingOAuth(googleId, GOOGLE_ID, pkce.verifier, pkce.state);
        page.activity.launchGoogleAuth(Uri.parse(OAuthClient.authorizeUrl("google", GOOGLE_ID, google, pkce)),
                OAuthClient.googleScheme(GOOGLE_ID));
        assertEquals("oauth", waitForChange(page, googleId).getString("authMethod"));
        assertNull(vault.pendingOAuth());

        // A redirect whose state is not the stored one fails, clears the pending state and shows.
        String ms = "restart" + System.nanoTime() + "@outlook.com", msId = add(page, ms);
        // "stale" differs from the state placed in the authorize URL, so the redirect's state
        // cannot match.
        vault.savePendingOAuth(msId, ENTRA_ID, pkce.verifier, "stale");
        page.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(OAuthClient.authorizeUrl("microsoft", ENTRA_ID, ms, pkce))));
        JSONObject failed = waitForChange(page, msId);
        assertEquals("The sign-in answer did not match. Try again.", failed.getString("lastError"));
        assertEquals("", failed.getString("authMethod"));
        assertNull(vault.pendingOAuth());
    }

    /**
     * Adds an account by address and returns the accountId from the reply.
     */
    static String add(WebPage page, String address) throws Exception {
        return page.call("addAccount", new JSONObject().put("address", address)).getJSONObject("data").getString("accountId");
    }

    /**
     * Asserts that the reply failed and returns its error message.
     */
    static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Finds the account with this ID in a successful reply, or throws with the whole reply for
     * context.
     */
    static JSONObject account(JSONObject reply, String id) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONArray accounts = reply.getJSONObject("data").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (id.equals(accounts.getJSONObject(i).getString("id"))) return accounts.getJSONObject(i);
        }
        throw new AssertionError("No account " + id + " in " + reply);
    }

    static JSONObject waitForRow(WebPage page, String id) throws Exception {
        // Up to 300 rounds of 100 ms idle, about 30 seconds, listing messages filtered by the
        // account ID; the first row found is returned.
        for (int i = 0; i < 300; i++) {
            page.idle(100);
            JSONArray rows = page.call("listMessages", "{filter:'" + id + "'}").getJSONObject("data").getJSONArray("messages");
            if (rows.length() > 0) return rows.getJSONObject(0);
        }
        throw new AssertionError("No message synced: " + page.log);
    }

    /** The account as listed once messagesChanged names it. */
    static JSONObject waitForChange(WebPage page, String id) throws Exception {
        // Stops early once an event names the ID. After 300 rounds it still returns the account as
        // currently listed.
        for (int i = 0; i < 300 && !page.events("messagesChanged").toString().contains(id); i++) page.idle(100);
        return account(page.call("getAccounts", "{}"), id);
    }
}
