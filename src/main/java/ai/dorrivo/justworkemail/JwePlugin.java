/*
 * Bridges the app's web interface to native mail handling through a Capacitor plugin named "Jwe".
 * load builds the local message cache, the credential vault, the error log and the mail service. A
 * missing vault, from a keystore failure, disables everything that needs credentials. Quick reads
 * such as the account snapshot, message lists and the error log answer on the calling thread.
 * Network and disk jobs go to single-thread executors: work for sync, sending, moves, attachments,
 * account discovery and updates; oauthWork for browser sign-in; reader for opening messages.
 * Results return through call.resolve or call.reject, and progress goes out as events such as
 * syncStatus, messagesChanged, newMail, updateProgress and attachmentProgress.
 */
package ai.dorrivo.justworkemail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Jwe")
public class JwePlugin extends Plugin {
    /**
     * One thread runs the update checks, attachment saves, discovery, account adds, sends, flag
     * and move changes and sync in the order they were queued. So a long sync delays a send queued
     * behind it, and these jobs never overlap one another.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Holds browser sign-in and redirect completion. signInOnWorker can block here for minutes
     * while it waits for the browser, and that wait must not stall the work queue.
     */
    private final ExecutorService oauthWork = Executors.newSingleThreadExecutor();
    /**
     * Used only by getMessage, so opening a message does not wait behind a sync or send on the
     * work executor.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private MailDatabase database;
    /**
     * Stays null when the CredentialVault constructor throws. Callers treat null as "keystore
     * unavailable", and mail is then never built either.
     */
    private CredentialVault vault;
    private MailService mail;
    private ErrorLog errorLog;
    /**
     * Maps a message id to {failure time in epoch milliseconds as a decimal string, error
     * message}. getMessage reads it to reuse a recent body-fetch failure instead of reconnecting
     * on every open.
     */
    private final Map<String, String[]> failedOpen = new ConcurrentHashMap<>();
    /**
     * Set by syncNow through compareAndSet and cleared only in syncAll's finally block. snapshot
     * and accountJson report it to the UI.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    @Override
    public void load() {
        // The database comes first because purgeSeededAccounts and the mail service both need it.
        database = new MailDatabase(getContext());
        // A keystore failure is swallowed so the plugin still loads. snapshot then reports the
        // failure through configError.
        try {
            vault = new CredentialVault(getContext());
        } catch (Exception ignored) {
            vault = null;
        }
        // Errors are kept in error-log.json inside the app's private files directory.
        errorLog = new ErrorLog(new File(getContext().getFilesDir(), "error-log.json"));
        // MailService needs the vault, so without one mail stays null and getMessage skips body
        // fetches.
        if (vault != null) mail = new MailService(database, vault, errorLog);
        // Runs only after database and vault exist, because it checks both and returns early if
        // either is null.
        purgeSeededAccounts();
        // The earlier default handler is captured before it is replaced, so the two can be
        // chained.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (errorLog != null) {
                // Records the crash message, or an empty string when the error is null. The
                // vault's passwords are passed along with it.
                errorLog.append(
                    "error",
                    "Uncaught exception",
                    error == null ? "" : error.getMessage(),
                    "",
                    "",
                    secrets()
                );
            }
            // Hands the exception to the earlier handler, so the platform's normal crash handling
            // still runs after logging.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        JSObject out = new JSObject();
        // The build's version name. checkUpdate reports the installed package's versionName instead.
        out.put("version", BuildConfig.VERSION_NAME);
        call.resolve(out);
    }

    @PluginMethod
    public void getAccounts(PluginCall call) {
        // Answers synchronously with the same account snapshot that the credential and sign-in
        // methods return.
        call.resolve(snapshot());
    }

    @PluginMethod
    public void listMessages(PluginCall call) {
        // The "filter" key carries an account id, and the value "all" means every account.
        String accountId = call.getString("filter", "all");
        String query = call.getString("query", "");
        String folder = call.getString("folder", "INBOX");
        // A specific account that the vault does not know, or any specific account when there is
        // no vault, yields an empty list rather than a rejection.
        if (!"all".equals(accountId) && (vault == null || vault.find(accountId) == null)) {
            JSObject empty = new JSObject();
            empty.put("messages", new JSArray());
            call.resolve(empty);
            return;
        }
        JSArray messages = new JSArray();
        // Rows are converted without bodies to keep the list payload small.
        for (MailDatabase.Row row : database.list(folder, accountId, query)) {
            messages.put(messageJson(row, false));
        }
        JSObject out = new JSObject();
        out.put("messages", messages);
        call.resolve(out);
    }

    @PluginMethod
    public void getMessage(PluginCall call) {
        String id = call.getString("id", "");
        // Runs on the reader thread because loading a full body can need a server round trip.
        reader.execute(() -> {
            MailDatabase.Row row = database.get(id);
            // A missing id resolves with found false rather than rejecting, so the UI can show an
            // empty state.
            if (row == null) {
                JSObject missing = new JSObject();
                missing.put("found", false);
                call.resolve(missing);
                return;
            }
            String bodyError = "";
            CredentialVault.Saved account = null;
            // Only rows that needsFullBody accepts are fetched, and only when both the vault and
            // the mail service exist.
            if (needsFullBody(row) && vault != null && mail != null) {
                account = vault.find(row.accountId);
                String[] failure = failedOpen.get(id);
                // A failure younger than 60,000 ms is reused without contacting the server. For
                // example, a failure stored at 1,000,000 and a reopen at 1,030,000 gives a
                // difference of 30,000, so the cached message is shown. A reopen at 1,070,000
                // tries the server again.
                if (failure != null && System.currentTimeMillis() - Long.parseLong(failure[0]) < 60_000L) {
                    bodyError = failure[1];
                } else if (account != null && account.configured()) {
                    try {
                        // On success the fetched row replaces the cached summary, and any stored
                        // failure for this id is dropped.
                        row = mail.loadFullBody(account, row);
                        failedOpen.remove(id);
                    } catch (Exception error) {
                        // When the new error has the same message as the stored one, the stored
                        // text is reused and fail is skipped, so a repeated failure is not
                        // appended to the error log again.
                        if (failure != null && failure[1].equals(authMessage(error, account))) {
                            bodyError = failure[1];
                        } else {
                            bodyError = fail(account, row.folder, error);
                        }
                        // The timestamp is refreshed on every failure, so each failed attempt
                        // restarts the 60-second window.
                        failedOpen.put(id, new String[] { String.valueOf(System.currentTimeMillis()), bodyError });
                    }
                }
            }
            // Opening a message marks it read.
            // Best-effort: a failed flag write must never block showing the body.
            if (
                bodyError.isEmpty() &&
                !isSeen(row.flags) &&
                vault != null &&
                mail != null &&
                ("INBOX".equals(row.folder) || "Sent".equals(row.folder) || "Junk".equals(row.folder))
            ) {
                // Reuses the account found by the body fetch when there was one, otherwise looks
                // it up now.
                if (account == null) account = vault.find(row.accountId);
                if (account != null && account.configured()) {
                    try {
                        // The server flag is changed first and the cache second, so a failed
                        // server call leaves the cached flags untouched.
                        mail.markSeen(account, row);
                        // Writes seen as true while keeping the current flagged state, so marking
                        // read never clears a star.
                        database.setFlags(row.id, MailDatabase.flagsJson(true, isFlagged(row.flags)));
                        // Updates the in-memory row as well, so the JSON returned below already
                        // shows the message as read.
                        row.flags = MailDatabase.flagsJson(true, isFlagged(row.flags));
                    } catch (Exception ignored) {}
                }
            }
            JSObject out = messageJson(row, true);
            out.put("found", true);
            // If the body could not be fetched, tell the UI why.
            if (!bodyError.isEmpty()) out.put("bodyError", bodyError);
            call.resolve(out);
        });
    }

    /** Whether a cached summary still needs its full body fetched from the server. */
    static boolean needsFullBody(MailDatabase.Row row) {
        // Rows that already have their full body, and a null row, need nothing.
        if (row == null || row.bodyFull) return false;
        // Only INBOX and Sent rows are fetched on open. Other folders show whatever the cache
        // holds.
        if (!"INBOX".equals(row.folder) && !"Sent".equals(row.folder)) return false;
        // Only positive uids below 1,000,000,000,000 qualify. For example, uid 42 in INBOX without
        // a full body returns true, while uid 0 returns false.
        return row.uid > 0 && row.uid < 1_000_000_000_000L;
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        work.execute(() -> {
            try {
                UpdateClient.Release latest = UpdateClient.fetchLatest(UpdateClient.HTTP);
                // Compares the release with the installed versionCode. If the package lookup
                // fails, appVersionCode gives 0.
                boolean available = UpdateClient.isNewer(latest, appVersionCode());
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("status", available ? "available" : "current");
                out.put("current", appVersion());
                out.put("latest", latest.version);
                // canInstall is true only when a newer release exists and it has a non-empty
                // Android download URL.
                out.put("canInstall", available && !latest.android.url.isEmpty());
                out.put("openUrl", latest.android.url);
                call.resolve(out);
            } catch (Exception error) {
                // Failures resolve with ok false instead of rejecting, so the UI reads one
                // response shape for both outcomes.
                call.resolve(updateFailure("check for updates", error));
            }
        });
    }

