/*
 * Turns a batch of newly fetched rows into notification title and body text. The title names the
 * sender of a single message or counts several. The text centres on the newest row by parsed date,
 * adding its snippet when it is alone or its sender when it is one of many, and is capped at 160
 * characters.
 */
package ai.dorrivo.justworkemail;

import java.time.Instant;
import java.util.List;

public final class MailNotice {
    private MailNotice() {
    }

    public static String title(List<MailDatabase.Row> inbox) {
        if (inbox == null || inbox.isEmpty()) {
            return "";
        }
        if (inbox.size() == 1) {
            String from = displayFrom(inbox.get(0));
            return from.isEmpty() ? "New email" : from;
        }
        return inbox.size() + " new emails";
    }

    // True when the row has a non-blank subject.
    private static boolean hasSubject(MailDatabase.Row row) {
        return row != null && row.subject != null && !row.subject.trim().isEmpty();
    }

    public static String text(List<MailDatabase.Row> inbox) {
        if (inbox == null || inbox.isEmpty()) {
            return "";
        }

        MailDatabase.Row newest = newest(inbox);
        String subject = hasSubject(newest) ? newest.subject.trim() : "(no subject)";
        if (inbox.size() == 1) {
            String snippet = newest.snippet == null ? "" : newest.snippet.trim();
            return clip(snippet.isEmpty() ? subject : subject + " — " + snippet);
        }
        String from = displayFrom(newest);
        return clip(from.isEmpty() ? subject : from + ": " + subject);
    }

    /**
     * Needs a non-empty list. Dates that are missing or not ISO instants rank as Long.MIN_VALUE,
     * and the >= test lets later rows win ties, so a list of undated rows yields its last element.
     */
    static MailDatabase.Row newest(List<MailDatabase.Row> inbox) {
        MailDatabase.Row best = inbox.get(0);
        long bestTime = time(best);
        for (int i = 1; i < inbox.size(); i++) {
            MailDatabase.Row candidate = inbox.get(i);
            long candidateTime = time(candidate);
            if (candidateTime >= bestTime) {
                best = candidate;
                bestTime = candidateTime;
            }
        }
        return best;
    }

    private static String displayFrom(MailDatabase.Row row) {
        return row == null || row.from == null ? "" : row.from.trim();
    }

    private static long time(MailDatabase.Row row) {
        if (row == null || row.date == null || row.date.isEmpty()) {
            return Long.MIN_VALUE;
        }
        try {
            return Instant.parse(row.date).toEpochMilli();
        } catch (Exception ignored) {
            return Long.MIN_VALUE;
        }
    }

    private static String clip(String value) {
        // A longer value keeps 157 characters plus "...", exactly 160 in all.
        return value.length() <= 160 ? value : value.substring(0, 157) + "...";
    }
}
