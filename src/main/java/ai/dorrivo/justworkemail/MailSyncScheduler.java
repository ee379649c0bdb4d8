/*
 * Turns the auto-sync setting into one unique periodic WorkManager job that runs MailSyncWorker
 * only while a network is connected; disabling cancels the job.
 */
package ai.dorrivo.justworkemail;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class MailSyncScheduler {
    static final String WORK_NAME = "jwe-auto-sync";

    private MailSyncScheduler() {
    }

    public static void apply(Context context, boolean enabled, int minutes) {
        WorkManager work = WorkManager.getInstance(context);
        if (!enabled) {
            work.cancelUniqueWork(WORK_NAME);
            return;
        }
        // WorkManager runs periodic work at most every 15 minutes, so the 5 and 10 choices still
        // run every 15; for example 10 normalizes to 10, then max gives 15.
        long interval = Math.max(15, normalize(minutes));
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MailSyncWorker.class, interval, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // UPDATE keeps an already scheduled job and changes its interval instead of starting a
        // fresh one.
        work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * Values outside the offered choices, such as 45 or 0, fall back to 15.
     */
    public static int normalize(int minutes) {
        return minutes == 5 || minutes == 10 || minutes == 15 || minutes == 30 || minutes == 60
                ? minutes : 15;
    }
}
