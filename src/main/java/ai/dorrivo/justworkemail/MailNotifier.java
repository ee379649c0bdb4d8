/*
 * Posts one new-mail notification from the rows a sync fetched. It does so only when the app is
 * not resumed or the screen is off, and on Android 13 and later only with notification permission
 * granted. It creates its channel, takes title and text from MailNotice, and opens MainActivity
 * when tapped.
 */
package ai.dorrivo.justworkemail;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public final class MailNotifier {
    public static final String CHANNEL_ID = "jwe_mail";
    /**
     * A fixed id means each call replaces the previous notice instead of adding another.
     */
    private static final int NOTICE_ID = 43821;

    private MailNotifier() {
    }

    // Notify only when the app is not resumed or the screen is off.
    public static boolean alertInShade(Context context) {
        if (!AppVisibility.isResumed()) return true;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // While the app is resumed, a missing PowerManager counts as screen on, so no notice is
        // shown.
        return power != null && !power.isInteractive();
    }

    public static void show(Context context, List<MailDatabase.Row> inbox) {
        if (context == null || inbox == null || inbox.isEmpty() || !alertInShade(context)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Channels exist from Android 8; re-creating an existing channel keeps any importance the
        // user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "New email", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("One notice when Sync email finds mail and JW Email is not on screen.");
            manager.createNotificationChannel(ch);
        }

        Intent open = new Intent(context, MainActivity.class);
        // These flags bring an existing MainActivity forward rather than stacking a second copy.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and request code
        // 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mail)
                .setContentTitle(MailNotice.title(inbox))
                .setContentText(MailNotice.text(inbox))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(MailNotice.text(inbox)))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pending)
                .build();
        // Because of setOnlyAlertOnce, re-posting over a notice that is still shown updates it
        // without alerting again.
        manager.notify(NOTICE_ID, n);
    }
}