    @PluginMethod
    public void applyUpdate(PluginCall call) {
        work.execute(() -> {
            try {
                // The release is fetched again rather than reused from checkUpdate, so the
                // decision rests on the server's current answer.
                UpdateClient.Release latest = UpdateClient.fetchLatest(UpdateClient.HTTP);
                // A release that is not newer returns status "current" and downloads nothing.
                if (!UpdateClient.isNewer(latest, appVersionCode())) {
                    JSObject current = new JSObject();
                    current.put("ok", true);
                    current.put("status", "current");
                    current.put("latest", latest.version);
                    call.resolve(current);
                    return;
                }
                File dir = new File(getContext().getCacheDir(), "updates");
                // Old downloads in cache/updates are removed before the new package is written
                // there.
                clearDir(dir);
                // Each progress callback becomes an updateProgress event, with the done count sent
                // as "index" next to phase and total.
                File apk = UpdateClient.download(UpdateClient.HTTP, latest, dir, (phase, done, total) -> {
                    JSObject event = new JSObject();
                    event.put("phase", phase);
                    event.put("index", done);
                    event.put("total", total);
                    notifyListeners("updateProgress", event);
                });
                // Can throw a Failure of kind "permission" when the app may not install packages.
                // The catch below turns that into an ok false response.
                installApk(apk);
                // The system installer takes over from here; the app only
                // reports that the prompt has been opened.
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("action", "installing");
                out.put(
                    "message",
                    "Downloaded. Follow the Android prompt to install " + latest.version + "."
                );
                call.resolve(out);
            } catch (Exception error) {
                call.resolve(updateFailure("install the update", error));
            }
        });
    }

