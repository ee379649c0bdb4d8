/*
 * Unit tests for pure text and address rules, each feeding literal inputs to static methods and
 * comparing exact strings. They cover email normalisation and account IDs in Providers, the host,
 * port, LIKE-pattern, HTML-to-text and redaction rules in MailText, and reply and forward drafts.
 * They also cover recipient splitting and choosing a Sent folder, so any change in trimming,
 * casing, escaping or ordering shows up here.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void providers() {
        // Addresses are trimmed and lower-cased. Anything without a dotted domain, or with spaces,
        // two @ signs or angle brackets, normalises to "" (null included).
        assertEquals("alex@work.example", Providers.normalizeEmail("  Alex@Work.EXAMPLE "));
        for (String bad : new String[]{null, "alex", "alex@work", "a b@x.com", "a@b@x.com", "<a>@x.com"}) {
            assertEquals(bad, "", Providers.normalizeEmail(bad));
        }
        assertEquals("x.org", Providers.domainOf("Me@X.org"));
        // An added ID is "a" plus 12 hex digits and is accepted by CredentialVault.usedKey. It is
        // the same for any casing or spacing of one address and differs between addresses.
        String id = Providers.addedId("me@x.org");
        assertTrue(id, id.matches("a[0-9a-f]{12}") && CredentialVault.usedKey(id));
        assertEquals(id, Providers.addedId(" ME@x.org"));
        assertNotEquals(id, Providers.addedId("you@x.org"));
        // This address maps to "gmail" despite its spacing and casing. Another gmail.com address
        // and null both give "", so the mapping does not go by domain alone.
        assertEquals("gmail", Providers.builtinId(" Sample.User@Gmail.com"));
        assertEquals("", Providers.builtinId("someone@gmail.com") + Providers.builtinId(null));
        assertEquals("mail.example.com", Providers.normalizeImapHost(" IMAPS://Mail.Example.com./inbox"));
    }

    @Test
    public void mailText() {
        assertTrue(MailText.isHost("imap.example-1.com"));
        // Rejected: a single label, a space, an empty label, a trailing dot and an underscore.
        for (String bad : new String[]{null, "localhost", "a b.com", "a..com", "x.com.", "mail_x.com"}) {
            assertFalse(bad, MailText.isHost(bad));
        }
        String label = String.join("", Collections.nCopies(63, "a"));
        // Three 63-character labels plus one of 61 plus three dots make 253 characters. Appending
        // "a" makes 254, which must fail even though every label stays within 63.
        String host = label + "." + label + "." + label + "." + label.substring(2);   // 253 characters
        assertTrue(MailText.isHost(host) && !MailText.isHost(host + "a"));
        assertTrue(MailText.isPort("1") && MailText.isPort("65535"));
        // Only plain digits from 1 to 65535 pass; a leading space, a letter, 0 and values past int
        // range are all refused.
        for (String bad : new String[]{null, "", "0", "65536", "99999999999", "9a", " 993"}) {
            assertFalse(bad, MailText.isPort(bad));
        }
        assertEquals("", MailText.likePattern("  ") + MailText.likePattern(null));
        // The input is trimmed, wrapped in %, and %, _ and backslash are each escaped with a
        // backslash.
        assertEquals("%50\\%\\_a\\\\b%", MailText.likePattern(" 50%_a\\b "));
        // Head, script and style content is dropped, and headings and paragraphs become lines.
        // Runs of spaces collapse, named, decimal and hex entities decode, and empty blocks leave
        // one blank line.
        assertEquals("Cider tasting\nHi Ann,\nA & B <c> \u00e9\u00e9\n\nbye", MailText.htmlToText("<html><head><title>T</title></head>"
                + "<body><script>x()</script><style>p{}</style><H2>Cider tasting</H2><p>Hi   Ann,<br>A &amp; B &lt;c&gt; &#233;&#xE9;</p>\n\n<div></div><p>bye</p>"));
        // Null and empty secrets are skipped. "hunter2" is replaced whole rather than leaving "2"
        // after a shorter "hunter" match.
        assertEquals("pw [redacted] [redacted]", MailText.redact("pw hunter2 abc", Arrays.asList("hunter", "", null, "abc", "hunter2")));
    }

    @Test
    public void replyAndForwardDrafts() {
        // The trimmed eighth argument becomes the To field. The subject gains "Re: ", and the
        // original body is quoted line by line under an attribution with the date.
        MailText.Draft reply = MailText.reply("gmail", "me@gmail.com", "gmail", "Ann <ann@x.org>",
                "Hello", "line 1\nline 2", "2024-05-01", " Ann <ann@x.org> ", "", "Thanks\n", false);
        assertEquals("me@gmail.com|Ann <ann@x.org>|Re: Hello", reply.from + "|" + reply.to + "|" + reply.subject);
        assertEquals("Thanks\n\nOn 2024-05-01, Ann <ann@x.org> wrote:\n> line 1\n> line 2", reply.text);
        // A subject already starting with "RE:" is not prefixed again, and a non-blank override
        // replaces the subject after trimming.
        assertEquals("RE: Hello", MailText.reply("gmail", "a@b.com", "gmail", "f", "RE: Hello", "", "d", "t@x.org", " ", "", false).subject);
        assertEquals("Mine", MailText.reply("gmail", "a@b.com", "gmail", "f", "Hello", "", "d", "t@x.org", " Mine ", "", false).subject);
        // With the last flag true, the subject gets "Fwd: " and the text appends a header block
        // and the unquoted body after the typed note.
        MailText.Draft fwd = MailText.reply("gmail", "a@b.com", "gmail", "Ann <ann@x.org>", "Hello", "body",
                "d", "t@x.org", null, "See below", true);
        assertEquals("Fwd: Hello", fwd.subject);
        assertEquals("See below\n\n---------- Forwarded message ----------\nFrom: Ann <ann@x.org>\nDate: d\n"
                + "Subject: Hello\n\nbody", fwd.text);
        // Fails when the first account ID differs from the third.
        OAuthTest.expect(IllegalArgumentException.class, "account that received",
                () -> MailText.reply("tpg", "a@b.com", "gmail", "f", "s", "", "d", "t@x.org", "", "", false));
    }

    @Test
    public void recipientsAndSentFolders() {
        // Entries split on both ; and ,, with empty entries dropped; "nope" and "Eve <eve>" lack a
        // valid address.
        String field = "a@b.com; Bob <bob@x.org>, nope,, <c@d.com>;Eve <eve>";
        assertEquals(Arrays.asList("nope", "Eve <eve>"), Recipients.invalid(field));
        assertEquals(Arrays.asList("a@b.com", "Bob <bob@x.org>", "<c@d.com>"), Recipients.valid(field));
        assertTrue(Recipients.valid(null).isEmpty() && Recipients.invalid(null).isEmpty());
        // For gmail "[Gmail]/Sent Mail" wins over the other candidates. For tpg "Sent Items" beats
        // "Sent Mail" and "Sent", and "INBOX.Sent" beats "sent". No match gives "".
        assertEquals("[Gmail]/Sent Mail", SentFolders.choose("gmail", Arrays.asList("Sent", "[Google Mail]/Sent Mail", "[Gmail]/Sent Mail")));
        assertEquals("Sent Items", SentFolders.choose("tpg", Arrays.asList("Sent Mail", "Sent", "Sent Items")));
        assertEquals("INBOX.Sent", SentFolders.choose("tpg", Arrays.asList("INBOX", "INBOX.Sent", "sent")));
        assertEquals("", SentFolders.choose("gmail", Arrays.asList("Sent Items")));
    }
}
