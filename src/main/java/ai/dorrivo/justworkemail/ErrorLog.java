package ai.dorrivo.justworkemail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Error log persisted as a JSON array in a file.
 * entry { at, severity, message, detail, account, folder, status }, newest first, capped at
 * MAX_ENTRIES. Values pass through scrub(): exact known secrets, Google OAuth-secret patterns,
 * Bearer tokens, and common credential key=value fields are replaced with [redacted] before
 * anything is stored.
 */
public final class ErrorLog {

    static final int MAX_ENTRIES = 400;

    private static final Pattern GOOGLE_SECRET = Pattern.compile("GOCSPX-[A-Za-z0-9_-]+");
    private static final Pattern BEARER = Pattern.compile("Bearer\\s+\\S+", Pattern.CASE_INSENSITIVE);
    private static final Pattern PARAM = Pattern.compile(
            "(client_secret|refresh_token|access_token|password)=([^&\\s]+)", Pattern.CASE_INSENSITIVE);
    // A 3-digit HTTP status: the first digit 4 or 5 and the last two digits 00-99 (4xx, 5xx).
    private static final Pattern STATUS = Pattern.compile("\\b([45]\\d\\d)\\b");

    private final File file;

    public ErrorLog(File file) {
        this.file = file;
    }

    /**
     * The new entry goes first, followed by existing entries until MAX_ENTRIES, so the oldest
     * entries drop off. The whole file is read and rewritten; synchronized covers this instance
     * only, not other ErrorLog objects on the same file.
     */
    public synchronized void append(String severity, String message, String detail,
                                    String account, String folder, List<String> secrets) {
        String safeMessage = scrub(message, secrets).trim();
        if (safeMessage.isEmpty()) return; // a log entry without a message is noise
        try {
            JSONArray existing = read();
            JSONObject entry = new JSONObject();
            entry.put("at", isoNow());
            // Any severity other than "warn", including null, is stored as "error".
            entry.put("severity", "warn".equals(severity) ? "warn" : "error");
            entry.put("message", safeMessage);
            entry.put("detail", scrub(detail, secrets));
            entry.put("account", clip(scrub(account, secrets), 120));
            entry.put("folder", clip(scrub(folder, secrets), 80));
            // The status is read from text that is already scrubbed, so a redacted value cannot
            // supply it.
            entry.put("status", statusOf(safeMessage + " " + scrub(detail, secrets)));

            JSONArray out = new JSONArray();
            out.put(entry);
            for (int i = 0; i < existing.length() && out.length() < MAX_ENTRIES; i++) {
                out.put(existing.get(i));
            }
            write(out);
        } catch (Exception ignored) {
            // Error logging must never take the mail path down.
        }
    }

    public synchronized JSONArray list() {
        return read();
    }

    public synchronized void clear() {
        write(new JSONArray());
    }

    /** The first 3-digit 4xx/5xx HTTP status found in a message, or "". */
    static String statusOf(String text) {
        if (text == null) return "";
        Matcher m = STATUS.matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /** Redacts known secrets (in caller order) then credential-shaped values, capped at 400 chars. */
    static String scrub(String text, List<String> secrets) {
        String out = text == null ? "" : text;
        if (secrets != null) {
            for (String secret : secrets) {
                if (secret == null || secret.length() < 3) continue;
                out = out.replace(secret, "[redacted]");
            }
        }
        out = GOOGLE_SECRET.matcher(out).replaceAll("[redacted]");
        out = BEARER.matcher(out).replaceAll("Bearer [redacted]");
        out = PARAM.matcher(out).replaceAll("$1=[redacted]");
        if (out.length() > 400) out = out.substring(0, 400);
        return out;
    }

    private JSONArray read() {
        try {
            // A missing file, or any read or parse failure, yields an empty log, so an unreadable
            // file is overwritten on the next append.
            if (file == null || !file.isFile()) return new JSONArray();
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray a = new JSONArray(raw);
            // An oversized log is trimmed to the cap on read.
            return a.length() > MAX_ENTRIES ? slice(a) : a;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private JSONArray slice(JSONArray a) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < MAX_ENTRIES && i < a.length(); i++) out.put(a.opt(i));
        return out;
    }

    private void write(JSONArray data) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Same rule as append: observing a failure must never cause one.
        }
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * A new formatter on every call because SimpleDateFormat is not thread-safe. The output is UTC
     * with a literal Z suffix.
     */
    private static String isoNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
