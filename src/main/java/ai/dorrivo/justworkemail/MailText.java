package ai.dorrivo.justworkemail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text rules for mail: host and port checks, search patterns, HTML to text, redaction, drafts. */
public final class MailText {
    private MailText() {}

    /** Dot-separated labels of letters, digits and hyphens, at least two, 253 characters at most. */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");

    public static boolean isHost(String host) {
        return host != null && host.length() <= 253 && HOST.matcher(host).matches();
    }

    /** Digits only, 1 to 65535. */
    public static boolean isPort(String port) {
        if (port == null || !port.matches("[0-9]{1,5}")) return false;
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535;
    }

    /** "" for an empty query (no filter), else %query% with \, % and _ escaped for ESCAPE '\'. */
    public static String likePattern(String q) {
        if (q == null || q.trim().isEmpty()) return "";
        StringBuilder out = new StringBuilder("%");
        for (char c : q.trim().toCharArray()) {
            if (c == '\\' || c == '%' || c == '_') out.append('\\');
            out.append(c);
        }
        return out.append('%').toString();
    }

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]+);");

    /**
     * Readable text from HTML: script, style and head are dropped, line breaks and the ends of
     * paragraphs, blocks, list items and table rows become newlines, tags go, common entities are
     * decoded, and runs of blanks collapse to one space or one empty line.
     */
    public static String htmlToText(String html) {
        if (html == null) return "";
        String s = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>", " ");
        s = s.replaceAll("(?s)<!--.*?-->", " ");
        // Source line breaks are plain spaces in HTML; only the tags below break lines.
        s = s.replaceAll("\\s+", " ");
        s = s.replaceAll("(?i)<br\\s*/?>", "\n");
        s = s.replaceAll("(?i)</(p|div|li|tr|h[1-6])\\s*>", "\n");
        s = s.replaceAll("<[^>]*>", "");
        s = decodeEntities(s);
        s = s.replace('\u00a0', ' ').replaceAll("[ \\t]+", " ");
        s = s.replaceAll(" ?\n ?", "\n").replaceAll("\n{3,}", "\n\n");
        return s.trim();
    }

    private static String decodeEntities(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (name.startsWith("#")) {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                value = Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : m.group();
            } else {
                switch (name.toLowerCase(Locale.US)) {
                    case "amp": value = "&"; break;
                    case "lt": value = "<"; break;
                    case "gt": value = ">"; break;
                    case "quot": value = "\""; break;
                    case "apos": value = "'"; break;
                    case "nbsp": value = " "; break;
                    default: value = m.group();
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Every non-empty secret in the text becomes "[redacted]", longest first so a secret that
     *  contains another is still hidden whole. */
    public static String redact(String text, List<String> secrets) {
        if (text == null) return "";
        String out = text;
        if (secrets != null) {
            List<String> ordered = new ArrayList<>(secrets);
            ordered.removeAll(Collections.singleton(null));
            Collections.sort(ordered, (a, b) -> b.length() - a.length());
            for (String secret : ordered) {
                if (!secret.isEmpty()) out = out.replace(secret, "[redacted]");
            }
        }
        return out;
    }

    /** An outgoing message as the send paths and the Outbox see it. */
    public static final class Draft {
        public String from, to, subject, text;
        public String cc = "", bcc = "";

        public Draft(String from, String to, String subject, String text) {
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }

    /**
     * A reply or forward from the account that received the original, to the given recipients. A
     * blank subject becomes "Re: " or "Fwd: " and the original's (never twice). The typed text is
     * followed by the original, quoted line by line for a reply, under a forwarded-message header
     * for a forward.
     */
    public static Draft reply(String accountId, String address, String originalAccountId,
                              String originalFrom, String originalSubject, String originalBody,
                              String originalDate, String to, String subject, String text,
                              boolean forward) {
        if (accountId == null || !accountId.equals(originalAccountId)) {
            throw new IllegalArgumentException("Reply is sent from the account that received the message");
        }
        String from = originalFrom == null ? "" : originalFrom;
        String date = originalDate == null ? "" : originalDate;
        String was = originalSubject == null ? "" : originalSubject.trim();
        String body = originalBody == null ? "" : originalBody;
        String prefix = forward ? "Fwd: " : "Re: ";
        String title = subject != null && !subject.trim().isEmpty() ? subject.trim()
                : was.toLowerCase(Locale.US).startsWith(prefix.trim().toLowerCase(Locale.US)) ? was
                : (prefix + was).trim();
        StringBuilder out = new StringBuilder(text == null ? "" : text.replaceAll("\\s+$", ""));
        out.append("\n\n");
        if (forward) {
            out.append("---------- Forwarded message ----------\n")
                    .append("From: ").append(from).append('\n')
                    .append("Date: ").append(date).append('\n')
                    .append("Subject: ").append(was).append("\n\n")
                    .append(body);
        } else {
            out.append("On ").append(date).append(", ").append(from).append(" wrote:");
            for (String line : body.split("\r?\n", -1)) out.append("\n> ").append(line);
        }
        return new Draft(address, to == null ? "" : to.trim(), title, out.toString());
    }
}