    private String appVersion() {
        try {
            // Returns the installed versionName, or an empty string if the package lookup throws.
            return getContext()
                .getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    private int appVersionCode() {
        try {
            // The long version code is cast to int for UpdateClient.isNewer, and 0 is returned if
            // the lookup throws.
            return (int) getContext()
                .getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private JSObject updateFailure(String action, Exception error) {
        // A Failure keeps its own message and kind. Any other exception becomes a generic Failure
        // of kind "error". For example, action "check for updates" gives the message "Could not
        // check for updates." and the log entry "Update check for updates: Could not check for
        // updates.".
        UpdateClient.Failure fail = error instanceof UpdateClient.Failure
            ? (UpdateClient.Failure) error
            : new UpdateClient.Failure("Could not " + action + ".", "error");
        if (errorLog != null) {
            errorLog.append("error", "Update " + action + ": " + fail.getMessage(), fail.kind, "", "", secrets());
        }
        JSObject problem = new JSObject();
        problem.put("message", fail.getMessage());
        problem.put("kind", fail.kind);
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("error", problem);
        return out;
    }

    private void installApk(File apk) throws UpdateClient.Failure {
        // On Android 8.0 (API 26) and later the app needs the "install unknown apps" permission
        // before the package installer will accept it.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !getContext().getPackageManager().canRequestPackageInstalls()
        ) {
            // Opens this package's settings page for that permission. Any launch error is ignored
            // because the Failure below is thrown either way.
            try {
                Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(settings);
            } catch (Exception ignored) {}
            // The "permission" kind lets the UI ask the user to grant access and then tap Update
            // again.
            throw new UpdateClient.Failure(
                "Allow Just Work Email to install apps, then tap Update again.",
                "permission"
            );
        }
        try {
            // The authority is the package name plus ".fileprovider". It must match a FileProvider
            // declared with that authority, or getUriForFile throws and the catch reports an
            // install failure.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apk
            );
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK allows the start from a non-activity context, and the read grant lets the
            // installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
        } catch (Exception error) {
            // Every error while opening the installer is reported as the same "install" Failure.
            throw new UpdateClient.Failure(
                "The installer could not be opened.",
                "install"
            );
        }
    }

    private static void clearDir(File dir) {
        // listFiles returns null when the directory does not exist, for example on the first
        // update.
        File[] entries = dir.listFiles();
        if (entries == null) return;
        // Deletes direct entries only, and the delete results are ignored.
        for (File entry : entries) entry.delete();
    }

    // ── Downloads ────────────────────────────────────────────────────────
    // Attachments are written to the public Downloads folder and the saved
    // name is reported back.

    @PluginMethod
    public void saveAttachment(PluginCall call) {
        // The attachment "part" arrives as a string and must also parse as an integer index for
        // streaming.
        String messageId = call.getString("id", "");
        String part = call.getString("part", "");
        work.execute(() -> {
            try {
                // Without a vault the error goes through the catch below and resolves with ok
                // false instead of rejecting.
                if (vault == null) throw new IllegalStateException(
                    "This phone could not open its keystore"
                );
                MailDatabase.Row row = database.get(messageId);
                if (row == null) throw new IllegalArgumentException(
                    "That attachment could not be found."
                );
                CredentialVault.Saved account = vault.find(row.accountId);
                if (account == null || !account.configured()) throw new IllegalArgumentException(
                    "That mailbox is not signed in."
                );
                int index;
                try {
                    // A non-numeric part is reported the same way as a missing attachment.
                    index = Integer.parseInt(part);
                } catch (NumberFormatException invalid) {
                    throw new IllegalArgumentException("That attachment could not be found.");
                }
                // The name comes from the row's stored attachment list, or falls back to a
                // numbered name.
                String filename = attachmentName(row.attachments, part, index);
                // Lets the UI show a long save as work in progress.
                emitAttachmentProgress(messageId, part, "download");
                String name = writeToDownloads(account, row, index, filename);
                emitAttachmentProgress(messageId, part, "done");
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("name", name);
                call.resolve(out);
            } catch (Exception error) {
                // The "idle" phase tells the UI to drop its in-progress state after a failure.
                emitAttachmentProgress(messageId, part, "idle");
                // The user-facing message is built by MailService.safeMessage, which is given the
                // vault's passwords.
                String message = MailService.safeMessage(error, secrets());
                if (errorLog != null) errorLog.append("error", "Save attachment: " + message, "", "", "", secrets());
                JSObject problem = new JSObject();
                problem.put("message", message);
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("error", problem);
                call.resolve(out);
            }
        });
    }

    /** Sends the "attachmentProgress" event for one attachment save. */
    private void emitAttachmentProgress(String id, String part, String phase) {
        // The phases sent are "download" when a save starts, "done" when it succeeds and "idle"
        // when it fails.
        JSObject event = new JSObject();
        event.put("id", id);
        event.put("part", part);
        event.put("phase", phase);
        notifyListeners("attachmentProgress", event);
    }

    private static String attachmentName(String json, String part, int index) {
        try {
            // A null or empty JSON string is read as an empty array, and a parse error falls
            // through to the numbered name.
            JSONArray parts = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            for (int i = 0; i < parts.length(); i++) {
                JSONObject slot = parts.optJSONObject(i);
                // Matches on the stored "part" string, not on array position. An entry with an
                // empty filename is skipped and the search goes on.
                if (slot != null && part.equals(slot.optString("part"))) {
                    String name = slot.optString("filename", "");
                    if (!name.isEmpty()) return name;
                }
            }
        } catch (Exception ignored) {}
        // The fallback is one-based. For example, index 2 gives "attachment-3".
        return "attachment-" + (index + 1);
    }

    /** Streams the attachment straight into Downloads and returns the
     *  sanitized file name. */
    private String writeToDownloads(
        CredentialVault.Saved account,
        MailDatabase.Row row,
        int index,
        String filename
    ) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        // Replaces each of \ / : * ? " < > | with an underscore. For example, "a/b:c.pdf" becomes
        // "a_b_c.pdf".
        String name = filename.replaceAll("[\\\\/:*?\"<>|]", "_");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Starts as a generic binary type. The sender's declared type may replace it once the
        // stream returns its headers.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
        OutputStream out;
        Uri pending = null;
        File target = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 (API 29) and later, a MediaStore Downloads entry is created with
            // IS_PENDING set to 1, which keeps it hidden until it is finished.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            pending = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (pending == null) throw new IllegalStateException("Could not create the download.");
            out = resolver.openOutputStream(pending);
        } else {
            // Before Android 10 the file goes straight into the public Downloads directory, which
            // is created if it is missing.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists() && !dir.mkdirs())
                throw new IllegalStateException("Could not open the Downloads folder.");
            // Picks a name that does not yet exist, so an earlier download is never overwritten.
            target = uniqueFile(dir, name);
            out = new FileOutputStream(target);
        }
        try {
            // Element 1 of the returned headers is read as the MIME type.
            String[] headers = mail.streamAttachment(account, row, index, out);
            out.flush();
            // Prefer the sender's declared type over a flat octet-stream.
            if (headers != null && headers[1] != null && !headers[1].isEmpty() && pending != null) {
                ContentValues typed = new ContentValues();
                typed.put(MediaStore.MediaColumns.MIME_TYPE, headers[1]);
                resolver.update(pending, typed, null, null);
            }
        } catch (Exception error) {
            closeQuietly(out);
            // A failed write removes the unfinished entry or file before rethrowing.
            if (pending != null) resolver.delete(pending, null, null);
            if (target != null) target.delete();
            throw error;
        }
        closeQuietly(out);
        // Clearing IS_PENDING publishes the finished entry to other apps. pending is only non-null
        // on Android 10 and later.
        if (pending != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(pending, done, null, null);
        }
        return name;
    }

