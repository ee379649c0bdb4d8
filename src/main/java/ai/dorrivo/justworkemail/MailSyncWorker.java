/*
 * Runs one background sync pass over every configured account while holding SyncGate.LOCK, so it
 * never overlaps other code guarded by that lock. Each account's outcome is stored in
 * account_state, and the rows that all syncs return feed a single notification.
 */
package ai.dorrivo.justworkemail;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class MailSyncWorker extends Worker {
    public MailSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        synchronized (SyncGate.LOCK) {
            MailDatabase db = new MailDatabase(context);
            try {
                CredentialVault vault = new CredentialVault(context);
                MailService mail = new MailService(db, vault);
                List<MailDatabase.Row> fetched = new ArrayList<>();
                for (CredentialVault.Saved account : vault.all()) {
                    if (!account.configured()) continue;
                    try {
                        fetched.addAll(mail.sync(account));
                        // Success stamps the time and passes null to clear any stored error.
                        db.setSync(account.preset.id, isoNow(), null);
                    } catch (Exception e) {
                        // A failing account keeps its previous sync time, gets
                        // MailService.safeMessage's text as its error, and does not stop the loop.
                        db.setSync(account.preset.id, db.lastSync(account.preset.id), MailService.safeMessage(e, account.preset.id, account.user(), vault.passwords()));
                    }
                }
                // An empty list shows nothing, because show returns early.
                MailNotifier.show(context, fetched);
                return Result.success();
            } catch (Exception e) {
                // Failures outside the per-account catch end here and ask WorkManager to run the
                // job again later.
                return Result.retry();
            }
        }
    }

    // Current time as ISO-8601 UTC text.
    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The Z in the pattern is literal, so the zone must be UTC for the text to be right.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
