package ai.dorrivo.justworkemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void providers() {
        assertEquals("alex@work.example", Providers.normalizeEmail("  Alex@Work.EXAMPLE "));
        for (String bad : new String[]{null, "", "alex", "alex@work", "a b@x.com", "a@b@x.com", "<a>@x.com"}) {
            assertEquals(bad, "", Providers.normalizeEmail(bad));
        }
        assertEquals("x.org", Providers.domainOf("Me@X.org"));
        assertEquals("", Providers.domainOf("nobody"));
        String id = Providers.addedId("me@x.org");
        assertTrue(id, id.matches("a[0-9a-f]{12}"));
        assertTrue(CredentialVault.usedKey(id));
        assertEquals(id, Providers.addedId(" ME@x.org"));
        assertNotEquals(id, Providers.addedId("you@x.org"));
        assertEquals("gmail", Providers.builtinId(" Sample.User@Gmail.com"));
        assertEquals("", Providers.builtinId("someone@gmail.com"));
        assertEquals("", Providers.builtinId(null));
        assertEquals("mail.example.com", Providers.normalizeImapHost(" IMAPS://Mail.Example.com./inbox"));
        assertEquals("", Providers.normalizeImapHost(null));
    }

    @Test
    public void mailText() {
        assertTrue(MailText.isHost("imap.example-1.com"));
        for (String bad : new String[]{null, "localhost", "a b.com", "a..com", "x.com.", "mail_x.com"}) {
            assertFalse(bad, MailText.isHost(bad));
        }
        String label = String.join("", Collections.nCopies(63, "a"));
        String host = label + "." + label + "." + label + "." + label.substring(0, 61);   // 253
        assertTrue(MailText.isHost(host));
        assertFalse(MailText.isHost(host + "a"));
        assertTrue(MailText.isPort("1") && MailText.isPort("65535"));
        for (String bad : new String[]{null, "", "0", "65536", "99999999999", "9a", " 993"}) {
            assertFalse(bad, MailText.isPort(bad));
        }
        assertEquals("", MailText.likePattern("  "));
        assertEquals("", MailText.likePattern(null));
        assertEquals("%50\\%\\_a\\\\b%", MailText.likePattern(" 50%_a\\b "));
        assertEquals("Hi Ann,\nA & B <c> \u00e9\u00e9\n\nbye",
                MailText.htmlToText("<html><head><title>T</title></head><body><script>x()</script>"
                        + "<style>p{}</style><p>Hi   Ann,<br>A &amp; B &lt;c&gt; &#233;&#xE9;</p>\n\n<div></div><p>bye</p>"));
        assertEquals("", MailText.htmlToText(null));
        assertEquals("pw [redacted] tok [redacted]",
                MailText.redact("pw hunter2 tok abc", Arrays.asList("hunter2", "", null, "abc")));
    }

    @Test
    public void replyAndForwardDrafts() {
        MailText.Draft reply = MailText.reply("gmail", "sample.user@gmail.com", "gmail", "Ann <ann@x.org>",
                "Hello", "line 1\nline 2", "2024-05-01", " Ann <ann@x.org> ", "", "Thanks\n", false);
        assertEquals("sample.user@gmail.com", reply.from);
        assertEquals("Ann <ann@x.org>", reply.to);
        assertEquals("Re: Hello", reply.subject);
        assertEquals("Thanks\n\nOn 2024-05-01, Ann <ann@x.org> wrote:\n> line 1\n> line 2", reply.text);
        assertEquals("RE: Hello", MailText.reply("gmail", "a@b.com", "gmail", "f", "RE: Hello", "", "d",
                "t@x.org", " ", "", false).subject);
        assertEquals("Mine", MailText.reply("gmail", "a@b.com", "gmail", "f", "Hello", "", "d",
                "t@x.org", " Mine ", "", false).subject);
        MailText.Draft fwd = MailText.reply("gmail", "a@b.com", "gmail", "Ann <ann@x.org>", "Hello", "body",
                "d", "t@x.org", null, "See below", true);
        assertEquals("Fwd: Hello", fwd.subject);
        assertEquals("See below\n\n---------- Forwarded message ----------\nFrom: Ann <ann@x.org>\nDate: d\n"
                + "Subject: Hello\n\nbody", fwd.text);
        assertEquals("fwd: Hello", MailText.reply("gmail", "a@b.com", "gmail", "f", "fwd: Hello", "", "d",
                "t@x.org", "", "", true).subject);
        try {
            MailText.reply("tpg", "a@b.com", "gmail", "f", "s", "", "d", "t@x.org", "", "", false);
            fail("a reply left the receiving account");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void recipientsAndSentFolders() {
        String field = "a@b.com; Bob <bob@x.org>, nope,, <c@d.com>;Eve <eve>";
        assertEquals(Arrays.asList("nope", "Eve <eve>"), Recipients.invalid(field));
        assertEquals(Arrays.asList("a@b.com", "Bob <bob@x.org>", "<c@d.com>"), Recipients.valid(field));
        assertTrue(Recipients.valid(null).isEmpty() && Recipients.invalid(null).isEmpty());

        assertEquals("[Gmail]/Sent Mail", SentFolders.choose("gmail",
                Arrays.asList("Sent", "[Google Mail]/Sent Mail", "[Gmail]/Sent Mail")));
        assertEquals("Sent Items", SentFolders.choose("tpg", Arrays.asList("Sent Mail", "Sent", "Sent Items")));
        assertEquals("INBOX.Sent", SentFolders.choose("tpg", Arrays.asList("INBOX", "INBOX.Sent", "sent")));
        assertEquals("", SentFolders.choose("gmail", Arrays.asList("Sent Items")));
    }
}