    private static File uniqueFile(File dir, String name) {
        // Keeps the given name when it is free. Otherwise numbered names are tried until one does
        // not exist.
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // A dot at position 0 does not count as an extension, so ".notes" becomes ".notes (1)".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            // For example, if "report.pdf" exists, "report (1).pdf" is tried next, then "report
            // (2).pdf", and so on.
            file = new File(dir, stem + " (" + n + ")" + ext);
        }
        return file;
    }

    private static void closeQuietly(OutputStream out) {
        try {
            // Close errors are ignored, so they never replace the outcome already decided by the
            // caller.
            if (out != null) out.close();
        } catch (Exception ignored) {}
    }

    /** Links inside a message open in an outside app, and only for http,
     *  https and mailto links, so message content cannot start an arbitrary
     *  intent. */
    @PluginMethod
    public void openLink(PluginCall call) {
        String url = call.getString("url", "");
        String lower = url == null ? "" : url.trim().toLowerCase(Locale.US);
        if (
            !(lower.startsWith("https://") ||
                lower.startsWith("http://") ||
                lower.startsWith("mailto:")) ||
            lower.length() > 4096
        ) {
            call.reject("That link cannot be opened");
            return;
        }
        try {
            // The trimmed original URL is used rather than the lower-cased copy, so the case of
            // the path and query is kept.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            // Covers the case where no installed app handles the link.
            call.reject("No app can open that link");
        }
    }

    // ── Background sync ──────────────────────────────────────────────────

    /** The Settings switch for background sync. */
    @PluginMethod
    public void setAutoSync(PluginCall call) {
        // A missing or null "enabled" value turns background sync off.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // The interval defaults to 15 minutes when none is given.
        Integer asked = call.getInt("minutes", 15);
        MailSyncScheduler.apply(getContext(), enabled, asked == null ? 15 : asked);
        JSObject out = new JSObject();
        out.put("enabled", enabled);
        // Reports the normalized interval rather than the requested one, so the UI shows the value
        // the scheduler was given.
        out.put("minutes", MailSyncScheduler.normalize(asked == null ? 15 : asked));
        call.resolve(out);
    }

    // ── Manual sync ──────────────────────────────────────────────────────

    @PluginMethod
    public void syncNow(PluginCall call) {
        if (vault == null) {
            call.reject("This phone could not open its keystore");
            return;
        }
        // Only one sync runs at a time.
        if (!syncing.compareAndSet(false, true)) {
            JSObject busy = new JSObject();
            busy.put("started", false);
            busy.put("reason", "already-running");
            call.resolve(busy);
            return;
        }
        JSObject out = new JSObject();
        out.put("started", true);
        // Resolves before any account is synced. Progress and results arrive later as syncStatus,
        // messagesChanged and newMail events.
        call.resolve(out);
        emit("syncStatus", status("start", null));
        work.execute(this::syncAll);
    }

    // ── Credentials ──────────────────────────────────────────────────────

    @PluginMethod
    public void saveCredentials(PluginCall call) {
        if (vault == null) {
            call.reject("This phone could not open its keystore");
            return;
        }
        try {
            // A missing "accounts" array is rejected. Missing keys inside an entry become "" or
            // false through the opt getters.
            JSONArray entries = call.getData().optJSONArray("accounts");
            if (entries == null) throw new IllegalArgumentException("Add at least one account");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject row = entries.getJSONObject(i);
                // Entries are applied one at a time, so an error partway through leaves the
                // earlier updates in place.
                vault.update(
                    row.optString("id"),
                    row.optString("password"),
                    row.optBoolean("clear"),
                    row.optString("host"),
                    row.optString("port"),
                    row.optString("smtpHost"),
                    row.optString("smtpPort"),
                    row.optBoolean("smtpSecure"),
                    row.optString("username")
                );
            }
            call.resolve(snapshot());
        } catch (Exception error) {
            call.reject(MailService.safeMessage(error, secrets()));
        }
    }

    // ── Browser sign-in ──────────────────────────────────────────────────

    @PluginMethod
    public void signIn(PluginCall call) {
        if (vault == null) {
            call.reject("This phone could not open its keystore");
            return;
        }
        // The consent page may take minutes, so it gets its own lane and the
        // single worker stays free for the rest of the app.
        oauthWork.execute(() -> signInOnWorker(call));
    }

    // ── Password accounts ────────────────────────────────────────────────

    /** Stores a new password for an existing IMAP mailbox. */
    @PluginMethod
    public void savePassword(PluginCall call) {
        if (vault == null) {
            call.reject("This phone could not open its keystore");
            return;
        }
        try {
            String id = call.getString("id", "");
            CredentialVault.Saved account = vault.find(id);
            // Only accounts whose provider is "imap" take a password. An unknown id gets the same
            // message.
            if (account == null || !"imap".equals(account.preset.provider)) {
                call.reject("This mailbox uses Sign in, not a password.");
                return;
            }
            String password = call.getString("password", "");
            // An empty password is refused before the vault is touched.
            if (password == null || password.isEmpty()) {
                call.reject("Enter the mailbox password once.");
                return;
            }
            // Re-adds the mailbox with its stored server settings, smtpSecure included, and the
            // new password.
            vault.addMailbox(
                "imap",
                account.preset.address,
                account.preset.host,
                String.valueOf(account.preset.port),
                account.preset.smtpHost,
                String.valueOf(account.preset.smtpPort),
                account.smtpSecure,
                password
            );
            // The updated snapshot is returned so the UI can refresh its account list.
            call.resolve(snapshot());
        } catch (Exception error) {
            call.reject(MailService.safeMessage(error, secrets()));
        }
    }

    /** Looks up the settings for an address and remembers them for addAccount. */
    @PluginMethod
    public void discoverAccount(PluginCall call) {
        work.execute(() -> {
            try {
                // Runs on the work thread because discovery may need network lookups.
                Discover.Found found = Discover.discover(call.getString("address", ""));
                // The result is kept so that a following addAccount for the same address can skip
                // a second lookup.
                pendingDiscovery = found;
                JSObject out = new JSObject();
                out.put("address", found.address);
                out.put("mode", found.mode);
                out.put("hint", found.hint);
                out.put("label", found.label);
                call.resolve(out);
            } catch (Exception error) {
                String message = MailService.safeMessage(error, secrets());
                // The typed address is logged as the account field of the error entry.
                if (errorLog != null) errorLog.append("error", message, "", call.getString("address", ""), "", secrets());
                call.reject(message);
            }
        });
    }

    /**
     * The last discovery result. It is written by discoverAccount and read and cleared by
     * addAccount, both on the work thread, so the two never run at once.
     */
    private Discover.Found pendingDiscovery;

    @PluginMethod
    public void addAccount(PluginCall call) {
        if (vault == null) {
            call.reject("This phone could not open its keystore");
            return;
        }
        work.execute(() -> {
            try {
                String address = call.getString("address", "");
                String normal = Providers.normalizeEmail(address);
                // The saved result is reused only when the normalized typed address equals the
                // discovered address. Otherwise discovery runs again.
                Discover.Found found = pendingDiscovery != null
                    && normal.equals(pendingDiscovery.address)
                    ? pendingDiscovery
                    : Discover.discover(address);
                // Cleared whether or not it was used, so an older result cannot apply to a later
                // add.
                pendingDiscovery = null;
                vault.addMailbox(
                    found.provider,
                    found.address,
                    found.host,
                    String.valueOf(found.port),
                    found.smtpHost,
                    String.valueOf(found.smtpPort),
                    found.smtpSecure,
                    call.getString("password", "")
                );
                JSObject out = snapshot();
                // Built-in accounts keep their fixed id; others get one derived
                // from their address.
                String builtin = Providers.builtinId(found.address);
                out.put("accountId", builtin.isEmpty() ? Providers.addedId(found.address) : builtin);
                out.put("mode", found.mode);
                out.put("hint", found.hint);
                call.resolve(out);
            } catch (Exception error) {
                String message = MailService.safeMessage(error, secrets());
                if (errorLog != null) errorLog.append("error", message, "", call.getString("address", ""), "", secrets());
                call.reject(message);
            }
        });
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        if (vault == null) {
            call.reject("This phone could not open its keystore");
            return;
        }
        String id = call.getString("id", "");
        // An unknown id is rejected before the vault is touched.
        if (vault.find(id) == null) {
            call.reject("Unknown account");
            return;
        }
        // Clears the stored credentials for this id, and the snapshot shows the result.
        vault.clear(id);
        call.resolve(snapshot());
    }

    @PluginMethod
    public void removeAccount(PluginCall call) {
        if (vault == null) {
            call.reject("This phone could not open its keystore");
            return;
        }
        try {
            String id = call.getString("id", "");
            // An empty id is refused. Any exception from the vault or database also ends in a
            // rejection.
            if (id.isEmpty()) throw new IllegalArgumentException("Unknown account");
            vault.remove(id);
            // The account's cached messages are deleted together with its vault entry.
            database.deleteAccountMessages(id);
            JSObject out = snapshot();
            out.put("removed", id);
            call.resolve(out);
        } catch (Exception error) {
            call.reject(MailService.safeMessage(error, secrets()));
        }
    }

    @PluginMethod
    public void retryOutbox(PluginCall call) {
        work.execute(() -> {
            // Stays null until the account is found, so fail logs an early error without an
            // address.
            CredentialVault.Saved account = null;
            try {
                MailDatabase.Row row = database.get(call.getString("id", ""));
                if (row == null) throw new IllegalArgumentException(
                    "That message is not in the Outbox"
                );
                // Throws for an unknown account or one without credentials, and the rejection then
                // carries that message.
                account = requireAccount(row.accountId);
                MailText.Draft draft = mail.retryOutbox(account, row.id);
                call.resolve(sentJson(draft, account.preset.id));
                // The UI is told after the call resolves, so message lists can reload the Outbox.
                emit("messagesChanged", status("done", account.preset.id));
            } catch (Exception error) {
                call.reject(fail(account, "Outbox", error));
            }
        });
    }

    // ── Composing ────────────────────────────────────────────────────────

    @PluginMethod
    public void sendMail(PluginCall call) {
        work.execute(() -> {
            CredentialVault.Saved account = null;
            try {
                // The account is checked before the recipients, so a signed-out mailbox is
                // reported first.
                account = requireAccount(call.getString("accountId"));
                // Runs before any network or attachment work, so a bad address fails the send at
                // once.
                rejectInvalidRecipients(call);
                MailText.Draft draft = mail.sendNew(
                    account,
                    call.getString("to"),
                    call.getString("cc"),
                    call.getString("bcc"),
                    call.getString("subject"),
                    call.getString("text"),
                    parseOutAttachments(call)
                );
                call.resolve(sentJson(draft, account.preset.id));
                emit("messagesChanged", status("done", account.preset.id));
            } catch (Exception error) {
                call.reject(fail(account, "Outbox", error));
            }
        });
    }

    // ── Sending ──────────────────────────────────────────────────────────

    /** Fails the whole send on the first invalid address, naming it, and
     *  requires at least one valid "to" recipient. */
    private void rejectInvalidRecipients(PluginCall call) {
        // Fields are checked in the order to, cc, bcc, and only the first invalid address found is
        // named. For example, if Recipients.invalid returns ["nope"] for cc, the message is "That
        // CC address is not valid: nope".
        for (String field : new String[] { "to", "cc", "bcc" }) {
            List<String> invalid = Recipients.invalid(call.getString(field, ""));
            if (invalid.isEmpty()) continue;
            throw new IllegalArgumentException(
                "That " + field.toUpperCase(Locale.US) + " address is not valid: " + invalid.get(0)
            );
        }
        // cc and bcc may be empty, but "to" must hold at least one valid address.
        if (Recipients.valid(call.getString("to", "")).isEmpty()) {
            throw new IllegalArgumentException("Add a recipient address");
        }
    }

    private List<MailService.OutAttachment> parseOutAttachments(PluginCall call) throws Exception {
        // New mail accepts both typed files and forwarded parts.
        return parseOutAttachments(call, true);
    }

    /** New mail arrives as base64 from the composer; a forward names a part of
     *  a message already here — both end up as bytes for MIME. */
    private List<MailService.OutAttachment> parseOutAttachments(
        PluginCall call,
        boolean allowForward
    ) throws Exception {
        List<MailService.OutAttachment> out = new ArrayList<MailService.OutAttachment>();
        JSONArray entries = call.getData().optJSONArray("attachments");
        // A send without an "attachments" array has no attachments.
        if (entries == null) return out;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject slot = entries.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (slot == null) continue;
            String filename = slot.optString("filename", "attachment");
            String mimeType = slot.optString("mimeType", "application/octet-stream");
            byte[] content;
            if ("forward".equals(slot.optString("kind"))) {
                if (!allowForward) continue;  // reply sends only typed files
                MailDatabase.Row source = database.get(slot.optString("messageId"));
                // A forwarded part is resolved through its source message's own account, which may
                // differ from the sending account.
                CredentialVault.Saved account = source == null ? null : vault.find(source.accountId);
                if (source == null || account == null) throw new IllegalArgumentException(
                    "A forwarded attachment could not be read."
                );
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads the whole attachment into memory from the server. A part that is not
                // numeric makes Integer.parseInt throw, which fails the send.
                mail.streamAttachment(account, source, Integer.parseInt(slot.optString("part", "-1")), bytes);
                content = bytes.toByteArray();
            } else {
                // A missing contentBase64 decodes from an empty string. Malformed base64 makes
                // Base64.decode throw, which fails the send.
                content = Base64.decode(slot.optString("contentBase64"), Base64.DEFAULT);
            }
            out.add(new MailService.OutAttachment(filename, mimeType, content));
        }
        return out;
    }

    @PluginMethod
    public void reply(PluginCall call) {
        // Replies pass false, so attachments of kind "forward" are dropped and only typed files
        // are sent.
        sendExisting(call, false);
    }

    @PluginMethod
    public void forward(PluginCall call) {
        // Forwards pass true, which lets forwarded parts through and marks the send as a forward.
        sendExisting(call, true);
    }

    private void sendExisting(PluginCall call, boolean asForward) {
        work.execute(() -> {
            CredentialVault.Saved account = null;
            try {
                String id = call.getString("messageId", "");
                MailDatabase.Row row = database.get(id);
                // The original must still be in the local cache, because its id is passed to
                // mail.sendReply.
                if (row == null) throw new IllegalArgumentException("That message is not in the cache");
                account = requireAccount(row.accountId);
                rejectInvalidRecipients(call);
                // The attachments are built before sending, so a bad forwarded part stops the
                // reply before anything goes out.
                List<MailService.OutAttachment> out = parseOutAttachments(call, asForward);
                MailText.Draft draft = mail.sendReply(
                    account,
                    id,
                    call.getString("to"),
                    call.getString("cc"),
                    call.getString("bcc"),
                    call.getString("subject"),
                    call.getString("text"),
                    asForward,
                    out
                );
                call.resolve(sentJson(draft, account.preset.id));
                emit("messagesChanged", status("done", account.preset.id));
            } catch (Exception error) {
                call.reject(fail(account, "Outbox", error));
            }
        });
    }

    @PluginMethod
    public void flagMessage(PluginCall call) {
        work.execute(() -> {
            CredentialVault.Saved account = null;
            try {
                String id = call.getString("id", "");
                boolean flagged = Boolean.TRUE.equals(call.getBoolean("flagged", false));
                MailDatabase.Row row = database.get(id);
                if (row == null) throw new IllegalArgumentException("That message is not in the cache");
                account = requireAccount(row.accountId);
                // The server is updated first. If that throws, the cached flags are left
                // unchanged.
                mail.setFlag(account, row, flagged);
                // Keeps the cached seen state and writes the new flagged value.
                database.setFlags(id, MailDatabase.flagsJson(isSeen(row.flags), flagged));
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("id", id);
                out.put("flagged", flagged);
                call.resolve(out);
                emit("messagesChanged", status("done", account.preset.id));
            } catch (Exception error) {
                call.reject(fail(account, "Flag", error));
            }
        });
    }

    private static boolean isSeen(String json) {
        // The string is a literal backslash followed by "Seen", the IMAP system flag.
        return hasFlag(json, "\\Seen");
    }

    private static boolean isFlagged(String json) {
        return hasFlag(json, "\\Flagged");
    }

    /**
     * Matches ignore case, so "\seen" counts. A null, empty or malformed JSON string yields false.
     */
    private static boolean hasFlag(String json, String flag) {
        try {
            JSONArray flags = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            for (int i = 0; i < flags.length(); i++) {
                if (flag.equalsIgnoreCase(flags.optString(i))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    @PluginMethod
    public void archiveMessages(PluginCall call) {
        change(call, true);
    }

    @PluginMethod
    public void deleteMessages(PluginCall call) {
        change(call, false);
    }

    /** Moves the given messages to their account's Junk folder. */
    @PluginMethod
    public void junkMessages(PluginCall call) {
        work.execute(() -> {
            CredentialVault.Saved account = null;
            try {
                JSONArray ids = call.getData().optJSONArray("ids");
                if (ids == null) ids = new JSONArray();
                // A missing "ids" array is treated as empty, which resolves ok without moving
                // anything.
                for (int i = 0; i < ids.length(); i++) {
                    MailDatabase.Row row = database.get(ids.optString(i));
                    // Ids that are not in the cache are skipped silently.
                    if (row == null) continue;
                    // Each message uses its own account. The first failure stops the loop, earlier
                    // moves stay done, and the error names the failing row's account.
                    account = requireAccount(row.accountId);
                    mail.moveToJunk(account, row);
                }
                JSObject out = new JSObject();
                out.put("ok", true);
                call.resolve(out);
                // accountId is null here because the ids may span several accounts.
                emit("messagesChanged", status("done", null));
            } catch (Exception error) {
                call.reject(fail(account, "Junk", error));
            }
        });
    }

    private void change(PluginCall call, boolean archive) {
        work.execute(() -> {
            CredentialVault.Saved account = null;
            try {
                JSONArray ids = call.getData().optJSONArray("ids");
                if (ids == null) ids = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    MailDatabase.Row row = database.get(ids.optString(i));
                    if (row == null) continue;
                    account = requireAccount(row.accountId);
                    // archive true archives and false deletes. The error log labels the folder
                    // "Archive" or "Trash" to match.
                    if (archive) mail.archive(account, row);
                    else mail.delete(account, row);
                }
                JSObject out = new JSObject();
                out.put("ok", true);
                call.resolve(out);
                emit("messagesChanged", status("done", null));
            } catch (Exception error) {
                // As with junkMessages, moves made before a failure are not undone.
                call.reject(fail(account, archive ? "Archive" : "Trash", error));
            }
        });
    }

    // ── Sync ─────────────────────────────────────────────────────────────

    private void syncAll() {
        // Collects new rows from every account, so one notification and one newMail event can
        // cover the whole run.
        List<MailDatabase.Row> fresh = new ArrayList<MailDatabase.Row>();
        try {
            // Accounts are synced one after another, and the shared gate keeps
            // a background sync from running at the same time.
            synchronized (SyncGate.LOCK) {
                for (CredentialVault.Saved account : vault.all()) {
                    // Accounts without credentials are skipped and get no status events.
                    if (!account.configured()) continue;
                    emit("syncStatus", status("start", account.preset.id));
                    try {
                        fresh.addAll(mail.sync(account));
                        // A successful sync stores the current UTC time and clears the account's
                        // error.
                        database.setSync(account.preset.id, isoNow(), null);
                    } catch (Exception error) {
                        // A failed account must not stop the others.
                        database.setSync(
                            account.preset.id,
                            database.lastSync(account.preset.id),
                            fail(account, "INBOX", error)
                        );
                    }
                    emit("messagesChanged", status("done", account.preset.id));
                }
            }
            // One notification for the whole run, not one per account.
            MailNotifier.show(getContext(), fresh);
            // newMail is only sent when something arrived, because newMail reads the newest row.
            if (!fresh.isEmpty()) emit("newMail", newMail(fresh));
        } finally {
            // Runs even if the notifier or an emit throws, so a later syncNow can start again.
            syncing.set(false);
            emit("syncStatus", status("idle", null));
        }
    }

    /** Describes only the new arrivals. */
    private JSObject newMail(List<MailDatabase.Row> fresh) {
        // MailNotice.newest chooses which arrival is described. The caller only passes a non-empty
        // list.
        MailDatabase.Row top = MailNotice.newest(fresh);
        JSObject out = new JSObject();
        out.put("count", fresh.size());
        // Missing sender, subject or snippet values are sent as empty strings.
        out.put("from", top.from == null ? "" : top.from);
        out.put("subject", top.subject == null ? "" : top.subject);
        out.put("snippet", top.snippet == null ? "" : top.snippet);
        return out;
    }

    private CredentialVault.Saved requireAccount(String accountId) {
        CredentialVault.Saved account = vault.find(accountId);
        // Unknown and unconfigured accounts get different messages, which the UI shows as they
        // are.
        if (account == null) throw new IllegalArgumentException("Unknown account");
        if (!account.configured()) throw new IllegalArgumentException(
            "That account has no credentials"
        );
        return account;
    }

    private List<String> secrets() {
        // Without a vault there are no stored passwords to pass along, so an empty list is used.
        return vault == null ? Collections.<String>emptyList() : vault.passwords();
    }

    private String authMessage(Exception error, CredentialVault.Saved account) {
        // With an account, its id and user name are also handed to safeMessage, along with the
        // passwords.
        return account == null
            ? MailService.safeMessage(error, secrets())
            : MailService.safeMessage(error, account.preset.id, account.user(), secrets());
    }

    private String fail(CredentialVault.Saved account, String folder, Exception error) {
        // Returns the same message it logs, so callers use it both as the rejection text and as
        // the stored sync error.
        String message = authMessage(error, account);
        if (errorLog != null) {
            errorLog.append(
                "error",
                message,
                "",
                account == null ? "" : account.preset.address,
                folder == null ? "" : folder,
                secrets()
            );
        }
        return message;
    }

    @PluginMethod
    public void listErrorLog(PluginCall call) {
        JSArray out = new JSArray();
        if (errorLog != null) {
            // Copies only the listed fields. Missing ones become empty strings through optString.
            JSONArray entries = errorLog.list();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (entry == null) continue;
                JSObject row = new JSObject();
                row.put("at", entry.optString("at"));
                row.put("severity", entry.optString("severity"));
                row.put("message", entry.optString("message"));
                row.put("detail", entry.optString("detail"));
                row.put("account", entry.optString("account"));
                row.put("folder", entry.optString("folder"));
                row.put("status", entry.optString("status"));
                out.put(row);
            }
        }
        JSObject wrapper = new JSObject();
        wrapper.put("entries", out);
        call.resolve(wrapper);
    }

    @PluginMethod
    public void clearErrorLog(PluginCall call) {
        // Resolves ok even when there is no error log to clear.
        if (errorLog != null) errorLog.clear();
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    private JSObject snapshot() {
        JSObject out = new JSObject();
        // These fields are fixed values on this platform. Only configError, syncing, oauthClients
        // and accounts vary.
        out.put("configPath", "Android keystore");
        out.put("configFound", true);
        // configError is JSON null when the vault opened, and the keystore message otherwise.
        out.put(
            "configError",
            vault == null ? "This phone could not open its keystore" : JSONObject.NULL
        );
        out.put("syncing", syncing.get());
        out.put("mockImap", false);
        out.put("devSample", false);
        JSObject oauth = new JSObject();
        // Google sign-in is offered only when the stored client id passes
        // OAuthClient.validClientId. Microsoft is offered whenever the vault exists.
        oauth.put(
            "google",
            vault != null && OAuthClient.validClientId(vault.clientId("google"))
        );
        oauth.put("microsoft", vault != null);
        out.put("oauthClients", oauth);
        JSArray accounts = new JSArray();
        if (vault != null) {
            for (CredentialVault.Saved account : vault.all()) {
                // showAccount decides which vault entries reach the UI.
                if (showAccount(account)) accounts.put(accountJson(account));
            }
        }
        out.put("accounts", accounts);
        return out;
    }

    private boolean showAccount(CredentialVault.Saved account) {
        // Accounts that CredentialVault.isUserAccount accepts are always listed.
        if (CredentialVault.isUserAccount(account)) return true;
        // Anything else must be a known AccountPreset id, or it is hidden.
        if (account == null || account.preset == null || AccountPreset.byId(account.preset.id) == null)
            return false;
        // configured is passed as false. The other inputs are the edit flag and the cached count,
        // last sync and last error, with zero and nulls when there is no database.
        return CredentialVault.keepPreset(
            false,
            account.edited(),
            database == null ? 0 : database.countForAccount(account.preset.id),
            database == null ? null : database.lastSync(account.preset.id),
            database == null ? null : database.lastError(account.preset.id)
        );
    }

    private void purgeSeededAccounts() {
        // Needs both stores, and does nothing if either failed to open.
        if (database == null || vault == null) return;
        for (AccountPreset preset : AccountPreset.ALL) {
            CredentialVault.Saved account = vault.find(preset.id);
            // Unlike showAccount, the preset's real configured state is passed to keepPreset here.
            boolean configured = account != null && account.configured();
            if (
                CredentialVault.keepPreset(
                    configured,
                    account != null && account.edited(),
                    database.countForAccount(preset.id),
                    database.lastSync(preset.id),
                    database.lastError(preset.id)
                )
            ) {
                continue;
            }
            // A preset that is not kept loses its cached messages. Its vault entry is not touched
            // here.
            database.deleteAccountMessages(preset.id);
        }
    }

    private JSObject accountJson(CredentialVault.Saved account) {
        JSObject out = new JSObject();
        out.put("id", account.preset.id);
        out.put("address", account.preset.address);
        out.put("provider", account.preset.provider);
        out.put("label", account.preset.label);
        out.put("host", account.imapHost());
        out.put("port", account.imapPort());
        out.put("smtpHost", account.smtpServer());
        out.put("smtpPort", account.smtpServerPort());
        out.put("configured", account.configured());
        // "oauth" takes precedence. Otherwise a configured account reports "password" and an
        // unconfigured one an empty string.
        out.put(
            "authMethod",
            account.oauth() ? "oauth" : (account.configured() ? "password" : "")
        );
        out.put("lastSyncAt", database.lastSync(account.preset.id));
        Object lastErr = database.lastError(account.preset.id);
        // A null last error is sent as JSON null, so the UI can tell "no error" from an empty
        // message.
        out.put("lastError", lastErr == null ? JSONObject.NULL : lastErr);
        out.put("syncing", syncing.get());
        return out;
    }

    private static JSObject messageJson(MailDatabase.Row row, boolean withBody) {
        JSObject out = new JSObject();
        out.put("id", row.id);
        out.put("accountId", row.accountId);
        out.put("folder", row.folder);
        out.put("uid", row.uid);
        out.put("subject", row.subject);
        out.put("from", row.from);
        out.put("to", row.to);
        // cc, sendError and html default to empty strings, so the UI never receives null for them.
        out.put("cc", row.cc == null ? "" : row.cc);
        out.put("date", row.date);
        out.put("snippet", row.snippet);
        out.put("sendError", row.sendError == null ? "" : row.sendError);
        out.put("flags", flags(row.flags));
        JSArray attachments = attachments(row.attachments);
        out.put("attachments", attachments);
        // Derived from the parsed list, so malformed attachment JSON reports false.
        out.put("hasAttachments", attachments.length() > 0);
        // Only getMessage asks for the body. listMessages leaves out body, html and bodyFull.
        if (withBody) {
            out.put("body", row.body);
            out.put("html", row.html == null ? "" : row.html);
            out.put("bodyFull", row.bodyFull);
        }
        return out;
    }

    private static JSArray attachments(String json) {
        JSArray out = new JSArray();
        try {
            // Entries that are not objects are skipped, and missing fields fall back to
            // "attachment", "application/octet-stream" and size 0.
            JSONArray parts = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            for (int i = 0; i < parts.length(); i++) {
                JSONObject slot = parts.optJSONObject(i);
                if (slot == null) continue;
                JSObject part = new JSObject();
                part.put("part", slot.optString("part"));
                part.put("filename", slot.optString("filename", "attachment"));
                part.put("mimeType", slot.optString("mimeType", "application/octet-stream"));
                part.put("size", slot.optLong("size", 0));
                out.put(part);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static JSArray flags(String json) {
        JSArray out = new JSArray();
        try {
            // A malformed string yields whatever was copied before the parse error, which here
            // means an empty array.
            JSONArray parsed = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            for (int i = 0; i < parsed.length(); i++) out.put(parsed.optString(i));
        } catch (Exception ignored) {}
        return out;
    }

    private static JSObject sentJson(MailText.Draft draft, String accountId) {
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("from", draft.from);
        out.put("accountId", accountId);
        out.put("to", draft.to);
        out.put("subject", draft.subject);
        return out;
    }

    private static JSObject status(String state, String accountId) {
        JSObject out = new JSObject();
        out.put("state", state);
        // accountId is omitted, not sent as null, when the event covers no single account.
        if (accountId != null) out.put("accountId", accountId);
        return out;
    }

    private void emit(String name, JSObject data) {
        notifyListeners(name, data);
    }

    // ── OAuth return ─────────────────────────────────────────────────────

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // A null intent or URL goes through OAuthRedirect.handles, which decides whether it is a
        // sign-in redirect.
        String url = intent == null ? null : intent.getDataString();
        // Returns when the URL is not a sign-in redirect, or when a waiting signInOnWorker
        // accepted it through deliver.
        if (!OAuthRedirect.handles(url) || OAuthRedirect.deliver(url)) return;
        // No sign-in is waiting for this redirect, so finish it from the
        // stored pending state.
        oauthWork.execute(() -> finishRedirect(url, null));
    }

    private void signInOnWorker(PluginCall call) {
        // Set once the pending sign-in is stored; a later failure clears it again.
        boolean pendingSaved = false;
        try {
            String id = call.getString("accountId", "");
            CredentialVault.Saved account = vault.find(id);
            String provider = account == null ? "" : account.preset.provider;
            // Only Google and Microsoft accounts sign in through the browser.
            if (
                account == null ||
                (!"google".equals(provider) && !"microsoft".equals(provider))
            ) {
                call.reject("That mailbox does not use browser sign-in.");
                return;
            }
            String suppliedClient = call.getString("clientId", "");
            String clientId = suppliedClient == null ? "" : suppliedClient;
            // For Microsoft the client id is resolved from the supplied and stored values. It is
            // saved only when the caller supplied one.
            if ("microsoft".equals(provider)) {
                String supplied = clientId;
                clientId = OAuthClient.resolveMicrosoftClientId(
                    supplied,
                    vault.clientId("microsoft")
                );
                if (!supplied.trim().isEmpty()) vault.setClientId(provider, clientId);
            } else {
                // For Google a supplied id is trimmed and stored first. The stored value is then
                // checked, so a valid id saved earlier still works when none is supplied.
                if (!clientId.trim().isEmpty()) vault.setClientId(provider, clientId.trim());
                clientId = vault.clientId(provider);
                if (!OAuthClient.validGoogleClientId(clientId)) {
                    call.reject(
                        "Paste the Google client ID. It ends in .apps.googleusercontent.com. " +
                            "Do not paste a client secret."
                    );
                    return;
                }
            }
            // Creates a fresh PKCE verifier and state for each attempt.
            OAuthClient.Pkce pkce = OAuthClient.createPkce();
            String url = OAuthClient.authorizeUrl(provider, clientId, account.preset.address, pkce);
            // A loopback redirect is refused before any pending state is saved.
            if (url.contains("127.0.0.1") || url.contains("localhost"))
                throw new IllegalStateException("Android sign-in cannot use a localhost redirect.");
            // Saved before the browser opens, so finishRedirect can still complete the sign-in if
            // the redirect arrives when no worker is waiting.
            vault.savePendingOAuth(id, clientId, pkce.verifier, pkce.state);
            pendingSaved = true;
            OAuthRedirect.begin(pkce.state);
            Activity activity = getActivity();
            if (activity == null) throw new IllegalStateException("Open JW Email and try again.");
            // The latch and reference carry the UI thread's launch result back to this worker
            // thread.
            CountDownLatch opened = new CountDownLatch(1);
            AtomicReference<Exception> launchFailure = new AtomicReference<Exception>();
            String scheme = "google".equals(provider)
                ? OAuthClient.googleScheme(clientId)
                : "";
            activity.runOnUiThread(() -> {
                try {
                    if ("google".equals(provider)) {
                        // Google sign-in needs MainActivity's launcher. Any other activity fails
                        // the launch.
                        if (!(activity instanceof MainActivity))
                            throw new IllegalStateException("Open JW Email and try again.");
                        ((MainActivity) activity).launchGoogleAuth(Uri.parse(url), scheme);
                    } else {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } catch (Exception error) {
                    launchFailure.set(error);
                } finally {
                    opened.countDown();
                }
            });
            // The worker waits up to 10 seconds for the UI thread to attempt the launch.
            if (!opened.await(10, TimeUnit.SECONDS))
                throw new IllegalStateException("Could not open the browser.");
            // Any launch exception is reported with one generic browser message.
            if (launchFailure.get() != null)
                throw new IllegalStateException("No browser is available to sign in.");
            // Waits up to 180,000 ms, which is three minutes, for the redirect to deliver a code.
            String code = OAuthRedirect.awaitCode(180_000);
            OAuthClient.Tokens tokens = OAuthClient.exchange(provider, clientId, code, pkce.verifier);
            vault.saveOAuth(id, tokens.accessToken, tokens.refreshToken, tokens.expiresAt);
            // The pending state is no longer needed once the tokens are stored.
            vault.clearPendingOAuth();
            pendingSaved = false;
            call.resolve(snapshot());
        } catch (Exception error) {
            // Pending state is cleared only if this attempt saved it, so a failure before that
            // point leaves earlier pending state alone.
            if (pendingSaved) vault.clearPendingOAuth();
            String message = MailService.safeMessage(error, secrets());
            if (errorLog != null) errorLog.append("error", message, "", "", "", secrets());
            call.reject(message);
        } finally {
            // Always ends the redirect wait, whether sign-in succeeded, failed or returned early.
            OAuthRedirect.end();
        }
    }

    /** Finishes a sign-in from a redirect handed in from outside the plugin. */
    public void completeRedirect(String url) {
        // Follows the same path as a redirect that no waiting sign-in accepted.
        oauthWork.execute(() -> finishRedirect(url, null));
    }

    private void finishRedirect(String url, PluginCall call) {
        String id = "";
        try {
            JSONObject pending = vault.pendingOAuth();
            // Without stored pending state there is nothing to finish, and the URL is ignored.
            if (pending == null) return;
            id = pending.optString("accountId", "");
            // The code is read using the stored state value.
            String code = OAuthRedirect.codeFromUri(url, pending.optString("state", ""));
            String savedProvider = OAuthClient.providerFor(id);
            CredentialVault.Saved account = vault.find(id);
            // The account's own provider is used when it is Google or Microsoft. Otherwise the
            // provider is derived from the stored account id.
            String provider = account != null &&
                ("google".equals(account.preset.provider) || "microsoft".equals(account.preset.provider))
                ? account.preset.provider
                : savedProvider;
            OAuthClient.Tokens tokens = OAuthClient.exchange(
                provider,
                pending.optString("clientId", ""),
                code,
                pending.optString("verifier", "")
            );
            vault.saveOAuth(id, tokens.accessToken, tokens.refreshToken, tokens.expiresAt);
            vault.clearPendingOAuth();
            if (call != null) call.resolve(snapshot());
            // Tells the UI the account changed even when there is no call to resolve.
            emit("messagesChanged", status("done", id));
        } catch (Exception error) {
            // Pending state is cleared on failure too, so a second redirect cannot reuse it.
            vault.clearPendingOAuth();
            String message = MailService.safeMessage(error, secrets());
            if (errorLog != null) errorLog.append("error", message, "", id, "", secrets());
            if (call != null) call.reject(message);
            // The failure is stored as the account's sync error, keeping its last sync time, so
            // the account list shows why sign-in failed.
            if (!id.isEmpty() && database != null) {
                database.setSync(id, database.lastSync(id), message);
                emit("messagesChanged", status("done", id));
            }
        }
    }

    private static String isoNow() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // gives UTC time with milliseconds and a literal Z suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
