/*
 * End-to-end tests of the web bridge against GreenMail mailboxes. Each test first calls start,
 * which sets the shared fields page, domain, me and id that every helper reads. start opens the
 * page on a fresh domain whose autoconfig points at imap.example.org:993 and smtp.example.org:465,
 * adds the account "me", and delivers and syncs the given messages. Bridge calls go through list,
 * first, open and send, and recorded events are read with values. server reads folders directly
 * over IMAP, so moves and flag changes are checked on the server itself.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;

import ai.dorrivo.justworkemail.example.RecordingWebView;
import ai.dorrivo.justworkemail.example.Services;
import ai.dorrivo.justworkemail.example.WebPage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sync, list, open, send, reply, retry, flag, move and save through the bridge, on a password mailbox at the stand-in's GreenMail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MailTest {
    /**
     * start serves this under each test's own domain at the autoconfig.thunderbird.net lookup
     * path.
     */
    static final String AUTOCONFIG = "<clientConfig><emailProvider><incomingServer type=\"imap\"><hostname>imap.example.org"
        + "</hostname><port>993</port></incomingServer><outgoingServer type=\"smtp\"><hostname>smtp.example.org</hostname>"
        + "<port>465</port></outgoingServer></emailProvider></clientConfig>";
    WebPage page;
    String domain, me, id;

    @Test
    public void syncPullsInboxSentAndJunkAndKeepsGoingPastAFailedAccount() throws Exception {
        start();
        // The app is given "wrong" while the server expects "pw", so this account's sync fails.
        String other = add("other", "wrong");
        deliver("attachment.eml", "inline.eml");
        Services.file(me, "pw", "Sent", eml("sent.eml"));
        Services.file(me, "pw", "Junk", eml("inline.eml"));
        assertTrue(page.call("syncNow", "{}").getJSONObject("data").getBoolean("started"));
        // A second syncNow while the first is still running is refused with reason
        // "already-running". sync() then waits for the first run's idle.
        assertEquals("already-running", sync().getString("reason"));
        String otherId = Providers.addedId(other);
        // One overall start, then one start per account in the order they were added, then a
        // single idle.
        assertEquals("[start, start " + id + ", start " + otherId + ", idle]", values("syncStatus", "state", "accountId"));
        assertEquals("[" + id + ", " + otherId + "]", values("messagesChanged", "accountId"));
        assertEquals(1, page.events("newMail").size());
        // Only INBOX arrivals count: one newMail event with count 2, while the Sent and Junk
        // messages add nothing.
        assertEquals(2, page.events("newMail").get(0).getInt("count"));
        JSONArray accounts = page.call("getAccounts", "{}").getJSONObject("data").getJSONArray("accounts");
        JSONObject mine = accounts.getJSONObject(0), failed = accounts.getJSONObject(1);
        assertTrue(mine.toString(), !mine.isNull("lastSyncAt") && mine.isNull("lastError"));
        assertTrue(failed.toString(), failed.isNull("lastSyncAt") && failed.getString("lastError").contains("could not sign in"));
        assertEquals("[Paper order]", list("{folder:'Sent'}"));
        // The Junk message has its own id, built from the Junk folder and that folder's uid 1.
        assertEquals("New logo", open(id + ":Junk:1").getString("subject"));
    }

    @Test
    public void listByFolderAccountAndQuery() throws Exception {
        start("attachment.eml", "inline.eml");
        String other = add("other", "pw");
        Services.deliver(Services.message(eml("Paper order"), other));
        sync();
        assertEquals("[Invoice 50% paid, New logo, Paper order]", list("{}"));
        // filter limits the list to one account id. An unknown id, or a folder with no messages,
        // gives an empty list.
        assertEquals("[Invoice 50% paid, New logo]", list("{filter:'" + id + "'}"));
        assertEquals("[][]", list("{filter:'a000000000000'}") + list("{folder:'Sent'}"));
        // Queries treat % as a literal character rather than a wildcard, so "0%" matches "Invoice
        // 50% paid" and "o%o" matches nothing. "cleo" matches a sender ignoring case, and the last
        // query matches text inside the invoice message.
        assertEquals("[Invoice 50% paid][][New logo][Invoice 50% paid]",
            list("{query:'0%'}") + list("{query:'o%o'}") + list("{query:'cleo'}") + list("{query:'list is attached'}"));
    }

    @Test
    public void openFetchesAPartialRowMarksItSeenAndHoldsAFailure() throws Exception {
        start("big.eml.gz", "inline.eml", "big.eml.gz");
        // The large message is synced without its body, so its snippet falls back to the subject.
        assertEquals("Site scan", first("{query:'Site scan'}").getString("snippet"));
        JSONObject big = open(id + ":INBOX:1");
        // Opening fetches the full body and marks the message Seen both in the row and on the
        // server.
        assertEquals("true The full scan of the site is attached. [\"\\\\Seen\"]",
            big.getBoolean("bodyFull") + " " + big.getString("body") + " " + big.getJSONArray("flags"));
        assertEquals("scan.bin", big.getJSONArray("attachments").getJSONObject(0).getString("filename"));
        // Only the opened message is Seen on the server; the third message, also a copy of
        // big.eml, stays unseen.
        assertEquals("[Site scan seen, New logo, Site scan]", server(me, "INBOX"));
        String html = open(id + ":INBOX:2").getString("html");
        // The inline image is embedded as a data URI, and no cid: reference is left.
        assertTrue(html, html.contains("<img src=\"data:image/png;base64,iVBOR") && !html.contains("cid:"));

        Services.mailbox(me, "changed");
        // With the server password changed, fetching the body fails and the error is stored in
        // bodyError.
        String error = open(id + ":INBOX:3").getString("bodyError");
        assertTrue(error, error.contains("could not sign in"));
        Services.mailbox(me, "pw");
        // After the password is restored, opening again still returns the stored error and
        // bodyFull false, so a failed fetch is held rather than retried.
        JSONObject held = open(id + ":INBOX:3");
        assertEquals(error + " false", held.getString("bodyError") + " " + held.getBoolean("bodyFull"));
    }

    @Test
    public void sendMailChecksRecipientsAndDeliversToEach() throws Exception {
        start();
        String to = box("to"), cc = box("cc"), bcc = box("bcc");
        // Addresses are checked per field, and the error names both the field and the bad value.
        assertEquals("That CC address is not valid: nope", send("{to:'" + to + "',cc:'nope'}").getString("message"));
        // A To address is required even when CC is present.
        assertEquals("Add a recipient address", send("{cc:'" + cc + "'}").getString("message"));
        JSONObject sent = send("{to:'" + to + "',cc:'" + cc + "',bcc:'" + bcc + "',attachments:[{filename:'a.bin',"
            + "mimeType:'application/octet-stream',contentBase64:'AAEC/w=='}]}");
        assertEquals(me + " Hello", sent.getString("from") + " " + sent.getString("subject"));
        assertEquals("[Hello]", list("{folder:'Sent'}"));
        for (String box : new String[] {to, cc, bcc}) {
            MimeMessage got = Services.read(box, "pw", "INBOX").get(0);
            assertEquals("Hello", got.getSubject());
            // The Bcc header is stripped from every delivered copy, yet the Bcc mailbox still
            // receives one.
            assertNull(got.getHeader("Bcc"));
            byte[] bytes = ((Multipart) got.getContent()).getBodyPart(1).getInputStream().readAllBytes();
            // The second body part is the attachment, decoded back to the bytes sent in base64.
            assertArrayEquals(new byte[] {0, 1, 2, -1}, bytes);
        }
    }

    @Test
    public void replyAndForwardFromTheReceivingAccount() throws Exception {
        start("attachment.eml", "inline.eml");
        String friend = box("friend");
        JSONObject reply = page.call("reply", "{messageId:'" + id + ":INBOX:2',to:'" + friend + "',text:'Looks great.'}");
        assertEquals(me + " Re: New logo", reply.getJSONObject("data").getString("from") + " " + reply.getJSONObject("data").getString("subject"));
        // The forward attachment refers to part 0 of the original message rather than carrying
        // content of its own.
        page.call("forward", "{messageId:'" + id + ":INBOX:1',to:'" + friend + "',text:'FYI',attachments:[{kind:'forward',"
            + "messageId:'" + id + ":INBOX:1',part:'0',filename:'invoice.csv',mimeType:'text/csv'}]}");
        List<MimeMessage> got = Services.read(friend, "pw", "INBOX");
        assertEquals(me, got.get(0).getFrom()[0].toString());
        // The reply goes out from the receiving account, with the original quoted under an
        // attribution line.
        assertTrue(((String) got.get(0).getContent()).matches("(?s)Looks great\\.\r?\n\r?\nOn .*Cleo Park.* wrote:\r?\n> Here is the new logo\\..*"));
        Multipart forward = (Multipart) got.get(1).getContent();
        assertEquals("Fwd: Invoice 50% paid", got.get(1).getSubject());
        assertTrue(((String) forward.getBodyPart(0).getContent()).matches("(?s)FYI\r?\n\r?\n-+ Forwarded message.*Half of the invoice is paid.*"));
        String csv = new String(forward.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // CRLF line ends are normalized, so the comparison does not depend on how the part was
        // transferred.
        assertEquals("invoice.csv item,amount\nPaper,120\nInk,80\n", forward.getBodyPart(1).getFileName() + " " + csv.replace("\r\n", "\n"));
    }

    @Test
    public void outboxKeepsAFailedSendUntilRetried() throws Exception {
        start();
        String friend = box("friend");
        String bcc = box("bcc");
        // The changed server password makes the SMTP sign-in fail.
        Services.mailbox(me, "changed");
        assertTrue(send("{to:'" + friend + "',bcc:'" + bcc + "'}").getString("message").contains("could not sign in"));
        JSONObject row = first("{folder:'Outbox'}");
        // The failed message stays in Outbox, and its sendError carries the SMTP status 535.
        assertTrue(row.toString(), row.getString("sendError").contains("535"));
        page.call("savePassword", "{id:'" + id + "',password:'changed'}");
        // After savePassword stores the new password, retrying sends the message, moves it from
        // Outbox to Sent and delivers to the Bcc mailbox as well.
        assertTrue(page.call("retryOutbox", "{id:'" + row.getString("id") + "'}").getBoolean("success"));
        assertEquals("[][Hello]", list("{folder:'Outbox'}") + list("{folder:'Sent'}"));
        assertEquals("Hello", Services.read(friend, "pw", "INBOX").get(0).getSubject());
        assertEquals("Hello", Services.read(bcc, "pw", "INBOX").get(0).getSubject());
    }

    @Test
    public void flagSetsAndClearsFlaggedOnTheServer() throws Exception {
        start("inline.eml");
        // Flagging is set on the server copy, and the local row's flags reflect it.
        page.call("flagMessage", "{id:'" + id + ":INBOX:1',flagged:true}");
        assertEquals("[New logo flagged]", server(me, "INBOX"));
        assertEquals("[\"\\\\Flagged\"]", first("{}").getJSONArray("flags").toString());
        page.call("flagMessage", "{id:'" + id + ":INBOX:1',flagged:false}");
        assertEquals("[New logo]", server(me, "INBOX"));
    }

    @Test
    public void archiveDeleteAndJunkMoveOnTheServer() throws Exception {
        start("attachment.eml", "inline.eml", "Paper order");
        // Sent and Junk rows move from their own folders, whose uids are also in INBOX.
        Services.file(me, "pw", "Sent", eml("Minutes"));
        Services.file(me, "pw", "Junk", eml("Prize"));
        sync();
        // Archive, delete and junk each move messages on the server, from the folder named in each
        // id.
        page.call("archiveMessages", "{ids:['" + id + ":INBOX:1','" + id + ":Sent:1']}");
        page.call("deleteMessages", "{ids:['" + id + ":INBOX:2','" + id + ":Junk:1']}");
        page.call("junkMessages", "{ids:['" + id + ":INBOX:3']}");
        // INBOX and Sent end up empty, while Archive, Trash and Junk hold the moved messages in
        // uid order.
        assertEquals("[] [] [Invoice 50% paid, Minutes] [New logo, Prize] [Paper order]", server(me, "INBOX") + " "
            + server(me, "Sent") + " " + server(me, "Archive") + " " + server(me, "Trash") + " " + server(me, "Junk"));
        // Moved rows leave the default list.
        assertEquals("[]", list("{}"));
        // The junked row takes the uid Junk gave it.
        assertEquals("Paper order", open(id + ":Junk:2").getString("subject"));
        assertEquals("[Paper order seen]", server(me, "Junk"));
        // A send with an empty subject is refused with "Add a subject". The next line relies on
        // its draft still appearing in Outbox, from where deleteMessages removes it.
        assertEquals("Add a subject", send("{to:'x@" + domain + "',subject:''}").getString("message"));
        page.call("deleteMessages", "{ids:['" + first("{folder:'Outbox'}").getString("id") + "']}");
        assertEquals("[]", list("{folder:'Outbox'}"));
    }

    @Test
    public void saveAttachmentWritesToDownloads() throws Exception {
        start("attachment.eml");
        JSONObject saved = page.call("saveAttachment", "{id:'" + id + ":INBOX:1',part:'0'}").getJSONObject("data");
        assertEquals("invoice.csv", saved.getString("name"));
        // Under Robolectric the Downloads destination lies under the app's files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/invoice.csv");
        assertEquals("item,amount\nPaper,120\nInk,80\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Part 3 does not exist, so the save answers ok false.
        assertFalse(page.call("saveAttachment", "{id:'" + id + ":INBOX:1',part:'3'}").getJSONObject("data").getBoolean("ok"));
        // The successful save reports download then done, and the failed one download then idle.
        assertEquals("[download, done, download, idle]", values("attachmentProgress", "phase"));
    }

    /** Opens the app with a new mailbox "me" on a domain of its own, then delivers and syncs example/mail messages. */
    void start(String... mail) throws Exception {
        // A fresh domain per test keeps mailboxes and the autoconfig entry from clashing with
        // those of other tests.
        domain = "m" + System.nanoTime() + ".example";
        Services.serve("autoconfig.thunderbird.net/v1.1/" + domain, AUTOCONFIG.getBytes(StandardCharsets.UTF_8));
        page = WebPage.open();
        // Listening starts before the account is added, so no event from the first sync is missed.
        for (String event : new String[] {"syncStatus", "messagesChanged", "newMail", "attachmentProgress"}) page.listen(event);
        me = add("me", "pw");
        // Providers.addedId gives the account id that message ids are built from.
        id = Providers.addedId(me);
        deliver(mail);
        // Without messages to deliver there is nothing to sync, so the wait is skipped.
        if (mail.length > 0) sync();
    }

    /** A server mailbox with password "pw", added to the app with the given password. */
    String add(String name, String password) throws Exception {
        String address = box(name);
        assertTrue(page.call("addAccount", "{address:'" + address + "',password:'" + password + "'}").getBoolean("success"));
        return address;
    }

    String box(String name) throws Exception {
        Services.mailbox(name + "@" + domain, "pw");
        return name + "@" + domain;
    }

    void deliver(String... mail) throws Exception {
        // Every named message is delivered to "me".
        for (String name : mail) Services.deliver(Services.message(eml(name), me));
    }

    /** A message of example/mail, or else a plain one with that subject. */
    static byte[] eml(String name) throws Exception {
        // A name without a dot, such as "Paper order", becomes a plain message with that subject.
        if (!name.contains(".")) return ("From: ann@example.net\nSubject: " + name + "\n\nHi").getBytes(StandardCharsets.UTF_8);
        byte[] raw = Files.readAllBytes(Paths.get("example/mail", name));
        // .gz files are decompressed before delivery.
        return name.endsWith(".gz") ? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes() : raw;
    }

    /** Calls syncNow and waits for the run (this one or one already running) to end; returns the reply. */
    JSONObject sync() throws Exception {
        // Counts the idle events before the call, then waits in steps of 50 ms, up to 600 times
        // (30 seconds), for a new one. A timeout does not fail the test here; the reply is
        // returned anyway.
        long idle = idles();
        JSONObject reply = page.call("syncNow", "{}").getJSONObject("data");
        for (int i = 0; i < 600 && idles() == idle; i++) page.idle(50);
        return reply;
    }

    long idles() {
        return page.events("syncStatus").stream().filter(e -> "idle".equals(e.optString("state"))).count();
    }

    /** The given fields of each event of one name, space-separated, e.g. "[start, start a1, idle]". */
    String values(String event, String... fields) {
        List<String> out = new ArrayList<>();
        for (JSONObject e : page.events(event)) {
            StringBuilder line = new StringBuilder();
            // A space is added only before a field that is present and is not the first on the
            // line. A missing field adds an empty string through optString.
            for (String field : fields) line.append(line.length() > 0 && e.has(field) ? " " : "").append(e.optString(field));
            out.add(line.toString());
        }
        return out.toString();
    }

    /** Sends "Hello" from me with the given fields; returns the reply's data, or its error. */
    JSONObject send(String fields) throws Exception {
        JSONObject options = new JSONObject(fields).put("accountId", id);
        // Subject defaults to "Hello", but an explicit empty subject is kept so it can be refused.
        if (!options.has("subject")) options.put("subject", "Hello");
        JSONObject reply = page.call("sendMail", options.put("text", "Hi"));
        // The reply's data is returned on success and its error otherwise, so callers read either
        // from one object.
        return reply.getBoolean("success") ? reply.getJSONObject("data") : reply.getJSONObject("error");
    }

    /** Subjects listMessages answers, sorted. */
    String list(String options) throws Exception {
        JSONArray messages = page.call("listMessages", options).getJSONObject("data").getJSONArray("messages");
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) subjects.add(messages.getJSONObject(i).getString("subject"));
        // Sorting makes the comparisons independent of the order listMessages returns.
        Collections.sort(subjects);
        return subjects.toString();
    }

    JSONObject first(String options) throws Exception {
        // Throws if the list is empty, so callers rely on at least one match.
        return page.call("listMessages", options).getJSONObject("data").getJSONArray("messages").getJSONObject(0);
    }

    JSONObject open(String messageId) throws Exception {
        return page.call("getMessage", "{id:'" + messageId + "'}").getJSONObject("data");
    }

    /** Subject and seen/flagged flags of each message in a server folder, in uid order. */
    static String server(String address, String folderName) throws Exception {
        // Every server mailbox uses "pw", whatever password the app holds.
        Store store = Services.open(address, "pw");
        try {
            List<String> out = new ArrayList<>();
            Folder folder = store.getFolder(folderName);
            // A folder that does not exist reads as "[]".
            if (folder.exists()) {
                folder.open(Folder.READ_ONLY);
                for (Message m : folder.getMessages()) {
                    out.add(m.getSubject() + (m.isSet(Flags.Flag.SEEN) ? " seen" : "") + (m.isSet(Flags.Flag.FLAGGED) ? " flagged" : ""));
                }
                // close(false) closes the folder without expunging.
                folder.close(false);
            }
            return out.toString();
        } finally {
            store.close();
        }
    }
}
