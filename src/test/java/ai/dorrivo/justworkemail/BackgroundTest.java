/*
 * Tests background syncing, the new-mail notification and the rules behind their wording and
 * timing. open grants notification permission, serves an autoconfig document for example.org and
 * listens for syncStatus. add and deliver then set up mailboxes and messages on the test mail
 * servers. Sync results and notices arrive asynchronously, so sync and notices poll the page's
 * recorded events and log until they show up or 30 seconds pass. notice and row build MailDatabase
 * rows directly, which lets the MailNotice wording be checked without a page.
 */
package ai.dorrivo.justworkemail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ai.dorrivo.justworkemail.example.RecordingWebView;
import ai.dorrivo.justworkemail.example.Services;
import ai.dorrivo.justworkemail.example.WebPage;

import android.Manifest;
import android.os.PowerManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Background sync, the new-mail notice, and their rules. WorkManager starts once per sandbox, so the test using it runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BackgroundTest {
    /**
     * A format template in which the first %s takes the server type, %1$s reuses that same
     * argument as the hostname prefix, and the next %s takes the port. For example,
     * String.format(SERVER, "imap", 993) gives type "imap", host imap.example.org and port 993. It
     * begins after "<incoming" or "<outgoing" and ends with "</", so the caller appends the
     * element name that closes it.
     */
    static final String SERVER = "Server type=\"%s\"><hostname>%1$s.example.org</hostname><port>%s</port><socketType>SSL</socketType></";
    /** Autoconfig for example.org naming the stand-in's IMAPS and SMTPS hosts. */
    static final String AUTOCONFIG = "<clientConfig><emailProvider id=\"example.org\"><incoming" + String.format(SERVER, "imap", 993)
            + "incomingServer><outgoing" + String.format(SERVER, "smtp", 465) + "outgoingServer></emailProvider></clientConfig>";

    @Test
    public void backgroundSyncRunsTheWorkerOverEveryAccount() throws Exception {
        WebPage page = open();
        // bg-bad's server mailbox accepts only "pw", so the app holds a wrong password for it and
        // its sync must fail while bg-good's succeeds.
        String bad = add(page, "bg-bad", "not-the-password"), good = add(page, "bg-good", "pw");
        deliver(good, "Ann <ann@example.net>", "Hello");
        page.controller.pause().stop();
        // Stopping the activity first takes the app off screen, so the worker's sync should post a
        // notice. 7 is not an allowed interval, so the answer reports the normalized 15.
        assertEquals("{\"enabled\":true,\"minutes\":15}", page.call("setAutoSync", "{enabled:true,minutes:7}").getString("data"));
        WorkInfo first = work();
        // A single new message gives a notice titled with the sender, whose text is the subject, "
        // — " and the start of the body.
        assertEquals("[Ann <ann@example.net> Hello — Body of Hello]", notices(page, 1).toString());
        JSONArray accounts = page.call("getAccounts", "{}").getJSONObject("data").getJSONArray("accounts");
        for (int i = 0; i < 2; i++) {
            JSONObject a = accounts.getJSONObject(i);
            // For each account, the wrong-password one must have no lastSyncAt and a lastError,
            // and the good one the reverse. This shows the worker went on past the failed account.
            assertEquals(a + "", a.getString("address").equals(bad) ? "true true" : "false false", a.isNull("lastSyncAt") + " " + !a.isNull("lastError"));
        }
        page.call("setAutoSync", "{enabled:true,minutes:30}");
        WorkInfo second = work();
        // Rescheduling keeps the same unique work id and only changes the period, which is in
        // milliseconds: 15 minutes is 900000 and 30 minutes is 1800000.
        assertEquals(first.getId() + " 900000 1800000", second.getId() + " " + first.getPeriodicityInfo().getRepeatIntervalMillis()
                + " " + second.getPeriodicityInfo().getRepeatIntervalMillis());
        page.call("setAutoSync", "{enabled:false}");
        // Disabling leaves the unique work entry in place in CANCELLED state, so work() still
        // finds exactly one.
        assertEquals(WorkInfo.State.CANCELLED, work().getState());
    }

    @Test
    public void newMailNoticeOnlyWhenTheAppIsNotOnScreen() throws Exception {
        WebPage page = open();
        String address = add(page, "notice", "pw");
        deliver(address, "Ann <ann@example.net>", "On screen");
        sync(page);
        // With the activity resumed and the screen on, new mail posts no notice. With expected 0,
        // notices returns on its first pass with whatever the log holds.
        assertEquals("[]", notices(page, 0).toString());

        page.controller.pause().stop();
        deliver(address, "Ann <ann@example.net>", "First");
        deliver(address, "Bob <bob@example.net>", "Second");
        sync(page);
        // Two new messages in one sync give one notice: the title counts them and the text names
        // the sender and subject of the one delivered last.
        assertEquals("[2 new emails Bob <bob@example.net>: Second]", notices(page, 1).toString());
        assertTrue(page.log.toString().contains("\"opens\":\"ai.dorrivo.justworkemail.MainActivity\""));

        page.controller.restart().resume();
        // The activity is back on screen, but PowerManager now reports non-interactive, which
        // still counts as not on screen. The notice from this sync is therefore the second one
        // logged.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsInteractive(false);
        deliver(address, "Cy <cy@example.net>", "Screen off");
        sync(page);
        assertEquals("Cy <cy@example.net> Screen off — Body of Screen off", notices(page, 2).get(1));
    }

    @Test
    public void noticeWordingAndIntervals() {
        MailDatabase.Row ann = row("Ann", " Plans ", "", "2026-01-02T10:00:00Z"), bob = row("Bob", "", "", "2026-01-03T10:00:00Z");
        // Sender and subject are trimmed. A lone row's title is its sender and its text is its
        // subject when the snippet is empty.
        assertEquals("Ann|Plans", notice(ann));
        // A blank sender gives the title "New email". The 305-character snippet is cut to "Long "
        // plus 147 x's and then "...".
        assertEquals("New email|Hi — Long " + "x".repeat(147) + "...", notice(row(" ", "Hi", "Long " + "x".repeat(300), "")));
        // With several rows the title counts them, and the text names the row with the latest
        // date. Its empty subject shows as "(no subject)".
        assertEquals("2 new emails|Bob: (no subject)", notice(bob, ann));
        // A row whose date is not a timestamp loses to Ann's dated row, even though it comes first
        // in the list.
        assertEquals("2 new emails|Ann: Plans", notice(row("Cy", "Undated", "", "yesterday"), ann));
        assertEquals("|", notice());
        StringBuilder normalized = new StringBuilder();
        for (int minutes : new int[]{5, 10, 15, 30, 60, 0, 7, 120}) normalized.append(MailSyncScheduler.normalize(minutes)).append(' ');
        // normalize keeps 5, 10, 15, 30 and 60 and maps any other value, here 0, 7 and 120, to 15.
        assertEquals("5 10 15 30 60 15 15 15 ", normalized.toString());
    }

    static WebPage open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // addAccount for an example.org address reads this autoconfig to find the IMAPS port 993
        // and SMTPS port 465 hosts.
        Services.serve("autoconfig.example.org/mail/config-v1.1.xml", AUTOCONFIG.getBytes(StandardCharsets.UTF_8));
        WebPage page = WebPage.open();
        page.listen("syncStatus");
        return page;
    }

    static String add(WebPage page, String name, String password) throws Exception {
        // The nanoTime suffix makes each address unique, so accounts left by earlier tests in the
        // same sandbox never match. The server side always uses "pw", so passing any other
        // password makes that account fail to sign in.
        String address = name + System.nanoTime() + "@example.org";
        Services.mailbox(address, "pw");
        assertTrue(page.call("addAccount", new JSONObject().put("address", address).put("password", password)).getBoolean("success"));
        return address;
    }

    static void deliver(String to, String from, String subject) throws Exception {
        // A minimal message with CRLF line ends. Its body "Body of <subject>" is what
        // single-message notices show after the dash.
        String mail = "From: " + from + "\r\nSubject: " + subject + "\r\n\r\nBody of " + subject + "\r\n";
        Services.deliver(Services.message(mail.getBytes(StandardCharsets.UTF_8), to));
    }

    /** syncNow, waiting for its "idle" (the page listens to syncStatus). */
    static void sync(WebPage page) throws Exception {
        // Only syncStatus events recorded after this count, so an "idle" left over from an earlier
        // sync cannot end the wait.
        int seen = page.events("syncStatus").size();
        page.call("syncNow", "{}");
        // Each pass checks the new events for "idle" and waits 50 ms between passes. The assertion
        // fails the test once 30 seconds have passed.
        for (long end = System.currentTimeMillis() + 30_000; !page.events("syncStatus").subList(seen, page.events("syncStatus").size())
                .toString().contains("idle"); page.idle(50)) {
            assertTrue("sync did not finish", System.currentTimeMillis() < end);
        }
    }

    /** The notices so far as "title text", waiting up to 30 s for the count expected. */
    static List<String> notices(WebPage page, int expected) throws Exception {
        // The list is rebuilt from the whole log on each pass. It returns when the count reaches
        // expected, or after the deadline with whatever it has, so the caller's assertion shows
        // the mismatch.
        for (long end = System.currentTimeMillis() + 30_000; ; page.idle(100)) {
            List<String> out = new ArrayList<>();
            for (JSONObject line : page.log) {
                JSONObject n = line.optJSONObject("notification");
                if (n != null) out.add(n.getString("title") + " " + n.getString("text"));
            }
            if (out.size() >= expected || System.currentTimeMillis() > end) return out;
        }
    }

    static WorkInfo work() throws Exception {
        // The schedule lives under the unique work name "jwe-auto-sync", and the assertion
        // requires exactly one entry for it.
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("jwe-auto-sync").get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    static String notice(MailDatabase.Row... rows) {
        // Title and text are joined with "|", so an empty row list gives just "|".
        return MailNotice.title(List.of(rows)) + "|" + MailNotice.text(List.of(rows));
    }

    static MailDatabase.Row row(String from, String subject, String snippet, String date) {
        MailDatabase.Row row = new MailDatabase.Row();
        row.from = from; row.subject = subject; row.snippet = snippet; row.date = date;
        return row;
    }
}
