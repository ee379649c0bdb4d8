/*
 * Tests three rules with no server involved: body and attachment extraction in MailBody, row
 * merging and listing in MailDatabase, and snippet shortening in MailService. The Robolectric
 * runner supplies the application context that MailDatabase is built on.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailRulesTest {
    static MimeMessage mime(String text) throws Exception {
        // Parses raw message text into a MimeMessage with a null session.
        return new MimeMessage(null, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void mailBodyWalksPartsAndInlinesCidImages() throws Exception {
        // A mixed message containing an alternative part (two plain texts, then a related HTML
        // part with a PNG), a named text attachment, and a PNG that has a Content-ID but is marked
        // as an attachment.
        MimeMessage m = mime("Content-Type: multipart/mixed; boundary=m\n\n--m\n"
            + "Content-Type: multipart/alternative; boundary=a\n\n--a\nContent-Type: text/plain\n\none\n--a\nContent-Type: text/plain\n\ntwo\n"
            + "--a\nContent-Type: multipart/related; boundary=r\n\n--r\nContent-Type: text/html\n\n<img src=\"cid:Logo%40X\"><img src='cid:gone'>\n"
            + "--r\nContent-Type: image/png\nContent-ID: <LOGO@x>\nContent-Transfer-Encoding: base64\n\nAAEC\n--r--\n--a--\n"
            + "--m\nContent-Type: text/plain\nContent-Disposition: attachment; filename=notes.txt\n\nnotes\n"
            + "--m\nContent-Type: image/png\nContent-ID: <pic@x>\nContent-Disposition: attachment\n\nx\n--m--\n");
        MailBody.Result body = MailBody.extract(m);
        // Of the two plain alternatives, the later one, "two", becomes the text.
        assertEquals("two", body.text);
        // "cid:Logo%40X" matches Content-ID <LOGO@x> once percent-decoded and compared ignoring
        // case, and is replaced by a data URI. "cid:gone" has no matching part and is left as
        // written.
        assertEquals("<img src=\"data:image/png;base64,AAEC\"><img src='cid:gone'>", body.html);
        List<String> listed = new ArrayList<>();
        for (MailBody.Attachment a : MailBody.attachments(m)) listed.add(a.index + " " + a.filename + " " + a.mimeType);
        // The inline PNG in the related part is not listed. The two attachment parts are indexed
        // from 0, and the unnamed one is called attachment-2 although its index is 1.
        assertEquals("[0 notes.txt text/plain, 1 attachment-2 image/png]", listed.toString());
        assertEquals("notes.txt", MailBody.attachmentPart(m, 0).getFileName());
        // An index past the last attachment returns null.
        assertNull(MailBody.attachmentPart(m, 2));
        // An HTML-only message gets its text from the HTML, with each paragraph on its own line.
        assertEquals("Hi\nthere", MailBody.extract(mime("Content-Type: text/html\n\n<p>Hi</p><p>there</p>")).text);
    }

    static MailDatabase.Row row(String folder, long uid, String subject, String to) {
        MailDatabase.Row row = new MailDatabase.Row();
        row.accountId = "a";
        row.folder = folder;
        row.uid = uid;
        // The id is account:folder:uid, the same key that db.get looks up below.
        row.id = "a:" + folder + ":" + uid;
        row.subject = subject;
        row.to = to;
        row.date = "2026-01-0" + (uid % 9 + 1);
        return row;
    }

    @Test
    public void upsertKeepsFullBodiesAndManifests() {
        MailDatabase db = new MailDatabase(RuntimeEnvironment.getApplication());
        MailDatabase.Row full = row("INBOX", 1, "Hi", "me@x.org");
        full.body = "whole";
        full.html = "<p>whole</p>";
        full.attachments = "[{\"part\":\"0\"}]";
        db.upsert(full);
        MailDatabase.Row header = row("INBOX", 1, "Hi", "me@x.org");
        header.bodyFull = false;
        header.snippet = "Hi";
        header.flags = MailDatabase.flagsJson(true);
        // This header-only upsert of the same id must not wipe the stored body, html, bodyFull or
        // attachments; it only brings in the new flags.
        db.upsert(header);
        // flagsJson(true) stores the Seen flag as a JSON array.
        MailDatabase.Row got = db.get("a:INBOX:1");
        assertEquals("whole <p>whole</p> true [{\"part\":\"0\"}] [\"\\\\Seen\"]",
            got.body + " " + got.html + " " + got.bodyFull + " " + got.attachments + " " + got.flags);
        full.attachments = "[{\"part\":\"1\"}]";
        // A full upsert replaces the attachments manifest.
        db.upsert(full);
        // setBody with a null html makes html read back as empty.
        db.setBody("a:INBOX:1", "b", null, "b", "[]");
        got = db.get("a:INBOX:1");
        assertEquals("b  [{\"part\":\"1\"}]", got.body + " " + got.html + " " + got.attachments);

        // These uids are beyond int range and must round-trip exactly.
        db.upsert(row("Sent", 2_000_000_000_000_000L, "Hi", "you@x.org"));
        db.upsert(row("Sent", 2_000_000_000_000_001L, "Hi", "other@x.org"));
        db.upsert(row("Sent", 5, "Hi", "you@x.org"));
        List<String> sent = new ArrayList<>();
        for (MailDatabase.Row r : db.list("Sent", "a", "")) sent.add(r.id);
        assertEquals("[a:Sent:5, a:Sent:2000000000000001]", sent.toString());
    }

    @Test
    public void snippetCollapsesBlanksFallsBackToSubjectAndShortens() {
        // Runs of whitespace collapse to one space, and the ends are trimmed.
        assertEquals("a b c", MailService.snippet(" a\n\n b\t c ", "S"));
        // Empty text falls back to the subject.
        assertEquals("S", MailService.snippet("", "S"));
        String long180 = new String(new char[180]).replace('\0', 'x');
        assertEquals(long180, MailService.snippet(long180, ""));
        // 180 characters pass unchanged. At 181 the result is still 180 characters: 177 from the
        // text followed by "...".
        assertEquals(long180.substring(3) + "...", MailService.snippet(long180 + "y", ""));
    }
}
